package com.zentezo.g3wlan.client.smart.event;

import android.content.ComponentName;

/**
 * Receives reset requests and data toggles naming the foreground app's component with a traffic note.
 */
public interface DataActivityCallback {
	
	void reset();
	
	void toggleData(ComponentName component, String text);
}
