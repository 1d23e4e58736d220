/*
 * Shows a dialog that the user cannot cancel, with three choices: open WLAN, continue use, or
 * cancel. If the activity was launched with IS_INITIATIVE true, the choice goes back to the caller
 * as RESULT_OK, RESULT_FIRST_USER or RESULT_CANCELED, with the launch intent as data. Otherwise
 * the choice is sent to G3WLANService as a string under EXTRA_WLAN_NOT_KT. Every choice dismisses
 * the dialog and finishes the activity.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class WlanNotKtActivity extends Activity {

	/**
	 * 继续使用的标志
	 */
	public static final String CONTINUE_USE = "continue_use";

	/**
	 * 取消的标志
	 */
	public final static String CANCEL = "cancel_btn";

	/**
	 * 开通WLAN的标志
	 */
	public static final String WLAN_OPEN = "wlan_open";
	
	/**
	 * 判断是否为用户主动发起
	 */
	public static final String IS_INITIATIVE = "initiative";
	
	/**
	 * 传给服务的用户选择结果的键
	 */
	public static final String EXTRA_WLAN_NOT_KT = "EXTRA_WLAN_NOT_KT";

	/**
	 * Created in createUI and dismissed both by the buttons and in onDestroy.
	 */
	private Dialog dialog = null;
	
	/**
	 * The launch intent is kept so it can be handed back as result data.
	 */
	private Intent intent;
	
	private boolean isInitiative;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		intent = getIntent();
		// The launching intent must carry extras. If the IS_INITIATIVE key is missing it reads as
		// false, and the choices then go to the service.
		isInitiative = intent.getExtras().getBoolean(IS_INITIATIVE);
		createUI();
	}

	private void createUI(){
		//在此设计对话框界面
			View view = LayoutInflater.from(this).inflate(
					R.layout.wlan_not_kt_dialog, null);
			
			TextView wlan_open = view.findViewById(R.id.wlan_open);
			TextView continue_use = view.findViewById(R.id.continue_use);
			TextView guangdong_text = view.findViewById(R.id.guangdong_text);
			Button button_cancel = view.findViewById(R.id.button_cancel);

			// These strings are HTML-formatted resources, so Html.fromHtml renders their markup as
			// styled text.
			wlan_open.setText(Html.fromHtml(getString(R.string.wlan_open)));
			continue_use.setText(Html.fromHtml(getString(R.string.continue_use)));
			guangdong_text.setText(Html.fromHtml(getString(R.string.guangdong_text)));
			
			wlan_open.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(isInitiative && intent != null){
						WlanNotKtActivity.this.setResult(RESULT_OK, intent);
					}
					else{
						// This local intent hides the field of the same name and carries only the
						// user's choice to the service.
						Intent intent = new Intent(WlanNotKtActivity.this,G3WLANService.class);
						intent.putExtra(EXTRA_WLAN_NOT_KT, WLAN_OPEN);
						startService(intent);
					}
					finish();
				}
			});
			continue_use.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(isInitiative && intent != null){
						// RESULT_FIRST_USER (1) differs from RESULT_OK (-1) and
						// RESULT_CANCELED (0), so the caller can tell the three choices apart.
						WlanNotKtActivity.this.setResult(RESULT_FIRST_USER, intent);
					}
					else{
						Intent intent = new Intent(WlanNotKtActivity.this,G3WLANService.class);
						intent.putExtra(EXTRA_WLAN_NOT_KT, CONTINUE_USE);
						startService(intent);
					}
					finish();
				}
			});
			button_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(isInitiative && intent != null){
						WlanNotKtActivity.this.setResult(RESULT_CANCELED, intent);
					}
					else{
						Intent intent = new Intent(WlanNotKtActivity.this,G3WLANService.class);
						intent.putExtra(EXTRA_WLAN_NOT_KT, CANCEL);
						startService(intent);
					}
					finish();
				}
			});

			// setCancelable(false) blocks the back key, so only the three buttons can close the
			// dialog.
			dialog = new Dialog(this, R.style.FullHeightDialog);
			dialog.setContentView(view);
			dialog.show();
			dialog.setCancelable(false);
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This covers the activity being destroyed without a button press. The dialog window must
		// not outlive the activity.
		dialog.dismiss();
	}
}
