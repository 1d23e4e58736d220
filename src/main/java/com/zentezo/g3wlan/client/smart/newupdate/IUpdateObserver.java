/*
 * Single callback that receives every update event with its status, error code and payload.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public interface IUpdateObserver {
	public void handleEvent(int event, int statusCode, int errorCode, Object data);
}
