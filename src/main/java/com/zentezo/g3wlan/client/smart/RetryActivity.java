/*
 * Shows a retry dialog after a failure, whose text and main button depend on the failed_reason
 * extra. For a login failure it shows error_message, or a default text, and its button restarts
 * G3WLANService with auto_connect_and_login. For any other reason the button opens
 * DetectionSignalActivity for CMCC in a new task. The exit button removes the CMCC and CMCC-EASY
 * configurations and informs the service through user_cancelled.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

public class RetryActivity extends Activity {
	private Dialog dialog;
	private String reason;
	private String eMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		Intent intent = getIntent();
		reason = intent.getStringExtra("failed_reason");
		eMessage = intent.getStringExtra("error_message");
		showRetryDialog();
	}

	private void showRetryDialog() {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.alert_dialog, null);

		TextView titleView = view.findViewById(R.id.alert_title);
		Button button_ok = view.findViewById(R.id.button1);
		Button button_exit = view.findViewById(R.id.button2);
		TextView text = view.findViewById(R.id.tip_text);
		titleView.setText(R.string.title_use_cmcc);
		// The comparison puts the constant first, so a missing failed_reason (null) falls into the
		// connection-failure branch.
		if ("login".equals(reason)) {
			if (eMessage != null) {
				text.setText(eMessage);
			} else {
				text.setText(R.string.retry_login_failed);
			}

			button_ok.setText(R.string.retry);
			button_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
					Intent i = new Intent(RetryActivity.this,
							G3WLANService.class);
					i.putExtra("auto_connect_and_login", true);
					startService(i);
				}
			});
		} else {
			text.setText(R.string.retry_connect_failed);
			button_ok.setText(R.string.detection_signal);
			button_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
					Intent intentSignal = new Intent(RetryActivity.this,
							DetectionSignalActivity.class);
					intentSignal.putExtra("conn_ssid", "CMCC");
					// Tells the signal screen that it was opened from the service flow.
					intentSignal.putExtra("page",
							"service_page");
					intentSignal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentSignal);
				}
			});
		}

		button_exit.setText(R.string.exit);

		button_ok.setVisibility(View.VISIBLE);
		button_exit.setVisibility(View.VISIBLE);

		button_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
				WLANUtils.removeConfig(wm, "CMCC");
				WLANUtils.removeConfig(wm, "CMCC-EASY");
				dialog.dismiss();
				Intent i = new Intent(RetryActivity.this, G3WLANService.class);
				i.putExtra("user_cancelled", true);
				startService(i);
				finish();
			}
		});
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(view);
		// Not cancelable, so only the buttons or onKeyDown below close it.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key code that reaches the activity dismisses and finishes it, and the event still
		// goes on to the default handling.
		dialog.dismiss();
		finish();
		return super.onKeyDown(keyCode, event);
	}

}
