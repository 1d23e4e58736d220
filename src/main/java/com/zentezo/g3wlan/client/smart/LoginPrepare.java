/*
 * Brings the device onto the requested Wi-Fi network before a login, and reports the result once
 * through LoginPrepareCallback. prepare() checks the current connection. It either reports success
 * at once, asks WLANOperator to connect, or turns Wi-Fi on. The WLANObserver registered in the
 * constructor then reacts to scan, connect and failure events by connecting, retrying once or
 * giving up. Every path that ends the attempt calls destroy() before the callback, so the observer
 * is detached and receives no further events.
 */
package com.zentezo.g3wlan.client.smart;

import android.net.wifi.ScanResult;

import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.List;

public class LoginPrepare {

	private WLANOperator mWlanOperator;
	private LoginPrepareCallback mCallback;
	private WLANObserver observer;
	private String mSsid;

	/**
	 * Counts failed connects to CMCC-EASY. destroy() resets it, so each preparation starts from
	 * zero.
	 */
	private int connCmccEasyCount = 0;

	public LoginPrepare(final WLANOperator wlanOperator, String connSsid,
			LoginPrepareCallback callback) {
		this.mWlanOperator = wlanOperator;
		this.mCallback = callback;
		this.mSsid = connSsid;

		WLANObserver.WLANOperatorListener listener = new WLANObserver.WLANOperatorListener() {

			@Override
			public void onWLANFailed() {
				destroy();
				mCallback.failed();
			}

			@Override
			public void onWLANConnectFailed(String ssid, int reasonCode) {
				if (ssid.equals("CMCC-EASY")) {
					connCmccEasyCount++;

					// Example: the first failure raises the count to 1, so the connect is retried.
					// The second raises it to 2, so the saved network is force-removed and
					// failed() is reported.
					if (connCmccEasyCount < 2) {
						mWlanOperator.connect(ssid);
						return;
					} else {
						mWlanOperator.forceRemove(ssid);
					}
				} else {
					mWlanOperator.forceRemove(ssid);
				}

				destroy();
				mCallback.failed();
			}

			@Override
			public void onWLANConnect(String ssid) {
				// A connect event for any other SSID also ends the attempt, as a failure.
				if (mSsid.equals(ssid)) {
					destroy();
					mCallback.prepared();
				} else {
					destroy();
					mCallback.failed();
				}
			}

			@Override
			public void onScanFinished(List<ScanResult> scanResults) {
				// CMCC-EASY is connected without consulting the scan. Any other SSID must appear
				// in the scan results first.
				if (mSsid.equals("CMCC-EASY")) {
					mWlanOperator.connect(mSsid);
				} else {
					if (WLANUtils.isAPFound(scanResults, mSsid) != null) {
						mWlanOperator.connect(mSsid);
					} else {
						destroy();
						mCallback.failed();
					}
				}

			}

			@Override
			public void onScanFailed() {
				if (mSsid.equals("CMCC-EASY")) {
					mWlanOperator.connect(mSsid);
				} else {
					// When scanning fails, the results the operator already holds are used
					// instead.
					List<ScanResult> scanResults = mWlanOperator
							.getScanResult();
					if (WLANUtils.isAPFound(scanResults, mSsid) != null) {
						mWlanOperator.connect(mSsid);
					} else {
						destroy();
						mCallback.failed();
					}
				}

			}
		};
		observer = new WLANObserver(listener);

		// This registration is removed only by destroy().
		mWlanOperator.addObserver(observer);
	}

	public void prepare() {
		String ssid = mWlanOperator.getConnected();

		if (ssid != null) {
			if (ssid.equals(mSsid)) {
				destroy();
				mCallback.prepared();
			} else {
				mWlanOperator.connect(mSsid);
			}
		} else {
			if (mWlanOperator.isWifiEnabled()) {
				mWlanOperator.connect(mSsid);
			} else {
				// This only enables Wi-Fi. The connect must then come from the observer's scan
				// events.
				mWlanOperator.enableWLAN();
			}
		}

	}

	/**
	 * Called before every callback, so later events from the operator no longer reach this
	 * instance.
	 */
	public void destroy() {
		connCmccEasyCount = 0;
		if (observer != null) {
			mWlanOperator.removeObserver(observer);
		}
	}

	public interface LoginPrepareCallback {
		public void prepared();

		public void failed();
	}

}
