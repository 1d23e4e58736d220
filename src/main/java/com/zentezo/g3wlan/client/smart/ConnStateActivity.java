/*
 * Shows the logged-in state of the Wi-Fi portal session and lets the user log out, reconnect,
 * check for client updates and open help, settings or signal screens. The activity starts and
 * binds G3WLANService, and only when the binding completes does it build the UI and hand the
 * service its handler and view lists. From then on a single main-thread Handler carries all work:
 * a one-second connection timer, a five-second signal scan loop, a delayed login-state probe, and
 * the update, download, install and logout messages that worker threads and the service send to
 * it. onPause stops both loops and, unless shouldFinish was cleared first, moves the service to
 * the background and finishes the screen.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 已连接页面
 */
public class ConnStateActivity extends Activity {
	/**
	 * Log tag used for Log and Utils.writeLog output.
	 */
	private String TAG = "ConnStateActivity";
	/**
	 * Network type read from the NET_TYPE preference in onCreate. It selects the package or
	 * rates-tip layout in createUI and decides whether onResume sends MSG_SET_PACKAGE.
	 */
	private String nettype = "CMCC";
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. The handler cases, menu
	 * actions and receiver use it without a null check, so they assume the service is bound.
	 */
	private G3WLANService mService;
	private WifiManager mWifiManager;
	private ConnectivityManager mCM;
	private TelephonyManager mTelephonyMgr;
	private WLANOperator wlanOperator;
	private TextView state;
	private Button disconnectBtn;
	private Button connectBtn;
	private LinearLayout cmcc_rates_tips_linear;
	private LinearLayout easy_rates_tips_linear;
	private TextView cmcc_rates_tips_text;
	private TextView easy_rates_tips_text;
	private ImageView icoSignView;
	private LinearLayout cur_package_linear;
	private LinearLayout package_surplus_linear;
	private TextView cur_package_name;
	private TextView package_surplus_name;
	private TextView login_number;
	private TextView hour;
	private TextView minute;
	private TextView second;
	/**
	 * Filled by createUI and passed to mService.linkDisplay, which receives the state label at
	 * VIEW_INDEX_STATE.
	 */
	private Vector<TextView> infoViews = new Vector<TextView>();

	/**
	 * Position of the connection-state label inside infoViews.
	 */
	public static int VIEW_INDEX_STATE = 0;
	
	/**
	 * Disconnect and connect buttons, stored at BUTTON_INDEX_DISCONNECT and BUTTON_INDEX_CONNECT
	 * and passed to linkDisplay with infoViews.
	 */
	private Vector<Button> buttons = new Vector<Button>();		
	/**
	 * The one progress dialog this screen shows at a time. Every case that opens a new one
	 * dismisses the old one first.
	 */
	private Dialog progressDialog;
	/**
	 * Current choice dialog for updates and installs. It is dismissed before it is replaced, so at
	 * most one stays tracked.
	 */
	private Dialog dialog;
	/**
	 * Login-state probe. createUI posts it after 2 seconds, and it repeats every 5 seconds only
	 * while detection keeps returning -1.
	 */
	private static final int MSG_REQUEST_NETWORK = 14;
	/**
	 * Signal scan loop tick. It reposts itself every 5 seconds until the activity is finishing or
	 * onPause removes it.
	 */
	private final int MSG_LEVEL_DELAYED = 12;
	/**
	 * Message codes are public so any code holding mHandler can post them.
	 */
	public static final int MSG_UPDATEUI = 3;
	public static final int MSG_DOWNLOADING = 7;
	public static final int MSG_SHOW_PROGRESS = 1;
	public static final int MSG_DOWNLOAD_REQUEST = 4;
	public static final int MSG_INSTALL_REQUEST = 5;
	public static final int MSG_DOWNLOAD_FAILED = 6;
	public static final int MSG_CANCEL_DOWNLOAD = 8;
	public static final int MSG_LOGOUT_FAILED = 9;	
    public static final int MSG_CMCC_NOT_CONNECTED = 10;	
    public static final int MSG_LOGOUT_SUCCESS = 11;	
    public static final int MSG_UPDATE_FAILED = 13;	
    public static final int MSG_SHOW_UPDATE_PROGRESS = 15;	
	public static final int MSG_TIMING = 16;	
	public static final int MSG_SET_PACKAGE = 17;	
	public static final int MSG_CMCC_CONN_FAILED = 18;	
	
    /**
     * Indexes into the buttons vector, matched to the order of the adds in createUI.
     */
    public static int BUTTON_INDEX_DISCONNECT = 0;
    public static int BUTTON_INDEX_CONNECT = 1;
    /**
     * Built when the activity is constructed, so messages are handled on the main thread. Worker
     * threads in this class post here instead of touching views.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_REQUEST_NETWORK:
				// detectLoginState blocks, so it runs on a new thread. 0 marks the service
				// disconnected and refreshes the display, -1 retries after 5 seconds, and any
				// other result ends the probe with no further message.
				if(mService.getMConnState().isConnected()){
					new Thread(){
						public void run(){
							int state=mService.detectLoginState();
							switch(state){
							case 0:
								mService.disconnected();
								mHandler.sendEmptyMessage(MSG_UPDATEUI);
								break;
							case -1:
								// 检测失败，5秒后重试
								mHandler.sendEmptyMessageDelayed(MSG_REQUEST_NETWORK,5000);
								break;
							}
						}
					}.start();
				}
				break;				
			// Redraws the HH:mm:ss duration. While connected it counts from login to now;
			// otherwise it shows the finished session length.
			case MSG_TIMING:
				if(mService.getMConnState().isConnected()){
					// Elapsed milliseconds since login. For example 3,725,000 ms is shown as 01,
					// 02 and 05.
					long loginTimeLong = (System.currentTimeMillis() - mService.getMConnState().getLoginTimeLong());
					hour.setText(formatDuration(loginTimeLong, "HH"));
					minute.setText(formatDuration(loginTimeLong, "mm"));
					second.setText(formatDuration(loginTimeLong, "ss"));
					sendMessageDelayed(obtainMessage(MSG_TIMING), 1000);
				}else{
					// 未连接时显示登录到登出的时长
					Long loginTimeLong = mService.getMConnState().getLoginTimeLong();
					if (loginTimeLong == 0) {
						loginTimeLong = Utils.getPreferenceLong(ConnStateActivity.this, "login_time");
					}
					Long logoutTimeLong = mService.getMConnState().getLogoutTimeLong();
					if (logoutTimeLong == 0) {
						logoutTimeLong = Utils.getPreferenceLong(ConnStateActivity.this, "logout_time");
						// A stored logout earlier than the login belongs to an older session, so
						// the current time is used as the end. Otherwise the stored logout time is
						// kept.
						if(logoutTimeLong<loginTimeLong){
							logoutTimeLong = System.currentTimeMillis();
						}else{
							logoutTimeLong = Utils.getPreferenceLong(ConnStateActivity.this, "logout_time");
						}
					}
					long logoutLoginTime = (logoutTimeLong - loginTimeLong);
					hour.setText(formatDuration(logoutLoginTime, "HH"));
					minute.setText(formatDuration(logoutLoginTime, "mm"));
					second.setText(formatDuration(logoutLoginTime, "ss"));
					Utils.writeLog("LogoutTimeLong:"+logoutTimeLong+"    LoginTimeLong:"+loginTimeLong);
					
					// On each disconnected tick the screen is forced to the closed icon, the
					// status-bar notification is cleared and the service is told to show the
					// disconnected display.
					icoSignView.setImageResource(R.drawable.ico_phone_close);
					mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					mService.updateDisplay(false);
					// A first MSG_TIMING from obtainMessage has arg1 0, so this branch runs only
					// on the first disconnected tick.
					if (msg.arg1 == 0) {
						mService.cancelUpdate();
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
					// The tick reschedules itself every second in both branches; onPause is what
					// stops it. Here it is marked as repeated (arg1 1), so only the first
					// disconnected tick cancels the update check and closes its progress dialog.
					sendMessageDelayed(obtainMessage(MSG_TIMING, 1, 0), 1000);
				}
				break;
			// Shows the package name and remaining allowance. A nonzero free-resource value must
			// be a decimal count of seconds, because Long.parseLong throws on anything else:
			// "3725" becomes 1小时2分5秒, "0" is shown as is, and null shows the unknown text.
			case MSG_SET_PACKAGE:
				cur_package_name.setText((mService.getPkgDesc() != null) ? mService.getPkgDesc() : getString(R.string.unknown));
				String free_res = null;
				if(mService.getFreeRes() != null && !mService.getFreeRes().equals("0")){
					free_res = formatDuration(Long.parseLong(mService.getFreeRes()));
				}else if(mService.getFreeRes() != null && mService.getFreeRes().equals("0")){
					free_res = mService.getFreeRes();
				}
				package_surplus_name.setText((free_res != null) ? free_res : getString(R.string.unknown));
				break;
			// Non-cancelable logout progress. It is closed by MSG_UPDATEUI or by any of the logout
			// result cases.
			case MSG_SHOW_PROGRESS:
				progressDialog = Utils.createProgressDialog(ConnStateActivity.this,
						getString(R.string.app_name),
						getString(R.string.logouting),
						null, null);
				progressDialog.setCancelable(false);
				progressDialog.show();
				break;
			// Dismisses the progress dialog only while the activity is not finishing, but always
			// refreshes the service display as connected.
			case MSG_UPDATEUI:
				if (!ConnStateActivity.this.isFinishing()) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
				mService.updateDisplay(true);
				break;
			// Replaces any progress dialog with a download progress dialog. Nothing is shown while
			// paused or finishing; the return has the same effect as break.
			case MSG_DOWNLOADING:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (isFinishing() || isPause) {
					return;
				}
				progressDialog = Utils.createProgressDialog(ConnStateActivity.this,
						getString(R.string.app_name), getString(R.string.downloading), null, null);
				progressDialog.show();
				break;
			// msg.obj holds the failure text. The update state is reset even when the dialog is
			// skipped because the screen is paused.
			case MSG_DOWNLOAD_FAILED:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				if (!isFinishing() && !isPause) {
					dialog = Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							(String) msg.obj, false,
							getString(R.string.ok), null, null);
					dialog.show();
				}
				mService.resetUpdateState();
				break;
			
			
			// msg.obj is a map with version, maxId, versionInfo and isEnforce keys, and their
			// values fill the placeholders in the update template. The version value must be
			// present, since String.replace throws on a null replacement.
			case MSG_DOWNLOAD_REQUEST:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				@SuppressWarnings("unchecked")
				Map<String, String> msgObj = (Map<String, String>) msg.obj;
				String msgTxt = getText(R.string.msg_has_update).toString()
						.replace("$releaseVersion", msgObj.get("version"))
						.replace("$releaseTime", Utils.formatTime(msgObj.get("maxId")));
				String versionInfo = msgObj.get("versionInfo");
				// With no version notes, the placeholder is removed rather than left in the text.
				if (versionInfo != null && versionInfo.length() > 0){
					String versionTxt = getString(
							R.string.version_info)
							+ versionInfo + "<br>";
					msgTxt = msgTxt.replace("$versionInfo",
							versionTxt);
				} else {
					msgTxt = msgTxt.replace("$versionInfo", "");
				}
				String isEnforce = msgObj.get("isEnforce");
				// An enforced update ("1") offers download or exit, and exit logs out. Otherwise
				// the second button only ignores this update. Both dialogs are non-cancelable, so
				// the user must press a button.
				if (isEnforce != null && isEnforce.equals("1")) {
					if (isFinishing() || isPause) {
						return;
					}
					dialog = Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							msgTxt,
							false,
							getString(R.string.btn_download),
							getString(R.string.exit),
							new OnButtonClickListener() {
								public void onOKClicked() {
									mService.startDownload();
									mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOADING));
								}

								public void onCancelClicked() {									
									doLogout();
								}
							});
					dialog.show();
					dialog.setCancelable(false);
					
				} else {
					if (isFinishing() || isPause) {
						return;
					}
					dialog = Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							msgTxt, 
							false,
							getString(R.string.btn_download),
							getString(R.string.btn_ignore_update),
							new OnButtonClickListener() {
								
								public void onOKClicked() {
									mService.startDownload();
									mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOADING));
								}

								public void onCancelClicked() {
									mService.ignoreUpdate();
								}
							});
					dialog.show();
					dialog.setCancelable(false);
				}
				break;
			case MSG_INSTALL_REQUEST:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// msg.obj is the path of the downloaded package, opened through ACTION_VIEW with a
				// file URI and the package-archive MIME type.
				final String path = (String) msg.obj;
				Log.i(TAG, "Start reinstall... " + path);
				
				// Whether the update is enforced is read from the saved preference, not from the
				// message.
				String isEnforce1 = Utils.getPreference(ConnStateActivity.this, "isEnforce");
				// With an enforced update the logout starts before the install dialog appears,
				// whatever is chosen. Otherwise logout happens only if the user installs. The server
				// logout runs on a worker thread, as in doLogout.
				if (isEnforce1 != null && isEnforce1.equals("1")) {
					new Thread() {
						public void run() {
							mService.logout();
						}
					}.start();
					// Local session state is reset at once, without waiting for the server logout
					// thread.
					mService.resetState();
					Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
					if (isFinishing() || isPause) {
						return;
					}
					dialog = Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							getString(R.string.msg_install),
							false,
							getString(R.string.btn_install),
							getString(R.string.exit),
							new OnButtonClickListener() {
								public void onOKClicked() {
									// The display is refreshed before control passes to the
									// installer.
									mHandler.sendEmptyMessage(MSG_UPDATEUI);
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setDataAndType(Uri.parse("file://" + path),
											"application/vnd.android.package-archive");
									startActivity(i);
								}

								@Override
								public void onCancelClicked() {
									exit();
								}

							});
					dialog.show();
				} else {
					if (isFinishing() || isPause) {
						return;
					}
					dialog = Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							getString(R.string.msg_install),
							false,
							getString(R.string.btn_install),
							getString(R.string.btn_not_install),
							new OnButtonClickListener() {
								public void onOKClicked() {
									new Thread() {
										public void run() {
											mService.logout();
										}
									}.start();
									mService.resetState();
									Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
									mHandler.sendEmptyMessage(MSG_UPDATEUI);
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setDataAndType(Uri.parse("file://" + path),
											"application/vnd.android.package-archive");
									startActivity(i);
								}

								@Override
								public void onCancelClicked() {
									mService.ignoreUpdate();
								}
							});
					dialog.show();
				}
				break;
			// After a failed logout the screen is still switched to the disconnected look, and
			// both dialogs are closed.
			case MSG_LOGOUT_FAILED:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				icoSignView.setImageResource(R.drawable.ico_phone_close);
				mService.updateDisplay(false);
				break;
			// The access point was lost. Clearing shouldFinish keeps this screen alive through the
			// next onPause; onResume sets it back to true.
			case MSG_CMCC_NOT_CONNECTED:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				shouldFinish = false;
				icoSignView.setImageResource(R.drawable.ico_phone_close);
				mService.updateDisplay(false);
				mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
				break;
			
			// Records the successful logout in the logoutOk preference after switching the screen
			// to the disconnected look.
			case MSG_LOGOUT_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				icoSignView.setImageResource(R.drawable.ico_phone_close);
				if (nettype.equals("CMCC")){	
				}
				mService.updateDisplay(false);
				Utils.setPreference(ConnStateActivity.this, "logoutOk", true);
				break;
			// Shows update-check progress with msg.obj as its text. The cancel button closes it
			// and cancels the check in the service.
			case MSG_SHOW_UPDATE_PROGRESS:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (isFinishing() || isPause) {
					return;
				}
				progressDialog = Utils.createProgressDialog(
						ConnStateActivity.this, getString(R.string.app_name),
						(String) msg.obj, getString(R.string.cancel),
						new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (progressDialog != null && progressDialog.isShowing())
									progressDialog.dismiss();
								mService.cancelUpdate();
							}
						});
				progressDialog.show();
				break;
			case MSG_UPDATE_FAILED:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// The failure dialog is shown only while visible, but the update state is reset in
				// every case.
				if (!isFinishing() && !isPause) {
					Utils.createDialogWithChoice(ConnStateActivity.this,
							getString(R.string.update_client_title),
							(String) msg.obj, false,
							getString(R.string.ok), null, null).show();
				}
				mService.resetUpdateState();
				break;				
			// While in the foreground and connected, starts a Wi-Fi scan whose results reach
			// wifiReceiver, which draws the signal icon. If Wi-Fi is off, or the session is not
			// connected, it shows the closed state instead. The loop continues every 5 seconds
			// until the activity finishes.
			case MSG_LEVEL_DELAYED:
				if(!isFinishing() && (mService.getRunState() == G3WLANService.RUN_IN_FOREGROUND)
						&& mService.getMConnState().isConnected()){
					if(mWifiManager.isWifiEnabled()){
						mWifiManager.startScan();
						// needUnregister prevents registering the receiver twice and tells
						// onDestroy to unregister it.
						if(!needUnregister){
							IntentFilter filter = new IntentFilter();
							filter.addAction("android.net.wifi.SCAN_RESULTS");
							registerReceiver(wifiReceiver, filter);
							needUnregister = true;
						}
					}else{
						icoSignView.setImageResource(R.drawable.ico_phone_close);
						mService.updateDisplay(false);
						mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					}
					sendMessageDelayed(obtainMessage(MSG_LEVEL_DELAYED), 5000);
				}else if(!isFinishing()){
					icoSignView.setImageResource(R.drawable.ico_phone_close);
					mService.updateDisplay(false);
					mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					sendMessageDelayed(obtainMessage(MSG_LEVEL_DELAYED), 5000);
				}
				// Runs on every tick, whichever branch was taken, including after finishing.
				mService.updateDisplay(false);
				break;

			}
		}
	};
	/**
	 * The UI is built only after binding, because createUI reads package data from mService.
	 * linkDisplay is called after createUI, once the view lists are filled.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((G3WLANService.G3ServiceBinder)service).getService();
			mService.setConnStateHandler(mHandler);
			mService.setLastPage(G3WLANService.STATE_PAGE);
			createUI();
			mService.linkDisplay(infoViews, buttons);
			if(mService != null){
				mService.runInForeground();
				// If the configured access point is gone but the saved state still says connected,
				// it records a logout at the current time and persists it. The timer then shows a
				// finished session and the screen switches to not-connected.
				if(!WLANUtils.isAPConnected(mCM, mWifiManager, Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"))){
					if(mService.getMConnState().isConnected()){
						mService.getMConnState().setConnStatus(false);
						mService.getMConnState().setLogoutTime(System.currentTimeMillis());
						mService.saveConnState();
					}
					mHandler.sendEmptyMessage(MSG_CMCC_NOT_CONNECTED);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
	};
	/**
	 * True between onPause and onResume. Handler cases skip showing dialogs while it is set.
	 */
	private boolean isPause;
	/**
	 * When true, onPause finishes this screen. It is cleared before opening help, signal detection
	 * or settings, and on losing the access point, so those transitions keep this screen alive.
	 */
	private boolean shouldFinish = true;
	/**
	 * startService keeps the service running beyond the binding. The UI is built later, in
	 * onServiceConnected. clickLogout is reset to false on entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, which runs later in createUI.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		wlanOperator = WLANOperator.getInstance(this);
		startService(new Intent(this, G3WLANService.class));
		bindService(new Intent(this , G3WLANService.class), mServiceConnection , BIND_AUTO_CREATE);
		nettype = Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC");
		Utils.setPreference(ConnStateActivity.this, "clickLogout", false);
	}

	/**
	 * Unregisters the scan receiver if registered, logging any failure instead of throwing. It
	 * drops pending dialog and logout messages and unbinds; the timer and scan loops were already
	 * removed in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("ConnStateActivity onDestroy");
		if(needUnregister){
			try{
				unregisterReceiver(wifiReceiver);
				needUnregister = false;
			}catch(Exception ex){
				Utils.writeLog(TAG+ ".wifiReceiver" + ex.getMessage());
			}
		}
		mHandler.removeMessages(MSG_SHOW_PROGRESS);
		mHandler.removeMessages(MSG_DOWNLOAD_REQUEST);
		mHandler.removeMessages(MSG_INSTALL_REQUEST);
		mHandler.removeMessages(MSG_LOGOUT_SUCCESS);
		unbindService(mServiceConnection);
	}

	/**
	 * Stops both repeating loops. Unless shouldFinish was cleared, it sends the service to the
	 * background and ends this screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		System.out.println("ConnStateActivity onPause");
		mHandler.removeMessages(MSG_TIMING);
		mHandler.removeMessages(MSG_LEVEL_DELAYED);
		if(mService != null && shouldFinish){
			mService.runInBackgroud();
			finish();
		}
	}

	/**
	 * On the first resume the service is usually not bound yet, so createUI starts the loops
	 * instead. Later resumes restart the loops that onPause removed: the scan loop after 2 seconds
	 * and the timer at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		shouldFinish = true;
		System.out.println("ConnStateActivity onResume");
		if(mService != null){
			mService.runInForeground();
			Message msg = this.mHandler.obtainMessage(MSG_LEVEL_DELAYED);
			this.mHandler.sendMessageDelayed(msg, 2000);
			Message msg1 = this.mHandler.obtainMessage(MSG_TIMING);
			this.mHandler.sendMessage(msg1);
			// Package info is refreshed only when the portal preference is false, matching the
			// layout branch in createUI.
			if(nettype.equals("CMCC") && !Utils.getPreferenceBoolean(ConnStateActivity.this, "is_guangdong_portal", true)){
				this.mHandler.sendMessage(this.mHandler.obtainMessage(MSG_SET_PACKAGE));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conn_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every item returns true, so the menu event is always consumed. Items that open another
	 * screen clear shouldFinish first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			shouldFinish = false;
			Intent intent = new Intent(ConnStateActivity.this, HelpActivity.class);
			String helpUrl = "file:///android_asset/help.htm";
			intent.putExtra("help_url", helpUrl);
			startActivity(intent);
			break;
		case R.id.about:
			// An empty version string is shown as 1.0.0.
			String version = Utils.getVersion(ConnStateActivity.this);
			Utils.createDialogWithChoice(ConnStateActivity.this,
					getString(R.string.app_name),
					getText(R.string.about_g3wlan).toString()
							.replace("$version",(version.equals("")) ? "1.0.0" : version),
					false, getString(android.R.string.ok),	null,
					new OnButtonClickListener() {

						@Override
						public void onOKClicked() {

						}

						@Override
						public void onCancelClicked() {

						}
					}).show();
			break;
		case R.id.exit:
			// Exits directly when not logged in or when the access point is gone. Otherwise it
			// asks for confirmation and then logs out through doLogout.
			ConnState state = mService.getMConnState();
			if(!state.isConnected() || !WLANUtils.isAPConnected(mCM, mWifiManager, Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"))){
				exit();
			}else{
				Utils.createDialogWithChoice(ConnStateActivity.this,
						getString(R.string.app_name),
						getString(R.string.warn_exit_without_disconnect),
						false, 		
						getString(R.string.ok),getString(R.string.cancel), new OnButtonClickListener() {

							@Override
							public void onOKClicked() {
								doLogout();
							}

							@Override
							public void onCancelClicked() {
							}
						}).show();
			}
			break;
		case R.id.detection_signal:
			shouldFinish = false;
			// Wi-Fi is switched on if needed, and the service is told the Wi-Fi state was changed.
			if(!mWifiManager.isWifiEnabled()){
				mWifiManager.setWifiEnabled(true);
				mService.setWifiChanged(true);
			}
			Intent intentSignal = new Intent(ConnStateActivity.this,DetectionSignalActivity.class);
			intentSignal.putExtra("conn_ssid", Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"));
			intentSignal.putExtra("page","conn_page");
			intentSignal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentSignal);
			break;
		case R.id.setting:
			shouldFinish = false;
			Intent intent1 = new Intent(ConnStateActivity.this, SettingActivity.class);
			startActivity(intent1);
			break;
		// Refuses to start a second check while a download is running. Otherwise it opens the
		// check progress and resets the update state before choosing how to reach the network.
		case R.id.refresh:
			if (mService.getClientState().getUpdateState() == ClientState.UpdateState.downloading) {
				Utils.createDialogWithChoice(ConnStateActivity.this,
						getString(R.string.update_client_title),
						getString(R.string.downloading_new),
						false,
						getString(R.string.ok), null, null).show();
				break;
			}
			Message msg = mHandler.obtainMessage(MSG_SHOW_UPDATE_PROGRESS,
					getText(R.string.update_checking));
			mHandler.sendMessage(msg);
			mService.resetUpdateState();
			mService.setManualUpdate(true);
			String connSsid = WLANUtils.getConnectedAP(mCM, mWifiManager);
			// The check starts now when logged in on the configured access point, or when on a
			// network other than the three listed portal names. In any other case Wi-Fi is turned
			// off and the check runs 8 seconds later on the main thread.
			if (WLANUtils
					.isAPConnected(mCM, mWifiManager, Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"))
					&& mService.getMConnState().isConnected()) {
				mService.startCheckUpdate(true);
			} else if (connSsid != null
					&& !connSsid.equals("CMCC")
					&& !connSsid.equals("CMCC-EDU") && !connSsid
								.equals("CMCC-EASY")) {
				mService.startCheckUpdate(true);
			} else {
				mWifiManager.setWifiEnabled(false);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mService.startCheckUpdate(true);
					}
				}, 8000);
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Sends the service to the background before the default Back handling closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			mService.runInBackgroud();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes the screen, removes the saved Wi-Fi network config, and makes the service restore
	 * the Wi-Fi state, reset itself and clear notifications. It is called from the main thread and
	 * from the logout worker thread in doLogout.
	 */
	private void exit() {
		finish();
		WLANUtils.removeCMCCConfig(mWifiManager);
		mService.restoreWifiState();
		mService.resetState();
		mService.clearNotification();
		mService.setLoginState(G3WLANService.NOT_LOGIN);
		Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
	}

	/**
	 * Requires mService to be set, since the package branch reads from it. It fills the view lists
	 * at fixed indexes, starts the timer, scan loop and login probe, and registers the scan
	 * receiver.
	 */
	private void createUI() {
		setContentView(R.layout.connect);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_con);
		state = findViewById(R.id.connect_state);
		disconnectBtn = findViewById(R.id.disconnect_btn);
		connectBtn = findViewById(R.id.connect_btn);
		cmcc_rates_tips_linear = findViewById(R.id.cmcc_rates_tips);
		easy_rates_tips_linear = findViewById(R.id.easy_rates_tips);
		icoSignView = findViewById(R.id.ico_ztsign);
		cmcc_rates_tips_text = findViewById(R.id.cmcc_rates_tips_text);
		easy_rates_tips_text = findViewById(R.id.easy_rates_tips_text);
		cur_package_linear = findViewById(R.id.cur_package_linear);
		package_surplus_linear = findViewById(R.id.package_surplus_linear);
		cur_package_name = findViewById(R.id.cur_package_name);
		package_surplus_name = findViewById(R.id.package_surplus_name);
		login_number = findViewById(R.id.login_number);
		hour = findViewById(R.id.hour);
		minute = findViewById(R.id.minute);
		second = findViewById(R.id.second);
		hour.getPaint().setFakeBoldText(true);
		minute.getPaint().setFakeBoldText(true);
		second.getPaint().setFakeBoldText(true);

		infoViews.add(VIEW_INDEX_STATE, state);
		buttons.add(BUTTON_INDEX_DISCONNECT, disconnectBtn);
		buttons.add(BUTTON_INDEX_CONNECT, connectBtn);
		// The rates-tip panels appear only while the IS_TIPS preference is true, which is the
		// default.
		boolean tips = Utils.getPreferenceBoolean(ConnStateActivity.this, Constant.IS_TIPS, true);
		if(nettype.equals("CMCC")){
			if(!Utils.getPreferenceBoolean(ConnStateActivity.this, "is_guangdong_portal", true)){
				cur_package_linear.setVisibility(View.VISIBLE);
				package_surplus_linear.setVisibility(View.VISIBLE);
				cur_package_name.setText((mService.getPkgDesc() != null) ? mService.getPkgDesc() : getString(R.string.unknown));
				String free_res = null;
				if(mService.getFreeRes() != null && !mService.getFreeRes().equals("0")){
					free_res = formatDuration(Long.parseLong(mService.getFreeRes()));
				}else if(mService.getFreeRes() != null && mService.getFreeRes().equals("0")){
					free_res = mService.getFreeRes();
				}
				package_surplus_name.setText((free_res != null) ? free_res : getString(R.string.unknown));
			}else{
				cmcc_rates_tips_linear.setVisibility(tips ? View.VISIBLE : View.GONE);
				cmcc_rates_tips_text.setText(Html.fromHtml(getString(R.string.cmcc_conn_state_rates_tips)));
			}
			login_number.setText(Utils.getPreference(ConnStateActivity.this, "phoneok", getString(R.string.unknown)));
		}else{
			easy_rates_tips_linear.setVisibility(tips ? View.VISIBLE : View.GONE);
			easy_rates_tips_text.setText(Html.fromHtml(getString(R.string.easy_conn_state_rates_tips)));
			login_number.setText(Utils.getPreference(ConnStateActivity.this, "cmcc_easy_phone", getString(R.string.unknown)));
		}
		Message msg1 = this.mHandler.obtainMessage(MSG_TIMING);
		this.mHandler.sendMessage(msg1);
		
		disconnectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogout();
			}
		});
		// Marks the session as not logged in and returns to the welcome screen with CLEAR_TOP and
		// SINGLE_TOP, so an existing instance is reused. It passes isConnSkip and finishes this
		// screen.
		connectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
				mService.setLastPage(G3WLANService.WELCOME_PAGE);
				mService.setLoginState(G3WLANService.NOT_LOGIN);
				Intent loginIntent = new Intent(ConnStateActivity.this, WelcomeActivity.class);
				loginIntent.putExtra("isConnSkip", true);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(loginIntent);
				finish();
			}
		});
		// Registered here and flagged so that MSG_LEVEL_DELAYED does not register it again and
		// onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiReceiver, filter);
		needUnregister = true;
		
		// Starts the scan loop at once and the login-state probe after 2 seconds.
		Message msg = this.mHandler.obtainMessage(MSG_LEVEL_DELAYED);
		this.mHandler.sendMessage(msg);
		this.mHandler.sendEmptyMessageDelayed(MSG_REQUEST_NETWORK, 2000);
	}
	
	/**
	 * True while wifiReceiver is registered.
	 */
	private boolean needUnregister = false;
	
	/**
	 * In the foreground, maps the first scan result whose trimmed SSID equals NET_TYPE to a level
	 * of 0 to 3 with calculateSignalLevel and 4 steps. A network that is absent keeps level 0, and
	 * an empty result list leaves the icon unchanged. The icon changes only while the session is
	 * connected.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context c, Intent intent) {
			if(mService.getRunState() ==G3WLANService.RUN_IN_FOREGROUND){
				int level = 0;
				List <ScanResult> wifiList = mWifiManager.getScanResults();
				if(wifiList != null && wifiList.size()>0){
					for(int i=0;i<wifiList.size();i++){
						if(wifiList.get(i).SSID.trim() != null && wifiList.get(i).SSID.trim().equals(Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"))){
							level = WifiManager.calculateSignalLevel(wifiList.get(i).level, 4);
							break;
						}
					}
					if(mService.getMConnState().isConnected()){
						icoSignView.setVisibility(View.VISIBLE);
						if(level == 0){
							icoSignView.setImageResource(R.drawable.ico_ztsign00);
						}else if(level == 1){
							icoSignView.setImageResource(R.drawable.ico_ztsign01);
						}else if(level == 2){
							icoSignView.setImageResource(R.drawable.ico_ztsign02);
						}else if(level >=3){
							icoSignView.setImageResource(R.drawable.ico_ztsign03);
						}
					}
				}
			}
		}
	};
	/**
	 * The button is disabled to block repeated taps. With the access point gone, the logout is
	 * recorded locally, the user is told, and the button is enabled again. Otherwise the server
	 * logout runs on a worker thread followed by exit, which finishes the screen, so the button is
	 * not re-enabled.
	 */
	private void doLogout() {
		mService.setNotLogin();
		disconnectBtn.setEnabled(false);
		Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
		if(!WLANUtils.isAPConnected(mCM, mWifiManager, Utils.getPreference(ConnStateActivity.this, "NET_TYPE", "CMCC"))){
			mService.getMConnState().setConnStatus(false);
			mService.getMConnState().setLogoutTime(System.currentTimeMillis());
			mService.saveConnState();
			Utils.createDialogWithChoice(ConnStateActivity.this,
					getString(R.string.app_name),
					getText(R.string.disconnect_cmcc).toString(),
					false, getString(android.R.string.ok),	null,
					null).show();
			mService.updateDisplay(false);
			mHandler.sendEmptyMessage(MSG_CMCC_NOT_CONNECTED);
			mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
			disconnectBtn.setEnabled(true);
		}else{
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);	
			Thread t=new Thread(){
				public void run(){
					mService.cancelUpdate();
					if (mService.logout()) {
						Utils.setPreference(ConnStateActivity.this, "logoutOk", true);
					}
					exit();
					mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					Utils.setPreference(ConnStateActivity.this, "clickLogout", true);
					// With auto_check set, the service may show its network notice again. On the
					// ophone platform this happens only while Wi-Fi is on.
					boolean check = Utils.getDefaultPreferenceBoolean(ConnStateActivity.this, "auto_check");
					if (check && (!"ophone".equals(Utils.getOsPlatform()) || mWifiManager.isWifiEnabled())) {
						mService.handleCMCCNotify();
					}
				}
			};
			t.start();
		}
	}
	
	private void disconnectCMCC(){
		ConnectivityManager cManager =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(info.getState() == NetworkInfo.State.CONNECTED){
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi = wifiManager.getConnectionInfo();
			if(wifi != null){
				if(wifi.getSSID() != null && wifi.getSSID().trim().equals("CMCC")){
					wifiManager.disconnect();
				}
			}
		}
	}
		
	/**
	 * Takes seconds and leaves out zero parts: 3725 gives 1小时2分5秒, 60 gives 1分, and 0 gives an
	 * empty string.
	 */
	private String formatDuration(long longTime){
        long hours1, minutes1, seconds1;
        hours1 = longTime / 3600;
        minutes1 = longTime % 3600 / 60;
        seconds1 = longTime % 3600 % 60;
        String time = "";
        if (hours1 > 0) {
            time = time + hours1 + "小时";
        }
        if (minutes1 > 0) {
            time = time + minutes1 + "分";
        }
        if (seconds1 > 0) {
            time = time + seconds1 + "秒";
        }
        return time;
	}
	
    /**
     * Takes milliseconds and returns one zero-padded field. For 3,725,000 ms, HH gives 01, mm
     * gives 02 and ss gives 05. Hours of 100 or more print every digit, and any other format gives
     * an empty string.
     */
    private String formatDuration(long longTime,String format){
        long hours1, minutes1, seconds1;
        hours1 = longTime / 1000 / 3600;
        minutes1 = longTime / 1000 % 3600 / 60;
        seconds1 = longTime / 1000 % 3600 % 60;
        String time = "";
        if (format.equals("HH")) {
            if((hours1) < 10){
                time = "0" + (hours1);
            }else{
                time = "" + (hours1);
            }
        }else if (format.equals("mm")) {
            if((minutes1) < 10){
                time = "0" + (minutes1);
            }else{
                time = "" + (minutes1);
            }
        }else if (format.equals("ss")) {
            if((seconds1) < 10){
                time = "0" + (seconds1);
            }else{
                time = "" + (seconds1);
            }
        }
        return time;
	}

}
