/*
 * Three outcome callbacks each for app and system: no record, notify with a WLAN-changed flag, not
 * found.
 */
package com.zentezo.g3wlan.client.smart.event;

public interface DetectCallback {
	void noRecordApp();
	void notifyApp(boolean isWlanChanged);
	void notFoundApp();
	
	void noRecordSystem();
	void notifySystem(boolean isWlanChanged);
	void notFoundSystem();
}
