/*
 * Drives a login screen that switches Wi-Fi on, joins either the "CMCC-EASY" or the "CMCC" access
 * point, and then logs in through the bound G3WLANService. It also runs a manual update check.
 * Control runs from loginSubmit or createUI through checkWifiState and initState to myStartScan
 * and doApConnect. Scan results, a scan-fail alarm and a 15-second connect-timeout alarm arrive at
 * mReceiver, which retries or posts to mHandler, where every dialog and page switch happens.
 * Logins run on worker threads that report back by message, and the shared flags loginSubmit,
 * isCancelled and shouldFinish gate those replies and decide whether onPause tears the Wi-Fi setup
 * down. UpdateManul reports through the UpdateCallback methods, which post to mUpdateHandler.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;
import com.zentezo.g3wlan.client.smart.newupdate.PreferenceUtil;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateCallback;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateInfoResponse;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UpdateCallback methods only post messages to mUpdateHandler, so every update dialog is built
 * by that handler rather than in the callback.
 */
public class WelcomeActivity extends Activity implements UpdateCallback {

	/**
	 * Phases held in networkState: WAIT_FOR_WLAN while the radio is switched on, WAIT_FOR_CMCC
	 * while scanning, WAIT_CMCC_CONN once an access point was found and a join is under way, and
	 * DONE when settled. These are static but not final, so they can't be switch labels and are
	 * compared with == instead.
	 */
	private static int WAIT_FOR_WLAN = 1, WAIT_FOR_CMCC = 2,
			WAIT_CMCC_CONN = 3, DONE = 0;

	/**
	 * Codes handled by mHandler. MSG_NO_CMCC_PROGRESS is 2, so the values are not in order, and
	 * every code in the same switch must stay distinct.
	 */
	public static final int MSG_CMCC_NOT_CONNECTED = 1;

	public static final int MSG_CMCC_CONNECTED = 3;

	public static final int MSG_WIFI_ENABLED = 4;

	public static final int MSG_CHECK_CMCC = 5;

	public static final int MSG_WIFI_ENABLING = 6;

	public static final int MSG_WIFI_DISABLED = 8;

	public static final int MSG_WIFI_ENABLED_FAILED = 9;

	private static final int MSG_OFF_FLIGHT = 10;

	public static final int MSG_CMCC_EASY_CONNECTED = 11;

	private static final int MSG_END_PROGRESS = 12;

	private static final int MSG_RESUME_PAGE = 13;

	private static final int MSG_CMCC_ALREADY_LOGIN = 14;

	private static final int MSG_NEXT_PAGE = 15;

	private static final int MSG_LOGIN_FAILED = 16;

	private static final int MSG_CMCC_EASY_LOGIN_FAILED = 17;

	private static final int MSG_PROGRESS = 18;

	private static final int MSG_LOGIN_PROGRESS = 19;

	private static final int MSG_NO_CMCC_EASY = 20;

	private static final int MSG_NO_CMCC_PROGRESS = 2;

	/**
	 * Codes from 101 upward are handled by mUpdateHandler, not mHandler.
	 */
	public static final int MSG_DOWNLOAD_REQUEST = 101;

	public static final int MSG_INSTALL_REQUEST = 102;

	public static final int MSG_UPDATE_FAILED = 103;

	public static final int MSG_SHOW_UPDATE_PROGRESS = 106;

	/**
	 * Read in onCreate with a default of true. While it is true the activity only opens
	 * IntroduceActivity and finishes, and the service is never started or bound.
	 */
	public static final String PREF_IS_FIRST = "is_first";
	
	/**
	 * Millisecond timestamps that only printTimeLog reads, to report how long enabling Wi-Fi,
	 * joining and logging in took. loginSubmit() zeroes the later ones at the start of each
	 * attempt.
	 */
	private long time0, startConnTime, wifiTime, connTime, startLoginTime,
			loginTime;

	/**
	 * Kept in step with the registration in myStartScan, so that onDestroy and the next scan only
	 * unregister when a registration exists.
	 */
	private boolean needUnregister;// 注册广播标识，needUnregister==true 注销广播

	/**
	 * Set when the scan retries run out in mReceiver. The connect-timeout branch then reports the
	 * network as not found instead of retrying the EASY join.
	 */
	private boolean cmccNotExist;// 标识CMCC热点不存在

	/**
	 * Each new progress message dismisses the dialog it replaces before overwriting the reference,
	 * so only one of each kind is on screen.
	 */
	private Dialog progressDialog, loginProgressDialog, dialog, updateProgressDialog;// 进度条、登录进度条、选择对话框、更新进度条

	private TextView login_tips_text,version_number;// 点击登录按钮提示tips,版本信息

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int SET_PHONE_PWD = 0;
	private final int WLAN_NOT_KT = 1;

	/**
	 * Starts at -1, which checkWifiState treats the same as DONE.
	 */
	private int networkState = -1;// 连接状态

	/**
	 * Boxed flags. In mReceiver, a found "CMCC" is joined while the target is "CMCC-EASY" only
	 * when these two are not both true.
	 */
	private Boolean isGuangDongProvince = true,isChinaMobileSim = true;// 归属地是否为广东、是否是移动用户(有sim卡)

	/**
	 * The SSID the current attempt targets. checkWifiState, initState and doApConnect overwrite
	 * it, and mHandler ignores a connected message that does not match it.
	 */
	private String connSsid = "";

	/**
	 * Explanatory text passed to SetPhonePwdActivity. It is set by whichever branch chose the
	 * "CMCC" fallback.
	 */
	private String tip_bussiness;

	private TelephonyManager tm;

	/**
	 * Raised by the cancel buttons, the EASY failure dialog and onDestroy. The login threads check
	 * it under cancelLock before reporting a failure, and the update callbacks drop their results
	 * while it is set.
	 */
	private volatile Boolean isCancelled = false;// 取消标识
	private final Object cancelLock = new Object();

	/**
	 * True while a user's login request is still pending. MSG_PROGRESS only shows a dialog, and
	 * the connected messages only go on to log in, while it is true. Most ending paths reset it.
	 */
	private Boolean loginSubmit = false;

	/**
	 * Broadcast actions fired by the AlarmManager PendingIntents from scanFail and setTimer, and
	 * received by mReceiver while it is registered.
	 */
	private final String ACTION_WIFI_SCAN_FAIL = "g3wlan.wifi.SCAN_FAIL";// 获取扫描结果失败
	private final String ACTION_CONNECT_TIMEOUT = "ap.connect.timeout";// 连接超时

	private WifiManager mWifiManager;
	private AlarmManager am;
	private ConnectivityManager mCM;
	/**
	 * Both are built with request code 0 and no flags and differ only by action, so cancelling one
	 * leaves the other alarm armed.
	 */
	private PendingIntent timeoutIntent, scanFailIntent;// 定时器触发意图

	/**
	 * 当前activity的Handler,执行UI更新操作
	 * */
	private Handler mHandler = new Handler() {
		// Runs on the UI thread that created the handler, so results from the login threads and
		// from mReceiver all end up here. Most cases check isFinishing and isPause first, so no
		// dialog is built for a page that is closing or not in front.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CMCC_NOT_CONNECTED:
				Log.i(TAG, "MSG_CMCC_NOT_CONNECTED");
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				// Marks the attempt as over, so leaving the page now lets onPause restore Wi-Fi
				// and finish.
				shouldFinish = true;
				if (isFinishing() == false && progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!isFinishing() && !isPause) {
					Utils.writeLog("MSG_CMCC_NOT_CONNECTED " + networkState);
					// The retry prompt appears only while a scan or join was still pending.
					// networkState moves to DONE first, so a second not-connected message shows no
					// second dialog.
					if (networkState == WAIT_FOR_CMCC
							|| networkState == WAIT_CMCC_CONN) {
						networkState = DONE;
						Utils.createDialogWithChoice(WelcomeActivity.this,
								getString(R.string.app_name),
								getString(R.string.retry_connect_failed),
								false,
								getString(R.string.detection_signal),
								getString(R.string.cancel),
								new OnButtonClickListener() {

									@Override
									public void onOKClicked() {
										// Cleared so that opening DetectionSignalActivity does not
										// make onPause tear down Wi-Fi and finish this page.
										shouldFinish = false;
										String conn = "CMCC";
										// The signal check targets "CMCC-EASY" only when
										// isChinaMobileSim is set and Utils.isGDLAC accepts the
										// current cell location. Otherwise it targets "CMCC".
										if (isChinaMobileSim
												&& Utils.isGDLAC(
														tm.getCellLocation(),
														WelcomeActivity.this)) {
											conn = "CMCC-EASY";
										}
										// 若WiFi未开启，则打开WiFi设备
										if (!mWifiManager.isWifiEnabled()) {
											mWifiManager.setWifiEnabled(true);
											// The service is told the Wi-Fi state was changed,
											// matching what initState does when it enables the
											// radio.
											mService.setWifiChanged(true);
										}

										Intent intentSignal = new Intent(
												WelcomeActivity.this,
												DetectionSignalActivity.class);
										intentSignal
												.putExtra("conn_ssid", conn);
										intentSignal.putExtra("page",
												"wel_page");
										intentSignal
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intentSignal);
									}

									@Override
									public void onCancelClicked() {
									}
								}).show();
					}
				}
				break;
			case MSG_CMCC_CONNECTED:
				Log.i(TAG, "MSG_CMCC_CONNECTED");
				// Acts only when the target is "CMCC", so a stale message from an EASY attempt
				// does nothing. Both alarms are cancelled, so neither the scan-fail rescan nor the
				// connect timeout fires after success.
				if (isFinishing() == false && !isPause
						&& connSsid.equals("CMCC")) {
					Utils.writeLog("WelcomeActivity  CMCC_CONNECTED");
					networkState = DONE;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (scanFailIntent != null) {
						am.cancel(scanFailIntent);
					}
					if (timeoutIntent != null) {
						am.cancel(timeoutIntent);
					}
					// The login continues only for a pending request. A connection noticed without
					// one, for example from onResume, just settles the state.
					if (loginSubmit) {
						connTime = System.currentTimeMillis();
						enterSetPhonePwd();
					}
				}
				break;
			case MSG_WIFI_ENABLED:
				Log.i(TAG, "MSG_WIFI_ENABLED  networkState=" + networkState);
				// Meaningful only while initState waits for the radio. On a platform where
				// Utils.getOsPlatform() is not "android", the scan starts 15 seconds later instead
				// of at once.
				if (networkState == WAIT_FOR_WLAN) {
					wifiTime = System.currentTimeMillis();
					if (Utils.getOsPlatform().equals("android")) {
						sendEmptyMessage(MSG_CHECK_CMCC);
					} else {
						sendEmptyMessageDelayed(MSG_CHECK_CMCC, 15 * 1000);
					}
				}
				break;
			case MSG_WIFI_ENABLED_FAILED:
				shouldFinish = true;
				if (isFinishing() == false && !isPause) {
					new AlertDialog.Builder(WelcomeActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(getText(R.string.wifi_enabled_failed))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
				break;
			case MSG_CHECK_CMCC:
				// networkState is set to WAIT_FOR_CMCC before myStartScan runs. That method
				// therefore treats the call as a repeat and posts no second progress dialog.
				startConnTime = System.currentTimeMillis();
				networkState = WAIT_FOR_CMCC;
				myStartScan(connSsid);// 启动扫描
				break;
			case MSG_OFF_FLIGHT:
				// Airplane mode was on when initState wanted to enable Wi-Fi. Only an
				// informational dialog follows, with no retry.
				shouldFinish = true;
				if (isFinishing() == false && !isPause) {
					Utils.createDialogWithChoice(WelcomeActivity.this,
							getString(R.string.app_name),
							getString(R.string.off_flight), false,
							getString(R.string.ok), null,
							new OnButtonClickListener() {

								@Override
								public void onOKClicked() {
								}

								@Override
								public void onCancelClicked() {
								}

							}).show();
				}
				break;
			case MSG_CMCC_EASY_CONNECTED:
				Log.i(TAG, "MSG_CMCC_EASY_CONNECTED");
				// Mirrors MSG_CMCC_CONNECTED for the "CMCC-EASY" target. It cancels both alarms
				// and then logs in, but only if a request is pending.
				if (isFinishing() == false && !isPause
						&& connSsid.equals("CMCC-EASY")) {
					Log.i(TAG, "CMCC_EASY_CONNECTED");
					Utils.writeLog("WelcomeActivity  CMCC_EASY_CONNECTED");
					Utils.writeLogTime("WelcomeActivity  CMCC_EASY_CONNECTED");

					networkState = DONE;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (scanFailIntent != null) {
						am.cancel(scanFailIntent);
					}
					if (timeoutIntent != null) {
						am.cancel(timeoutIntent);
					}
					if (loginSubmit) {
						connTime = System.currentTimeMillis();
						Utils.writeLogTime("WelcomeActivity: cmcceasyLogin");
						// The EASY login sends the SIM's IMSI instead of a phone number and
						// password.
						cmcceasyLogin(Utils.getImsi(tm));
					}
				}

				break;
			// Posted by cmccNotFound after the scan retries run out. The warning appears only
			// while networkState is still WAIT_FOR_CMCC, and networkState always ends at DONE.
			case MSG_NO_CMCC_PROGRESS:
				Log.i(TAG, "MSG_NO_CMCC_PROGRESS");
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				shouldFinish = true;
				if (isFinishing() == false && progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (isFinishing() == false && !isPause) {
					// 警告用户
					if (networkState == WAIT_FOR_CMCC) {
						Utils.createDialogWithChoice(WelcomeActivity.this,
								getString(R.string.app_name),
								getString(R.string.error_cmcc_not_exist2), false,
								getString(R.string.ok), getString(R.string.exit),
								new OnButtonClickListener() {

									@Override
									public void onOKClicked() {
									}

									@Override
									public void onCancelClicked() {
										// Exit restores Wi-Fi through the service and clears
										// shouldFinish, so the same teardown does not run a second
										// time in onPause during finish.
										if (mService != null) {
											// 操作完毕，恢复wifi状态
											mService.restoreWifiState();
											mService.resetState();
											shouldFinish = false;
											finish();
										}
									}
								}).show();
					}

				}
				networkState = DONE;

				break;
			// Posted by the login threads once the service call returns. It closes whichever
			// progress dialogs are still up.
			case MSG_END_PROGRESS:
				Log.i(TAG, "MSG_END_PROGRESS");
				if (isFinishing() == false) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (loginProgressDialog != null
							&& loginProgressDialog.isShowing()) {
						loginProgressDialog.dismiss();
					}
				}
				break;
			// Sent after a successful login result of 0. It closes this page and opens
			// ConnStateActivity in a new task, storing connSsid under NET_TYPE.
			case MSG_RESUME_PAGE:
				Log.i(TAG, "MSG_RESUME_PAGE");
				if (isFinishing() == false) {
					if (loginProgressDialog != null
							&& loginProgressDialog.isShowing()) {
						loginProgressDialog.dismiss();
					}
				}
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				shouldFinish = false;
				finish();
				Intent resumeIntent;
				resumeIntent = new Intent(WelcomeActivity.this,
						ConnStateActivity.class);
				resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Utils.setPreference(WelcomeActivity.this, "NET_TYPE", connSsid);

				startActivity(resumeIntent);
				// The success notification goes to the service only after the page switch has been
				// requested.
				mService.handleSuccessNotify();
				break;
			// Reached on the "CMCC" path when the service returns 0 but logoutOk is set or the
			// stored last-successful credentials differ from these. The user stays on this page.
			case MSG_CMCC_ALREADY_LOGIN:
				Log.i(TAG, "MSG_CMCC_ALREADY_LOGIN");
				if (isFinishing() == false && !isPause) {
					if (loginProgressDialog != null
							&& loginProgressDialog.isShowing()) {
						loginProgressDialog.dismiss();
					}
					synchronized (loginSubmit) {
						loginSubmit = false;
					}
					Utils.createDialogWithChoice(WelcomeActivity.this,
							getString(R.string.app_name),
							getString(R.string.connectAlready), false,
							getString(R.string.ok), null, null).show();
				}
				break;
			// Like MSG_RESUME_PAGE, but it reuses an existing ConnStateActivity through CLEAR_TOP
			// and SINGLE_TOP instead of starting a new task.
			case MSG_NEXT_PAGE:
				Log.i(TAG, "MSG_NEXT_PAGE");
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				shouldFinish = false;
				finish();

				Intent intent;
				intent = new Intent(WelcomeActivity.this, ConnStateActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Utils.setPreference(WelcomeActivity.this, "NET_TYPE", connSsid);

				startActivity(intent);
				mService.handleSuccessNotify();
				break;
			// arg1 carries a string resource id from ErrorMessages.getLoginErrorMessage and goes
			// straight to getString. No dialog appears if the user cancelled in the meantime.
			case MSG_LOGIN_FAILED:
				Log.i(TAG, "MSG_LOGIN_FAILED");
				if (isFinishing() == false && loginProgressDialog != null
						&& loginProgressDialog.isShowing()) {
					loginProgressDialog.dismiss();
				}
				if (!isFinishing() && !isPause && !isCancelled) {
					synchronized (loginSubmit) {
						loginSubmit = false;
					}
					Utils.createDialogWithChoice(WelcomeActivity.this,
							getString(R.string.app_name),
							getString(msg.arg1), false,
							getString(R.string.ok), null, null).show();
				}
				break;
			// arg2 is the raw service code. A code of -1, or one that ErrorMessages maps to 0,
			// keeps the generic retry text; any other mapping replaces it with the specific
			// message.
			case MSG_CMCC_EASY_LOGIN_FAILED:
				Log.i(TAG, "MSG_CMCC_EASY_LOGIN_FAILED");
				if (isFinishing() == false && loginProgressDialog != null
						&& loginProgressDialog.isShowing()) {
					loginProgressDialog.dismiss();
				}
				if (!isFinishing() && !isPause && !isCancelled) {
					synchronized (loginSubmit) {
						loginSubmit = false;
					}

					// Raised while the dialog is up, so a late failure report from the login
					// thread is dropped. OK clears it again before retrying the IMSI login.
					synchronized (cancelLock) {
						isCancelled = true;
					}

					int code = msg.arg2;
					String eMsg = getString(R.string.retry_login_failed2);
					if (code != -1) {
						int resId = ErrorMessages.getLoginErrorMessage(code);
						if (resId != 0) {
							eMsg = getString(resId);
						}
					}
					Utils.createDialogWithChoice(WelcomeActivity.this,
							getString(R.string.app_name), eMsg, false,
							getString(R.string.ok), getString(R.string.cancel),
							new OnButtonClickListener() {

								@Override
								public void onOKClicked() {

									synchronized (cancelLock) {
										isCancelled = false;
									}

									synchronized (loginSubmit) {
										loginSubmit = true;
									}
									cmcceasyLogin(Utils.getImsi(tm));
								}

								@Override
								public void onCancelClicked() {
								}
							}).show();
				}
				break;
			// msg.obj is an Integer stage: 1 shows the Wi-Fi-enabling text, 2 the connecting text,
			// and any other value an empty message. Old progress and choice dialogs are dismissed
			// first. Nothing new appears unless a login is pending.
			case MSG_PROGRESS:
				Log.i(TAG, "MSG_PROGRESS");
				if (isFinishing() == false && progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (isFinishing() == false && dialog != null
						&& dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!isFinishing() && !isPause) {
					int progressInLine = (Integer) msg.obj;
					if (loginSubmit) {
						String msgStr = "";
						if (progressInLine == 1) {
							msgStr = getString(R.string.wifi_enabling);
						} else if (progressInLine == 2) {
							msgStr = getString(R.string.connecting_cmcc);
						}
						progressDialog = Utils.createProgressDialog(
								WelcomeActivity.this, getString(R.string.app_name),
								msgStr, getString(R.string.cancel), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Cancelling during the connect phase drops the pending
										// login and marks it cancelled. It removes the "CMCC"
										// configuration unless the service records it as already
										// connected, then restores Wi-Fi.
										Log.i(TAG, "cancel login.");

										synchronized (loginSubmit) {
											loginSubmit = false;
										}

										synchronized (cancelLock) {
											isCancelled = true;
										}

										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										if (mService != null) {
											if (!mService.isCmccAlreadyConnected()) {
												WLANUtils.removeCMCCConfig(mWifiManager);
											}
											mService.restoreWifiState();
										}
									}
								});
						progressDialog.show();
					}
				}

				break;
			// Cancelling here only raises isCancelled. The login thread keeps running and only its
			// failure report is suppressed, because the success results are not checked against
			// the flag.
			case MSG_LOGIN_PROGRESS:
				Log.i(TAG, "MSG_LOGIN_PROGRESS");
				if (isFinishing() == false && progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!isFinishing() && !isPause) {
					loginProgressDialog = Utils.createProgressDialog(
							WelcomeActivity.this, getString(R.string.app_name),
							getString(R.string.logining), getString(R.string.cancel),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Log.i(TAG, "cancel login.");
									if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
										loginProgressDialog.dismiss();
									}
									synchronized (cancelLock) {
										isCancelled = true;
									}
								}
							});
					loginProgressDialog.show();
				}
				break;
			// Reached when scans show "CMCC" but not "CMCC-EASY" after the retries, or when two
			// EASY joins timed out. It asks only while still scanning with a login pending, and
			// moving to WAIT_CMCC_CONN keeps a repeated message from showing a second dialog.
			case MSG_NO_CMCC_EASY:
				Log.i(TAG, "MSG_NO_CMCC_EASY");
				shouldFinish = true;
				if (isFinishing() == false && progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (isFinishing() == false && dialog != null
						&& dialog.isShowing()) {
					dialog.dismiss();
				}
				if (isFinishing() == false && !isPause) {
					Utils.writeLog("MSG_NO_CMCC_EASY " + networkState);
					// 警告用户
					if (networkState == WAIT_FOR_CMCC && loginSubmit) {
						networkState = WAIT_CMCC_CONN;
						dialog = Utils.createDialogWithChoice(
								WelcomeActivity.this,
								getString(R.string.app_name),
								getString(R.string.no_easy), false,
								getString(R.string.ok),
								getString(R.string.cancel),
								new OnButtonClickListener() {

									@Override
									public void onOKClicked() {
										// 改为正常cmcc连接
										shouldFinish = false;

										// Reset so the next scan cycle gets its full retries.
										scanTimes = 0;// 重置
										networkState = WAIT_CMCC_CONN;
										time0 = System.currentTimeMillis();
										wifiTime = System.currentTimeMillis();
										mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 2));
										// The fallback joins "CMCC" as a visible network. It
										// reuses the stage-2 progress dialog posted just above.
										doApConnect("CMCC", false);
									}

									@Override
									public void onCancelClicked() {
										networkState = DONE;
									}
								});
						// Back can't dismiss this dialog, so one of the two buttons always decides
						// networkState.
						dialog.setCancelable(false);
						dialog.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * 已连接CMCC：有保存的账号密码则直接登录，否则进入账号密码设置页
	 * */
	private void enterSetPhonePwd() {
		// A direct login needs no_longer_remind plus a non-empty stored phone number and password.
		// If any of these is missing, the account page opens and onActivityResult resumes the
		// login on RESULT_OK.
		boolean noLongerRemindCheck = Utils.getPreferenceBoolean(WelcomeActivity.this, "no_longer_remind", false);
		String phone = Utils.getPreference(WelcomeActivity.this, "phone_num");
		String pwd = Utils.getPreference(WelcomeActivity.this, "password");
		if (!noLongerRemindCheck || phone == null || pwd == null || phone.length() <= 0 || pwd.length() <= 0) {
			shouldFinish = false;
			Intent intent = new Intent(WelcomeActivity.this, SetPhonePwdActivity.class);
			intent.putExtra("initiative", true);
			intent.putExtra("EXTRA_TITLE_TEXT", getString(R.string.login));
			intent.putExtra("extra_tip_bussiness", tip_bussiness);
			startActivityForResult(intent, SET_PHONE_PWD);
		} else {
			login(phone, pwd);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == SET_PHONE_PWD) {
				// 继续登录
				loginSubmit = true;
				String phone = Utils.getPreference(WelcomeActivity.this, "phone_num");
				String pwd = Utils.getPreference(WelcomeActivity.this, "password");
				login(phone, pwd);
			}
			// RESULT_OK from WlanNotKtActivity has the service send the text "KTWLAN" to "10086"
			// by SMS, then confirms it in a dialog.
			if (requestCode == WLAN_NOT_KT) {
				// 发送短信到10086
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				mService.sendSms("10086", "KTWLAN");
				Utils.createDialogWithChoice(WelcomeActivity.this,
						getString(R.string.app_name),
						getString(R.string.sms_ktwlan_success), false,
						getString(R.string.ok), null, null).show();
			}
			break;
		case RESULT_CANCELED:
			// A cancelled child page ends the attempt, so the next onPause tears down Wi-Fi and
			// finishes this page.
			shouldFinish = true;
			// 断开
			if (requestCode == WLAN_NOT_KT) {
				mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
				mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
			}
			if (requestCode == SET_PHONE_PWD) {
				loginSubmit = false;
			}
			break;
		// This result falls back to "CMCC" and restarts from initState with a login pending.
		case RESULT_FIRST_USER:
			if (requestCode == WLAN_NOT_KT) {
				isGuangDongProvince = false;
				// 使用CMCC连接
				synchronized (loginSubmit) {
					loginSubmit = true;
				}
				tip_bussiness = getString(R.string.no_guangdong_user_tips);
				initState("CMCC");
			}
			break;
		default:
			break;
		}
	}

	private static final String TAG = "WelcomeActivity";
	/**
	 * Read from the launching Intent in onCreate. isConnSkip starts a login once the UI is built,
	 * and isAutoLogin starts one straight at the SSID given as NET_TYPE. ssid keeps "CMCC" only
	 * when the Intent has no extras.
	 */
	boolean isConnSkip = false;
	boolean isAutoLogin = false;
	String ssid = "CMCC";

	// service binding interface.
	private G3WLANService mService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "service connected.");
			mService = ((G3WLANService.G3ServiceBinder) service).getService();
			mService.setWelcomeHandler(mHandler);
			mService.runInForeground();
			if (mService.getLastPage() != G3WLANService.NULL
					&& mService.getLastPage() != G3WLANService.WELCOME_PAGE) {
				if (mService.getLastPage() == G3WLANService.STATE_PAGE) {
					Intent intent;
					intent = new Intent(WelcomeActivity.this,
							ConnStateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					// Cleared so the finish below does not run onPause's Wi-Fi teardown.
					shouldFinish = false;
					finish();
				} else {
					mService.setLastPage(G3WLANService.WELCOME_PAGE);
					createUI();
				}
			} else {
				mService.setLastPage(G3WLANService.WELCOME_PAGE);
				createUI();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		updateManul = new UpdateManul(this, this);

		// 获取activity传值信息
		Bundle bundle = getIntent().getExtras();
		// Without extras the defaults hold: no skip, no auto-login and ssid "CMCC".
		if (bundle != null) {
			isConnSkip = bundle.getBoolean("isConnSkip");
			isAutoLogin = bundle.getBoolean("auto_connect_and_login", false);
			ssid = bundle.getString("NET_TYPE");
		}

		if (Utils.getPreferenceBoolean(this, PREF_IS_FIRST, true)) {
			// intro
			Intent intent = new Intent(this, IntroduceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else {
			startService(new Intent(this, G3WLANService.class));
			bindService(new Intent(this, G3WLANService.class),
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Set in onPause and cleared in onResume. mHandler uses it to skip dialogs while the page is
	 * hidden.
	 */
	private boolean isPause;

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		isPause = false;
		String connect = WLANUtils.getConnectedAP(mCM, mWifiManager);
		if (connSsid != null
				&& connSsid.length() > 0
				&& connect != null && connect.equals("CMCC-EASY") && connSsid.equals("CMCC-EASY")) {
			Message m = mHandler.obtainMessage(MSG_CMCC_EASY_CONNECTED);
			mHandler.sendMessage(m);
		} else if (connSsid != null
				&& connSsid.length() > 0
				&& connect != null && connect.equals("CMCC") && connSsid.equals("CMCC")) {
			Message m = mHandler.obtainMessage(MSG_CMCC_CONNECTED);
			mHandler.sendMessage(m);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
		isPause = true;
		if (shouldFinish && mService != null) {
			if (!mService.isCmccAlreadyConnected()) {
				WLANUtils.removeCMCCConfig(mWifiManager);
			}
			mService.restoreWifiState();
			mService.resetState();
			mService.setLoginState(G3WLANService.NOT_LOGIN);
			mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (needUnregister) {
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
			needUnregister = false;
		}

		if(mServiceConnection != null){
			try{
				unbindService(mServiceConnection);
			}catch(Exception e){
				
			}
			
		}
		isCancelled = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conn_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch returns true, so the menu event always counts as handled. The help, setting
		// and signal entries clear shouldFinish before leaving.
		switch (item.getItemId()) {
		case R.id.help: {
			shouldFinish = false;
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("help_url", "file:///android_asset/help.htm");
			startActivity(intent);
			break;
		}
		case R.id.about: {
			// 关于
			String version = Utils.getVersion(this);
			// The version placeholder falls back to 1.0.0 when Utils.getVersion returns an empty
			// string.
			Utils.createDialogWithChoice(
					this,
					getString(R.string.app_name),
					getText(R.string.about_g3wlan)
							.toString()
							.replace(
									"$version",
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
		case R.id.exit: {
			// Same teardown as the exit button. It clears shouldFinish so onPause does not repeat
			// it.
			if (mService != null) {
				if (!mService.isCmccAlreadyConnected()) {
					WLANUtils.removeCMCCConfig(mWifiManager);
				}
				mService.restoreWifiState();
				mService.resetState();
				mService.setLoginState(G3WLANService.NOT_LOGIN);
				mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
				shouldFinish = false;
			}
			finish();
			break;
		}
		case R.id.detection_signal: {
			// 信号检测
			shouldFinish = false;
			String conn = "CMCC";
			if (isChinaMobileSim && Utils.isGDLAC(tm.getCellLocation(), this)) {
				conn = "CMCC-EASY";
			}
			// 若WiFi未开启，则打开WiFi设备
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
				mService.setWifiChanged(true);
			}

			Intent intentSignal = new Intent(this,
					DetectionSignalActivity.class);
			intentSignal.putExtra("conn_ssid", conn);
			intentSignal.putExtra("page", "wel_page");
			intentSignal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentSignal);
			break;
		}
		case R.id.setting: {
			// 设置
			shouldFinish = false;
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		// Starts a manual update check. isCancelled is cleared so the callbacks are delivered, the
		// progress dialog goes up first, and check() may delay the request.
		case R.id.refresh: {
			isCancelled = false;
			updateManul.reset();
			Message msg = mUpdateHandler.obtainMessage(MSG_SHOW_UPDATE_PROGRESS,
					getString(R.string.update_checking));
			mUpdateHandler.sendMessage(msg);
			check();
			break;
		}
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "keyCode:" + keyCode);
		// Back runs the exit teardown and still returns super's result, so the default back
		// handling runs too. The update manager's callback is detached first, so a check that
		// finishes later posts no dialog here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			updateManul.removeCallback();
			if (mService != null) {
				if (!mService.isCmccAlreadyConnected()) {
					WLANUtils.removeCMCCConfig(mWifiManager);
				}
				mService.restoreWifiState();
				mService.resetState();
				shouldFinish = false;

				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void createUI() {

		setContentView(R.layout.welcome);
		Button loginBtn = findViewById(R.id.btn_login);
		Button advanceSettingBtn = findViewById(R.id.btn_advance_setting);
		Button exitBtn = findViewById(R.id.btn_exit);
		login_tips_text = findViewById(R.id.login_tips_text);
		version_number = findViewById(R.id.version_number);
		version_number.setText(Utils.getVersion(this));
		
		
		// The tip text comes from the login_button_info preference as HTML, with a string resource
		// as the default.
		login_tips_text.setText(Html
				.fromHtml(Utils.getPreference(WelcomeActivity.this,
						"login_button_info",
						getString(R.string.login_tips))));

		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginSubmit();
			}
		});
		
		advanceSettingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, SettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				shouldFinish = false;
			}
		});
		
		exitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mService != null) {
					if (!mService.isCmccAlreadyConnected()) {
						WLANUtils.removeCMCCConfig(mWifiManager);
					}
					mService.restoreWifiState();
					mService.resetState();
					mService.setLoginState(G3WLANService.NOT_LOGIN);
					mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					shouldFinish = false;
					finish();
				}
				
			}
		});

		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			 isChinaMobileSim = false;
			 initState("CMCC");
		} else {
			if ((Utils.getImsi(tm) != null) && (Utils.getImsi(tm).length() > 0)) {
				if (Utils.isChinaMobilePhone(tm)) {
					 isChinaMobileSim = true;
					 initState("CMCC-EASY");
				} else {
					 isChinaMobileSim = false;
					 initState("CMCC");
				}
			} else {
				 isChinaMobileSim = false;
				 initState("CMCC");
			}
		}

		// 获取当前网络的cmcc连接状态
		String connect = WLANUtils.getConnectedAP(mCM, mWifiManager);
		// An existing "CMCC" link is recorded on the service, so later teardowns keep its
		// configuration.
		if (connect != null && connect.equals("CMCC")) {
			if (mService != null) {
				mService.setCmccAlreadyConnected(true);
			}
		}
		// isConnSkip behaves like a button press. Note that it runs after the SIM-based initState
		// above.
		if (isConnSkip) {
			loginSubmit();
		}
		// 自动连接并登录
		if (isAutoLogin) {
			shouldFinish = false;
			isCancelled = false;
            connCmccEasyCount = 0;
            synchronized (loginSubmit) {
				loginSubmit = true;
			}
            
			initState(ssid);
		}
		
	}
	
	/**
	 * 点击登录
	 * 
	 */
	private void loginSubmit() {
		// 登录操作
		time0 = System.currentTimeMillis();
		// Clears the timers and the cancel flag so each attempt is timed and reported afresh.
		wifiTime = 0;
		startConnTime = 0;
		connTime = 0;
		loginTime = 0;
		shouldFinish = false;
		isCancelled = false;
		connCmccEasyCount = 0;

		// A ready SIM with an IMSI accepted by Utils.isChinaMobilePhone targets "CMCC-EASY" when
		// Utils.isGDLAC accepts the cell location, and otherwise "CMCC" with an explanatory tip.
		// Every other SIM case asks first and goes to "CMCC" on OK, with a tip saying why.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			if ((Utils.getImsi(tm) != null)
					&& (Utils.getImsi(tm).length() != 0)) {
				if (Utils.isChinaMobilePhone(tm)) {
					CellLocation cellLocation = tm.getCellLocation();
					boolean isGDlac = Utils.isGDLAC(cellLocation, this);
					Log.i(TAG, "cellLocation= "
							+ (cellLocation == null ? "null" : cellLocation
									.toString()) + "     isGDlac=" + isGDlac);
					Utils.writeLog(TAG
							+ "cellLocation= "
							+ (cellLocation == null ? "null" : cellLocation
									.toString()) + "     isGDlac=" + isGDlac);
					if (isGDlac) {
						isGuangDongProvince = true;
						synchronized (loginSubmit) {
							loginSubmit = true;
						}
						isChinaMobileSim = true;
						checkWifiState("CMCC-EASY");
					} else {
						isGuangDongProvince = false;
						// 使用CMCC连接
						synchronized (loginSubmit) {
							loginSubmit = true;
						}
						tip_bussiness = getString(R.string.no_guangdong_environment_tips);
						checkWifiState("CMCC");
					}

				} else {
					isChinaMobileSim = false;

					Utils.createDialogWithChoice(WelcomeActivity.this,
							getString(R.string.tips),
							getString(R.string.no_chinamobile_sim), false,
							getString(R.string.ok), getString(R.string.cancel),
							new OnButtonClickListener() {

								@Override
								public void onOKClicked() {
									// 使用CMCC连接
									synchronized (loginSubmit) {
										loginSubmit = true;
									}
									tip_bussiness = getString(R.string.no_chinamobile_sim_tips);
									checkWifiState("CMCC");
								}

								@Override
								public void onCancelClicked() {
								}
							}).show();
				}
			} else {
				isChinaMobileSim = false;

				Utils.createDialogWithChoice(WelcomeActivity.this,
						getString(R.string.tips),
						getString(R.string.no_sim_imsi), false,
						getString(R.string.ok), getString(R.string.cancel),
						new OnButtonClickListener() {

							@Override
							public void onOKClicked() {
								// 使用CMCC连接
								synchronized (loginSubmit) {
									loginSubmit = true;
								}
								tip_bussiness = getString(R.string.no_sim_imsi_tips);
								checkWifiState("CMCC");
							}

							@Override
							public void onCancelClicked() {
							}
						}).show();
			}
		} else {
			isChinaMobileSim = false;

			Utils.createDialogWithChoice(WelcomeActivity.this,
					getString(R.string.tips), getString(R.string.no_sim), false,
					getString(R.string.ok), getString(R.string.cancel),
					new OnButtonClickListener() {

						@Override
						public void onOKClicked() {
							// 使用CMCC连接
							synchronized (loginSubmit) {
								loginSubmit = true;
							}
							tip_bussiness = getString(R.string.no_sim_tips);
							checkWifiState("CMCC");
						}

						@Override
						public void onCancelClicked() {
						}
					}).show();

		}
	}

	/**
	 * Offers to open the system uninstall screen for the package named in the Uri. The checkbox
	 * state is saved as g3wlan_tip whenever the dialog closes, whether by a button or otherwise.
	 */
	private void dialog4G3WLAN() {
		View view = LayoutInflater.from(this).inflate(R.layout.g3wlan_dialog,
				null);
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(view);

		final Button button_ok = view.findViewById(R.id.button1);
		final Button button_cancel = view.findViewById(R.id.button2);
		final CheckBox checkbox = view.findViewById(R.id.check1);
		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Uri packageURI = Uri
						.parse("package:com.zentezo.g3wlan.client.guangdong");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageURI);
				startActivity(uninstallIntent);
				shouldFinish = false;
			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// checkbox标记
				if (checkbox.isChecked()) {
					Utils.setPreference(WelcomeActivity.this, "g3wlan_tip",
							true);
				} else {
					Utils.setPreference(WelcomeActivity.this, "g3wlan_tip",
							false);
				}
			}
		});
		dialog.show();
	}

	/**
	 * 根据WiFi及连接状态决定显示进度、发送已连接消息或重新初始化连接
	 * 
	 * @param connSsid
	 *            要连接的ssid
	 */
	private void checkWifiState(String connSsid) {
		this.connSsid = connSsid;
		// With the radio off, an enable already under way only reshows stage 1; otherwise
		// initState starts over.
		if (!mWifiManager.isWifiEnabled()) {
			if (networkState == WAIT_FOR_WLAN) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 1));
			} else {
				initState(connSsid);
			}
		} else {
			// A scan or join already in progress only reshows stage 2 and starts nothing new.
			if (networkState == WAIT_FOR_CMCC) {
				wifiTime = System.currentTimeMillis();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 2));
			} else if (networkState == WAIT_CMCC_CONN) {
				wifiTime = System.currentTimeMillis();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 2));
			} else if (networkState == DONE || networkState == -1) {
				wifiTime = System.currentTimeMillis();
				boolean isConn = WLANUtils.isAPConnected(mCM, mWifiManager,
						connSsid);
				if (isConn) {
					connTime = System.currentTimeMillis();
					if (connSsid.equals("CMCC")) {
						Message m = mHandler.obtainMessage(MSG_CMCC_CONNECTED);
						mHandler.sendMessage(m);
					} else {
						Message m = mHandler.obtainMessage(MSG_CMCC_EASY_CONNECTED);
						mHandler.sendMessage(m);
					}
				} else {
					initState(connSsid);
				}
			}

		}
	}

	/**
	 * Turns Wi-Fi on or scans for connSsid. With the radio off and airplane mode off, it enables
	 * Wi-Fi and waits in WAIT_FOR_WLAN for MSG_WIFI_ENABLED. The stage-1 progress message is still
	 * posted after a failure message, and mHandler handles the two in that order.
	 */
	private void initState(String connSsid) {
		Log.i(TAG, "initState connSsid: " + connSsid);
		this.connSsid = connSsid;
		time0 = System.currentTimeMillis();
		if (!mWifiManager.isWifiEnabled()) {
			// Reads the airplane-mode setting with a default of 0, so a missing setting counts as
			// off.
			int flight = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			if (flight != 0) {
				Message msg = mHandler.obtainMessage(MSG_OFF_FLIGHT);
				mHandler.sendMessage(msg);
			} else {
				mService.setWifiChanged(true);
				networkState = WAIT_FOR_WLAN;
				Utils.writeLog("WelcomeActivity  enableWLAN");
				Utils.writeLogTime("WelcomeActivity  enableWLAN");
				boolean isEnabled = WLANUtils.enableWLAN(mWifiManager);
				Utils.writeLog("WelcomeActivity  WifiEnabled:" + isEnabled);
				Log.i("WelcomeActivity  WifiEnabled:", isEnabled + "");
				if (!isEnabled) {
					Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLED_FAILED);
					mHandler.sendMessage(msg);
				}
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 1));
			}
		} else {
			startConnTime = System.currentTimeMillis();
			myStartScan(connSsid);
		}
	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm that broadcasts ACTION_CONNECT_TIMEOUT in 15 seconds. A
	 * second call matches the same PendingIntent and replaces the earlier alarm instead of adding
	 * one.
	 */
	private void setTimer() {
		// 设置定时器,定时15秒钟
		Intent intent = new Intent(ACTION_CONNECT_TIMEOUT);
		timeoutIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 15);
		Log.i(TAG, "set timer.");
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				timeoutIntent);
	}

	/**
	 * 启动扫描.
	 * 
	 * @param connSsid
	 *            要连接的ssid
	 */
	private void myStartScan(String connSsid) {
		Log.i(TAG, "myStartScan  connSsid :" + connSsid);
		cmccNotExist = false;

		// A call made while already in WAIT_FOR_CMCC is a retry, and a retry must not pop another
		// progress dialog.
		boolean duplicateState = false;
		if (networkState == WAIT_FOR_CMCC) {
			duplicateState = true;
		}
		networkState = WAIT_FOR_CMCC;
		String connect = WLANUtils.getConnectedAP(mCM, mWifiManager);
		// Connected elsewhere with no login pending: there is nothing to do, so the state settles
		// to DONE.
		if (connect != null && !connect.equals(connSsid) && !loginSubmit) {
			networkState = DONE;
		} else if (connect != null && connect.equals(connSsid)) {
			connTime = System.currentTimeMillis();
			networkState = DONE;
			if (connSsid.equals("CMCC")) {
				if (mService != null) {
					mService.setCmccAlreadyConnected(true);
				}

				Message m = mHandler.obtainMessage(MSG_CMCC_CONNECTED);
				mHandler.sendMessage(m);
			} else if (connSsid.equals("CMCC-EASY")) {
				Message m = mHandler.obtainMessage(MSG_CMCC_EASY_CONNECTED);
				mHandler.sendMessage(m);
			}
		} else {
			// Not on the target, so the service is told it was not already connected. The EASY
			// join starts straight away as a hidden network, without waiting for scan results, and
			// the scan then looks for "CMCC".
			if (mService != null) {
				mService.setCmccAlreadyConnected(false);
			}

			if (!duplicateState) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 2));
			}
			if (connSsid.equals("CMCC-EASY")) {
				doApConnect("CMCC-EASY", true);
			}
			// The receiver is unregistered and then registered again with the same three actions,
			// keeping needUnregister in step with the registration.
			if (needUnregister) {
				try {
					unregisterReceiver(mReceiver);
				} catch (Exception e) {
				}
				needUnregister = false;
			}
			boolean result = mWifiManager.startScan();
			Utils.writeLog("WelcomeActivity  startScan result=" + result);
			Log.i(TAG, "startScan result=" + result);
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(ACTION_WIFI_SCAN_FAIL);
			filter.addAction(ACTION_CONNECT_TIMEOUT);
			registerReceiver(mReceiver, filter);
			needUnregister = true;
			// 启动等待
			scanFail();
		}
	}

	/**
	 * Same alarm pattern as setTimer, but with ACTION_WIFI_SCAN_FAIL. mReceiver cancels it when
	 * results arrive and rescans if it fires, and myStartScan re-arms it, so each scan gets its
	 * own 15-second window.
	 */
	private void scanFail() {
		Intent intent = new Intent(ACTION_WIFI_SCAN_FAIL);
		scanFailIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 15);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				scanFailIntent);
	}

	/**
	 * Raised on every doApConnect for "CMCC-EASY". For example, the first call makes it 1, so a
	 * failed add or a timeout retries; the second makes it 2, and the next failure falls back.
	 */
	private int connCmccEasyCount = 0;// CMCC-EASY连接次数，超过两次切换为正常Cmcc连接

	/**
	 * Joins connSsid. A matching link is reported at once and a saved configuration is enabled;
	 * otherwise a new configuration is built, added, enabled and saved. setTimer precedes every
	 * enable so mReceiver later checks the result, and enableNetwork with true disables the other
	 * networks.
	 */
	private void doApConnect(String connSsid, boolean isHidden) {
		Log.i(TAG, "doApConnect connSsid=" + connSsid);
		this.connSsid = connSsid;
		// CMCC-EASY
		if (connSsid.equals("CMCC-EASY")) {
			connCmccEasyCount++;
		}
		String connect = WLANUtils.getConnectedAP(mCM, mWifiManager);
		if (connect != null && connect.equals("CMCC-EASY") && connSsid.equals("CMCC-EASY")) {
			Message m = mHandler.obtainMessage(MSG_CMCC_EASY_CONNECTED);
			mHandler.sendMessage(m);
		} else if (connect != null && connect.equals("CMCC") && connSsid.equals("CMCC")) {
			Message m = mHandler.obtainMessage(MSG_CMCC_CONNECTED);
			mHandler.sendMessage(m);
		} else {
			WifiConfiguration config = WLANUtils.getConfigBySsid(mWifiManager, connSsid);
			if (config != null) {
				setTimer();// 定时器放置在doApConnect中
				mWifiManager.enableNetwork(config.networkId, true);
			} else {
				config = Utils.transScanResult2WifiConfig(connSsid);
				config.hiddenSSID = isHidden;
				// For example, if the highest saved priority is 5, the new configuration gets 6
				// and ranks above every saved one.
				int max = WLANUtils.getMaxPriority(mWifiManager);
				max++;
				config.priority = max;
				int networkId = mWifiManager.addNetwork(config);

				Log.d(TAG, "addNetwork " + connSsid);
				Log.d(TAG, "networkId: " + networkId);
				if (networkId != -1) {
					setTimer();// 定时器放置在doApConnect中
					mWifiManager.enableNetwork(networkId, true);
					mWifiManager.saveConfiguration();
				} else if (connSsid.equals("CMCC-EASY")) {
					// 尝试两次CMCC EASY连接
					if (connCmccEasyCount < 2) {
						doApConnect(connSsid, isHidden);
					} else {
							doApConnect("CMCC", false);
					}
				} else {
					mHandler.sendEmptyMessage(MSG_CMCC_NOT_CONNECTED);
				}
			}
		}
	}

	/**
	 * Handles the three actions registered in myStartScan. A scan failure rescans, scan results
	 * decide which access point to join, and the connect timeout checks the link and then retries
	 * or gives up.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, action);
			if (action.equals(ACTION_WIFI_SCAN_FAIL)) {
				myStartScan(connSsid);
			}
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (scanFailIntent != null) {
					am.cancel(scanFailIntent);
				}
				// Only results that arrive while scanning count. Results arriving during a join or
				// after settling are ignored.
				if (networkState == WAIT_FOR_CMCC) {
					List<ScanResult> list = mWifiManager.getScanResults();
					if (list != null) {
						String ssidEasy = null;
						String ssidCmcc = null;
						for (ScanResult scan : list) {
							Log.i(TAG, scan.toString());
							if ("CMCC-EASY".equals(scan.SSID)) {
								ssidEasy = scan.SSID.trim();
							}
							if ("CMCC".equals(scan.SSID)) {
								ssidCmcc = scan.SSID.trim();
							}
						}
						// EASY没扫描到而CMCC扫描到时再次扫描；超过重试次数后提示
						if ((ssidEasy == null) && (ssidCmcc != null)&& connSsid.equals("CMCC-EASY")) {
							if (scanTimes < DEFAULT_SCAN_RETRYTIME) {
								scanTimes++;
								myStartScan(connSsid);
							} else {
								// reset
								scanTimes = 0;
								mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_CMCC_EASY));
							}
						} else if (WLANUtils.isAPFound(list, "CMCC") != null) {
							// 成功扫描到，则重置次数为0
							scanTimes = 0;
							networkState = WAIT_CMCC_CONN;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 2));
							if (!(isGuangDongProvince && isChinaMobileSim) || connSsid.equals("CMCC")) {
								doApConnect("CMCC", false);
							}
							cmccNotExist = false;
						} else {
							if (scanTimes < DEFAULT_SCAN_RETRYTIME) {
								// 未扫描到CMCC情况下重试两次
								scanTimes++;
								myStartScan(connSsid);
							} else {
								scanTimes = 0;
								cmccNotFound();
								cmccNotExist = true;
							}
						}
					} else {
						// A null result list uses the same retry count as a scan that finds
						// nothing.
						if (scanTimes < DEFAULT_SCAN_RETRYTIME) {
							// 未扫描到CMCC情况下重试两次
							scanTimes++;
							myStartScan(connSsid);
						} else {
							scanTimes = 0;
							cmccNotFound();
							cmccNotExist = true;
						}
					}
				}
			}
			// The link is checked first, and a match with connSsid settles to DONE and returns, so
			// a success never falls into the retries below.
			if (action.equals(ACTION_CONNECT_TIMEOUT)) {
				// 检查连接是否成功
				String ap = WLANUtils.getConnectedAP(mCM, mWifiManager);
				if (ap != null) {
					Log.i(TAG, ap + " connected.");
					if(ap.equals("CMCC-EASY") && connSsid.equals("CMCC-EASY")){
						networkState = DONE;
						Message m = mHandler.obtainMessage(MSG_CMCC_EASY_CONNECTED);
						mHandler.sendMessage(m);
						return;
					}
					if(ap.equals("CMCC") && connSsid.equals("CMCC")){
						networkState = DONE;
						Message m = mHandler.obtainMessage(MSG_CMCC_CONNECTED);
						mHandler.sendMessage(m);
						return;
					}
				}
				// For an EASY target, a network already marked not found is reported, the first
				// timeout retries the join, and the second changes the tip, clears
				// isGuangDongProvince and asks via MSG_NO_CMCC_EASY. networkState is set back to
				// WAIT_FOR_CMCC so that handler's check passes.
				if (connSsid.equals("CMCC-EASY")) {
					if (cmccNotExist) {
						// 若扫描不到CMCC，仍按cmcc不存在处理
						cmccNotFound();
					} else {
						if (connCmccEasyCount < 2) {
							// 尝试两次CMCC EASY连接
							doApConnect(connSsid, true);
						} else {
							// 修改提示语
							tip_bussiness = getString(R.string.cmcc_easy_conn_fail_tips);
							isGuangDongProvince = false;
							networkState = WAIT_FOR_CMCC;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_CMCC_EASY));
						}
					}
				} else if (connSsid.equals("CMCC")) {
					// cmcc连接失败

					// 重置scantimes
					scanTimes = 0;
					mHandler.sendEmptyMessage(MSG_CMCC_NOT_CONNECTED);
				}
			}
		}

	};

	/**
	 * Shared by all three retry branches in mReceiver, and reset whenever a branch succeeds or
	 * gives up.
	 */
	private int scanTimes = 0;// 用来控制scan不到CMCC时重试次数
	private final int DEFAULT_SCAN_RETRYTIME = 2;// 默认重试次数：2次

	/**
	 * 提示CMCC不存在，并移除对应的网络配置
	 * */
	private void cmccNotFound() {
		mHandler.sendEmptyMessage(MSG_NO_CMCC_PROGRESS);

		// Only the current target's configuration is removed. Any other connSsid value removes
		// nothing.
		if (connSsid.equals("CMCC-EASY")) {
			WLANUtils.removeConfig(mWifiManager, "CMCC-EASY");
		} else if (connSsid.equals("CMCC")) {
			WLANUtils.removeConfig(mWifiManager, "CMCC");
		}
	}

	/**
	 * 上网状态检查
	 * */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo[] netinfo = cm.getAllNetworkInfo();
			if (netinfo == null) {
				return false;
			} else {
				String connectedAp = WLANUtils.getConnectedAP(mCM, mWifiManager);
				if (connectedAp != null && (connectedAp.equals("CMCC")
						|| connectedAp.equals("CMCC-EDU") || connectedAp.equals("CMCC-EASY"))) {
					if (mService != null && !mService.getMConnState().isConnected()) {
						// 网络已切换或断开
						return false;
					}
				}
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private UpdateManul updateManul;

	/**
	 * Shows the update dialogs on the UI thread for the UpdateCallback methods below.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_REQUEST:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
				// msg.obj is the map built in needUpdate, whose "maxId" entry holds the update
				// time. An empty or missing versionInfo removes the $versionInfo placeholder
				// entirely.
				@SuppressWarnings("unchecked")
				final Map<String, String> msgObj = (Map<String, String>) msg.obj;
				if (msgObj != null) {
					String text = getText(R.string.msg_has_update).toString();
					text = text.replace("$releaseVersion", msgObj.get("version"));
					text = text.replace("$releaseTime", Utils.formatTime(msgObj.get("maxId")));
					String versionInfo = msgObj.get("versionInfo");
					if (versionInfo != null && versionInfo.length() > 0) {
						text = text.replace("$versionInfo", getString(R.string.version_info) + versionInfo + "<br>");
					} else {
						text = text.replace("$versionInfo", "");
					}
					Utils.createDialogWithChoice(WelcomeActivity.this, getString(R.string.update_client_title), text, false, getString(R.string.btn_download), getString(R.string.btn_ignore_update),
							new OnButtonClickListener() {

						@Override
						public void onOKClicked() {
							// The stored version and apk details are blanked before a new download
							// starts.
							PreferenceUtil.setPreference(WelcomeActivity.this, "max_id", "");
							PreferenceUtil.setPreference(WelcomeActivity.this, "version_id",
									"");
							PreferenceUtil.setPreference(WelcomeActivity.this, "version", "");
							PreferenceUtil.setPreference(WelcomeActivity.this, "apk_path", "");
							updateManul.download();
							// This message is obtained from mHandler but sent through
							// mUpdateHandler. sendMessage retargets it, so mUpdateHandler handles
							// it.
							Message msg = mHandler.obtainMessage(MSG_SHOW_UPDATE_PROGRESS,
									WelcomeActivity.this.getText(R.string.downloading));
							mUpdateHandler.sendMessage(msg);
						}

						@Override
						public void onCancelClicked() {
							updateManul.cancel();
						}
					}).show();
				}
				break;
			case MSG_INSTALL_REQUEST:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
				final String path = (String) msg.obj;
				Utils.createDialogWithChoice(WelcomeActivity.this, getString(R.string.update_client_title), getString(R.string.msg_install), false,
						getString(R.string.btn_install), getString(R.string.btn_not_install), new OnButtonClickListener() {

					@Override
					public void onOKClicked() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
						startActivity(intent);
					}

					@Override
					public void onCancelClicked() {
					}
				}).show();
				break;
			// arg1 must be a string resource id, because downloadFailed passes its reason through
			// unchanged.
			case MSG_UPDATE_FAILED:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
				// 无更新或失败提示
				Utils.createDialogWithChoice(WelcomeActivity.this, getString(R.string.update_client_title), getString(msg.arg1), false,
						getString(R.string.ok), null, null).show();
				break;
			// Any update dialog already showing is replaced. Cancel stops UpdateManul and closes
			// this dialog.
			case MSG_SHOW_UPDATE_PROGRESS:
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
				updateProgressDialog = Utils.createProgressDialog(WelcomeActivity.this, getString(R.string.app_name),
						(String) msg.obj, getString(R.string.cancel), false,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								updateManul.cancel();
								updateProgressDialog.dismiss();
							}
						}
						);
				updateProgressDialog.show();
				break;
			}
		}
	};

	/**
	 * 检测更新
	 * */
	private void check() {
		if (!isNetworkAvailable()) {
			mWifiManager.setWifiEnabled(false);
			mUpdateHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateManul.check();
				}
			}, 8000);
		} else {
			updateManul.check();
		}
		shouldFinish = false;
	}

	@Override
	public void downloadFinish(String path) {
		if (!isCancelled) {
			Message msg = mUpdateHandler.obtainMessage(MSG_INSTALL_REQUEST, path);
			mUpdateHandler.sendMessage(msg);
		}
	}

	@Override
	public void noUpdate() {
		// The failure and no-update callbacks set shouldFinish back to true, so leaving the page
		// afterwards runs the onPause teardown again.
		if (!isCancelled) {
			shouldFinish = true;
			Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_FAILED, R.string.msg_no_update, 0);
			mUpdateHandler.sendMessage(msg);
		}
	}

	@Override
	public void checkFailed() {
		if (!isCancelled) {
			shouldFinish = true;
			Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_FAILED, R.string.check_update_failed, 0);
			mUpdateHandler.sendMessage(msg);
		}
	}

	@Override
	public void downloadFailed(int reason) {
		if (!isCancelled) {
			shouldFinish = true;
			Message msg = mUpdateHandler.obtainMessage(MSG_UPDATE_FAILED, reason, 0);
			mUpdateHandler.sendMessage(msg);
		}
	}


	@Override
	public void needUpdate(UpdateInfoResponse info) {
		// The update details are copied into a map for MSG_DOWNLOAD_REQUEST, with the update time
		// stored under "maxId".
		if (!isCancelled) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("version", info.getVersion());
			map.put("maxId", info.getUpdateTime());
			map.put("versionInfo", info.getVersionInfo());
			Message msg = mUpdateHandler.obtainMessage(MSG_DOWNLOAD_REQUEST, map);
			mUpdateHandler.sendMessage(msg);
		}
	}
	/**
	 * Defaults to true: leaving the page tears down Wi-Fi unless the path that navigates away
	 * cleared this first.
	 */
	private boolean shouldFinish = true;

	/**
	 * The "CMCC" login needs Wi-Fi on and a link to "CMCC". Otherwise a dialog offers the Wi-Fi
	 * settings and the pending login is dropped.
	 */
	private void login(String phone, String pwd) {
		Log.i(TAG, "networkState: " + networkState);
		if (mWifiManager.isWifiEnabled()) {
			if (WLANUtils.isAPConnected(mCM, mWifiManager, "CMCC")) {
				doLogin(phone, pwd);
			} else {
				showCMCCDisconnectedDialog(R.string.error_cmcc_disconnected);
				loginSubmit = false;
			}
		} else {
			showCMCCDisconnectedDialog(R.string.error_wifi_disabled);
			loginSubmit = false;
		}
	}

	/**
	 * loginSubmit is cleared before the thread starts, so further connected messages cannot start
	 * a second login. The thread calls mService.login with URL-encoded credentials and maps the
	 * result: 1 stores them as the last successful ones and opens the state page, while any result
	 * other than 0 or 1 shows a failure dialog unless the attempt was cancelled.
	 */
	private void doLogin(final String phone, final String pwd) {
		synchronized (loginSubmit) {
			loginSubmit = false;
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_PROGRESS));
		Thread loginRunnable = new Thread() {
			public void run() {
				startLoginTime = System.currentTimeMillis();
				int result = mService.login(URLEncoder.encode(phone), URLEncoder.encode(pwd));
				loginTime = System.currentTimeMillis();

				Message msg = mHandler.obtainMessage(MSG_END_PROGRESS);
				mHandler.sendMessage(msg);
				printTimeLog("CMCC", result);
				if (result == 0) {
					boolean logoutOk = Utils.getPreferenceBoolean(WelcomeActivity.this, "logoutOk", true);
					String phone_ok = Utils.getPreference(WelcomeActivity.this, "phoneok");
					String pwd_ok = Utils.getPreference(WelcomeActivity.this, "pwdok");
					// For example, logoutOk false with phoneok and pwdok equal to phone and pwd
					// gives MSG_RESUME_PAGE. Any mismatch, a missing value or logoutOk true gives
					// MSG_CMCC_ALREADY_LOGIN.
					if (logoutOk || phone_ok == null || pwd_ok == null || !phone_ok.equals(phone) || !pwd_ok.equals(pwd)) {
						msg = mHandler.obtainMessage(MSG_CMCC_ALREADY_LOGIN);
						mHandler.sendMessage(msg);
					} else {
						mService.setLastPage(G3WLANService.STATE_PAGE);

						msg = mHandler.obtainMessage(MSG_RESUME_PAGE);
						mHandler.sendMessage(msg);
					}
				} else if (result == 1) {
					Utils.setPreference(WelcomeActivity.this, "phoneok", phone);
					Utils.setPreference(WelcomeActivity.this, "pwdok", pwd);
					mService.setLastPage(G3WLANService.STATE_PAGE);
					msg = mHandler.obtainMessage(MSG_END_PROGRESS);
					mHandler.sendMessage(msg);
					startStatePage();
				} else {
					Utils.writeLog("login failed...!!!");
					mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
					if (isFinishing() == false) {
						int code = mService.getCmccresCode();
						// Clearing the password and no_longer_remind makes the next attempt go
						// through SetPhonePwdActivity, because enterSetPhonePwd checks both.
						if (code == 3) {
							// 用户名或密码错误
							Utils.setPreference(WelcomeActivity.this, "password", "");
							Utils.setPreference(WelcomeActivity.this, "no_longer_remind", false);
						}

						// The cancel check comes after the preference writes, so a cancelled
						// attempt still clears a rejected password.
						synchronized (cancelLock) {
							if (isCancelled) {
								return;
							}
						}

						msg = mHandler.obtainMessage(MSG_LOGIN_FAILED, ErrorMessages.getLoginErrorMessage(code), 0);
						mHandler.sendMessage(msg);
					}

				}
			}
		};
		loginRunnable.start();
	}

	/**
	 * cmcc_easy接入
	 * */
	private void cmcceasyLogin(final String imsi) {
		if (mWifiManager.isWifiEnabled()) {
			if (WLANUtils.isAPConnected(mCM, mWifiManager, "CMCC-EASY")) {
				synchronized (loginSubmit) {
					loginSubmit = false;
				}
				mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_PROGRESS));
				Thread loginRunnable = new Thread() {
					public void run() {
						startLoginTime = System.currentTimeMillis();
						int result = mService.login(imsi);
						loginTime = System.currentTimeMillis();
						printTimeLog("CMCC-EASY", result);

						if (result == 0) {
							mService.setLastPage(G3WLANService.STATE_PAGE);
							Message msg = mHandler.obtainMessage(MSG_RESUME_PAGE);
							mHandler.sendMessage(msg);
						} else if (result == 1) {
							mService.setLastPage(G3WLANService.STATE_PAGE);
							Message msg = mHandler.obtainMessage(MSG_END_PROGRESS);
							mHandler.sendMessage(msg);
							startStatePage();
						} else if (result == 2) {
							Message msg = mHandler.obtainMessage(MSG_END_PROGRESS);
							mHandler.sendMessage(msg);
							// Cleared before the child page opens, so onPause leaves the Wi-Fi
							// setup alone.
							shouldFinish = false;
							Intent intent = new Intent(WelcomeActivity.this, WlanNotKtActivity.class);
							intent.putExtra("initiative", true);
							startActivityForResult(intent, WLAN_NOT_KT);
						} else {
							Utils.writeLog("login failed...!!!");
							mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);

							if (isFinishing() == false) {
								int code = mService.getCmccresCode();

								if (code == 3) {
									// 用户名或密码错误
									Utils.setPreference(WelcomeActivity.this, "password", "");
									Utils.setPreference(WelcomeActivity.this, "no_longer_remind", false);
								}

								synchronized (cancelLock) {
									if (isCancelled) {
										return;
									}
								}
								// arg1 is the message resource and arg2 the raw code. The failure
								// handler uses arg2 to pick its text.
								Message msg = mHandler.obtainMessage(MSG_CMCC_EASY_LOGIN_FAILED, ErrorMessages.getLoginErrorMessage(code), code);
								mHandler.sendMessage(msg);
							}

						}
					}
				};

				loginRunnable.start();
			} else {
				showCMCCDisconnectedDialog(R.string.error_cmcc_disconnected);
				loginSubmit = false;
			}
		} else {
			showCMCCDisconnectedDialog(R.string.error_wifi_disabled);
			loginSubmit = false;
		}
	}

	/**
	 * AP未连接认证失败提示
	 * */
	private void showCMCCDisconnectedDialog(int msgResId) {
		Utils.createDialogWithChoice(
				WelcomeActivity.this,
				getString(R.string.app_name),
				getString(msgResId),
				false,
				getString(R.string.goto_wifi_setting),
				getString(R.string.cancel),
				new OnButtonClickListener() {

					@Override
					public void onOKClicked() {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings","com.android.settings.wifi.WifiSettings");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						shouldFinish = false;
					}

					@Override
					public void onCancelClicked() {
					}
				}).show();
	}

	/**
	 * Logs three durations in seconds: Wi-Fi enable (wifiTime − time0), join (connTime −
	 * startConnTime) and login (loginTime − startLoginTime). For example, time0 1000 and wifiTime
	 * 3500 give 2.5 s. It runs on the login thread, so the dialog is dismissed through mHandler,
	 * and it sleeps 500 ms before the caller posts its result.
	 */
	private void printTimeLog(String ssid, int result) {
		Utils.writeLogTime("~~~~~~Login " + ssid + "~~~~~~");
		float t1 = (wifiTime - time0) / (float) 1000;
		float t2 = (connTime - startConnTime) / (float) 1000;
		float t3 = (loginTime - startLoginTime) / (float) 1000;
		Utils.writeLogTime("打开Wifi：" + t1 + "s");
		Utils.writeLogTime("连接热点：" + t2 + "s");
		Utils.writeLogTime("登录：" + t3 + "s");
		Utils.writeLogTime("~~~~~~login result= " + result + "~~~~~~");
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
					loginProgressDialog.dismiss();
				}
			}
		});
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Called from the login threads. It clears loginSubmit and shouldFinish, stores connSsid as
	 * NET_TYPE and opens ConnStateActivity, reusing an existing instance instead of stacking a new
	 * one.
	 */
	private void startStatePage() {
		synchronized (loginSubmit) {
			loginSubmit = false;
		}
		shouldFinish = false;
		Intent intent;
		intent = new Intent(WelcomeActivity.this, ConnStateActivity.class);
		// 解决重复效应
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Utils.setPreference(WelcomeActivity.this, "NET_TYPE", connSsid);

		startActivity(intent);
		finish();

		mService.handleSuccessNotify();
	}

}
