/*
 * Relays WLAN state changes to a WLANOperatorListener. Enabling WLAN triggers a scan on the
 * operator, while connects, failures and scan results are forwarded unchanged to the listener, and
 * disable and disconnect notifications are ignored.
 */
package com.zentezo.g3wlan.client.smart;

import android.net.wifi.ScanResult;

import java.util.List;

public class WLANObserver {
	public static interface WLANOperatorListener {
		public void onScanFailed();
		public void onWLANConnect(String ssid);
		public void onWLANFailed();
		public void onWLANConnectFailed(String ssid, int reason);
		public void onScanFinished(List<ScanResult> scanResults);
	}
	
	private WLANOperatorListener listener;
	private WLANOperator operator;
	
	public WLANObserver(WLANOperatorListener l) {
		listener = l;
		
	}
	
	public void setOperator(WLANOperator op) {
		operator = op;
	}
	
	public void onWLANEnabled() {
		// setOperator must be called first; otherwise operator is still null here.
		operator.scan();
	}
	
	public void onWLANDisabled() {
		
	}
	
	public void onWLANFailed() {
		listener.onWLANFailed();
	}
	
	public void onWLANConnected(String ssid) {
		listener.onWLANConnect(ssid);
	}
	
	public void onWLANDisconnected(String ssid) {

	}
	
	public void onWLANConnectFailed(String ssid, int reason) {
		listener.onWLANConnectFailed(ssid, reason);
	}
	
	public void onScanFinished(List<ScanResult> result) {
		listener.onScanFinished(result);
	}
	
	public void onScanFailed() {
		listener.onScanFailed();
	}


}
