/*
 * Shows a dialog that cannot be cancelled, asking whether to log in again, with the tip text and
 * SSID taken from the launching intent. Either button dismisses the dialog, finishes the activity
 * and starts G3WLANService. The service gets extra_re_login set to LOGIN or CANCEL, and the SSID
 * under NET_TYPE. Cancelling also removes the saved CMCC and CMCC-EASY configurations and records
 * when the user declined.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

public class ReLoginActivity extends Activity {
	private Dialog dialog;
	public static final String CONN_SSID = "conn_ssid";
	public static final String TIPS_TEXT = "tips_text";
	/**
	 * Used only when the intent has no extras. If extras exist but lack conn_ssid, getString
	 * replaces this with null.
	 */
	private String connSsid = "CMCC";
	private String tipsText;
	/**
	 * Values sent under extra_re_login so the service knows which button was pressed.
	 */
	public static final int LOGIN = 1;
	public static final int CANCEL = 2;
	private WifiManager mWifiManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			connSsid = bundle.getString(CONN_SSID);
			tipsText = bundle.getString(TIPS_TEXT);
		}
		Log.i("ReLoginActivity", "ReLoginActivity onCreate");
		createUI();
	}

	private void createUI() {

		View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog,null);


		TextView titleView = view.findViewById(R.id.alert_title) ;
		Button button_ok = view.findViewById(R.id.button1) ;
		Button button_exit = view.findViewById(R.id.button2);
		TextView text = view.findViewById(R.id.tip_text);

		titleView.setText(R.string.tips);
		text.setText(tipsText);
		button_ok.setVisibility(View.VISIBLE);
		button_exit.setVisibility(View.VISIBLE);
		button_ok.setText(R.string.ok);
		button_exit.setText(R.string.cancel);
		button_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
				Intent i = new Intent(ReLoginActivity.this, G3WLANService.class);
				i.putExtra("extra_re_login", LOGIN);
				i.putExtra("NET_TYPE", connSsid);
				startService(i);
			}
		});

		button_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WLANUtils.removeConfig(mWifiManager, "CMCC");
				WLANUtils.removeConfig(mWifiManager, "CMCC-EASY");
				// Stores the current time in milliseconds under re_login_cancel_time.
				Utils.setPreference(ReLoginActivity.this,
						"re_login_cancel_time",
						System.currentTimeMillis());
				dialog.dismiss();
				finish();
				Intent i = new Intent(ReLoginActivity.this, G3WLANService.class);
				i.putExtra("extra_re_login", CANCEL);
				i.putExtra("NET_TYPE", connSsid);
				startService(i);
			}
		});
		dialog = new Dialog(this,R.style.FullHeightDialog);
		dialog.setContentView(view);
		// Because it is not cancelable, back and outside touches do not close it, and only the two
		// buttons end the activity.
		dialog.setCancelable(false);
		dialog.show();
	}
}
