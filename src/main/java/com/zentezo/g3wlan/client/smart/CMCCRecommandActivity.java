/*
 * An activity with no title bar that exists only to show a tips dialog, driven by the intent
 * extras is_open_wlan, package_name and tips_type. OK stores notify_mode from the checkbox, starts
 * G3WLANService with auto_connect_and_login, then finishes. Cancel turns Wi-Fi off when
 * is_open_wlan was true and starts the service with user_cancelled. Cancelling the dialog or a key
 * press reaching the activity also turns Wi-Fi off under the same flag, but starts no service.
 * Every path ends with finish.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.utils.Utils;

public class CMCCRecommandActivity extends Activity{
	
	private Dialog dialog;
	private CheckBox checkBox;
	private int mTipsType;
	private boolean isOpenWLAN;
	private String packageName;
	public static final String EXTRA_TIPS_TYPE = "tips_type";
	private DBOperation db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		isOpenWLAN = getIntent().getBooleanExtra("is_open_wlan", false);
		packageName = getIntent().getStringExtra("package_name");
		String tipsType = getIntent().getStringExtra(EXTRA_TIPS_TYPE);
		// 1: user input needed, 0: not needed
		if ( tipsType != null && tipsType.equals("need_input")) {
			mTipsType = 1;
		} else {
			mTipsType = 0;
		}
		
		showCMCCRecommand();
		
		db = new DBOperation(new DbKit(this));
	}
	
	private void showCMCCRecommand() {
    	View view = LayoutInflater.from(CMCCRecommandActivity.this).inflate(R.layout.tips_dialog, null, false);
    	
    	checkBox = view.findViewById(R.id.not_notify);
    	checkBox.setText(getDesp());
    	Utils.getPreferenceBoolean(this, "dialog_checkbox", true);
    	// The box always starts unchecked, whatever "dialog_checkbox" holds.
    	checkBox.setChecked(false);
    	
    	Button buttonOk = view.findViewById(R.id.button_ok);
    	Button buttonCancel = view.findViewById(R.id.button_cancel);
    	buttonOk.setText(R.string.ok);
    	buttonCancel.setText(R.string.cancel);
    	TextView tipText = view.findViewById(R.id.tips_content);
    	// For type 1 the checkbox is hidden and stays unchecked, so OK then stores notify_mode
    	// "0".
    	if (mTipsType != 0) {
    		tipText.setText(R.string.use_cmcc_no_user);
    		checkBox.setVisibility(View.GONE);
    	} else {
    		tipText.setText(R.string.use_cmcc);
    	}
    	// Every toggle is written at once to "dialog_checkbox", before and apart from OK.
    	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Utils.setPreference(CMCCRecommandActivity.this, "dialog_checkbox", true);
				} else {
					Utils.setPreference(CMCCRecommandActivity.this, "dialog_checkbox", false);
				}
			}
		});
    	
    	buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				// Order: dismiss, store the mode, start the service, finish. The mode is written
				// before the service is asked to connect.
				dialog.dismiss();
				if(checkBox.isChecked()) {
					// notify_mode is stored as a string in the default preferences: "2" when the
					// box is checked, "0" otherwise.
					Utils.setDefaultPreference(CMCCRecommandActivity.this, "notify_mode", "2");
				} else {
					Utils.setDefaultPreference(CMCCRecommandActivity.this, "notify_mode", "0");
				}
				
				Intent i = new Intent(CMCCRecommandActivity.this, G3WLANService.class);
				i.putExtra("auto_connect_and_login", true);
				startService(i);
				
				finish();
			}
		});
    	
    	buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				Log.i("CMCCRecommandActivity", "on click cancel");
				final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				
				// Wi-Fi is turned off only when the launching intent set is_open_wlan; otherwise
				// its state is left alone.
				if(isOpenWLAN) {
					wm.setWifiEnabled(false);
					Utils.writeLog("CMCCRecommandActivity cancelled, disable wifi");
				}
				
				dialog.dismiss();
				
				Intent i = new Intent(CMCCRecommandActivity.this, G3WLANService.class);
				i.putExtra("user_cancelled", true);
				startService(i);
				
				finish();
			}
		});
    	
    	dialog = new Dialog(CMCCRecommandActivity.this, R.style.FullHeightDialog);
    	dialog.setContentView(view);
    	// The back key while the dialog has focus cancels the dialog and lands here, not in
    	// onKeyDown. It handles Wi-Fi like Cancel but does not notify the service.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if(isOpenWLAN) {
					wm.setWifiEnabled(false);
					Utils.writeLog("CMCCRecommandActivity onKeyBack, disable wifi");
				}
				
				finish();
				
			}
		});
    	
    	dialog.show();
    }
	
	/**
	 * Runs for any key, not only back: each key press that reaches the activity turns Wi-Fi off
	 * under the is_open_wlan flag and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(isOpenWLAN) {
			wm.setWifiEnabled(false);
			Utils.writeLog("CMCCRecommandActivity onKeyBack, disable wifi");
		}
		
		dialog.dismiss();
		finish();
		
		return super.onKeyDown(keyCode, event);
	}
	
	private String getDesp() {
		
		return getString(R.string.auto_conntect_next_time);
	}
}
