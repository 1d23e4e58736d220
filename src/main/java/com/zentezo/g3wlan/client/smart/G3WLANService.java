/*
 * Runs in the background to watch Wi-Fi and cellular events, log the phone into two operator
 * captive portals (password mode and IMSI mode), and keep that login alive. onStart is the
 * dispatcher: intents from receivers and activities carry extras that choose a branch, and most
 * branches end in login(), which calls AuthenPortal and then afterLogin to save state and start
 * delayed worker threads. Login state, run state, last page and connection times are saved to
 * preferences so a restarted service can restore them in initServiceState. Activities register
 * Handlers, and the service posts messages to one of them only when runState and lastPage say that
 * activity is showing. Cell-location and data-activity listeners start DetectHandler scans, whose
 * results return through the DetectCallback methods.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.smart.biz.GetWLANPackageResp;
import com.zentezo.g3wlan.client.smart.biz.ICallback;
import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.biz.ResponseHeader;
import com.zentezo.g3wlan.client.smart.biz.WLANBusinessHelper;
import com.zentezo.g3wlan.client.smart.biz.WLANCellsManager;
import com.zentezo.g3wlan.client.smart.biz.WLANPackage;
import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.event.DataActivityCallback;
import com.zentezo.g3wlan.client.smart.event.DetectCallback;
import com.zentezo.g3wlan.client.smart.net.UpdateConfigParameter;
import com.zentezo.g3wlan.client.smart.net.UpdateHelper;
import com.zentezo.g3wlan.client.smart.net.UploadErrorLogInfo;
import com.zentezo.g3wlan.client.smart.net.UploadTerminalInfo;
import com.zentezo.g3wlan.client.smart.pojo.ErrorLogInfo;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;
import com.zentezo.g3wlan.client.smart.pojo.TerminalInfoPojo;
import com.zentezo.g3wlan.client.smart.utils.MD5Util;
import com.zentezo.g3wlan.client.smart.utils.PackageUtils;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements DetectCallback so that DetectHandler scans started here report back through
 * notifySystem (location-triggered), notifyApp (app-triggered) and the notFound/noRecord methods.
 */
public class G3WLANService extends Service implements DetectCallback {
	private final String TAG = "G3WLANService";
	private final String PREFERENCE_UPDATE = "g3wlan_update";
	/**
	 * Delay between AppWatchTask runs; each run schedules the next one itself on the shared Timer.
	 */
	private static final long APPWATCH_INTERVAL = 10000L;
	/**
	 * Keys in the separate "g3wlan_update" preference file, read and written only through the
	 * private getPreference/setPreference, that describe the last downloaded update package.
	 */
	public static final String PREF_VERSION = "version";
	public static final String PREF_MAX_ID = "max_id";
	public static final String PREF_VERSION_ID = "version_id";
	public static final String PREF_APK_PATH = "apk_path";
	public static final String PREF_MD5 = "md5";
	public static final String PREF_FILE_SIZE = "pref_file_size";
	public static final String PREF_IS_ENFORCE = "isEnforce";
	/**
	 * Connection flag plus login and logout times; saveConnState mirrors it to default
	 * preferences, and initServiceState reads it back after a restart.
	 */
	private ConnState mConnState = new ConnState();
	/**
	 * Cleared by either login overload and set back to true only by resetState.
	 */
	private boolean loginFirstTime = true;

	public boolean isLoginFirstTime() {
		return loginFirstTime;
	}

	private ClientState clientState;

	/**
	 * Login states saved under "login_state" by setLoginState; LOGINING lasts from the start of a
	 * login call until afterLogin sets LOGINED, and failed logins leave it at LOGINING.
	 */
	public static int LOGINING = 3;
	public static int LOGINED = 1;
	public static int NOT_LOGIN = 0;
	private int loginState = NOT_LOGIN;
	/**
	 * Page ids stored in lastPage; NULL, NOT_RUN and NOT_LOGIN all equal 0, but each is only ever
	 * compared with its own field.
	 */
	public static int NULL = 0;
	public static int WELCOME_PAGE = 6;
	public static int LOGIN_PAGE = 1;
	public static int STATE_PAGE = 2;
	public static int SHOW_AP_PAGE = 5;
	public static int GET_PWD_PAGE = 3;
	/**
	 * Values of runState, saved under "run_state"; foreground means an activity of the client is
	 * on screen, background means the service logged in without one.
	 */
	public static int NOT_RUN = 0;
	public static int RUN_IN_BACKGROUND = 1;
	public static int RUN_IN_FOREGROUND = 2;
	/**
	 * True only between a successful afterLogin and the next disconnected or setNotLogin; most
	 * checks need both this and loginState == LOGINED before they treat the phone as online.
	 */
	private boolean connectSuccess = false;
	private boolean manualUpdate = false;
	private int lastPage = NULL;
	private int runState = NOT_RUN;
	private NotificationManager mNM;
	private AuthenPortal mAuthenPortal;
	private ConnectivityManager mConManager;
	private WifiManager mWifiManager;
	/**
	 * Handlers registered by the activities; any of them may be null or belong to an activity that
	 * is gone, so senders check runState and lastPage first.
	 */
	private Handler welcomeHandler;
	private Handler apListHandler;
	private Handler connStateHandler;
	private Handler loginHandler;
	private DBOperation dbOperation;
	private String freeRes;
	private String pkgDesc;
	private int mMode;
	private WifiConnReceiver mReceiver;
	private BootCompletedReceiver screenReceiver = new BootCompletedReceiver();
	private SmsReceiver mSmsReceiver;
	private boolean isAutoLogin;

	private List<ComponentName> toggledApps = new ArrayList<ComponentName>();
	private boolean cmccAlreadyConnected;
	/**
	 * True when this service switched Wi-Fi on itself; restoreWifiState switches it off again only
	 * in that case. Saved as 1/0 under "is_wlan_changed".
	 */
	private boolean wifiChanged;
	public boolean isFirstRun = true;
	/**
	 * Time of the last cell-location change that was processed; processCellLocationChanged ignores
	 * unforced changes within two minutes of it, and clearRunnable resets it to 0.
	 */
	private long lastNotifyTime;
	/**
	 * Last credentials passed to login(user, pwd), reused by restoreLoginState.
	 */
	private String loginUser;
	private String loginPwd;
	/**
	 * One Timer thread runs every LoginWatchTask and AppWatchTask; each task is one-shot and
	 * schedules its successor.
	 */
	private Timer timer;

	/**
	 * 30 minutes (1,800,000 ms) after the user cancels, data-activity and app-watch triggers stay
	 * silent; userCancelTime is saved so this survives a restart.
	 */
	private final long USER_CANCEL_INTERVAL = 30 * 60 * 1000;
	private long userCancelTime;

	private WLANOperator wlanOperator;
	private boolean isWifiEnable;
	private boolean isCmccEnable;

	private UpdateHelper updateHelper;
	private boolean checkUpdate = true;

	private TelephonyManager tm;
	private CellLocationChangedListener cellLocationListener;
	private DataActivityListener dataActivityListener;

	private AlarmManager am;
	private PendingIntent timeoutIntent;

	private Vector<TextView> infoViews;
	private Vector<Button> buttons;
	private ComponentName currentToggledApp;
	/**
	 * Set from the screen-state extra in onStart; while true, detection and notification paths
	 * return early or only restore Wi-Fi.
	 */
	private Boolean isScreenOff = new Boolean(false);
	private Location currentLocation;
	/**
	 * 10 minutes; used both to auto-clear the problem notification and as the delay before a
	 * forced location re-check.
	 */
	private final long CLEAR_NOTIFY_INTERVAL = 10 * 60 * 1000;
	/**
	 * Poll interval for the portal login check while the login holds.
	 */
	private final long DETECT_LOGIN_INTERVAL = 60 * 1000;
	private WLANCellsManager cellsManager;
	private DetectHandler detectHandler;
	private ActivityManager activityManager;

	/**
	 * Package names kept only through add/delete/get; nothing else in this class reads the set.
	 */
	private Set<String> packageNameSet = new HashSet<String>();

	/**
	 * Uploads terminal info on its own thread after one second. The threads started by afterLogin
	 * wait 1, 2, 3 and 5 seconds, so their network requests do not all begin at once.
	 */
	private void terminalThread() {
		Thread terminalRunnable = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				terminalInfo();
			}
		};
		terminalRunnable.start();
	}

	/**
	 * Runs the automatic (not manual) update check two seconds after a login.
	 */
	private void updateThread() {
		Thread updateRunnable = new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startCheckUpdate(false);
			}
		};
		updateRunnable.start();
	}

	/**
	 * Uploads every stored login-failure record and deletes them only when the server answers "0",
	 * so a failed upload keeps them for the next login.
	 */
	private void errorLogThread() {
		Thread errorLogRunnable = new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				List<ErrorLogInfo> errorList = dbOperation.queryAllErrorLogs();
				if (errorList != null && errorList.size() > 0) {
					UploadErrorLogInfo uploadErrorLogInfo = new UploadErrorLogInfo(G3WLANService.this);
					// The account sent is the saved portal phone number, or, when the last network
					// type was the IMSI network, the phone number that portal returned.
					String mobileNo = Utils.getPreference(G3WLANService.this, "phoneok");
					if (Utils.getPreference(G3WLANService.this, "NET_TYPE", "CMCC").equals("CMCC-EASY")) {
						mobileNo = Utils.getPreference(G3WLANService.this, "cmcc_easy_phone", "");
					}
					String resCode = uploadErrorLogInfo.uploadErrorInfo(mobileNo, tm, errorList);
					if (resCode != null && resCode.length() > 0 && resCode.equals("0")) {
						dbOperation.removeAllErrorLog();
					}
				}
			}
		};
		errorLogRunnable.start();
	}

	/**
	 * Pulls server configuration five seconds after a login; see updateConfig.
	 */
	private void updateConfigThread() {
		Thread updateConfigRunnable = new Thread() {
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				updateConfig();
			}
		};
		updateConfigRunnable.start();
	}

	/**
	 * Unlike the other helpers, the 5 s and 3 s sleeps here run on the calling thread, so the
	 * caller (afterLogin) returns about 8 seconds later; upload starts 3 seconds before download.
	 */
	private void syncWlanCellThread() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Thread uploadCellRunnable = new Thread() {
			public void run() {
				Log.i(TAG, "run uploadCell.");
				Utils.writeLog("run uploadCell.");
				uploadCells();
			}
		};
		uploadCellRunnable.start();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Thread downloadCellRunnable = new Thread() {
			public void run() {
				Log.i(TAG, "run downloadCell.");
				Utils.writeLog("run downloadCell.");
				downloadCells();
			}
		};
		downloadCellRunnable.start();
	}

	public boolean isCmccAlreadyConnected() {
		return cmccAlreadyConnected;
	}

	public void setCmccAlreadyConnected(boolean cmccAlreadyConnected) {
		this.cmccAlreadyConnected = cmccAlreadyConnected;
	}

	public void setConnStateHandler(Handler handler) {
		this.connStateHandler = handler;
	}

	public void setLoginHandler(Handler handler) {
		this.loginHandler = handler;
	}

	public void setWelcomeHandler(Handler welcomeHandler) {
		this.welcomeHandler = welcomeHandler;
	}

	public void setApListHandler(Handler apListHandler) {
		this.apListHandler = apListHandler;
	}

	public void setManualUpdate(boolean manualUpdate) {
		this.manualUpdate = manualUpdate;
	}

	public ClientState getClientState() {
		return clientState;
	}

	/**
	 * Every change is saved at once so initServiceState can restore it after the process restarts.
	 */
	public void setLoginState(int loginState) {
		this.loginState = loginState;
		this.saveServiceState("login_state", loginState);
	}

	public ConnState getMConnState() {
		return this.mConnState;
	}

	/**
	 * Turns Wi-Fi off only when this service turned it on (wifiChanged), then lets an existing
	 * DetectHandler reset its own Wi-Fi bookkeeping.
	 */
	public void restoreWifiState() {
		if (this.isWifiChanged()) {
			mWifiManager.setWifiEnabled(false);
			setWifiChanged(false);
		}
		if (this.detectHandler != null) {
			detectHandler.resetWifiState();
		}
	}

	public boolean isWifiChanged() {
		return this.wifiChanged;
	}

	/**
	 * Saved as 1 or 0 because saveServiceState stores ints only.
	 */
	public void setWifiChanged(boolean wifiChanged) {
		this.wifiChanged = wifiChanged;
		if (wifiChanged)
			saveServiceState("is_wlan_changed", 1);
		else
			saveServiceState("is_wlan_changed", 0);
	}

	/**
	 * Binds with the "com.zentezo.g3wlan.smart.service" action get an EasyServiceManager; every
	 * other bind gets the in-process G3ServiceBinder, which hands out this service object
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		Utils.writeLog(TAG + " onBind");
		if (intent.getAction() != null && intent.getAction().equals("com.zentezo.g3wlan.smart.service")) {
			return new EasyServiceManager(this);
		}
		return mBinder;
	}

	public void addPackageNameSet(String packageName) {
		packageNameSet.add(packageName);
	}

	public void deletePackageNameSet(String packageName) {
		packageNameSet.remove(packageName);
	}

	public Set<String> getPackageNameSet() {
		return packageNameSet;
	}

	/**
	 * Gets system services and helpers, seeds the database once, restores saved state, then
	 * registers the Wi-Fi/connectivity, cancel-login and screen receivers.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		Utils.writeLog(TAG + " onCreate");
		setForeground(true);
		super.onCreate();
		String model = Utils.getModel();
		Log.i(TAG, "phone model=" + model);
		Utils.writeLog("phone model=" + model);
		this.mAuthenPortal = new AuthenPortal();
		this.updateHelper = new UpdateHelper(this);
		this.clientState = new ClientState();
		mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mConManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		dbOperation = new DBOperation(new DbKit(this));
		wlanOperator = WLANOperator.getInstance(this);
		cellsManager = WLANCellsManager.getInstance();
		packageUtils = PackageUtils.getInstance(this);
		timer = new Timer();
		// The "first_start_service" flag is cleared before the seeding thread starts, so initial
		// data is inserted at most once even if the thread fails.
		boolean first = Utils.getPreferenceBoolean(this, "first_start_service", true);
		if (first) {
			Utils.setPreference(this, "first_start_service", false);
			Thread t = new Thread() {
				@Override
				public void run() {
					dbOperation.insertInitData();
				}
			};
			t.start();
		}
		// Restores saved state before the receivers are registered below.
		initServiceState();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// A custom timeout action is delivered to the same receiver as the platform Wi-Fi events.
		filter.addAction("g3wlan.wifi.CMCC_CONNECT_TIMEOUT");
		mReceiver = new WifiConnReceiver();
		registerReceiver(mReceiver, filter);
		registerReceiver(cancelReceiver, new IntentFilter("com.zentezo.g3wlan.smart.cancel.login"));
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);
		// Both listeners are null at creation, so this always runs here; initPhoneStateListener
		// itself decides whether to register anything.
		if (cellLocationListener == null || dataActivityListener == null) {
			initPhoneStateListener();
		}
	}

	/**
	 * Registers listeners only when the "auto_check" preference is on and a SIM is present.
	 * Cell-location changes are always watched; data activity is watched only when notify_mode is
	 * not VALUE_NO_NOTIFY.
	 */
	private void initPhoneStateListener() {
		boolean check = Utils.getDefaultPreferenceBoolean(this, "auto_check");
		if (check) {
			boolean hasSim = Utils.hasSim(tm);
			Log.i(TAG, "initPhoneStateListener check=" + check + " sim=" + hasSim);
			if (hasSim) {
				cellLocationListener = new CellLocationChangedListener();
				tm.listen(cellLocationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
				dataActivityListener = new DataActivityListener(this, null, dataActivityCallback);
				if (!Constant.VALUE_NO_NOTIFY.equals(Utils.getDefaultPreference(this, "notify_mode"))) {
					Log.i(TAG, "listen data activity!");
					tm.listen(dataActivityListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
				}
			} else {
				Utils.writeLog("initPhoneStateListener sim is not ready");
			}
		}
	}

	/**
	 * Local binder for activities in the same process; getService returns the live service
	 * instance.
	 */
	public class G3ServiceBinder extends Binder {
		public G3WLANService getService() {
			return G3WLANService.this;
		}
	}

	private final IBinder mBinder = new G3ServiceBinder();

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) { // 系统重启粘性服务时 intent 为 null
			return;
		}
		// Extras from a third-party caller are only logged.
		if (intent.getBooleanExtra("flag3rdApp", false)) {
			String ssid = intent.getStringExtra("ssid");
			String callid = intent.getStringExtra("callerAppId");
			Log.i(TAG, ssid + "  " + callid);
		}
		// Branch order matters: a user cancel wins, then the three handlers below, each of which
		// returns true once it has acted on its extra. The empty block only stops the later
		// branches from running.
		if (userCancelled(intent)) {
			clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
		} else if (reLogin(intent) || handleQuickAuthenIntent(intent) || handleWlanNotKtIntent(intent)) {

		} else {
			// Screen unlocked: re-register lost listeners, check the login state at once, and
			// force a location-based detection.
			boolean unlock = intent.getBooleanExtra(BootCompletedReceiver.EXTRA_UNLOCK_STATE, false);
			if (unlock) {
				if (cellLocationListener == null || dataActivityListener == null) {
					Utils.writeLog("onStart restartService");
					initPhoneStateListener();
				}
				timer.schedule(new LoginWatchTask(), 0);
				processUserPresent(tm.getCellLocation());
			} else {
				// Asked to connect and log in automatically; skipped when already on the password
				// network with a complete login.
				boolean auto = intent.getBooleanExtra("auto_connect_and_login", false);
				if (auto) {
					Log.i(TAG, "auto connect and login");
					if (!WLANUtils.isAPConnected(mConManager, mWifiManager, "CMCC")
							|| loginState != LOGINED || !connectSuccess) {
						autoConnect();
					}
				} else {
					// A settings screen reports which preference changed; turning "auto_check" off
					// clears the problem notification and unregisters both listeners, and
					// notify_mode needs no work here.
					String changedField = intent.getStringExtra("changed_preference");
					if (changedField != null && changedField.length() > 0) {
						if (changedField.equals("auto_check")) {
							boolean value = Utils.getDefaultPreferenceBoolean(this, "auto_check");
							Log.i(TAG, "auto_check=" + value);
							if (value) {
								initPhoneStateListener();
							} else {
								clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
								if (cellLocationListener != null) {
									tm.listen(cellLocationListener, PhoneStateListener.LISTEN_NONE);
									cellLocationListener = null;
								}
								if (dataActivityListener != null) {
									tm.listen(dataActivityListener, PhoneStateListener.LISTEN_NONE);
									dataActivityListener = null;
								}
							}
						} else if (changedField.equals("notify_mode")) {
						}
					}
					// -1 means the extra was absent, so the screen flag stays unchanged.
					int screenState = intent.getIntExtra(BootCompletedReceiver.EXTRA_SCREEN_STATE, -1);
					if (screenState != -1) {
						synchronized (isScreenOff) {
							this.isScreenOff = screenState == BootCompletedReceiver.SCREEN_OFF ? true : false;
						}
					}
					// 0 means no Wi-Fi event is carried by this intent.
					int state = intent.getIntExtra("wlan.state", 0);
					if (state != 0) {
						Log.i("EasyWlan G3WLANService", "state:" + state + "    lastPage:" + lastPage
								+ "    runState:" + runState);
						// while the client is not running, only connection events are handled
						if (runState == NOT_RUN && state != WifiConnReceiver.CMCC_CONNECTED && state != WifiConnReceiver.CMCC_EASY_CONNECTED) {
							return;
						}
						switch (state) {
						// Plain AP connect/disconnect events need no action.
						case WifiConnReceiver.AP_CONNECTED:
						case WifiConnReceiver.AP_DISCONNECTED:
							break;
						// Tells the welcome or login page that Wi-Fi is on, but only while that
						// page is in the foreground.
						case WifiConnReceiver.WIFI_ENABLED:
							isWifiEnable = true;
							if (lastPage == WELCOME_PAGE && runState == RUN_IN_FOREGROUND) {
								if (welcomeHandler != null) {
									welcomeHandler.sendEmptyMessage(WelcomeActivity.MSG_WIFI_ENABLED);
								}
							} else if (lastPage == LOGIN_PAGE && runState == RUN_IN_FOREGROUND) {
								if (loginHandler != null) {
									loginHandler.sendEmptyMessage(LoginActivity.MSG_WIFI_ENABLED);
								}
							}
							break;
						// Wi-Fi off while logged in counts as a disconnection; welcomeHandler is
						// dropped first so the welcome page receives no message. The login page is
						// told even when not in the foreground.
						case WifiConnReceiver.WIFI_DISABLED:
							if (loginState == LOGINED && connectSuccess) {
								Log.i(TAG, "WIFI_DISABLED disconnected");
								Utils.writeLog("WIFI_DISABLED disconnected");
								this.welcomeHandler = null;
								disconnected();
							}
							isWifiEnable = false;
							isCmccEnable = false;
							if (lastPage == WELCOME_PAGE && runState == RUN_IN_FOREGROUND) {
								if (welcomeHandler != null) {
									welcomeHandler.sendEmptyMessage(WelcomeActivity.MSG_WIFI_DISABLED);
								}
							} else if (lastPage == LOGIN_PAGE) {
								if (loginHandler != null) {
									loginHandler.sendEmptyMessage(LoginActivity.MSG_WIFI_DISABLED);
								}
							} else if (lastPage == STATE_PAGE && runState == RUN_IN_FOREGROUND) {
								if (this.connStateHandler != null) {
									this.connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_CMCC_NOT_CONNECTED);
								}
							}
							if ("ophone".equals(Utils.getOsPlatform())) {
								clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
							}
							break;
						// Records the current cell as one where the network was seen. If the
						// welcome page is showing it is told which SSID connected; otherwise an
						// auto-login runs only when the client is not running and "auto_check" is
						// on with auto-connect mode. Example: loginState LOGINED with
						// connectSuccess false fails the else-if test, so nothing happens.
						case WifiConnReceiver.CMCC_CONNECTED:
						case WifiConnReceiver.CMCC_EASY_CONNECTED:
							addCellLocation();
							Log.i(TAG, "CMCC or EASY connected.");
							isCmccEnable = true;
							if (runState == RUN_IN_FOREGROUND && lastPage == WELCOME_PAGE) {
								if (welcomeHandler != null) {
									if (state == WifiConnReceiver.CMCC_EASY_CONNECTED) {
										welcomeHandler.sendEmptyMessage(WelcomeActivity.MSG_CMCC_EASY_CONNECTED);
									} else {
										welcomeHandler.sendEmptyMessage(WelcomeActivity.MSG_CMCC_CONNECTED);
									}
								}
							} else if (loginState != LOGINED || connectSuccess) {
								if (runState == NOT_RUN) {
									boolean check = Utils.getDefaultPreferenceBoolean(this, "auto_check");
									String mode = Utils.getDefaultPreference(this, "notify_mode");
									if (check && mode.equals(Constant.VALUE_AUTO_CONNECT)) {
										if (state == WifiConnReceiver.CMCC_EASY_CONNECTED) {
											autoLoginAfterConnected("CMCC-EASY");
										} else {
											autoLoginAfterConnected("CMCC");
										}
									}
								}
							}
							break;
						// Counts as a disconnection only if the network was up and the login
						// complete; the saved network config is removed so the phone does not
						// rejoin it by itself.
						case WifiConnReceiver.CMCC_DISCONNECTED:
							if (isCmccEnable && loginState == LOGINED && connectSuccess) {
								Log.i(TAG, "CMCC_DISCONNECTED disconnected");
								Utils.writeLog("CMCC_DISCONNECTED disconnected");
								WLANUtils.removeCMCCConfig(mWifiManager);
								this.welcomeHandler = null;
								disconnected();
							}
							isCmccEnable = false;
							if (lastPage == LOGIN_PAGE && runState == RUN_IN_FOREGROUND) {
								Log.i(TAG, "login activity is showing, notify him CMCC connect failed.");
								if (loginHandler != null) {
									loginHandler.sendEmptyMessage(LoginActivity.MSG_CMCC_NOT_CONNECTED);
								}
							} else if (lastPage == STATE_PAGE && runState == RUN_IN_FOREGROUND) {
								if (this.connStateHandler != null) {
									this.connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_CMCC_NOT_CONNECTED);
								}
							}
							break;
						// The connect attempt timed out; the welcome or login page is told if it
						// is in the foreground.
						case WifiConnReceiver.CMCC_TIME_OUT:
							isCmccEnable = false;
							Log.i(TAG, "CMCC_TIME_OUT");
							if (lastPage == WELCOME_PAGE && runState == RUN_IN_FOREGROUND) {
								Log.i(TAG, "welcome activity is showing, notify him CMCC connect failed.");
								if (welcomeHandler != null) {
									welcomeHandler.sendEmptyMessage(WelcomeActivity.MSG_CMCC_NOT_CONNECTED);
								}
							} else if (lastPage == LOGIN_PAGE && runState == RUN_IN_FOREGROUND) {
								Log.i(TAG, "login activity is showing, notify him CMCC connect failed.");
								if (loginHandler != null) {
									loginHandler.sendEmptyMessage(LoginActivity.MSG_CMCC_NOT_CONNECTED);
								}
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Acts on notify_mode when "auto_check" is on: connect at once, show the recommend dialog plus
	 * notification, or post only the notification.
	 */
	private void toggleConnect() {
		boolean check = Utils.getDefaultPreferenceBoolean(this, "auto_check");
		String mode = Utils.getDefaultPreference(this, "notify_mode");
		if (check) {
			if (Constant.VALUE_AUTO_CONNECT.equals(mode)) {
				autoConnect();
			} else if (Constant.VALUE_ALERT_DIALOG.equals(mode)) {
				handleCMCCNotify();
				showCMCCRecommand(false, 0);
			} else if (Constant.VALUE_NOTIFICATION_TIPS.equals(mode)) {
				handleCMCCNotify();
			}
		}
	}

	private List<Location> detectedLocation = new ArrayList<Location>();

	/**
	 * System packages and packages listed in the database white list never trigger detection.
	 */
	private boolean isIgnorePackage(String packageName) {
		if (packageUtils.isSystemPackage(packageName)) {
			Log.i(TAG, packageName + ", ignore.");
			return true;
		}
		List<ShortcutInfo> list = dbOperation.queryWhiteListsByPackageName(packageName);
		if (list != null && list.size() > 0) {
			Log.i(TAG, packageName + " in white list, ignore.");
			return true;
		}
		return false;
	}

	/**
	 * Logs in right after the phone joined a network on its own. For the password network the
	 * saved phone_num/password are used; blank credentials, or a failure (which also removes the
	 * config and restores Wi-Fi), end in the "network found" notification. The IMSI network uses
	 * the IMSI saved at the last login.
	 */
	private void autoLoginAfterConnected(String ssid) {
		if (ssid != null && ssid.equals("CMCC")) {
			Thread restore = new Thread() {
				public void run() {
					String user = Utils.getPreference(G3WLANService.this, "phone_num");
					String pwd = Utils.getPreference(G3WLANService.this, "password");
					if (user.length() > 0 && pwd.length() > 0) {
						int result = login(user, pwd);
						// Results 1 and 0 both count as success throughout this class; only 1 also
						// stores the portal cookie and logout data in afterLogin.
						if (result == 1 || result == 0) {
							isAutoLogin = true;
							clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
							runInBackgroud();
							setLastPage(STATE_PAGE);
							handleSuccessNotify();
							return;
						} else {
							WLANUtils.removeCMCCConfig(mWifiManager);
							restoreWifiState();
						}
					}
					handleCMCCNotify();
				}
			};
			restore.start();
		} else {
			Thread restore = new Thread() {
				public void run() {
					int result = login(Utils.getPreference(G3WLANService.this, "login_imsi", ""));
					if (result == 1 || result == 0) {
						clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
						runInBackgroud();
						setLastPage(STATE_PAGE);
						handleSuccessNotify();
						Utils.writeLog("restore success!");
					} else {
						WLANUtils.removeCMCCConfig(mWifiManager);
						restoreWifiState();
						handleCMCCNotify();
					}
				}
			};
			restore.start();
		}
	}

	/**
	 * Logs in again with the last credentials used. Nothing happens for the password network if no
	 * password login has run since start. On success the state page is refreshed when it is
	 * showing; otherwise the client is marked as running in background.
	 */
	private void restoreLoginState(String ssid) {
		if (ssid != null && ssid.equals("CMCC")) {
			if (loginUser != null && loginPwd != null) {
				Thread relogin = new Thread() {
					public void run() {
						int result = login(loginUser, loginPwd);
						if (result == 1 || result == 0) {
							clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
							if (runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE) {
								connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_UPDATEUI);
							} else {
								runInBackgroud();
								setLastPage(STATE_PAGE);
							}
							handleSuccessNotify();
							Utils.writeLog("relogin success!");
						} else {
							WLANUtils.removeCMCCConfig(mWifiManager);
							restoreWifiState();
							handleFailedNotify(R.string.notify_find_cmcc_and_login_failed,
									R.string.notify_find_cmcc_and_login_failed_desp);
						}
					}
				};
				relogin.start();
			}
		} else {
			Thread relogin = new Thread() {
				public void run() {
					int result = login(Utils.getPreference(G3WLANService.this, "login_imsi", ""));
					if (result == 1 || result == 0) {
						clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
						if (runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE) {
							connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_UPDATEUI);
						} else {
							runInBackgroud();
							setLastPage(STATE_PAGE);
						}
						handleSuccessNotify();
						Utils.writeLog("relogin success!");
					} else {
						WLANUtils.removeCMCCConfig(mWifiManager);
						restoreWifiState();
						handleFailedNotify(R.string.notify_find_cmcc_and_login_failed,
								R.string.notify_find_cmcc_and_login_failed_desp);
					}
				}
			};
			relogin.start();
		}
	}

	/**
	 * Marks the link as down without contacting the portal. The logout time is set only when it is
	 * still 0, so repeated calls keep the first disconnect time.
	 */
	public void disconnected() {
		currentToggledApp = null;
		connectSuccess = false;
		saveServiceState("connect_success", 0);
		mConnState.setConnStatus(false);
		if (mConnState.getLogoutTimeLong() == 0) {
			mConnState.setLogoutTime(System.currentTimeMillis());
		}
		saveConnState();
		clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
	}

	/**
	 * tipsType 1 asks the activity to prompt for input; the package of the app that triggered
	 * detection is passed along when known.
	 */
	private void showCMCCRecommand(boolean isWlanChanged, int tipsType) {
		Intent intent = new Intent(this, CMCCRecommandActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("is_open_wlan", isWlanChanged);
		if (tipsType == 1) {
			intent.putExtra("tips_type", "need_input");
		}
		if (currentToggledApp != null) {
			intent.putExtra("package_name", currentToggledApp.getPackageName());
		}
		startActivity(intent);
	}

	public String getFreeRes() {
		return freeRes;
	}

	public String getPkgDesc() {
		return pkgDesc;
	}

	/**
	 * After one second, asks the business service for the current package of the logged-in number
	 * and stores its free resources and description; the state page is told only if it is showing.
	 */
	private void WlanBusinessThread() {
		Thread wlanBusinessRunnable = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				WLANBusinessHelper wlanBusinessHelper = new WLANBusinessHelper(G3WLANService.this);
				GetWLANPackageResp getWlanPackage = wlanBusinessHelper.getWLANPackage(Utils.getPreference(
						G3WLANService.this, "phoneok"), "02");
				if (getWlanPackage != null && getWlanPackage.getResultCode().equals("0")) {
					WLANPackage wlanPackage = getWlanPackage.getCurPackage();
					if (wlanPackage != null) {
						freeRes = wlanPackage.getFreeRes();
						pkgDesc = wlanPackage.getPkgDesc();
						if (lastPage == STATE_PAGE && runState == RUN_IN_FOREGROUND && connStateHandler != null) {
							connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_SET_PACKAGE);
						}
					}
				}
			}
		};
		wlanBusinessRunnable.start();
	}

	/**
	 * Runs a blocking password-portal login. A new AuthenPortal per call keeps cancel flags and
	 * cookies from an earlier attempt out of this one, and a null IMSI selects password mode.
	 * Success saves state through afterLogin and, unless the guide-page probe matched, fetches
	 * package info; failure writes an error log.
	 */
	public int login(String userName, String password) {
		this.loginUser = userName;
		this.loginPwd = password;
		this.loginFirstTime = false;
		this.setLoginState(LOGINING);
		this.mAuthenPortal = new AuthenPortal();
		this.mAuthenPortal.clearCancel();
		this.mAuthenPortal.setRetryTime(2);
		this.mAuthenPortal.setImsi(null);
		// The probe result is saved so other code can tell which portal flavour this login used.
		boolean isGuangDongPortal = this.checkGuidePage();
		Utils.setPreference(this, "is_guangdong_portal", isGuangDongPortal);
		int loginResult = this.mAuthenPortal.login(userName, password, Constant.LOGIN_MODE_PORTAL, this);
		if (loginResult == 1 || loginResult == 0) {
			this.afterLogin(loginResult, "CMCC", userName, password);
			if (!isGuangDongPortal) {
				this.WlanBusinessThread();
			}
		} else {
			this.loginFailed("CMCC", null, userName);
		}
		return loginResult;
	}

	/**
	 * IMSI-mode login with no user or password. On result 1 the portal returns the phone number,
	 * which is saved for error logs, config and terminal uploads.
	 */
	public int login(String imsi) {
		this.loginFirstTime = false;
		this.setLoginState(LOGINING);
		this.mAuthenPortal = new AuthenPortal();
		this.mAuthenPortal.clearCancel();
		this.mAuthenPortal.setRetryTime(2);
		this.mAuthenPortal.setImsi(imsi);
		int loginResult = this.mAuthenPortal.login(null, null, Constant.LOGIN_MODE_EASY, this);
		if (loginResult == 1 || loginResult == 0) {
			if (loginResult == 1) {
				Utils.setPreference(this, "cmcc_easy_phone", this.mAuthenPortal.getPhoneNum());
			}
			this.afterLogin(loginResult, "CMCC-EASY", imsi, null);
		} else {
			this.loginFailed("CMCC-EASY", imsi, null);
		}
		return loginResult;
	}

	/**
	 * Saves the account under keys that depend on the SSID, marks the connection up with a fresh
	 * login time, and starts the post-login workers. Cookie and logout data, the terminal upload,
	 * the update check and the once-a-day cell sync run only for result 1.
	 */
	private void afterLogin(int loginResult, String ssid, String userKey, String password) {
		if (ssid.equals("CMCC")) {
			Utils.setPreference(this, "phoneok", userKey);
			Utils.setPreference(this, "pwdok", password);
		} else {
			Utils.setPreference(this, "login_imsi", userKey);
		}
		Utils.setPreference(this, "login_ssid", ssid);
		Utils.setPreference(this, "logoutOk", false);
		this.mConnState.setConnStatus(true);
		this.mConnState.setLoginTime(System.currentTimeMillis());
		this.mConnState.setLogoutTime(0);
		saveConnState();
		this.setLoginState(LOGINED);
		this.connectSuccess = true;
		saveServiceState("connect_success", 1);
		if (loginResult == 1) {
			Utils.setPreference(this, "cookie", this.mAuthenPortal.getCookie());
			String logoutUrl = this.mAuthenPortal.getLogoutUrl();
			String logoutReq = this.mAuthenPortal.getLogoutReq();
			Utils.setPreference(this, "logoutUrl", logoutUrl);
			Utils.setPreference(this, "logoutReq", logoutReq);
			String wlanserviceUrl = this.mAuthenPortal.getWlanServiceUrl();
			if (wlanserviceUrl != null && wlanserviceUrl.length() > 0) {
				Utils.setPreference(this, "wlanservice_url", wlanserviceUrl);
			} else {
				Utils.setPreference(this, "wlanservice_url", "http://203.0.113.10:8002/wlan/WlanService");
			}
			terminalThread();
			updateThread();
			String time = Utils.getPreference(this, "last_update_time");
			// An empty time means cells were never synced; otherwise the sync runs at most once
			// per calendar day.
			if ("".equals(time) || Utils.isAnotherDay(time)) {
				syncWlanCellThread();
			}
		}
		updateConfigThread();
		errorLogThread();
		// Starts the keep-alive poll 10 seconds after login.
		timer.schedule(new LoginWatchTask(), 10000L);
	}

	/**
	 * Builds an error record for a failed login. Signal strength comes from the current connection
	 * if its SSID matches, otherwise from the last matching scan result searched from the end, and
	 * stays 0 if neither is found.
	 */
	private void loginFailed(String ssid, String imsi, String phone) {
		int signSize = 0;
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo != null && ssid.equals(wifiInfo.getSSID())) {
			signSize = wifiInfo.getRssi();
		} else {
			List<ScanResult> list = mWifiManager.getScanResults();
			ScanResult cmccScanResult = null;
			if (list != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					ScanResult scanResult = list.get(i);
					if (!TextUtils.isEmpty(scanResult.SSID) && scanResult.SSID.trim().equals(ssid)) {
						cmccScanResult = scanResult;
						break;
					}
				}
			}
			if (cmccScanResult != null) {
				signSize = cmccScanResult.level;
			}
		}
		ErrorLogInfo errorLogInfo = new ErrorLogInfo();
		errorLogInfo.setErrorCode(mAuthenPortal.getCmccresCode(false));
		errorLogInfo.setErrorMessage(getString(ErrorMessages.getLoginErrorMessage(mAuthenPortal.getCmccresCode(false))));
		errorLogInfo.setSignSize(signSize);

		String userName = mAuthenPortal.getPhoneNum();
		// Account type 1 is a phone number and 2 an IMSI; in IMSI mode the portal's phone number
		// is used first, and if neither is known the account stays unset.
		if (ssid.equals("CMCC-EASY")) {
			if (userName != null && userName.length() > 0) {
				errorLogInfo.setAccount(userName);
				errorLogInfo.setAccountType(1);
			} else if (imsi != null) {
				errorLogInfo.setAccount(imsi);
				errorLogInfo.setAccountType(2);
			}
		} else {
			errorLogInfo.setAccount(phone);
			errorLogInfo.setAccountType(1);
		}

		errorLogInfo.setWlanSsid(ssid);
		errorLogInfo.setLogTime(Utils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		dbOperation.addErrorLog(errorLogInfo);
	}

	/**
	 * Replaces any earlier SMS receiver so only one is registered; the send result comes back as
	 * the "SMS_STATE" broadcast through the PendingIntent.
	 */
	public void sendSms(String phone, String content) {
		if (mSmsReceiver != null) {
			this.unregisterReceiver(mSmsReceiver);
			mSmsReceiver = null;
		}
		mSmsReceiver = new SmsReceiver(G3WLANService.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_STATE");
		registerReceiver(mSmsReceiver, filter);
		Utils.writeLog("Send Message Start " + phone + "   " + content);
		Log.i(TAG, "Send Message Start  " + content);
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("android.provider.Telephony.SMS_STATE"),
				0);
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phone, null, content, sentPI, null);
	}

	/**
	 * Requests a known page through the portal helper; results 1 and 2 both mean a guide page was
	 * detected.
	 */
	public boolean checkGuidePage() {
		int portal = mAuthenPortal.requestGuidePage("http://www.baidu.com");
		return portal == 1 || portal == 2 ? true : false;
	}

	public int getCmccresCode() {
		return mAuthenPortal.getCmccresCode(true);
	}

	public int getPwdErrorMsgRes() {
		return ErrorMessages.getPwdErrorMessage(mAuthenPortal.getCmccresCode(true));
	}

	public String getPassword() {
		return mAuthenPortal.getPassword();
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mMode) {
		this.mMode = mMode;
	}

	public void cancelLogin() {
		mAuthenPortal.cancelLogin();
	}

	/**
	 * Fired by the notification that handleStartNotify posts, so tapping it cancels a login in
	 * progress.
	 */
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelLogin();
		}
	};

	/**
	 * Uploads the logout record, then logs out at the portal with the saved cookie and URLs. Local
	 * state is cleared whatever the portal answered, and the update state resets unless the user
	 * chose to ignore the update. Returns the portal result.
	 */
	public boolean logout() {
		logoutInfo();
		String logoutUrl = Utils.getPreference(this, "logoutUrl");
		String logoutReq = Utils.getPreference(this, "logoutReq");
		mAuthenPortal.setCookie(Utils.getPreference(this, "cookie"));
		boolean result = mAuthenPortal.logout(logoutUrl, logoutReq);
		clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
		synchronized (mConnState) {
			this.mConnState.setConnStatus(false);
			this.mConnState.setLogoutTime(System.currentTimeMillis());
		}
		saveConnState();
		if (this.clientState.getUpdateState() != ClientState.UpdateState.ignoreUpdate) {
			resetUpdateState();
		}
		this.setNotLogin();
		return result;
	}

	/**
	 * Builds the same notification as postNotification but neither posts it nor schedules
	 * clearing.
	 */
	public Notification getNotification(
			CharSequence tickerText,
			CharSequence title, 
			PendingIntent contentIntent,
			int iconResId, 
			int flag, 
			boolean sound,
			boolean vibrate, 
			boolean needClear) {		
		Notification notification = new Notification(iconResId, tickerText, java.lang.System.currentTimeMillis());
		notification.flags |= flag;
		notification.setLatestEventInfo(this, tickerText, title, contentIntent);
		return notification;
	}

	/**
	 * Show a notification while this service is running.
	 */
	public int postNotification(
			CharSequence tickerText,
			CharSequence title, 
			PendingIntent contentIntent,
			int iconResId, 
			int flag, 
			boolean sound,
			boolean vibrate, 
			boolean needClear) {		
		Notification notification = new Notification(iconResId, tickerText, java.lang.System.currentTimeMillis());
		notification.flags |= flag;
		notification.setLatestEventInfo(this, tickerText, title, contentIntent);
		// The icon resource id doubles as the notification id, so each icon has one slot, and a
		// new post with the same icon replaces the old one.
		mNM.notify(iconResId, notification);
		// Restarts the 10-minute clear timer; clearRunnable always removes the problem-icon
		// notification, whichever one asked for clearing.
		if (needClear) {
			mHandler.removeCallbacks(clearRunnable);
			mHandler.postDelayed(clearRunnable, CLEAR_NOTIFY_INTERVAL);
		}
		return iconResId;
	}

	/**
	 * Posts the ongoing, non-clearable notification that reopens WelcomeActivity.
	 */
	public void postNotification() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		postNotification(getText(R.string.shortcut_name), getText(R.string.iconized), contentIntent, R.drawable.icon,
				Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT, false, false, false);
	}

	/**
	 * Errors from the notification manager are ignored on purpose.
	 */
	public void clearNotification(int id) {
		try {
			mNM.cancel(id);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the logged-in notification, which handleSuccessNotify posts under this icon id.
	 */
	public void clearNotification() {
		try {
			mNM.cancel(R.drawable.status_bar_switch_apps_wifi_on);
		} catch (Exception e) {
		}
	}

	/**
	 * Unregisters everything onCreate registered and stops pending handler work. Phone listeners
	 * are released only when "auto_check" is on; with it off the preference branch in onStart has
	 * already released them.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		Utils.writeLog(TAG + " onDestroy");
		super.onDestroy();
		clearNotification();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		unregisterReceiver(cancelReceiver);
		unregisterReceiver(screenReceiver);
		mHandler.removeCallbacksAndMessages(null);

		wlanOperator.destroy();
		boolean check = Utils.getDefaultPreferenceBoolean(this, "auto_check");
		if (check) {
			if (cellLocationListener != null) {
				tm.listen(cellLocationListener, PhoneStateListener.LISTEN_NONE);
				cellLocationListener = null;
			}
			if (dataActivityListener != null) {
				tm.listen(dataActivityListener, PhoneStateListener.LISTEN_NONE);
				dataActivityListener = null;
			}
		}
	}

	public int getLoginState() {
		return this.loginState;
	}

	public int getLastPage() {
		return this.lastPage;
	}

	/**
	 * Saved at once, like the other state setters.
	 */
	public void setLastPage(int page) {
		this.lastPage = page;
		this.saveServiceState("last_page", lastPage);
	}

	public void runInBackgroud() {
		runState = RUN_IN_BACKGROUND;
		this.saveServiceState("run_state", runState);
	}

	public void runInForeground() {
		runState = RUN_IN_FOREGROUND;
		this.saveServiceState("run_state", runState);
	}

	public boolean isRunInBackground() {
		return runState == RUN_IN_BACKGROUND;
	}

	public int getRunState() {
		return runState;
	}

	/**
	 * Drops the login locally without touching the portal or the connection times.
	 */
	public void setNotLogin() {
		this.setLoginState(NOT_LOGIN);
		currentToggledApp = null;
		connectSuccess = false;
		saveServiceState("connect_success", 0);
		isAutoLogin = false;
	}

	/**
	 * Returns the client to "not running" and clears update state; loginState and connectSuccess
	 * are left as they are.
	 */
	public void resetState() {
		runState = NOT_RUN;
		lastPage = NULL;
		this.saveServiceState("run_state", runState);
		this.saveServiceState("last_page", lastPage);
		checkUpdate = true;
		this.clientState.setUpdateState(ClientState.UpdateState.notCheck);
		loginFirstTime = true;
		currentToggledApp = null;
	}

	/**
	 * Writes to default preferences through Utils, apart from the "g3wlan_update" file used for
	 * update data.
	 */
	private void saveServiceState(String key, int value) {
		Utils.setPreference(this, key, value);
	}

	public void saveConnState() {
		Utils.setPreference(this, "connect_status", mConnState.isConnected());
		Utils.setPreference(this, "login_time", mConnState.getLoginTimeLong());
		Utils.setPreference(this, "logout_time", mConnState.getLogoutTimeLong());
	}

	/**
	 * Restores the fields saved by the setters. A saved connected state brings back the login time
	 * and resets the logout time to 0; otherwise mConnState keeps its defaults.
	 */
	private void initServiceState() {
		Log.i(TAG, "initServiceState()");
		loginState = Utils.getPreferenceInt(this, "login_state", NOT_LOGIN);
		runState = Utils.getPreferenceInt(this, "run_state", NOT_RUN);
		lastPage = Utils.getPreferenceInt(this, "last_page", NULL);
		int connectState = Utils.getPreferenceInt(this, "connect_success", 0);
		if (connectState == 1) {
			connectSuccess = true;
		}
		int wifiChangedInt = Utils.getPreferenceInt(this, "is_wlan_changed", 0);
		if (wifiChangedInt == 1) {
			wifiChanged = true;
		}
		boolean isConnect = Utils.getPreferenceBoolean(this, "connect_status");
		if (isConnect) {
			mConnState.setConnStatus(true);
			long loginTime = Utils.getPreferenceLong(this, "login_time");
			mConnState.setLoginTime(loginTime);
			mConnState.setLogoutTime(0);
		}
		userCancelTime = Utils.getPreferenceLong(this, "user_cancel_time");
	}

	/**
	 * Refreshes the views linked by linkDisplay under the mConnState lock. When connected and
	 * isUpdateTip is set, the pending update state is sent to the state page 5 seconds later; a
	 * failed download is reported once and the state then goes back to notCheck.
	 */
	public void updateDisplay(boolean isUpdateTip) {
		synchronized (mConnState) {
			if (mConnState.isConnected()) {
				if (this.infoViews != null) {
					infoViews.get(ConnStateActivity.VIEW_INDEX_STATE).setText(R.string.cmcc_conn);
				}
				if (this.buttons != null) {
					buttons.get(ConnStateActivity.BUTTON_INDEX_DISCONNECT).setVisibility(View.VISIBLE);
					buttons.get(ConnStateActivity.BUTTON_INDEX_CONNECT).setVisibility(View.GONE);
				}
				Message msg = null;
				if (isUpdateTip && this.clientState.getUpdateState() == ClientState.UpdateState.needDownload) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(PREF_VERSION, updateHelper.getVersion());
					map.put("maxId", updateHelper.getMaxId());
					map.put(PREF_IS_ENFORCE, updateHelper.getIsEnforce());
					map.put("versionInfo", updateHelper.getVersionInfo());
					msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_DOWNLOAD_REQUEST, map);
					connStateHandler.sendMessageDelayed(msg, 5000);
				} else if (isUpdateTip && this.clientState.getUpdateState() == ClientState.UpdateState.needInstall) {
					String path = this.getPreference(G3WLANService.PREF_APK_PATH);
					msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_INSTALL_REQUEST, path);
					connStateHandler.sendMessageDelayed(msg, 5000);
				} else if (isUpdateTip && this.clientState.getUpdateState() == ClientState.UpdateState.downloadFailed) {
					msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_DOWNLOAD_FAILED, getText(R.string.error_download_update));
					connStateHandler.sendMessageDelayed(msg, 5000);
					resetUpdateState();
				} else if (isUpdateTip && this.clientState.getUpdateState() == ClientState.UpdateState.downloading) {
					connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_DOWNLOADING);
				}
			} else {
				if (this.infoViews != null) {
					infoViews.get(ConnStateActivity.VIEW_INDEX_STATE).setText(R.string.cmcc_disconnect);
					// Shows the disconnected state; a missing logout time is filled in the first
					// time this view is shown.
					if (mConnState.getLogoutTimeLong() == 0) {
						mConnState.setLogoutTime(System.currentTimeMillis());
						saveConnState();
					}
				}
				if (this.buttons != null) {
					buttons.get(ConnStateActivity.BUTTON_INDEX_DISCONNECT).setVisibility(View.GONE);
					buttons.get(ConnStateActivity.BUTTON_INDEX_CONNECT).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The vectors are indexed with ConnStateActivity's VIEW_INDEX_/BUTTON_INDEX_ constants, so
	 * they must follow that layout.
	 */
	public void linkDisplay(Vector<TextView> textFields, Vector<Button> btnFields) {
		this.infoViews = textFields;
		this.buttons = btnFields;
		updateDisplay(true);
	}

	/**
	 * Returns false while on one of the operator networks without a login, because the portal
	 * blocks real traffic then. Example: on the password network with loginState NOT_LOGIN and
	 * connectSuccess false, this returns false even though Wi-Fi is connected. Otherwise any
	 * connected network gives true.
	 */
	public boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo[] netinfo = cm.getAllNetworkInfo();
			if (netinfo == null) {
				return false;
			} else {
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				ConnectivityManager mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				String connectedAp = WLANUtils.getConnectedAP(mCM, mWifiManager);
				if (connectedAp != null
						&& (connectedAp.equals("CMCC") || connectedAp.equals("CMCC-EASY"))
						&& loginState != LOGINED && !connectSuccess) {
					Log.i(TAG, "cmcc connect not login");
					return false;
				}
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].isConnected())
						return true;
					else
						continue;
				}
				return false;
			}
		}
	}

	/**
	 * With no network only the login page, or the state page for manual checks, is told. A manual
	 * check may restart from ignored, failed or unchecked; an automatic one only from notCheck.
	 * Setting checking first keeps a second call from starting another check.
	 */
	public void startCheckUpdate(boolean isManual) {
		Log.i(TAG, "startCheckUpdate " + isManual);
		Log.i(TAG, "runState " + runState + "     lastPage" + lastPage);
		if (!isNetworkAvailable(this)) {
			if (runState == RUN_IN_FOREGROUND && lastPage == LOGIN_PAGE) {
				Message msg = loginHandler.obtainMessage(LoginActivity.MSG_UPDATE_FAILED, getText(R.string.msg_network_error));
				loginHandler.sendMessage(msg);
			} else if (manualUpdate && runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE) {
				Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_UPDATE_FAILED, getText(R.string.msg_network_error));
				connStateHandler.sendMessage(msg);
			}
			return;
		}

		if (isManual) {
			if (this.clientState.getUpdateState() == ClientState.UpdateState.ignoreUpdate
					|| this.clientState.getUpdateState() == ClientState.UpdateState.downloadFailed
					|| this.clientState.getUpdateState() == ClientState.UpdateState.notCheck) {
				Log.e(TAG, "clientState.getUpdateState():" + this.clientState.getUpdateState());
				Log.i(TAG, "check update.");
				this.clientState.setUpdateState(ClientState.UpdateState.checking);
				updateHelper.checkUpdate();
			}
		} else if (this.clientState.getUpdateState() == ClientState.UpdateState.notCheck) {
			Log.i(TAG, "check update.");
			this.clientState.setUpdateState(ClientState.UpdateState.checking);
			Log.e(TAG, "UpdateState.checking:" + this.clientState.getUpdateState());
			updateHelper.checkUpdate();
		}
	}

	/**
	 * Marks the download as running before it starts so updateDisplay and cancelUpdate see the
	 * right state.
	 */
	public void startDownload() {
		this.clientState.setUpdateState(ClientState.UpdateState.downloading);
		updateHelper.downloadApk();
	}

	public void ignoreUpdate() {
		this.clientState.setUpdateState(ClientState.UpdateState.ignoreUpdate);
	}

	public void resetUpdateState() {
		this.manualUpdate = false;
		this.clientState.setUpdateState(ClientState.UpdateState.notCheck);
	}

	/**
	 * Only a running check or download can be cancelled.
	 */
	public void cancelUpdate() {
		if (this.clientState.getUpdateState() == ClientState.UpdateState.checking
				|| this.clientState.getUpdateState() == ClientState.UpdateState.downloading) {
			updateHelper.cancel();
		}
	}

	/**
	 * Offers a package already downloaded if it is newer and complete. Versions are compared after
	 * removing dots, e.g. "2.1" gives 21 against "2.0" giving 20; the file length must equal the
	 * saved size, and handleApkAvailable then checks the MD5.
	 */
	public void checkLocaUpdate() {
		String savedPath = this.getPreference(G3WLANService.PREF_APK_PATH);
		Log.i(TAG, "checkLocaUpdate savedPath:" + savedPath);
		if (savedPath.length() > 0) {
			File apkFile = new File(savedPath);
			if (apkFile.exists() && apkFile.isFile()) {
				Log.i(TAG, "checkLocaUpdate PREF_VERSION:" + this.getPreference(G3WLANService.PREF_VERSION).equals(Utils.getVersion(this)));
				int updateVersionInt = 0;
				int locaVersionInt = 0;
				String updateVersion = this.getPreference(G3WLANService.PREF_VERSION);
				if (updateVersion != null && updateVersion.length() > 0) {
					updateVersionInt = Integer.parseInt(updateVersion.replace(".", ""));
				}
				String locaVersion = Utils.getVersion(this);
				if (locaVersion != null && locaVersion.length() > 0) {
					locaVersionInt = Integer.parseInt(locaVersion.replace(".", ""));
				}
				if (updateVersionInt > locaVersionInt) {
					String filesize = this.getPreference(G3WLANService.PREF_FILE_SIZE);
					if (filesize != null && filesize.length() > 0) {
						long filesizeInt = Long.parseLong(filesize);
						if (apkFile.length() == filesizeInt) {
							this.handleApkAvailable(savedPath, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Reuses the saved download only if its max id, version id and version match the current offer
	 * and it passes handleApkAvailable. Otherwise the state becomes needDownload and, in the
	 * foreground, the state or login page gets the offer after a 2-second sleep on the calling
	 * thread.
	 */
	public void handleUpdate() {
		String savedPath = this.getPreference(G3WLANService.PREF_APK_PATH);
		if (savedPath.length() > 0) {
			File apkFile = new File(savedPath);
			if (apkFile.exists() && apkFile.isFile() && this.getPreference(G3WLANService.PREF_MAX_ID)
					.equals(updateHelper.getMaxId())
					&& this.getPreference(G3WLANService.PREF_VERSION_ID).equals(updateHelper.getVersionId())
					&& this.getPreference(G3WLANService.PREF_VERSION).equals(updateHelper.getVersion())) {
				boolean flag = this.handleApkAvailable(savedPath, false);
				if (flag) {
					return;
				}
			}
		}

		this.clientState.setUpdateState(ClientState.UpdateState.needDownload);
		if (runState == RUN_IN_FOREGROUND) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(PREF_VERSION, updateHelper.getVersion());
			map.put("maxId", updateHelper.getMaxId());
			map.put(PREF_IS_ENFORCE, updateHelper.getIsEnforce());
			map.put("versionInfo", updateHelper.getVersionInfo());
			Utils.setPreference(this, PREF_IS_ENFORCE, updateHelper.getIsEnforce());
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (lastPage == STATE_PAGE) {
				Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_DOWNLOAD_REQUEST, map);
				connStateHandler.sendMessage(msg);
			} else if (lastPage == LOGIN_PAGE) {
				Message msg = loginHandler.obtainMessage(LoginActivity.MSG_DOWNLOAD_REQUEST, map);
				loginHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * With isNew the server's metadata is saved first, so every later check reads what was just
	 * downloaded. The file must exist, match the saved size and match the saved MD5; on success
	 * the state becomes needInstall, the visible page is told and true is returned. A failed check
	 * reports handleApkUnavailable only for a new download; a failed old file just returns false.
	 */
	public boolean handleApkAvailable(String path, boolean isNew) {
		Log.i(TAG, "update file path: " + path);
		if (isNew) {
			this.setPreference(G3WLANService.PREF_MAX_ID, updateHelper.getMaxId());
			this.setPreference(G3WLANService.PREF_VERSION_ID, updateHelper.getVersionId());
			this.setPreference(G3WLANService.PREF_VERSION, updateHelper.getVersion());
			this.setPreference(G3WLANService.PREF_APK_PATH, path);
			this.setPreference(G3WLANService.PREF_MD5, updateHelper.getMd5());
			this.setPreference(G3WLANService.PREF_FILE_SIZE, updateHelper.getFileSize());
		}
		File apkFile = new File(path);
		String filesize = this.getPreference(G3WLANService.PREF_FILE_SIZE);
		// An absent size string leaves 0, so the size check then passes only for an empty file.
		long filesizeInt = 0l;
		if (filesize != null && filesize.length() > 0) {
			filesizeInt = Long.parseLong(filesize);
		}
		if (apkFile.exists() && apkFile.isFile() && apkFile.length() == filesizeInt) {
			String serviceMd5 = this.getPreference(G3WLANService.PREF_MD5);
			if (serviceMd5 != null && serviceMd5.length() > 0) {
				String fileMd5 = null;
				if (apkFile.exists() && apkFile.isFile()) {
					try {
						fileMd5 = MD5Util.getFileMD5String(apkFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileMd5 != null && fileMd5.length() > 0 && fileMd5.equals(serviceMd5)) {
					this.clientState.setUpdateState(ClientState.UpdateState.needInstall);
					if (runState == RUN_IN_FOREGROUND) {
						if (lastPage == STATE_PAGE) {
							Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_INSTALL_REQUEST, path);
							connStateHandler.sendMessage(msg);
						} else if (lastPage == LOGIN_PAGE) {
							Message msg = loginHandler.obtainMessage(LoginActivity.MSG_INSTALL_REQUEST, path);
							loginHandler.sendMessage(msg);
						}
					}
					return true;
				}
				if (!isNew) {
					return false;
				}
				this.handleApkUnavailable();
			} else {
				if (!isNew) {
					return false;
				}
				this.handleApkUnavailable();
			}
		} else {
			if (!isNew) {
				return false;
			}
			this.handleApkUnavailable();
		}
		return false;
	}

	/**
	 * Marks the download as failed. If the state or login page is showing it is told and the state
	 * goes back to notCheck; otherwise downloadFailed stays so updateDisplay can report it later.
	 */
	public void handleApkUnavailable() {
		this.clientState.setUpdateState(ClientState.UpdateState.downloadFailed);
		if (runState == RUN_IN_FOREGROUND) {
			if (lastPage == STATE_PAGE) {
				Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_DOWNLOAD_FAILED, getText(R.string.error_download_update));
				connStateHandler.sendMessage(msg);
				this.resetUpdateState();
			} else if (lastPage == LOGIN_PAGE) {
				Message msg = loginHandler.obtainMessage(LoginActivity.MSG_UPDATE_FAILED, getText(R.string.error_download_update));
				loginHandler.sendMessage(msg);
				this.resetUpdateState();
			}
		}
	}

	/**
	 * Same flow as handleApkUnavailable, with the storage-unavailable message.
	 */
	public void handleSDCardUnavailable() {
		this.clientState.setUpdateState(ClientState.UpdateState.downloadFailed);
		if (runState == RUN_IN_FOREGROUND) {
			if (lastPage == STATE_PAGE) {
				Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_DOWNLOAD_FAILED, getText(R.string.error_sdcard_unavaiable));
				connStateHandler.sendMessage(msg);
				this.resetUpdateState();
			} else if (lastPage == LOGIN_PAGE) {
				Message msg = loginHandler.obtainMessage(LoginActivity.MSG_UPDATE_FAILED, getText(R.string.error_sdcard_unavaiable));
				loginHandler.sendMessage(msg);
				this.resetUpdateState();
			}
		}
	}

	/**
	 * The login page is always told there is no update; the state page only for a manual check.
	 */
	public void handleNoUpdate() {
		this.clientState.setUpdateState(ClientState.UpdateState.notCheck);
		if (runState == RUN_IN_FOREGROUND && lastPage == LOGIN_PAGE) {
			Message msg = loginHandler.obtainMessage(LoginActivity.MSG_UPDATE_FAILED, getText(R.string.msg_no_update));
			loginHandler.sendMessage(msg);
		} else if (manualUpdate && runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE) {
			Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_UPDATE_FAILED, getText(R.string.msg_no_update));
			connStateHandler.sendMessage(msg);
		}
	}

	public void handleNetworkUnavailable() {
		if (runState == RUN_IN_FOREGROUND && lastPage == LOGIN_PAGE) {
			Message msg = loginHandler.obtainMessage(LoginActivity.MSG_UPDATE_FAILED, getText(R.string.check_update_failed));
			loginHandler.sendMessage(msg);
		} else if (manualUpdate && runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE) {
			Message msg = connStateHandler.obtainMessage(ConnStateActivity.MSG_UPDATE_FAILED, getText(R.string.check_update_failed));
			connStateHandler.sendMessage(msg);
		}
	}

	/**
	 * Clears the identity and path of the saved package; the MD5 and size keys are kept.
	 */
	public void resetPreference() {
		this.setPreference(G3WLANService.PREF_MAX_ID, "");
		this.setPreference(G3WLANService.PREF_VERSION_ID, "");
		this.setPreference(G3WLANService.PREF_VERSION, "");
		this.setPreference(G3WLANService.PREF_APK_PATH, "");
	}

	/**
	 * Missing keys read as "", which is why callers test length instead of null.
	 */
	private String getPreference(String key) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_UPDATE, Context.MODE_PRIVATE);
		String value = prefs.getString(key, "");
		return value;
	}

	private void setPreference(String key, String value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	/**
	 * Runs the clear and re-check runnables on the thread that created the service.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Forced location re-check posted 10 minutes after each processed change.
	 */
	private Runnable checkLocationRunnable = new Runnable() {
		public void run() {
			CellLocation loc = tm.getCellLocation();
			processCellLocationChanged(loc, true);
		}
	};

	/**
	 * Resetting lastNotifyTime lets the next cell change pass the two-minute throttle at once.
	 */
	private Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "clearNotification");
			lastNotifyTime = 0;
			clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
		}
	};

	/**
	 * Runs only while on one of the operator networks. When the screen is on, the cancel period is
	 * over and the foreground app is a non-launcher, non-ignored package with INTERNET permission,
	 * it runs toggleConnect and stops; otherwise it checks again in 10 seconds. Off those networks
	 * it stops polling.
	 */
	class AppWatchTask extends TimerTask {
		@Override
		public void run() {
			// 判断当前WIFI状态
			String ssid = WLANUtils.getConnectedAP(mConManager, mWifiManager);
			if ("CMCC-EASY".equals(ssid) || "CMCC".equals(ssid)) {
				if (!isScreenOff && (System.currentTimeMillis() - userCancelTime >= USER_CANCEL_INTERVAL)) {
					ComponentName current = PackageUtils.getCurrentComponent(activityManager);
					if (current != null) {
						String packageName = current.getPackageName();
						if (packageName != null && !PackageUtils.isLauncher(getPackageManager(), current)
								&& !isIgnorePackage(packageName)
								&& PackageUtils.checkPermission(getPackageManager(), packageName, "android.permission.INTERNET")) {
							toggleConnect();
							return;
						}
					}
				}
				timer.schedule(new AppWatchTask(), APPWATCH_INTERVAL);
			}
		}
	}

	/**
	 * Keep-alive check. If the phone is off the saved network type, or the login is incomplete, it
	 * marks the link down and stops; otherwise it asks the portal: 1 polls again in 60 s, 0 marks
	 * the link down, and -1 retries in 5 s. Any other value ends polling.
	 */
	class LoginWatchTask extends TimerTask {
		@Override
		public void run() {
			if (!WLANUtils.isAPConnected(mConManager, mWifiManager, Utils.getPreference(G3WLANService.this, "NET_TYPE", "CMCC"))
					|| loginState != LOGINED || !connectSuccess) {
				// Logged in but the link dropped while running in background: check the signal and
				// offer a re-login.
				if (loginState == LOGINED && !connectSuccess && runState == RUN_IN_BACKGROUND) {
					checkCmccSignal();
				}
				disconnected();
				if (runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE && connStateHandler != null) {
					connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_CMCC_NOT_CONNECTED);
				}
				return;
			}
			int state = mAuthenPortal.detectLoginState();
			switch (state) {
			case 1: //连接上
				timer.schedule(new LoginWatchTask(), DETECT_LOGIN_INTERVAL);
				break;
			case 0: //未连接上
				if (runState == RUN_IN_BACKGROUND) { // 后台运行
					checkCmccSignal();
				}
				disconnected();
				if (runState == RUN_IN_FOREGROUND && lastPage == STATE_PAGE && connStateHandler != null) {
					connStateHandler.sendEmptyMessage(ConnStateActivity.MSG_CMCC_NOT_CONNECTED);
				}
				break;
			case -1: // wifi状态不对
				timer.schedule(new LoginWatchTask(), 5000L);
				break;
			}
		}
	}

	/**
	 * Looks for the saved network type in the scan results and opens ReLoginActivity with one of
	 * two messages, depending on whether the signal level is above Config.SIGNAL. startScan is
	 * asynchronous, so the results read here are the latest already available. If the network is
	 * not seen, Wi-Fi is restored.
	 */
	public void checkCmccSignal() {
		mWifiManager.startScan();
		List<ScanResult> list = mWifiManager.getScanResults();
		ScanResult cmccScanResult = null;
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ScanResult scanResult = list.get(i);
				if (!TextUtils.isEmpty(scanResult.SSID)
						&& Utils.getPreference(this, "NET_TYPE", "CMCC").equals(
								scanResult.SSID.trim())) {
					cmccScanResult = scanResult;
					break;
				}
			}
		}
		Log.i(TAG, "cmccScanResult:" + cmccScanResult);
		if (cmccScanResult != null) {
			Log.i(TAG, "cmccScanResult.level:" + cmccScanResult.level);
			if (cmccScanResult.level > Config.SIGNAL) {
				Intent intent = new Intent(this, ReLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tips_text", getString(R.string.cmcc_relogin2));
				intent.putExtra("conn_ssid",
						Utils.getPreference(this, "NET_TYPE", "CMCC"));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ReLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tips_text", getString(R.string.cmcc_relogin1));
				intent.putExtra("conn_ssid",
						Utils.getPreference(this, "NET_TYPE", "CMCC"));
				startActivity(intent);
			}
		} else {
			restoreWifiState();
		}
	}

	/**
	 * Unlock always forces detection, skipping the two-minute throttle.
	 */
	private void processUserPresent(CellLocation location) {
		processCellLocationChanged(location, true);
	}

	/**
	 * Needs "auto_check" on, and on the "ophone" platform also Wi-Fi enabled. Unforced changes
	 * within two minutes of the last one only update currentLocation. Example: lastNotifyTime
	 * 1,000,000 and a change at 1,090,000 gives delta 90,000 < 120,000, so it is ignored.
	 */
	private void processCellLocationChanged(CellLocation location, boolean force) {
		boolean value = Utils.getDefaultPreferenceBoolean(this, "auto_check");
		if (value && (!"ophone".equals(Utils.getOsPlatform()) || mWifiManager.isWifiEnabled())) {
			Log.i(TAG, "processCellLocationChanged force=" + force);
			Location loc = Utils.getLocation(location);
			Log.i(TAG, "location= " + (loc == null ? "null" : loc.toString()));
			long time = System.currentTimeMillis();
			if (!force) {
				long delta = time - lastNotifyTime;
				if (delta < 120000L) {
					Log.i(TAG, "delta=" + delta + ", ignore cellLocationChanged");
					if (loc != null) {
						currentLocation = loc;
					}
					return;
				}
			}
			// Restarts the 10-minute forced re-check and records this time as the new throttle
			// start.
			mHandler.removeCallbacks(checkLocationRunnable);
			lastNotifyTime = time;
			mHandler.postDelayed(checkLocationRunnable, CLEAR_NOTIFY_INTERVAL);
			if (isScreenOff) {
				Log.i(TAG, "processCellLocationChanged, but screen is off.");
			} else {
				// A null location starts no detection; the DetectHandler is created on first use
				// and then reused.
				if (loc != null) {
					if (force) {
						currentLocation = loc;
						if (detectHandler == null) {
							detectHandler = new DetectHandler(this);
						}
						detectHandler.detectCMCC(currentLocation, "system", this);
					} else {
						currentLocation = loc;
						if (detectHandler == null) {
							detectHandler = new DetectHandler(this);
						}
						detectHandler.detectCMCC(currentLocation, "system", this);
					}
				}
			}
		}
	}

	/**
	 * Location-triggered scan found the network. Screen off: only restore Wi-Fi. Already fully
	 * online: ignore. When not in foreground and not logged in, Wi-Fi is restored (switched off if
	 * this service turned it on) before the notification is posted.
	 */
	@Override
	public void notifySystem(boolean isWlanChanged) {
		if (isWlanChanged) {
			setWifiChanged(isWlanChanged);
		}
		if (isScreenOff) {
			Log.i(TAG, "notifySystem, but screen is off.");
			Utils.writeLog("notifySystem, but screen is off.");
			restoreWifiState();
		} else { 
			if (Utils.isCMCCConnected(mConManager, mWifiManager) && loginState == LOGINED && connectSuccess) {
				Log.i(TAG, "client is run in foreground, or run in background and connect success, notifySystem ignore");
				Utils.writeLog("client is run in foreground, or run in background and connect success, notifySystem ignore");
				return;
			}
			if (runState != RUN_IN_FOREGROUND && loginState != LOGINED) {
				restoreWifiState();
			}
			Log.i(TAG, "notifySystem " + (currentLocation != null ? currentLocation.toString() : "null"));
			Utils.writeLog("notifySystem " + (currentLocation != null ? currentLocation.toString() : "null"));
			handleCMCCNotify();
		}
	}

	/**
	 * Top activity of the most recent task; only the first of up to 20 tasks is used.
	 */
	private ComponentName getCurrentComponent() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(20);
		if (runningTasks != null && runningTasks.size() > 0) {
			ActivityManager.RunningTaskInfo runTask = runningTasks.get(0);
			ComponentName cn = runTask.topActivity;
			return cn;
		}
		return null;
	}

	/**
	 * App-triggered scan found the network; acts only while the app that caused the scan is still
	 * in the foreground. notify_mode then chooses auto-connect, dialog plus notification, or
	 * notification only, and every branch except auto-connect restores Wi-Fi.
	 */
	@Override
	public void notifyApp(boolean isWlanChanged) {
		if (isWlanChanged) {
			setWifiChanged(isWlanChanged);
		}
		if (runState != NOT_RUN && connectSuccess) {
			Utils.writeLog("client is running and connect success, notifyApp ignore");
			return;
		}
		String ap = WLANUtils.getConnectedAP(mConManager, mWifiManager);
		// Connected to some other access point: nothing to do and Wi-Fi is left alone. A null
		// result (not connected) carries on.
		if (ap != null && !"CMCC".equals(ap) && !"CMCC-EASY".equals(ap)) {
			return;
		}
		if (currentToggledApp == null) {
			Utils.writeLog("notifyApp currentToggledApp is null!");
			restoreWifiState();
			return;
		}
		Log.i(TAG, "notifyApp");
		Utils.writeLog("notifyApp app=" + (currentToggledApp != null ? currentToggledApp.toShortString() : "null"));
		ComponentName cn = getCurrentComponent();
		// The triggering app has left the foreground, so its detection is dropped.
		if (cn == null || !Utils.isSameProcess(currentToggledApp, cn)) {
			currentToggledApp = null;
			restoreWifiState();
			return;
		}
		String mode = Utils.getDefaultPreference(this, "notify_mode");
		Log.i(TAG, "notifyApp mode=" + mode);
		if (Constant.VALUE_AUTO_CONNECT.equals(mode)) {
			autoConnect();
		} else if (Constant.VALUE_ALERT_DIALOG.equals(mode)) {
			handleCMCCNotify();
			showCMCCRecommand(isWlanChanged, 0);
		} else if (Constant.VALUE_NOTIFICATION_TIPS.equals(mode)) {
			restoreWifiState();
			handleCMCCNotify();
		} else {
			restoreWifiState();
		}
	}

	/**
	 * Handles the "login" value of the quick-login extra with the saved credentials; any other
	 * value is left to later branches.
	 */
	private boolean handleQuickAuthenIntent(Intent intent) {
		String biz = intent.getStringExtra("EXTRA_LOGIN");
		if (biz != null) {
			Log.i(TAG, "handleQuickAuthenIntent biz=" + biz);
			if (biz.equals("login")) {
				String user = Utils.getPreference(this, "phone_num");
				String pwd = Utils.getPreference(this, "password");
				cmccLogin(user, pwd);
				return true;
			}
		}
		return false;
	}

	/**
	 * Result of the "WLAN not opened" screen. "wlan_open" sends the fixed activation SMS and
	 * resets to not running; "cancel_btn" resets the same way; "continue_use" falls back to the
	 * password-network flow.
	 */
	private boolean handleWlanNotKtIntent(Intent intent) {
		String biz = intent.getStringExtra("EXTRA_WLAN_NOT_KT");
		if (biz != null) {
			Log.i(TAG, "handleQuickAuthenIntent biz=" + biz);
			if (biz.equals("wlan_open")) {
				sendSms("10086", "KTWLAN");
				Toast.makeText(this, R.string.sms_ktwlan_success, Toast.LENGTH_LONG).show();
				runState = NOT_RUN;
				this.saveServiceState("run_state", runState);
				WLANUtils.removeCMCCConfig(mWifiManager);
				restoreWifiState();
				clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
				handleCMCCNotify();
				currentToggledApp = null;
				return true;
			} else if (biz.equals("continue_use")) {
				tip_bussiness = getString(R.string.cmcc_easy_conn_fail_tips);
				cmcceasyConnFailed();
				return true;
			} else if (biz.equals("cancel_btn")) {
				runState = NOT_RUN;
				this.saveServiceState("run_state", runState);
				WLANUtils.removeCMCCConfig(mWifiManager);
				restoreWifiState();
				clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
				handleCMCCNotify();
				return true;
			}
		}
		return false;
	}

	/**
	 * Hint text handed to SetPhonePwdActivity by cmcceasyConnFailed; every caller sets it just
	 * before that call.
	 */
	private String tip_bussiness;

	/**
	 * From ReLoginActivity. LOGIN reopens the welcome page with auto-login when in foreground;
	 * otherwise it logs in with saved credentials for the password network, or calls autoConnect
	 * for other types. CANCEL restores Wi-Fi and resets the client. Returns true for either so
	 * onStart stops there.
	 */
	private boolean reLogin(Intent intent) {
		int reLogin = intent.getIntExtra("extra_re_login", 0);
		if (reLogin == ReLoginActivity.LOGIN) {
			if (runState == RUN_IN_FOREGROUND) {
				// Set directly here, so this page change is not saved to preferences.
				lastPage = WELCOME_PAGE;
				Intent i = new Intent(this, WelcomeActivity.class);
				i.putExtra("auto_connect_and_login", true);
				i.putExtra("NET_TYPE", intent.getStringExtra("NET_TYPE"));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				if (intent.getStringExtra("NET_TYPE") !=null && intent.getStringExtra("NET_TYPE").equals("CMCC")) {
					String user = Utils.getPreference(this, "phone_num");
					String pwd = Utils.getPreference(this, "password");
					if (user != null && user.length() > 0 && pwd != null && pwd.length() > 0) {
						cmccLogin(user, pwd);
					}
				} else {
					autoConnect();
				}
			}
		} else if (reLogin == ReLoginActivity.CANCEL) {
			restoreWifiState();
			resetState();
		}
		return reLogin == ReLoginActivity.CANCEL || reLogin == ReLoginActivity.LOGIN;
	}

	/**
	 * Records the cancel time (also saved) to start the 30-minute quiet period, re-posts the
	 * "network found" notification if the password network is visible, and turns off Wi-Fi this
	 * service enabled; if Wi-Fi is already off, the flag is just cleared.
	 */
	private boolean userCancelled(Intent intent) {
		boolean cancelled = intent.getBooleanExtra("user_cancelled", false);
		Log.i(TAG, "cancelled:" + cancelled);
		if (cancelled) {
			if (WLANUtils.isAPFound(mWifiManager.getScanResults(), "CMCC") != null) {
				handleCMCCNotify();
			}
			userCancelTime = System.currentTimeMillis();
			Log.i(TAG, "userCancelTime:" + userCancelTime);
			Utils.setPreference(this, "user_cancel_time", userCancelTime);
			if (this.wifiChanged) {
				if (mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(false);
				} else {
					this.wifiChanged = false;
				}
			}
		}
		return cancelled;
	}

	/**
	 * LoginPrepare first connects to the password network. prepared() runs the login; failed()
	 * shows a network retry and switches Wi-Fi on, marking it as changed. The client is marked
	 * background before preparing, and the "connecting" notice appears only when not already on
	 * that network.
	 */
	private void cmccLogin(final String user, final String pwd) {
		LoginPrepare pre = new LoginPrepare(wlanOperator, "CMCC", new LoginPrepare.LoginPrepareCallback() {
			@Override
			public void prepared() {
				handleStartNotify(R.string.notify_find_cmcc_and_logining);
				int result = login(user, pwd);
				if (result == 1 || result == 0) {
					Utils.setPreference(G3WLANService.this, "NET_TYPE", "CMCC");
					isAutoLogin = true;
					clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
					setLastPage(STATE_PAGE);
					handleSuccessNotify();
				} else {
					runState = NOT_RUN;
					G3WLANService.this.saveServiceState("run_state", runState);
					WLANUtils.removeCMCCConfig(mWifiManager);
					clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
					showRetry("login", getLoginErrorMsgDetail(false));
				}
			}

			@Override
			public void failed() {
				runState = NOT_RUN;
				G3WLANService.this.saveServiceState("run_state", runState);
				clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
				showRetry("network", null);
				if (!mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(true);
					G3WLANService.this.setWifiChanged(true);
				}
			}
		});
		runInBackgroud();
		if (!WLANUtils.isAPConnected(mConManager, mWifiManager, "CMCC")) {
			handleStartNotify(R.string.notify_find_cmcc_connecting);
		}
		pre.prepare();
	}

	/**
	 * IMSI login using the SIM's IMSI. Result 2 opens WlanNotKtActivity; other failures show the
	 * retry screen with the portal's message.
	 */
	private void cmcceasyLogin() {
		String imsi = Utils.getImsi(tm);
		int loginResult = login(imsi);
		if (loginResult == 1 || loginResult == 0) {
			Utils.setPreference(G3WLANService.this, "NET_TYPE", "CMCC-EASY");
			isAutoLogin = true;
			clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
			setLastPage(STATE_PAGE);
			handleSuccessNotify();
		} else {
			if (loginResult == 2) {
				Intent intent = new Intent(this, WlanNotKtActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("initiative", false);
				startActivity(intent);
			} else {
				runState = NOT_RUN;
				G3WLANService.this.saveServiceState("run_state", runState);
				clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
				showRetry("login", getLoginErrorMsgDetail(true));
			}
		}
	}

	/**
	 * Chooses the default message by mode; a code of -1, or one ErrorMessages maps to 0, keeps
	 * that default.
	 */
	private String getLoginErrorMsgDetail(boolean easy) {
		int code = getCmccresCode();
		String eMsg = getString(R.string.error_login_failed);
		if (easy) {
			eMsg = getString(R.string.retry_login_failed2);
		}
		if (code != -1) {
			int resId = ErrorMessages.getLoginErrorMessage(code);
			if (resId != 0) {
				eMsg = getString(resId);
			}
		}
		return eMsg;
	}

	/**
	 * Utils.isGDLAC judges from the current cell whether the IMSI network applies. If so it
	 * connects there and logs in, falling back to the password flow on failure; if not, it goes
	 * straight to the password flow with a different hint.
	 */
	private void autoConnect() {
		CellLocation cellLocation = tm.getCellLocation();
		boolean isGDlac = Utils.isGDLAC(cellLocation, this);
		Log.i(TAG, "  cellLocation= " + (cellLocation == null ? "null" : cellLocation.toString()) + "     isGDlac="
				+ isGDlac);
		Utils.writeLog(TAG + "   cellLocation= " + (cellLocation == null ? "null" : cellLocation.toString())
				+ "     isGDlac=" + isGDlac);
		if (isGDlac) {
			LoginPrepare loginPre = new LoginPrepare(wlanOperator, "CMCC-EASY",
					new LoginPrepare.LoginPrepareCallback() {
						@Override
						public void prepared() {
							Log.i(TAG, "CMCC-EASY connected");
							cmcceasyLogin();
						}

						@Override
						public void failed() {
							tip_bussiness = getString(R.string.cmcc_easy_conn_fail_tips);
							cmcceasyConnFailed();
						}
					});
			// A saved config is removed before connecting, unless the phone is already on this
			// network.
			if (!WLANUtils.isAPConnected(mConManager, mWifiManager, "CMCC-EASY")) {
				WLANUtils.removeCMCCConfig(mWifiManager);
				handleStartNotify(R.string.notify_find_cmcc_connecting);
			}
			loginPre.prepare();
		} else {
			tip_bussiness = getString(R.string.no_guangdong_environment_tips);
			cmcceasyConnFailed();
		}
	}

	/**
	 * With "no_longer_remind" set and saved credentials, logs in directly. Otherwise it connects
	 * to the password network and opens SetPhonePwdActivity with tip_bussiness so the user can
	 * enter credentials.
	 */
	private void cmcceasyConnFailed() {
		final String user = Utils.getPreference(this, "phone_num");
		final String pwd = Utils.getPreference(this, "password");
		boolean noLongerRemindCheck = Utils.getPreferenceBoolean(this, "no_longer_remind", false);
		if (noLongerRemindCheck && user != null && user.length() > 0 && pwd != null && pwd.length() > 0) {
			cmccLogin(user, pwd);
		} else {
			LoginPrepare pre = new LoginPrepare(wlanOperator, "CMCC", new LoginPrepare.LoginPrepareCallback() {
				@Override
				public void prepared() {
					clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
					Intent intent = new Intent(G3WLANService.this, SetPhonePwdActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("initiative", false);
					intent.putExtra("EXTRA_TITLE_TEXT", getString(R.string.login));
					intent.putExtra("extra_tip_bussiness", tip_bussiness);
					startActivity(intent);
				}

				@Override
				public void failed() {
					runState = NOT_RUN;
					G3WLANService.this.saveServiceState("run_state", runState);
					clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
					showRetry("network", null);
					if (!mWifiManager.isWifiEnabled()) {
						mWifiManager.setWifiEnabled(true);
						G3WLANService.this.setWifiChanged(true);
					}
				}
			});
			runInBackgroud();
			pre.prepare();
		}
	}

	private void showRetry(String reason, String eMsg) {
		Intent intent = new Intent(this, RetryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (reason != null) {
			intent.putExtra("failed_reason", reason);
		}
		if (eMsg != null) {
			intent.putExtra("error_message", eMsg);
		}
		startActivity(intent);
	}

	/**
	 * When already fully online it only clears the problem notification. Otherwise it removes the
	 * logged-in notification and posts "network found", cleared after 10 minutes.
	 */
	public void handleCMCCNotify() {
		if (Utils.isCMCCConnected(mConManager, mWifiManager) && loginState == LOGINED && connectSuccess) {
			Log.i(TAG, "client is run in foreground, or run in background and connect success, handleCMCCNotify");
			Utils.writeLog("client is run in foreground, or run in background and connect success, handleCMCCNotify");
			clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
			return;
		}
		clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.putExtra("is_auto_start", false);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		postNotification(getText(R.string.notify_find_cmcc),
				getText(R.string.notify_find_cmcc_desp), contentIntent,
				R.drawable.status_bar_switch_apps_wifi_problem, 0, true, true, true);
	}

	/**
	 * Tapping this notification broadcasts the cancel action that cancelReceiver turns into
	 * cancelLogin.
	 */
	public void handleStartNotify(int resId) {
		Intent bIntent = new Intent("com.zentezo.g3wlan.smart.cancel.login");
		PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, bIntent, 0);
		postNotification(getText(resId),
				getText(resId), cancelIntent, R.drawable.status_bar_switch_apps_wifi_problem,
				0, true, false, false);
	}

	/**
	 * Tapping dismisses it; otherwise it is cleared after 10 minutes.
	 */
	private void handleFailedNotify(int resId, int despResId) {
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		postNotification(getText(resId),
				getText(despResId), contentIntent,
				R.drawable.status_bar_switch_apps_wifi_problem, Notification.FLAG_AUTO_CANCEL, true, false, true);
	}

	/**
	 * The login time, formatted as hour and minute, replaces the "$time" placeholder in the
	 * ticker. Uses the icon id that disconnected, logout and clearNotification() remove.
	 */
	public void handleSuccessNotify() {
		clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		String loginTime = Utils.formatTime(mConnState.getLoginTimeLong(), "HH时mm分");
		String tick = getString(R.string.notify_find_cmcc_and_logined).replace("$time", loginTime);
		postNotification(tick,
				getText(R.string.notify_find_cmcc_and_logined_desp), contentIntent,
				R.drawable.status_bar_switch_apps_wifi_on, Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT,
				true, false, false);
	}

	/**
	 * Cell changes from the radio are unforced, so the two-minute throttle applies.
	 */
	private class CellLocationChangedListener extends PhoneStateListener {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			boolean value = Utils.getDefaultPreferenceBoolean(G3WLANService.this, "auto_check");
			if (value) {
				Log.i(TAG, "onCellLocationChanged");
				processCellLocationChanged(location, false);
			}
		}
	}

	public int detectLoginState() {
		return mAuthenPortal.detectLoginState();
	}

	/**
	 * Stores the current cell as one where the network was seen; uploadCells later sends cells not
	 * yet synced.
	 */
	private void addCellLocation() {
		Log.i(TAG, "addCellLocation");
		CellLocation cell = tm.getCellLocation();
		Location loc = Utils.getLocation(cell);
		if (loc != null) {
			dbOperation.addLocalCell(loc);
		}
	}

	private PackageUtils packageUtils;

	/**
	 * Uploads unsynced cells. On a zero response code exactly this list is marked synced and the
	 * sync time updated.
	 */
	private void uploadCells() {
		final List<Location> locations = dbOperation.queryUnSyncCells();
		if (locations.size() > 0) {
			cellsManager.setCallback(new ICallback() {
				@Override
				public void notifyEvent(String type, ResponseHeader header, Object data1, Object data2) {
					if (type.equals("upload")) {
						if (header != null && header.getCode() == 0) {
							Log.i(TAG, "upload cells success!");
							Utils.writeLog("upload cells success!");
							dbOperation.updateLocalCellState(locations);
							String timeStr = Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT);
							Utils.setPreference(G3WLANService.this, "last_update_time", timeStr);
						}
					}
				}
			});
			cellsManager.uploadCellLocations(locations);
		}
	}

	/**
	 * Download reply: a zero code adds any returned cells and stamps the sync time, even when the
	 * list is empty; other codes change nothing.
	 */
	private ICallback cb = new ICallback() {
		@SuppressWarnings("unchecked")
		@Override
		public void notifyEvent(String type, ResponseHeader header, Object data1, Object data2) {
			if (type.equals("query")) {
				if (header != null && header.getCode() == 0) {
					Log.i(TAG, "download cells success!");
					Utils.writeLog("download cells success!");
					if (data1 != null) {
						List<Location> locations = (List<Location>) data1;
						if (locations.size() > 0) {
							dbOperation.addCells(locations);
						}
					}
					String timeStr = Utils.formatTime(System.currentTimeMillis(), Utils.DATETIME_FORMAT);
					Utils.setPreference(G3WLANService.this, "last_update_time", timeStr);
				} else {
					Log.i(TAG, "download cells failed!");
					Utils.writeLog("download cells failed!");
				}
			}
		}
	};

	/**
	 * Asks for cells changed since the last sync time, or all cells when none is stored, at most
	 * once per calendar day.
	 */
	private void downloadCells() {
		cellsManager.setCallback(cb);
		String time = Utils.getPreference(this, "last_update_time");
		if ("".equals(time) || Utils.isAnotherDay(time)) {
			cellsManager.queryCellLocations(time, "", 0);
		}
	}

	/**
	 * Fetches configuration changed since the saved timestamp and saves it only after a "0" reply.
	 * Known names map to preferences; new white or black lists are written to their files and
	 * PackageUtils is rebuilt so isIgnorePackage uses them.
	 */
	private void updateConfig() {
		String mobileNo = Utils.getPreference(this, "phoneok");
		if (Utils.getPreference(this, "NET_TYPE", "CMCC").equals("CMCC-EASY")) {
			mobileNo = Utils.getPreference(this, "cmcc_easy_phone", "");
		}
		UpdateConfigParameter updateConfigParameter = new UpdateConfigParameter(G3WLANService.this);
		String resCode = updateConfigParameter.getConfigParameterl(mobileNo,
				Utils.getPreference(this, "update_config_last_time", ""));
		if (resCode != null && resCode.length() > 0 && resCode.equals("0")) {
			Utils.setPreference(this, "update_config_last_time", updateConfigParameter.getTimestamp());
			List<Map<String, String>> configList = updateConfigParameter.getConfigList();
			if (configList != null && configList.size() > 0) {
				for (Map<String, String> map : configList) {
					if (map.get("name").equals("AppFlowPoint")) {
						String value = map.get("value");
						if (value != null && value.length() > 0) {
							int appFlowPoint = Integer.parseInt(value);
							Utils.setPreference(this, "app_flow_point", appFlowPoint);
						}
					} else if (map.get("name").equals("WifiRssiPoint")) {
						String value = map.get("value");
						if (value != null && value.length() > 0) {
							int wifiRssiPoint = Integer.parseInt(value);
							Utils.setPreference(this, "wifi_rssi_point", wifiRssiPoint);
						}
					} else if (map.get("name").equals("LoginButtonInfo")) {
						Utils.setPreference(this, "login_button_info", map.get("value"));
					} else if (map.get("name").equals("AppWhiteList")) {
						String value = map.get("value");
						if (value != null && value.length() > 0) {
							boolean flag = PackageUtils.writeFile(packageUtils.getAppWhiteUrl(), value);
							if (flag) {
								packageUtils = PackageUtils.updateInstance(this);
							}
						}
					} else if (map.get("name").equals("AppBlackList")) {
						String value = map.get("value");
						if (value != null && value.length() > 0) {
							boolean flag = PackageUtils.writeFile(packageUtils.getAppBlackUrl(), value);
							if (flag) {
								packageUtils = PackageUtils.updateInstance(this);
							}
						}
					} else if (map.get("name").equals("LacGDRule")) {
						Utils.setPreference(this, "lac_gd_rule", map.get("value"));
					}
				}
			}
		}
	}

	/**
	 * Stays "0" until terminalInfo stores the server's id; logoutInfo sends whatever is stored.
	 */
	private String userId = "0";

	/**
	 * Collects device, account and signal details and uploads them. The screen size reads as
	 * width*height, e.g. 480 and 800 give "480*800"; RSSI is set only when the saved network type
	 * shows up in the scan results.
	 */
	private void terminalInfo() {
		final String imei = Utils.getImei(tm);
		String account = Utils.getPreference(this, "phoneok");
		if (Utils.getPreference(this, "NET_TYPE", "CMCC").equals("CMCC-EASY")) {
			account = Utils.getPreference(this, "cmcc_easy_phone", "");
		}
		final String imsi = Utils.getImsi(tm);
		final String os_version = Utils.getOsVersion();
		final String terminal_info = Utils.getModel();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final String screen = metrics.widthPixels + "*" + metrics.heightPixels;
		final String os_platform = Utils.getOsPlatform();
		final String software_version = Utils.getVersion(this);
		final String software_name = this.getText(R.string.EasyWLAN).toString();
		TerminalInfoPojo terminalInfo = new TerminalInfoPojo();
		terminalInfo.setApp_name(software_name);
		terminalInfo.setTerminal_type("0");
		terminalInfo.setMobile_no(account);
		terminalInfo.setAccount_type("W");
		terminalInfo.setProvince(this.getText(R.string.guangdong).toString());
		terminalInfo.setWifi_ssid(Utils.getPreference(this, "NET_TYPE", "CMCC"));
		List<ScanResult> list = mWifiManager.getScanResults();
		ScanResult cmccScanResult = null;
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ScanResult scanResult = list.get(i);
				if (!TextUtils.isEmpty(scanResult.SSID)
						&& Utils.getPreference(this, "NET_TYPE", "CMCC").equals(
								scanResult.SSID.trim())) {
					cmccScanResult = scanResult;
					break;
				}
			}
		}
		if (cmccScanResult != null) {
			terminalInfo.setWifi_rssi(cmccScanResult.level);
		}
		terminalInfo.setTerminal_info(terminal_info);
		terminalInfo.setSoftware_name(software_name);
		terminalInfo.setSoftware_version(software_version);
		terminalInfo.setOs_platform(os_platform);
		terminalInfo.setOs_version(os_version);
		terminalInfo.setImei(imei);
		terminalInfo.setImsi(imsi);
		terminalInfo.setScreen(screen);
		terminalInfo.setAction_type("1");
		UploadTerminalInfo uploadTerminalInfo = new UploadTerminalInfo();
		userId = uploadTerminalInfo.uploadInfo(terminalInfo);
		boolean flag = false;
		// A non-empty id from the server means the upload succeeded, saved as "flag".
		if (!userId.equals("")) {
			flag = true;
		}
		Utils.setPreference(this, "flag", flag);
		Utils.setPreference(this, "account", Utils.getPreference(this, "phoneok"));
		Utils.setPreference(this, "imei", imei);
		Utils.setPreference(this, "imsi", imsi);
	}

	private void logoutInfo() {
		UploadTerminalInfo logoutInfo = new UploadTerminalInfo();
		logoutInfo.logoutInfo(userId);
	}

	/**
	 * Neither scan trigger found the network (or it was not on record): the system path clears the
	 * problem notification, the app path only logs.
	 */
	@Override
	public void notFoundSystem() {
		Utils.writeLog("notFoundSystem");
		clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
	}

	@Override
	public void notFoundApp() {
		Utils.writeLog("notFoundApp " + (currentLocation != null ? currentLocation.toString() : "null"));
	}

	@Override
	public void noRecordSystem() {
		Utils.writeLog("notRecordSystem");
		clearNotification(R.drawable.status_bar_switch_apps_wifi_problem);
	}

	@Override
	public void noRecordApp() {
		Utils.writeLog("notRecordApp");
		notFoundApp();
	}

	/**
	 * Driven by DataActivityListener when an app starts using mobile data. After the auto-check,
	 * cancel-period and screen gates, an app in the same process as the last trigger is skipped so
	 * it starts no repeat scans; otherwise a new app-triggered scan starts, and its result arrives
	 * in notifyApp.
	 */
	private DataActivityCallback dataActivityCallback = new DataActivityCallback() {
		@Override
		public void reset() {
			currentToggledApp = null;
		}

		@Override
		public void toggleData(ComponentName component, String text) {
			boolean value = Utils.getDefaultPreferenceBoolean(G3WLANService.this, "auto_check");
			if (!value) {
				Log.i(TAG, "auto detect is off!");
				Utils.writeLog("auto detect is off!");
				return;
			}
			long timeDelta = System.currentTimeMillis() - userCancelTime;
			Log.i(TAG, "timeDelta=" + timeDelta + "    System.currentTimeMillis=" + System.currentTimeMillis() + "    userCancelTime=" + userCancelTime);
			if (timeDelta < USER_CANCEL_INTERVAL) {
				Log.i(TAG, "ignore toggleData timeDelta=" + timeDelta + ", because user cancelled");
				Utils.writeLog("ignore toggleData timeDelta=" + timeDelta + ", because user cancelled");
				return;
			}
			Utils.writeLog("isScreenOff:" + isScreenOff);
			if (isScreenOff) {
				return;
			}
			if (currentToggledApp != null && Utils.isSameProcess(currentToggledApp, component)) {
				Log.i(TAG, "toggleData, but isSameProcess " + component.toShortString());
				Utils.writeLog("toggleData, but isSameProcess " + component.toShortString());
				return;
			}
			currentToggledApp = component;
			Log.i(TAG, "toggleData start detect app=" + currentToggledApp.toShortString());
			Utils.writeLog("toggleData start detect app=" + currentToggledApp.toShortString());
			DetectHandler detect = new DetectHandler(G3WLANService.this);
			detect.detectCMCC(Utils.getLocation(tm.getCellLocation()), "app", G3WLANService.this);
		}
	};

}
