/*
 * Runs the settings screen. It keeps the auto-login, auto-check, tips and notify-mode controls in
 * step with stored preferences, and it drives a manual check for client updates. On creation it
 * binds to G3WLANService, and it unbinds in onDestroy. Changes to auto_check are also pushed to
 * the service through startService with a "changed_preference" extra. UpdateManul reports back
 * through the UpdateCallback methods, and each of those only posts a Message to mHandler, so every
 * update dialog is built in handleMessage. The update path runs: check, then needUpdate, then a
 * download request, then downloadFinish, then the install intent.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;
import com.zentezo.g3wlan.client.smart.newupdate.PreferenceUtil;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateCallback;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateInfoResponse;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends Activity implements UpdateCallback {

	/**
	 * Message codes for mHandler; the value of msg.what picks the branch in handleMessage, and
	 * each code carries its payload in obj or arg1 as the sender chooses.
	 */
	public static final int MSG_DOWNLOAD_REQUEST = 301;
	public static final int MSG_INSTALL_REQUEST = 302;
	public static final int MSG_UPDATE_FAILED = 303;
	public static final int MSG_DOWNLOADING = 304;
	public static final int MSG_CANCEL_DOWNLOAD = 305;
	public static final int MSG_SHOW_UPDATE_PROGRESS = 306;

	private CheckBox auto_check_checkbox;
	private CheckBox rates_tips_checkbox;
	private TextView update_btn;
	private TextView notify_mode_summary;
	private LinearLayout notify_mode_linear;
	private LinearLayout auto_check_linear;
	private LinearLayout rates_tips_linear;
	private LinearLayout set_phone_linear;
	private LinearLayout update_linear;
	private TextView auto_check_summary;
	private TextView notify_mode_btn;
	private TextView white_list_btn;
	private LinearLayout white_list_linear;
	private LinearLayout version_history_linear;
	private LinearLayout auto_login_linear;
	/**
	 * Credentials read at creation and reloaded in onActivityResult; both must be non-empty before
	 * the auto-login toggle may change.
	 */
	private String mPhone;
	private String mPassword;
	private WifiManager mWifiManager;
	private CheckBox autoLogin;
	private UpdateManul updateManul;
	/**
	 * Holds the most recent progress dialog; each MSG_SHOW_UPDATE_PROGRESS replaces it, and the
	 * download, install and failure branches dismiss it.
	 */
	private Dialog progressDialog;
	/**
	 * Stays null until the bind completes and again after a disconnect, so callers such as
	 * isNetworkAvailable must check for null first.
	 */
	private G3WLANService mService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}

		public void onServiceConnected(ComponentName componentName, IBinder bound) {
			// The binder is cast to G3WLANService.G3ServiceBinder to reach the service instance,
			// which is then asked to run in the foreground as soon as it is bound.
			mService = ((G3WLANService.G3ServiceBinder) bound).getService();
			mService.runInForeground();
		}
	};

	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	final int MENUE_HELP = 100;
	final int MENUE_ABOUT = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Binds through the application context, so onDestroy must unbind through that same
		// context; BIND_AUTO_CREATE creates the service if it is not already running.
		this.getApplicationContext().bindService(
				new Intent(SettingActivity.this, G3WLANService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);

		auto_check_linear = findViewById(R.id.auto_check_linear);
		notify_mode_linear = findViewById(R.id.notify_mode_linear);
		white_list_linear = findViewById(R.id.white_list_linear);
		rates_tips_linear = findViewById(R.id.rates_tips_linear);
		set_phone_linear = findViewById(R.id.set_phone_linear);
		auto_login_linear = findViewById(R.id.auto_login_linear);
		update_linear = findViewById(R.id.update_linear);
		version_history_linear = findViewById(R.id.version_history_linear);
		notify_mode_btn = findViewById(R.id.notify_mode_btn);
		white_list_btn = findViewById(R.id.white_list_btn);
		auto_check_checkbox = findViewById(R.id.auto_check_checkbox);
		rates_tips_checkbox = findViewById(R.id.rates_tips_checkbox);
		update_btn = findViewById(R.id.update_checkbox);
		notify_mode_summary = findViewById(R.id.notify_mode_summary);
		auto_check_summary = findViewById(R.id.auto_check_summary);
		autoLogin = findViewById(R.id.auto_login_checkbox);
		// The activity is passed both as the Context and as the UpdateCallback that receives the
		// results.
		updateManul = new UpdateManul(this, this);

		// The auto-login state is stored under the "no_longer_remind" key.
		autoLogin.setChecked(Utils.getPreferenceBoolean(this, "no_longer_remind", false));
		mPhone = Utils.getPreference(this, "phone_num");
		mPassword = Utils.getPreference(this, "password");
		autoLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox has already flipped its own state when onClick runs, so isChecked
				// here is the new value and is saved as it is.
				if ((mPhone != null && mPhone.length() > 0)
						&& (mPassword != null && mPassword.length() > 0)) {
					if (autoLogin.isChecked()) {
						Utils.setPreference(SettingActivity.this, "no_longer_remind", true);
					} else {
						Utils.setPreference(SettingActivity.this, "no_longer_remind", false);
					}

				} else {
					// Without credentials the click is undone: a box that went from unchecked to
					// checked is set back to unchecked, then the alert is shown.
					autoLogin.setChecked(!autoLogin.isChecked());
					showAlertDialog(R.string.app_name, getString(R.string.alert_phone_pwd_empty2));

				}
			}
		});

		auto_login_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row does not toggle the box, so this flips it by hand and saves the
				// result; without credentials nothing changes apart from the alert.
				if ((mPhone != null && mPhone.length() > 0)
						&& (mPassword != null && mPassword.length() > 0)) {
					if (autoLogin.isChecked()) {
						autoLogin.setChecked(false);
						Utils.setPreference(SettingActivity.this, "no_longer_remind", false);
					} else {
						autoLogin.setChecked(true);
						Utils.setPreference(SettingActivity.this, "no_longer_remind", true);
					}

				} else {
					showAlertDialog(R.string.app_name, getString(R.string.alert_phone_pwd_empty2));

				}

			}

		});

		update_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
			}
		});

		update_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				 // Clears UpdateManul's state before a new check and shows the "checking" progress
				 // at once, even when check() runs the real check later.
				 updateManul.reset();
				 check();
				 Message msg =
				 mHandler.obtainMessage(MSG_SHOW_UPDATE_PROGRESS,
				 getText(R.string.update_checking));
				 mHandler.sendMessage(msg);
			}
		});

		// auto_check is read from the default preferences and isTips from the app preferences with
		// a default of true; the two keys live in different stores.
		auto_check_checkbox.setChecked(Utils.getDefaultPreferenceBoolean(this,
				"auto_check"));
		rates_tips_checkbox.setChecked(Utils.getPreferenceBoolean(this,
				"isTips", true));
		// Runs on every creation, so the stored auto_check value is rewritten and the service is
		// sent an intent even when nothing changed.
		autoCheckChange();

		updateSummary();
		auto_check_checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				autoCheckChange();

			}

		});
		auto_check_linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// Row taps flip the box by hand and then reuse autoCheckChange, which reads the
				// new state.
				if (auto_check_checkbox.isChecked()) {
					auto_check_checkbox.setChecked(false);
					autoCheckChange();
				} else {
					auto_check_checkbox.setChecked(true);
					autoCheckChange();
				}
			}

		});

		rates_tips_checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// The box has already toggled itself, so its current state is saved to "isTips".
				if (rates_tips_checkbox.isChecked()) {
					Utils.setPreference(SettingActivity.this,
							"isTips", true);
				} else {
					Utils.setPreference(SettingActivity.this,
							"isTips", false);
				}
			}

		});

		rates_tips_linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				if (rates_tips_checkbox.isChecked()) {
					rates_tips_checkbox.setChecked(false);
					Utils.setPreference(SettingActivity.this,
							"isTips", false);
				} else {
					rates_tips_checkbox.setChecked(true);
					Utils.setPreference(SettingActivity.this,
							"isTips", true);
				}
			}

		});

		notify_mode_linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				notifyModeDialog();
			}

		});
		set_phone_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				setPhoneDialog();
			}

		});

		white_list_linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent newIntent = new Intent(SettingActivity.this,
						WhiteListActivity.class);
				startActivity(newIntent);

			}

		});
		
		version_history_linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no usable network, the dialog's OK closes the whole settings screen, while
				// Cancel leaves it open.
				if(!isNetworkAvailable()){
					Utils.createDialogWithChoice(SettingActivity.this,
							getString(R.string.app_name),
							getString(R.string.msg_network_cmcc_no_login),
							false, getString(R.string.ok), getString(R.string.cancel),
							new OnButtonClickListener() {
								@Override
								public void onOKClicked() {
									SettingActivity.this.finish();
								}

								@Override
								public void onCancelClicked() {}
							}).show();
				}else{
					startBrowser("http://wlan-client.example/history/android");
				}
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On Back, removeCallback is called on updateManul before super handles the key; other
			// ways of leaving the screen do not call it.
			updateManul.removeCallback();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(mServiceConnection);
	}

	private void startBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		startActivity(browserIntent);
	}
	
	
	/**
	 * Reads the checkbox, saves it as auto_check, and enables or greys out the notify-mode and
	 * white-list rows that depend on it.
	 */
	private void autoCheckChange() { 
		if (auto_check_checkbox.isChecked()) {
			auto_check_summary.setText(R.string.summary_on_check_toggle_pref);
			Utils.setDefaultPreferenceBoolean(this, "auto_check", true);
			auto_check_checkbox.setChecked(true);
			notify_mode_linear.setEnabled(true);
			white_list_linear.setEnabled(true);
			notify_mode_btn.setBackgroundResource(R.drawable.btn_more);
			white_list_btn.setBackgroundResource(R.drawable.btn_more);

		} else {
			auto_check_summary.setText(R.string.summary_off_check_toggle_pref);
			Utils.setDefaultPreferenceBoolean(this, "auto_check", false);
			auto_check_checkbox.setChecked(false);
			notify_mode_linear.setEnabled(false);
			white_list_linear.setEnabled(false);
			notify_mode_btn.setBackgroundResource(R.drawable.btn_more_f);
			white_list_btn.setBackgroundResource(R.drawable.btn_more_f);
		}
		// startService delivers the changed key to G3WLANService and starts the service if it is
		// not running.
		Intent newIntent = new Intent(this, G3WLANService.class);
		newIntent.putExtra("changed_preference",
				"auto_check");
		startService(newIntent); 
	}

	private void notifyModeDialog() { 
		// Builds the notify-mode picker. The stored code "0", "1" or "2" preselects the matching
		// radio button; any other value leaves none checked.
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogv = inflater.inflate(R.layout.notify_mode_dialog, null);
		final RadioButton alert_dialog_mode = dialogv.findViewById(R.id.alert_dialog_mode);
		final RadioButton manual_mode = dialogv.findViewById(R.id.manual_mode);
		final RadioButton auto_connect_mode = dialogv.findViewById(R.id.auto_connect_mode);
		final Button cancel_btn = dialogv.findViewById(R.id.cancel_btn);
		String notifyMode = Utils.getDefaultPreference(this, "notify_mode");
		if (notifyMode.equals("0")) {
			alert_dialog_mode.setChecked(true);
			manual_mode.setChecked(false);
			auto_connect_mode.setChecked(false);
		} else if (notifyMode.equals("1")) {
			alert_dialog_mode.setChecked(false);
			manual_mode.setChecked(true);
			auto_connect_mode.setChecked(false);
		} else if (notifyMode.equals("2")) {
			alert_dialog_mode.setChecked(false);
			manual_mode.setChecked(false);
			auto_connect_mode.setChecked(true);
		}

		// Each choice clears the other two buttons by hand, stores its code, closes the dialog and
		// refreshes the summary text.
		alert_dialog_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				manual_mode.setChecked(false);
				auto_connect_mode.setChecked(false);
				Utils.setDefaultPreference(SettingActivity.this, "notify_mode",
						"0");
				if(dialog != null && dialog.isShowing())
				{
				dialog.dismiss(); 
				}
				updateSummary();
			}

		});

		manual_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				alert_dialog_mode.setChecked(false);
				auto_connect_mode.setChecked(false);
				Utils.setDefaultPreference(SettingActivity.this, "notify_mode",
						"1");
				if(dialog != null && dialog.isShowing())
				{
					dialog.dismiss();

				}
				updateSummary();
			}

		});

		auto_connect_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				manual_mode.setChecked(false);
				alert_dialog_mode.setChecked(false);
				Utils.setDefaultPreference(SettingActivity.this, "notify_mode",
						"2");
				if(dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				updateSummary();
			}

		});

		// Cancel stores nothing and only closes the dialog and refreshes the summary.
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				if(dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				updateSummary();
			}

		});
		dialog.setContentView(dialogv);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// Only RESULT_OK for request code 0, the phone dialog, reloads the credentials and the
		// auto-login box, so later clicks see the newly saved phone and password.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 0) {
				autoLogin.setChecked(Utils.getPreferenceBoolean(this, "no_longer_remind", false));
				mPhone = Utils.getPreference(this, "phone_num");
				mPassword = Utils.getPreference(this, "password");
			}
			break;
		default:
			break;

		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENUE_HELP, 0, R.string.help).setIcon(
				R.drawable.ic_menu_help);
		menu.add(0, MENUE_ABOUT, 0, R.string.about).setIcon(
				R.drawable.ic_menu_info_details);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) { 

		switch (item.getItemId()) {
		case MENUE_HELP:
			// Opens HelpActivity pointed at the bundled help page in the assets.
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("help_url", "file:///android_asset/help.htm");
			startActivity(intent);
			break;

		case MENUE_ABOUT:
			// An empty version string is shown as "1.0.0" in the $version placeholder.
			String version = Utils.getVersion(this);
			Utils.createDialogWithChoice(
					this,
					getString(R.string.app_name),
					getText(R.string.about_g3wlan)
							.toString()
							.replace("$version",
									version.equals("") ? "1.0.0" : version),
					false, getString(android.R.string.ok), null,
					new OnButtonClickListener() {

						@Override
						public void onOKClicked() { 
						}

						@Override
						public void onCancelClicked() { 
						}
					}).show();
			break;
		}

		return true;
	}

	private void setPhoneDialog() { 
		Intent intent = new Intent(SettingActivity.this,
				SetPhonePwdActivity.class);
		intent.putExtra("setting", true);
		intent.putExtra("initiative", true);
		intent.putExtra("EXTRA_TITLE_TEXT", getString(R.string.set_phone));
		// Request code 0 is the one onActivityResult checks for.
		startActivityForResult(intent, 0);
	}

	/**
	 * Maps code "0" to notify_mode1, "1" to notify_mode2 and "2" to notify_mode3; any other value
	 * leaves the summary text as it was.
	 */
	private void updateSummary() {
		String notifyMode = Utils.getDefaultPreference(this, "notify_mode");
		if (notifyMode.equals("0")) {
			notify_mode_summary.setText(R.string.notify_mode1);
		} else if (notifyMode.equals("1")) {
			notify_mode_summary.setText(R.string.notify_mode2);
		} else if (notifyMode.equals("2")) {
			notify_mode_summary.setText(R.string.notify_mode3);
		}
	}

	/**
	 * Returns false when notify_mode is given its current value. Otherwise it sends the service
	 * the key and the old value, which stays empty for any key other than notify_mode, and returns
	 * true.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		String oldValue = "";

		if ("notify_mode".equals(key)) {
			oldValue = Utils.getDefaultPreference(this, "notify_mode");
			if (oldValue.equals(newValue)) {
				return false;
			}
		}

		Intent newIntent = new Intent(this, G3WLANService.class);
		newIntent.putExtra("changed_preference", key);
		newIntent.putExtra("old_value", oldValue);
		startService(newIntent);
		return true;

	}

	private void showAlertDialog(int title, String message) { 

		Utils.createDialogWithChoice(this, getString(title), message, false,
				getString(R.string.ok), null, null).show();

	}

	/**
	 * Returns false if there is no ConnectivityManager or no network list, and true if any listed
	 * network is connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo[] netinfo = cm.getAllNetworkInfo();
			if (netinfo == null) {
				return false;
			} else {
				String connectedAp = WLANUtils.getConnectedAP(cm, mWifiManager);
				// On a CMCC hotspot the network only counts once the service reports a login
				if ((connectedAp != null)
						&& (connectedAp.equals("CMCC")
								|| connectedAp.equals("CMCC-EDU") || connectedAp
								.equals("CMCC-EASY"))) {
					// If the service is not bound yet, the login test is skipped and the result
					// depends only on whether a network is connected.
					if (mService != null) {
						boolean connectState = mService.getMConnState()
								.isConnected();
						if (!connectState) {
							return false;
						}
					}
				}

				// For example, on "CMCC" with the Wi-Fi link up but a service that reports no
				// connection, the method returns false before this loop is reached.
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].isConnected()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Calls updateManul.check() at once when the network is usable; otherwise it calls it from
	 * mHandler after an 8000 ms delay.
	 */
	private void check() { 
		if (!isNetworkAvailable()) {
			// Turn Wi-Fi off and run the check after a delay
			mWifiManager.setWifiEnabled(false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateManul.check();
				}
			}, 8000);
		} else {
			updateManul.check();
		}
	}

	@Override
	public void downloadFinish(String path) { 
		Message msg = mHandler.obtainMessage(MSG_INSTALL_REQUEST, path);
		mHandler.sendMessage(msg);
	}

	@Override
	public void noUpdate() { 
		// For MSG_UPDATE_FAILED the string resource id to show travels in arg1.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_FAILED,
				R.string.msg_no_update, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	public void checkFailed() { 
		Message msg = mHandler.obtainMessage(MSG_UPDATE_FAILED,
				R.string.check_update_failed, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	public void downloadFailed(int resId) { 
		Message msg = mHandler.obtainMessage(MSG_UPDATE_FAILED, resId, 0);
		mHandler.sendMessage(msg);

	}

	@Override
	public void needUpdate(UpdateInfoResponse info) { 
		// The update time is stored under "maxId"; the handler reads it back and formats it for
		// $releaseTime.
		Map<String, String> map = new HashMap<String, String>();
		map.put("version", info.getVersion());
		map.put("maxId", info.getUpdateTime());
		map.put("versionInfo", info.getVersionInfo());
		Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_REQUEST, map);
		mHandler.sendMessage(msg);
	}

	/**
	 * Created with no Looper argument, so the Handler uses the looper of the thread that builds
	 * the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case MSG_DOWNLOAD_REQUEST:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				@SuppressWarnings("unchecked")
				final Map<String, String> msgObj = (Map<String, String>) msg.obj;
				if (msgObj != null) {
					// Fills the $releaseVersion and $releaseTime placeholders in the update
					// message.
					String text = getText(R.string.msg_has_update)
							.toString()
							.replace("$releaseVersion", msgObj.get("version"))
							.replace("$releaseTime",
									Utils.formatTime(msgObj.get("maxId")));
					String versionInfo = msgObj.get("versionInfo");
					// Non-empty release notes replace $versionInfo with a label, the notes and a
					// "<br>"; empty or missing notes remove the placeholder.
					if (versionInfo != null && versionInfo.length() > 0) {
						text = text.replace("$versionInfo",
								getString(R.string.version_info) + versionInfo
										+ "<br>");
					} else {
						text = text.replace("$versionInfo", "");
					}

					Utils.createDialogWithChoice(
							SettingActivity.this,
							getString(R.string.update_client_title),
							text,
							false,
							getString(R.string.btn_download),
							getString(R.string.btn_ignore_update),
							new OnButtonClickListener() {
								@Override
								public void onOKClicked() { 
									// Clears the four stored update keys before the new download
									// starts, then shows the "downloading" progress.
									PreferenceUtil.setPreference(SettingActivity.this,
											"max_id",
											"");
									PreferenceUtil.setPreference(SettingActivity.this,
											"version_id",
											"");
									PreferenceUtil.setPreference(SettingActivity.this,
											"version",
											"");
									PreferenceUtil.setPreference(SettingActivity.this,
											"apk_path",
											"");
									updateManul.download();
									Message msg = mHandler.obtainMessage(
											MSG_SHOW_UPDATE_PROGRESS,
											getText(R.string.downloading));
									mHandler.sendMessage(msg);
								}

								@Override
								public void onCancelClicked() { 
									// Ignoring the update cancels the pending UpdateManul work.
									updateManul.cancel();
								}
							}).show();
				}
				break;
			case MSG_INSTALL_REQUEST:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				final String path = (String) msg.obj;

				Utils.createDialogWithChoice(
						SettingActivity.this,
						getString(R.string.update_client_title),
						getString(R.string.msg_install),
						false,
						getString(R.string.btn_install),
						getString(R.string.btn_not_install),
						new OnButtonClickListener() {

							@Override
							public void onOKClicked() { 
								// Builds a VIEW intent for the downloaded file with the APK MIME
								// type, which hands the file to the system package installer.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.parse("file://" + path),
										"application/vnd.android.package-archive");
								startActivity(intent);
							}

							@Override
							public void onCancelClicked() { 

							}

						}).show();

				break;
			case MSG_UPDATE_FAILED:
				// Dismisses the progress dialog whenever one exists, without first checking
				// whether it is showing.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				int resId = msg.arg1;
				Utils.createDialogWithChoice(
						SettingActivity.this,
						getString(R.string.update_client_title),
						getString(resId),
						false,
						getString(R.string.ok),
						null,
						null).show();
				break;
			case MSG_SHOW_UPDATE_PROGRESS:
				// Creates a new progress dialog for each request; its Cancel button cancels
				// UpdateManul and dismisses this dialog.
				progressDialog = Utils.createProgressDialog(SettingActivity.this,
						getString(R.string.app_name), (String) msg.obj, getString(R.string.cancel),
						false, new View.OnClickListener() {

							@Override
							public void onClick(View v) { 
								updateManul.cancel();
								progressDialog.dismiss();
							}
						});
				 progressDialog.show();
				break;
			}
		}

	};

}
