/*
 * Shows a non-cancelable dialog that reports the live signal strength of one Wi-Fi network and
 * lets the user either connect to it or exit. onCreate reads the target page and SSID from the
 * intent extras, then createUI builds the dialog, registers wifiReceiver for scan results and
 * starts mHandler, which requests a new scan every second. Each scan-results broadcast makes
 * wifiReceiver refresh the dBm text and the signal icon. The connect button either hands the work
 * to G3WLANService or runs LoginPrepare behind a progress dialog. onDestroy stops the ticks and
 * unregisters the receiver.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.List;

public class DetectionSignalActivity extends Activity {

	/**
	 * 检测信号页面值
	 */
	public static final String PAGE = "page";
	/**
	 * Extra key for the SSID whose signal is shown and which the connect button joins.
	 */
	public static final String CONN_SSID = "conn_ssid";
	/**
	 * 欢迎页面
	 */
	public static final String WEL_PAGE = "wel_page";
	/**
	 * 服务页面
	 */
	public static final String SERVICE_PAGE = "service_page";
	public static final String CONN_PAGE = "conn_page";

	private WifiManager mWifiManager;
	private ConnectivityManager mCM;
	// 信号image
	private ImageView icoSignView;
	// 信号强度
	private TextView strengthText;
	private WLANOperator wlanOperator;
	private String page = WEL_PAGE;
	/**
	 * Default target, used when the intent carries no extras; otherwise replaced by the CONN_SSID
	 * extra.
	 */
	private String connSsid = "CMCC";
	/**
	 * Set once wifiReceiver is registered, so the handler's ticks do not register it again.
	 */
	private boolean needUnregister;

	Dialog progressDialog;

	private Dialog dialog;
	/**
	 * Message code for the repeating one-second scan tick.
	 */
	private final int MSG_LEVEL_DELAYED = 1;

	// 每秒触发一次扫描，刷新信号强度
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LEVEL_DELAYED:
				// A scan is requested only while Wi-Fi is on, but the tick is rescheduled either
				// way, so polling resumes once Wi-Fi comes back.
				if (mWifiManager.isWifiEnabled()) {
					mWifiManager.startScan();
					if (!needUnregister) {
						IntentFilter filter = new IntentFilter();
						filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

						registerReceiver(wifiReceiver, filter);
						needUnregister = true;
					}
				}
				// Each tick schedules the next one, so only removeMessages in onDestroy ends the
				// loop.
				sendMessageDelayed(obtainMessage(MSG_LEVEL_DELAYED), 1000);
				break;
			}
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> wifiList;
			int level = 0;
			int imageLevel = 0;
			wifiList = mWifiManager.getScanResults();
			// A null or empty scan list leaves the text and icon showing the previous reading.
			if (wifiList != null && wifiList.size() > 0) {
				boolean isConn = WLANUtils.isAPConnected(mCM,
						mWifiManager, connSsid);
				// Until the device is connected to connSsid, the reading tracks the default SSID
				// instead of connSsid.
				String showSsid = "CMCC";
				if(isConn){
					showSsid = connSsid;
				}
				// Only the first matching result is used; if none matches, level and imageLevel
				// stay 0, which shows "0 dbm" and the lowest icon.
				for (int i = 0; i < wifiList.size(); i++) {
					if (wifiList.get(i).SSID.trim() != null
							&& wifiList.get(i).SSID.trim().equals(showSsid)) {
						imageLevel = WifiManager.calculateSignalLevel(
								wifiList.get(i).level, 6);
						level = wifiList.get(i).level;
						break;
					}
				}
				String[] array = getResources().getStringArray(R.array.sign_desp);
				// imageLevel comes from 6 levels, 0 to 5, and stays 0 when no result matches; index 5
				// is mapped to 4, so sign_desp needs only five entries.
				strengthText.setText(getString(R.string.wifi_signal) + level
						+ " dbm (" + array[imageLevel < 5 ? imageLevel : 4] + ")");
				// Levels 4 and 5 share the last icon.
				if (imageLevel == 0) {
					icoSignView.setImageResource(R.drawable.sign_test01);
				} else if (imageLevel == 1) {
					icoSignView.setImageResource(R.drawable.sign_test02);
				} else if (imageLevel == 2) {
					icoSignView.setImageResource(R.drawable.sign_test03);
				} else if (imageLevel == 3) {
					icoSignView.setImageResource(R.drawable.sign_test04);
				} else if (imageLevel >= 4) {
					icoSignView.setImageResource(R.drawable.sign_test05);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		this.mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		wlanOperator = WLANOperator.getInstance(this);
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			// When extras are present, these values replace the WEL_PAGE default and the default
			// SSID.
			page = bd.getString(PAGE);
			connSsid = bd.getString(CONN_SSID);
		}
		// 创建UI界面
		createUI();
	}

	private void createUI() {

		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout is hosted in a Dialog rather than set as the activity's content view.
		View view = inflater.inflate(R.layout.detection_signal_dialog, null);
		icoSignView = view.findViewById(R.id.ico_ztsign);
		strengthText = view.findViewById(R.id.strength);

		Button buttonOk = view.findViewById(R.id.button_ok);
		Button buttonCancel = view.findViewById(R.id.button_cancel);
		buttonOk.setText(R.string.connect_wifi);
		buttonCancel.setText(R.string.exit);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On the service page the service itself performs the connect and login; the
				// activity only closes.
				if (page.equals(SERVICE_PAGE)) {
					dialog.dismiss();
					finish();
					Intent intent = new Intent(
							DetectionSignalActivity.this,
							G3WLANService.class);
					intent.putExtra("auto_connect_and_login", true);
					DetectionSignalActivity.this.startService(intent);
				} else {
					// If the device is already on connSsid, only a toast is shown and the dialog
					// stays open.
					boolean isConn = WLANUtils.isAPConnected(mCM,
							mWifiManager, connSsid);
					if (!isConn) {
						dialog.dismiss();
						progressDialog = Utils
								.createProgressDialog(
										DetectionSignalActivity.this,
										getString(R.string.detection_signal),
										getString(R.string.connecting_cmcc),
										getString(R.string.cancel),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// 取消连接操作
												progressDialog.dismiss();

												finish();
											}
										});
						progressDialog.show();

						// LoginPrepare reports back through prepared or failed, and both paths
						// close the progress dialog and finish the activity.
						LoginPrepare conn = new LoginPrepare(wlanOperator, connSsid,
								new LoginPrepare.LoginPrepareCallback() {

									@Override
									public void prepared() {
										Toast.makeText(
												DetectionSignalActivity.this,
												R.string.cmcc_connected,
												Toast.LENGTH_LONG).show();
										// Posted through mHandler so that the dismissal runs on
										// the thread that owns the handler.
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												progressDialog.dismiss();
												finish();
											}
										});
									}

									@Override
									public void failed() {
										Toast.makeText(
												DetectionSignalActivity.this,
												R.string.cmcc_connect_failed,
												Toast.LENGTH_LONG).show();
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												progressDialog.dismiss();
												finish();
											}
										});
									}
								});
						conn.prepare();
					} else {
						Toast.makeText(DetectionSignalActivity.this,
									R.string.cmcc_connected,
									Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (page.equals(SERVICE_PAGE)) {
					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					// On the service page, cancelling removes the saved configurations for both
					// named networks before telling the service that the user cancelled.
					WLANUtils.removeConfig(wm, "CMCC");
					WLANUtils
							.removeConfig(wm, "CMCC-EASY");
					Intent intent = new Intent(
							DetectionSignalActivity.this,
							G3WLANService.class);
					intent.putExtra("user_cancelled", true);
					DetectionSignalActivity.this.startService(intent);
				}
				// The dialog is dismissed before finish on every path.
				dialog.dismiss();
				finish();
			}
		});
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(view);
		// Back cannot cancel the dialog, so the listener below runs only if cancel() is called
		// from code.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				d.dismiss();
				finish();
			}
		});
		dialog.show();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiReceiver, filter);

		needUnregister = true;
		// The first tick is sent with no delay, so scanning starts as soon as the dialog appears.
		Message msg = mHandler.obtainMessage(MSG_LEVEL_DELAYED);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops the handler from reposting itself after the activity is
		// gone.
		mHandler.removeMessages(MSG_LEVEL_DELAYED);
		if (needUnregister) {
			unregisterReceiver(wifiReceiver);
		}
	}
}
