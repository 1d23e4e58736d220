/*
 * Builds a dialog for choosing between auto start and show tips, stored as the int preference
 * "advance_setting". The constructor reads that preference, preselects the matching radio button,
 * and writes the show-tips value if nothing was stored yet. OK saves the selected button; Cancel
 * only closes the dialog. showDialog shows the dialog built once in the constructor.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zentezo.g3wlan.client.smart.utils.Utils;

public class AdvancedSetting {
	private AlertDialog dialog;
	private RadioGroup settingGroup;
	private RadioButton autoStart;
	private RadioButton showTips;
	private Context mContext;
	
	public AdvancedSetting(Context context) {
		mContext = context;
		View layout = (LayoutInflater.from(context)).inflate(R.layout.dialog_advanced_setting, null);
		
		settingGroup = layout.findViewById(R.id.adv_setting);
		autoStart = layout.findViewById(R.id.auto_start);
		showTips = layout.findViewById(R.id.show_tips);
		
		// 0: not set yet, 1: auto start, 2: show tips
		int setting = Utils.getPreferenceInt(context, "advance_setting", Constant.VALUE_NOT_CONFIG);
		// Any stored value other than auto start, including not configured, selects show tips.
		if(setting == Constant.VALUE_AUTO_START) {
			settingGroup.check(autoStart.getId());
		} else {
			settingGroup.check(showTips.getId());
			// On first use the default is written back, so later reads get show tips rather than
			// the not-configured value.
			if (setting == Constant.VALUE_NOT_CONFIG) {
				Utils.setPreference(context, "advance_setting", Constant.VALUE_SHOW_TIPS);
			}
		}
		
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.advance_setting)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {	
						// Nothing is saved until OK, so changing the selection and then cancelling
						// leaves the preference unchanged.
						int checked = settingGroup.getCheckedRadioButtonId();
						if (checked == autoStart.getId()) {
							Utils.setPreference(mContext, "advance_setting", Constant.VALUE_AUTO_START);
						} else {
							Utils.setPreference(mContext, "advance_setting", Constant.VALUE_SHOW_TIPS);
						}
						
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
	}

	public void showDialog() {
		dialog.show();
	}
}
