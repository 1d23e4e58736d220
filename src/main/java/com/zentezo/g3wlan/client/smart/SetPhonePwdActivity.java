/*
 * Collects a phone number and password in a dialog and stores them, along with the reminder
 * choice, in preferences through Utils. The IS_SETTING extra selects settings mode, which saves
 * whatever was typed without validation. The other mode is login mode, which requires both fields.
 * It then either returns RESULT_OK or asks G3WLANService to log in. IS_INITIATIVE marks a caller
 * waiting for a result, so both success and cancel report through setResult before the activity
 * finishes.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.utils.Utils;

public class SetPhonePwdActivity extends Activity{
	/**
	 * Intent extra keys. LOGIN is the value sent under EXTRA_LOGIN to make the service start a
	 * login.
	 */
	public static final String EXTRA_TIP_BUSSINESS = "extra_tip_bussiness";
	public static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";
	public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
	public static final String LOGIN = "login";
	public static final String IS_SETTING ="setting";
	public static final String IS_INITIATIVE = "initiative";
	private Dialog dialog;
	private  boolean isSetting;
	private boolean isInitiative;
	private String  titleText;
	private String   tip_bussiness;
	/**
	 * Kept so the same intent is handed back through setResult.
	 */
	private  Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		intent = getIntent();
		// Requires the launching intent to carry extras. Absent keys read as false or null.
		isSetting = intent.getExtras().getBoolean(IS_SETTING);
		isInitiative = intent.getExtras().getBoolean(IS_INITIATIVE);
		titleText =  intent.getExtras().getString(EXTRA_TITLE_TEXT);
		tip_bussiness =  intent.getExtras().getString(EXTRA_TIP_BUSSINESS);
		createUI();
	}

	private void createUI() {
		View view = LayoutInflater.from(this).inflate(R.layout.set_phone_pwd,null);
		
		TextView alert_title = view.findViewById(R.id.alert_title);
		final EditText phoneNum = view.findViewById(R.id.phone);
		final EditText password = view.findViewById(R.id.pwd);
		final CheckBox alwaysRemindCheck = view.findViewById(R.id.no_longer_remind_check);
		Button ok_btn = view.findViewById(R.id.button1);
		Button cancel_btn = view.findViewById(R.id.button2);
        TextView tips1 = view.findViewById(R.id.tip_bussiness1);
        TextView tips2 = view.findViewById(R.id.tip_bussiness2);
        // Settings mode hides both business tips and uses a different check box label.
        if(isSetting){
        	tips1.setVisibility(View.GONE);
        	tips2.setVisibility(View.GONE);
        	alwaysRemindCheck.setText(R.string.no_longer_remind2);
        }
        // This runs after the settings check, so the text is set even when tips2 is hidden.
        if(tip_bussiness != null){
        	tips2.setText(tip_bussiness);
        }
        
		// The box shows the inverse of no_longer_remind: checked means keep reminding, and with no
		// stored value it appears checked.
		alwaysRemindCheck.setChecked(!Utils.getPreferenceBoolean(this, "no_longer_remind", false));
		alert_title.setText(titleText);
		String phone = Utils.getPreference(this, "phone_num");
		String pwd = Utils.getPreference(this, "password");
		phoneNum.setText(phone);
		password.setText(pwd);
		// Returning true consumes Enter, so it has no effect in this field.
		phoneNum.setOnKeyListener(new OnKeyListener() {		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		/**
		 * 设置输入密码长度不超过20字符
		 */
		password.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				// Once 20 characters are present, further printing keys are consumed. Non-printing
				// keys such as delete still pass. Example: at length 20, typing "a" is dropped.
				if (event.isPrintingKey() && password.getText().toString().length() >= 20)
					return true;
				return false;
			}
		});
		
		ok_btn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				String mUserName = phoneNum.getText().toString().trim();
				String mPwd = password.getText().toString().trim();
				// Settings mode: the check box is mapped back inversely into no_longer_remind, and
				// nothing is validated.
				if(isSetting){ ///设置页面
					if (alwaysRemindCheck.isChecked())
						 Utils.setPreference(SetPhonePwdActivity.this, "no_longer_remind", false);
					else
						 Utils.setPreference(SetPhonePwdActivity.this, "no_longer_remind", true);
                    Utils.setPreference(SetPhonePwdActivity.this,"phone_num",phoneNum.getText().toString().trim());
					// In settings mode, a blank phone number stores an empty password whatever was
					// typed in the password field.
					if(mUserName == null || mUserName.length() == 0){
						Utils.setPreference(SetPhonePwdActivity.this,"password","");
					}else{
						Utils.setPreference(SetPhonePwdActivity.this,"password",password.getText().toString().trim());
					}
	                    dialog.dismiss();
	                    // Only a caller waiting for a result gets RESULT_OK. Otherwise the dialog
	                    // simply closes.
	                    if(isInitiative && intent!=null){
	    		        	  setResult(RESULT_OK, intent);
	    			    }
	                    finish();
				}else{
					// Checked in order: both blank, then phone, then password. Each case shows an
					// alert and moves focus without closing the dialog. Example: phone "  " and
					// password "abc" trim to "" and "abc", so the second case fires.
					if ((mUserName == null || mUserName.length() == 0)
							&& (mPwd == null || mPwd.length() == 0)) {
						showAlertDialog(R.string.app_name, getString(R.string.alert_phone_pwd_empty));
						phoneNum.requestFocus();
						// Clears whitespace the user typed, since trim() already treated it as
						// empty.
						phoneNum.setText("");
					} else if (mUserName == null || mUserName.length() == 0) {
						showAlertDialog(R.string.app_name, getString(R.string.alert_phone_empty));
						phoneNum.requestFocus();
					} else if (mPwd == null || mPwd.length() == 0) {
						showAlertDialog(R.string.app_name, getString(R.string.alert_pwd_empty));
						password.requestFocus();
					} else {
						mUserName = mUserName.trim();
						mPwd = mPwd.trim();
					// 存到SharedPreferences
						if (alwaysRemindCheck.isChecked())
							Utils.setPreference(SetPhonePwdActivity.this,
									"no_longer_remind", false);
						else
							Utils.setPreference(SetPhonePwdActivity.this,
									"no_longer_remind", true);
	                    Utils.setPreference(SetPhonePwdActivity.this,"phone_num",mUserName);
	                    Utils.setPreference(SetPhonePwdActivity.this,"password",mPwd);
	                    dialog.dismiss();
	                    // A waiting caller receives RESULT_OK. Otherwise the service is started
	                    // with EXTRA_LOGIN set to login.
	                    if(isInitiative && intent!=null){
			        		  setResult(RESULT_OK, intent);
				        }else{
	    	               Intent i = new Intent(SetPhonePwdActivity.this, G3WLANService.class);
	    		           i.putExtra(EXTRA_LOGIN, LOGIN);
	    		           startService(i);
				        }
	                    finish();
					 }
					}
			}
		});
		
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                dialog.dismiss();
                if(isInitiative && intent!=null){
                	setResult(RESULT_CANCELED, intent);
                } 
				finish();
			}
		});
		
		// A Dialog is cancelable by default, so the back key reaches the cancel listener attached
		// below.
		dialog = new Dialog(this,R.style.FullHeightDialog);
		dialog.setContentView(view);
		dialog.show();
		
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The parameter hides the field, so this dismisses the dialog being cancelled. It
				// then reports the same result as the cancel button.
				dialog.dismiss();
                if(isInitiative && intent!=null){
                	setResult(RESULT_CANCELED, intent);
                }
				finish();
			}
		});
	}

	/**
	 * Builds an alert through Utils.createDialogWithChoice with an OK label and shows it
	 * immediately. The title is a string resource id resolved here.
	 */
	private void showAlertDialog(int title,String message) {
		Utils.createDialogWithChoice(this,
				getString(title),
				message, false, getString(R.string.ok),
				null, null).show();
	}
}
