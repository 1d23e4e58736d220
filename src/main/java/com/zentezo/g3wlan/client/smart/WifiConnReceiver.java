/*
 * Turns Wi-Fi broadcasts into one integer state code and passes it to G3WLANService by calling
 * startService with the code under EXTRA_CHANGED_STATE. Wi-Fi connectivity changes are sorted by
 * the connected access point's name: exactly "CMCC", exactly "CMCC-EASY", or otherwise
 * disconnected. Wi-Fi being switched on or off is reported the same way. A custom timeout action
 * makes the receiver check again which of the two access points is connected. A finished scan is
 * forwarded as SCAN_FINISH. The static lastCMCCState is shared by every instance in the process
 * and records the last CMCC classification.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

public class WifiConnReceiver extends BroadcastReceiver {

	private static final String TAG = "WifiConnReceiver";

	/**
	 * Codes sent to the service as the int extra EXTRA_CHANGED_STATE; each branch of onReceive
	 * sends exactly one of them.
	 */
	public static final int WIFI_ENABLED = 1;
	public static final int WIFI_DISABLED = 2;
	public static final int CMCC_CONNECTED = 3;
	public static final int CMCC_DISCONNECTED = 4;
	public static final int CMCC_TIME_OUT = 5;
	public static final int AP_CONNECTED = 6;
	public static final int AP_DISCONNECTED = 7;
	public static final int SCAN_FINISH = 9;
	public static final int CMCC_EASY_CONNECTED = 10;
	public static final String EXTRA_SSID = "wlan.ssid";
	public static final String EXTRA_CHANGED_STATE = "wlan.state";
	/**
	 * Custom broadcast action; when it arrives, the receiver checks the current connection again
	 * instead of trusting earlier events.
	 */
	public static final String ACTION_CMCC_CONNECT_TIMEOUT = "g3wlan.wifi.CMCC_CONNECT_TIMEOUT";

	private static int lastCMCCState = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, action);
		WifiManager mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A Wi-Fi network that has reached DISCONNECTED is reported at once; the return stops
			// the block below from sending a second DISCONNECTED code for the same event.
			if (info != null) {
				Log.i(TAG, info.toString());
				if (info.getType() == ConnectivityManager.TYPE_WIFI
						&& info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
					lastCMCCState = CMCC_DISCONNECTED;
					Intent serviceIntent = new Intent(context,
							G3WLANService.class);
					serviceIntent.putExtra(EXTRA_CHANGED_STATE,
							CMCC_DISCONNECTED);
					context.startService(serviceIntent);
					return;
				}
			}

			// Non-Wi-Fi network info is ignored. Any Wi-Fi state other than CONNECTED, such as
			// CONNECTING, falls through to the disconnected report. A connection to an access
			// point with another name, for example "HomeNet", is also reported as
			// CMCC_DISCONNECTED.
			if (info != null
					&& info.getType() == ConnectivityManager.TYPE_WIFI) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					String cmccAP = WLANUtils.getConnectedAP(cm, mWifiManager);
					// The names are compared exactly, so "CMCC-EASY" never matches the "CMCC" test
					// and the order of the two checks does not matter.
					if(cmccAP!=null && cmccAP.equals("CMCC")){
						lastCMCCState = CMCC_CONNECTED;
						Intent serviceIntent = new Intent(context,
								G3WLANService.class);
						serviceIntent.putExtra(EXTRA_CHANGED_STATE,
							 CMCC_CONNECTED);
						context.startService(serviceIntent);
						return;
					}
					if(cmccAP!=null && cmccAP.equals("CMCC-EASY")){
						lastCMCCState = CMCC_EASY_CONNECTED;
						Intent serviceIntent = new Intent(context,
								G3WLANService.class);
						serviceIntent.putExtra(EXTRA_CHANGED_STATE,
							 CMCC_EASY_CONNECTED);
						context.startService(serviceIntent);
						return;
					}
				}
				//disconnected AP 
				lastCMCCState = CMCC_DISCONNECTED;
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, CMCC_DISCONNECTED);
				context.startService(serviceIntent);
			}
		}

		else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			
			// Any Wi-Fi on or off transition clears the recorded CMCC classification, whichever
			// code is sent next.
			lastCMCCState = CMCC_DISCONNECTED;

			// isWifiEnabled is true only in the fully enabled state, and the else branch fires
			// only when Wi-Fi is fully disabled. The enabling, disabling and unknown states send
			// nothing.
			if (mWifiManager.isWifiEnabled()) {
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, WIFI_ENABLED);
				context.startService(serviceIntent);
			} else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, WIFI_DISABLED);
				context.startService(serviceIntent);
			}
		} else if (action.equals(ACTION_CMCC_CONNECT_TIMEOUT)) {

			// "CMCC" is checked before "CMCC-EASY". If neither is connected, the service receives
			// CMCC_TIME_OUT while the recorded state becomes CMCC_DISCONNECTED.
			if(WLANUtils.isAPConnected(cm, mWifiManager, "CMCC")){
				Log.i(TAG, "CMCC connected");
				lastCMCCState = CMCC_CONNECTED;
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, CMCC_CONNECTED);
				context.startService(serviceIntent);
			}
			else if(WLANUtils.isAPConnected(cm, mWifiManager, "CMCC-EASY")){
				lastCMCCState = CMCC_EASY_CONNECTED;
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, CMCC_EASY_CONNECTED);
				context.startService(serviceIntent);
			}
			else{
				lastCMCCState = CMCC_DISCONNECTED;
				Log.i(TAG, "CMCC connect timeout");
				Intent serviceIntent = new Intent(context, G3WLANService.class);
				serviceIntent.putExtra(EXTRA_CHANGED_STATE, CMCC_TIME_OUT);
				context.startService(serviceIntent);
			}
		}
		else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
			// Only the code is passed on; no scan data is attached to the service intent.
			Log.i(TAG, "scaing aps finish");
			Intent serviceIntent = new Intent(context, G3WLANService.class);
			serviceIntent.putExtra(EXTRA_CHANGED_STATE, SCAN_FINISH);
			context.startService(serviceIntent);
		}

	}

}
