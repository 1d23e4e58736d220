/*
 * Event codes that let observers tell check results from download results.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public interface Event {
	final static int CHECK_UPDATE = 7;
	final static int DOWNLOAD = 8;
}
