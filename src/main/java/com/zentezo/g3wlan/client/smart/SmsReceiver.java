/*
 * Listens for broadcasts and, only for the SMS_STATE action, reports whether an SMS send succeeded
 * by reading the broadcast result code, writing the outcome both to logcat and to the app log
 * through Utils.writeLog.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

public class SmsReceiver extends BroadcastReceiver {
	private final String TAG = "SmsReceiver";
	private G3WLANService mContext;
	public final static String SMS_STATE = "android.provider.Telephony.SMS_STATE";
	
	
	public SmsReceiver(G3WLANService context) {
		super();
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent receiverIntent) {
		String actionString = receiverIntent.getAction();
		Log.e(TAG, actionString);
		if (SMS_STATE.equals(actionString)) {
			// Only RESULT_OK counts as success; every other result code is logged as a failure.
			if (getResultCode() == Activity.RESULT_OK) {
				Log.i(TAG, "Message sent successfully");
				Utils.writeLog("Message sent successfully");
			} else {
				Log.i(TAG, "SMS failure");
				Utils.writeLog("SMS failure");
			}
		}
	}
	
}
