package com.zentezo.g3wlan.client.smart.event;

import android.content.ComponentName;

/**
 * Receives reset requests and data toggles naming a service component and action.
 */
public interface DataActivityCallback {
	
	void reset();
	
	void toggleData(ComponentName svcName, String action);
}
