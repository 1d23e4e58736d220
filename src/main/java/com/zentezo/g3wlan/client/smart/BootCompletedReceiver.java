/*
 * Listens for boot, screen off, screen on and user present broadcasts and forwards each one to
 * G3WLANService through startService, with an extra that marks the event. Nothing is forwarded
 * while the "is_first" preference is true, and it defaults to true when absent. On boot, the
 * stored session preferences are reset before the service is started.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	/**
	 * Extra keys put on the service intents. EXTRA_SCREEN_STATE carries SCREEN_OFF or SCREEN_ON;
	 * the other extras carry true.
	 */
	public static String EXTRA_BOOT_COMPLETED = "boot_completed";
	public static String EXTRA_SCREEN_STATE = "screen_state";
	public static String EXTRA_UNLOCK_STATE = "unlock_state";
	public static String EXTRA_RESTART = "service_restart";
	public static int SCREEN_OFF = 0;
	public static int SCREEN_ON = 1;
	
	private final String TAG = "BootCompletedReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		 
		Log.i(TAG, action);
		
		// Because the default is true, every broadcast is ignored until something stores false
		// under "is_first".
		boolean isFirst = Utils.getPreferenceBoolean(context, "is_first", true);
		if (isFirst) {
			return;
		}	
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			
			// The reset runs before startService, so the login, run and time values kept from
			// before the reboot are already cleared when the service is asked to start.
			resetServiceState(context);
			
			Intent i = new Intent(context, G3WLANService.class);
			i.putExtra(EXTRA_BOOT_COMPLETED, true);
			context.startService(i);
			
		} else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			Intent i = new Intent(context, G3WLANService.class);
			i.putExtra(EXTRA_SCREEN_STATE, SCREEN_OFF);
			context.startService(i);
			
		} else if(Intent.ACTION_SCREEN_ON.equals(action)) {
			Intent i = new Intent(context, G3WLANService.class);
			i.putExtra(EXTRA_SCREEN_STATE, SCREEN_ON);
			context.startService(i);
			
		}  else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			Intent i = new Intent(context, G3WLANService.class);
			i.putExtra(EXTRA_UNLOCK_STATE, true);
			context.startService(i);
		}
	}
	
	/**
	 * Clears login and run state, last page, counters, connect status and both time stamps to
	 * their not-logged-in values.
	 */
	private void resetServiceState(Context context) {
		Log.i(TAG, "resetServiceState()");
		
		Utils.setPreference(context, "login_state", G3WLANService.NOT_LOGIN);
		Utils.setPreference(context, "run_state", G3WLANService.NOT_RUN);
		Utils.setPreference(context, "last_page", G3WLANService.NULL);
		Utils.setPreference(context, "connect_success", 0);
		Utils.setPreference(context, "is_wlan_changed", 0);
		Utils.setPreference(context, "connect_status", false);
		Utils.setPreference(context, "login_time", (long)0);
		Utils.setPreference(context, "logout_time", (long)0);
	}
}
