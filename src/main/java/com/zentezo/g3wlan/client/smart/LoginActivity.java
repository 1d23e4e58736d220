/*
 * Runs the login screen for a Wi-Fi hotspot whose SSID is the literal "CMCC". It starts and binds
 * G3WLANService, and only builds the form once the binding arrives. It then makes sure Wi-Fi is on
 * and the device is joined to that network, and runs the service's login on a worker thread.
 * Control flows through mHandler: the service (which gets the handler through setLoginHandler),
 * the scan receiver, the alarms and the worker thread all post MSG_* codes, and the handler shows
 * dialogs, retries or moves on to ConnStateActivity. The fields networkState, loginSubmit,
 * isCancelled and checkCount carry progress between these steps, so login() can be pressed before
 * the network is ready and still finish when MSG_CMCC_CONNECTED arrives.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.event.OnButtonClickListener;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Most view and service fields stay null until onServiceConnected runs createUI, so code reached
 * before binding (onKeyDown, the handler cases) relies on the binding having completed.
 */
public class LoginActivity extends Activity {

    private String TAG = "LoginActivity";

    /**
     * Action of the broadcast that scanFail schedules 20 s after a scan starts; mReceiver listens
     * for it alongside scan results, so the wait for scan results ends even if no scan broadcast
     * ever comes.
     */
    public static final String ACTION_WIFI_SCAN_FAIL = "g3wlan.wifi.SCAN_FAIL";
    private static final String CONNECT_CMCC_TIMEOUT = "cmcc.timeout";

    /**
     * These are the what codes that mHandler switches on, so each value must stay unique; they are
     * public and the handler is handed to the service, so they also serve as the message
     * vocabulary between the two.
     */
    public static final int MSG_LOGIN_PROGRESS = 1;
    public static final int MSG_CHECK_CMCC_PROGRESS = 2;
    public static final int MSG_END_PROGRESS = 3;
    public static final int MSG_LOGIN_FAILED = 4;
    public static final int MSG_NEXT_PAGE = 5;
    public static final int MSG_LOGIN_CANCELLED = 6;
    public static final int MSG_DOWNLOAD_REQUEST = 7;
    public static final int MSG_INSTALL_REQUEST = 8;
    public static final int MSG_UPDATE_FAILED = 9;
    public static final int MSG_DOWNLOADING = 10;
    public static final int MSG_CANCEL_DOWNLOAD = 11;
    public static final int MSG_SHOW_UPDATE_PROGRESS = 12;
    public static final int MSG_WIFI_ENABLING_PROGRESS = 13;
    public static final int MSG_WIFI_ENABLED = 14;
    public static final int MSG_CMCC_CONNECTED = 15;
    public static final int MSG_CMCC_NOT_CONNECTED = 16;
    public static final int MSG_CHECK_CMCC = 17;
    public static final int MSG_CMCC_ALREADY_LOGIN = 21;
    public static final int MSG_CHECK_UPDATE = 22;
    public static final int MSG_WIFI_ENABLED_FAILED = 23;
    public static final int MSG_RESUME_PAGE = 24;
    public static final int MSG_WIFI_DISABLED = 25;
    /**
     * Private, because it is posted only from the Wi-Fi-disabled dialog when airplane mode is on.
     */
    private static final int MSG_OFF_FLIGHT = 26;

    /**
     * States of networkState: WAIT_FOR_CMCC after a scan is started, WAIT_FOR_WIFI after Wi-Fi is
     * switched on, CMCC_CONNECT_FAILED after the second failed association report,
     * WIFI_NOT_ENABLED when login is pressed with Wi-Fi off, and DONE when nothing is pending;
     * login() reads them to choose what to show.
     */
    private static int WAIT_FOR_CMCC = 1;
    private static int WAIT_FOR_WIFI = 2;
    private static int CMCC_CONNECT_FAILED = 3;
    private static int WIFI_NOT_ENABLED = 4;
    private static int DONE = 0;
    /**
     * Counts MSG_CMCC_NOT_CONNECTED reports; it is reset to 0 only by MSG_WIFI_DISABLED and by the
     * OK button of the Wi-Fi-disabled dialog.
     */
    private int checkCount = 0;

    /**
     * The only mode doLogin is called with here; it is sent as arg1 of MSG_LOGIN_PROGRESS and
     * passed to the service through setMode.
     */
    public static final int MODE_STATIC_PWD = 1;
    public static final int MODE_RANDOM_PWD = 2;


    public static int MODE_JIDUAN_PWD = 1;
    public static int MODE_GUANGDONG_PWD = 2;
    public static String EXTRA_LOGIN_MODE = "loginMode";

    private Button login;
    private Button exit;
    private EditText phoneNum;
    private EditText password;
    private CheckBox remeberPwd;
    private CheckBox autoLogin;
    private Dialog progressDialog;
    private G3WLANService mService;

    private boolean mRemenberPwdChecked;
    private boolean mAutoLoginChecked;
    private String mUserName;
    private String mPwd;
    /**
     * One AlarmManager backs both the scan-fail alarm and the association timeout; the two
     * PendingIntents are kept in fields so the handler can cancel the timeout once the outcome is
     * known.
     */
    private AlarmManager am;
    private PendingIntent timeoutIntent;
    private PendingIntent scanFailIntent;

    private TelephonyManager mTelephonyManager;
    private WifiManager mWifiManager;
    private ConnectivityManager mCM;
    private Dialog dialog;
    private DBOperation dbOperation;
    /**
     * Set from the launching intent; when true, createUI logs in with the stored credentials
     * without needing the auto_login preference or the service's first-time flag.
     */
    private boolean isAutoStart;
    /**
     * True only while mReceiver is registered by checkCMCC. It guards unregisterReceiver, which
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean needUnregister;

    /**
     * Sentinel -1, used both as the starting networkState and as the initState argument from the
     * update flows, where it stops initState from calling setWifiChanged(true).
     */
    private final int DOWNLAD_WIFI_ENABLE = -1;
    /**
     * Because -1 matches none of the WAIT states, a login pressed with Wi-Fi on but before
     * initState or checkCMCC has set a state falls into the connect-failed dialog branch of
     * login().
     */
    private int networkState = DOWNLAD_WIFI_ENABLE;
    private long lastRequestTime = 0;

    /**
     * True from login() until doLogin starts or a failure branch clears it; MSG_CMCC_CONNECTED,
     * MSG_CMCC_NOT_CONNECTED and MSG_CHECK_CMCC use it to tell that a user submission is waiting
     * for the network.
     */
    private Boolean loginSubmit = false;
    /**
     * Set by the Cancel buttons of the progress dialogs and cleared at each login click; the
     * worker thread and the handler read it to suppress dialogs that would otherwise follow a
     * cancelled attempt.
     */
    private volatile Boolean isCancelled = false;
    private final Object cancelLock = new Object();
    private boolean isLogining = false;
    /**
     * When true, checkCMCC does not offer to leave another connected network for "CMCC", even if
     * "CMCC" is in range.
     */
    private boolean isFromWelcome;

    /**
     * Only system services, extras and the service binding are set up here; the layout is inflated
     * later in createUI, once the service is connected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which happens later in createUI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        dbOperation = new DBOperation(new DbKit(this));

        isAutoStart = getIntent().getBooleanExtra("is_auto_start", false);
        isFromWelcome = getIntent().getBooleanExtra("from_welcome", false);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Starting the service before binding keeps it running after onDestroy unbinds, because a
        // started service lives until it is stopped.
        startService(new Intent(this, G3WLANService.class));
        bindService(new Intent(this, G3WLANService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

    }


    /**
     * Leaving the screen ends any pending wait for scan results by unregistering mReceiver. Any
     * exception is logged rather than thrown, so pausing never fails because of the receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mReceiver != null && needUnregister) {
                // The second test of needUnregister inside the lock pairs with the identical block
                // in onReceive, so only one of the two paths unregisters.
                synchronized (mReceiver) {
                    if (needUnregister) {
                        unregisterReceiver(mReceiver);
                        needUnregister = false;
                    }
                }
            }

        } catch (Exception e) {
            Utils.writeLog("WelcomeActivity.mReceiver" + e.getMessage());
        }
    }

    /**
     * On first launch mService is still null here and onServiceConnected builds the UI instead; on
     * later resumes the layout is rebuilt and preferences reloaded, which can trigger the
     * auto-login branch of createUI again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mService != null)
            createUI();
    }

    /**
     * Only the binding is released; the service was also started, so it keeps running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    /**
     * Back saves the form much as the Exit button does, with two differences: a remembered
     * password here needs only a non-blank password field, and the "CMCC" configuration is always
     * removed. The method then resets the service, finishes, and still returns the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Utils.setPreference(LoginActivity.this, "phone_num", phoneNum.getText()
                    .toString().trim());
            // Editable.toString() never returns null, so the null tests always pass and the real
            // condition is a non-blank password.
            if (remeberPwd.isChecked() && password.getText().toString() != null
                    && password.getText().toString().trim().length() > 0) {
                Utils.setPreference(LoginActivity.this, "remeber_pwd", true);
                Utils.setPreference(LoginActivity.this, "password", password.getText()
                        .toString());
            } else {
                Utils.setPreference(LoginActivity.this, "remeber_pwd", false);
                Utils.setPreference(LoginActivity.this, "password", "");
            }

            if (autoLogin.isChecked() && phoneNum.getText().toString() != null
                    && phoneNum.getText().toString().trim().length() > 0
                    && password.getText().toString() != null
                    && password.getText().toString().trim().length() > 0) {
                Utils.setPreference(LoginActivity.this, "auto_login", true);
            } else {
                Utils.setPreference(LoginActivity.this, "auto_login", false);
            }
            // Unlike the Exit button, this does not check isCmccAlreadyConnected first.
            WLANUtils.removeCMCCConfig(mWifiManager);
            mService.restoreWifiState();
            mService.resetState();
            mService.clearNotification();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        return true;
    }

    /**
     * Every item returns true. Both update-check paths switch Wi-Fi off, show a non-cancellable
     * progress dialog and post MSG_CHECK_UPDATE after a delay, so the check starts only after
     * Wi-Fi has been told to turn off.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                final String version = Utils.getVersion(this);
                // The $version placeholder in the about text is filled with Utils.getVersion, or
                // with "1.0.0" when that returns an empty string.
                Utils.createDialogWithChoice(
                        this,
                        getString(R.string.app_name),
                        getText(R.string.about_g3wlan)
                                .toString()
                                .replace("$version", version.equals("") ? "1.0.0" : version),
                        false, getString(android.R.string.ok),
                        getString(R.string.check_update), new OnButtonClickListener() {

                            @Override
                            public void onOKClicked() {
                            }

                            // The second button of this dialog is labelled check_update, so the
                            // cancel callback is the one that starts the update check.
                            @Override
                            public void onCancelClicked() {
                                disconnectWifi();
                                final Message msg = mHandler.obtainMessage(
                                        LoginActivity.MSG_SHOW_UPDATE_PROGRESS,
                                        getText(R.string.update_checking));
                                mHandler.sendMessage(msg);
                                // From the about dialog the check waits 8000 ms; the refresh menu
                                // item below waits 6000 ms.
                                mHandler.sendEmptyMessageDelayed(
                                        LoginActivity.MSG_CHECK_UPDATE, 8000);
                            }
                        }).show();
                break;

            case R.id.help:
                Intent intent = new Intent(this, HelpActivity.class);
                // Help is a page bundled in the app's assets, loaded by HelpActivity from the
                // help_url extra.
                intent.putExtra("help_url", "file:///android_asset/help.htm");
                startActivity(intent);
                break;
            case R.id.setting:
                Intent intentSetting = new Intent(this, SettingActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing SettingActivity forward instead of
                // stacking a new one.
                intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentSetting);
                break;
            case R.id.refresh:
                disconnectWifi();
                final Message msg = mHandler.obtainMessage(LoginActivity.MSG_SHOW_UPDATE_PROGRESS,
                        getText(R.string.update_checking));
                mHandler.sendMessage(msg);
                mHandler.sendEmptyMessageDelayed(LoginActivity.MSG_CHECK_UPDATE, 6000);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Once bound, the service receives mHandler and goes to the foreground, and its last page
     * decides the route. STATE_PAGE jumps straight to ConnStateActivity and closes this screen.
     * Any other page is recorded as LOGIN_PAGE, the form is built and the network setup starts.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((G3WLANService.G3ServiceBinder) service).getService();
            mService.setLoginHandler(mHandler);
            mService.runInForeground();
            // The service remembers which page was last shown, so reopening the app while already
            // logged in skips the form.
            int currentPage = mService.getLastPage();
            if (currentPage == G3WLANService.STATE_PAGE) {
                final Intent intent = new Intent(LoginActivity.this, ConnStateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                if (currentPage != G3WLANService.LOGIN_PAGE) {
                    mService.setLastPage(G3WLANService.LOGIN_PAGE);
                }
                createUI();
                // The already-connected flag is cleared before initState because checkCMCC,
                // reached through initState, sets it to true when the device is found on "CMCC" at
                // this point.
                if (mService != null)
                    mService.setCmccAlreadyConnected(false);
                // The service's login state is passed through; any value other than -1 makes
                // initState record that it changed Wi-Fi.
                initState(mService.getLoginState());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only if the service connection is lost; onResume then skips createUI until a
            // new binding arrives.
            mService = null;
        }
    };

    /**
     * Runs from onServiceConnected and from every onResume once bound, so views, listeners and
     * restored values are replaced each time. It requires mService to be non-null because it calls
     * checkLocaUpdate and may log in.
     */
    private void createUI() {
        setContentView(R.layout.login);
        login = findViewById(R.id.btn_login);
        exit = findViewById(R.id.btn_exit);
        phoneNum = findViewById(R.id.input_phone);
        password = findViewById(R.id.input_password);
        remeberPwd = findViewById(R.id.check_remeber_pwd);
        autoLogin = findViewById(R.id.check_auto_login);

        // 默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Enter is consumed in the phone field so it has no effect there.
        phoneNum.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        password.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                // Returning true consumes the key. Once the password holds 20 characters,
                // printable keys are swallowed while keys such as Delete still pass. Example: with
                // 20 characters typed, pressing "a" gives true && 20 >= 20, so nothing is added.
                return event.isPrintingKey() && password.getText().toString().length() >= 20;
            }
        });

        // Exit saves the form and shuts down. The phone is always saved; the password only when
        // Remember is checked and both fields are non-blank. If Remember is checked but a field is
        // blank, the stored password is cleared while remeber_pwd keeps its old value.
        exit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.setPreference(LoginActivity.this, "phone_num", phoneNum.getText()
                        .toString().trim());
                if (remeberPwd.isChecked() && phoneNum.getText().toString() != null
                        && phoneNum.getText().toString().trim().length() > 0
                        && password.getText().toString() != null
                        && password.getText().toString().trim().length() > 0) {
                    Utils.setPreference(LoginActivity.this, "remeber_pwd", true);
                    Utils.setPreference(LoginActivity.this, "password", password.getText()
                            .toString());
                } else {
                    if (!remeberPwd.isChecked()) {

                        Utils.setPreference(LoginActivity.this, "remeber_pwd", false);
                    }
                    Utils.setPreference(LoginActivity.this, "password", "");
                }
                if (autoLogin.isChecked() && phoneNum.getText().toString() != null
                        && phoneNum.getText().toString().trim().length() > 0
                        && password.getText().toString() != null
                        && password.getText().toString().trim().length() > 0) {

                    Utils.setPreference(LoginActivity.this, "auto_login", true);

                } else {
                    Utils.setPreference(LoginActivity.this, "auto_login", false);
                }

                // A "CMCC" configuration that was already active when this screen started is kept;
                // otherwise the one this activity may have added is removed.
                if (!mService.isCmccAlreadyConnected())
                    WLANUtils.removeCMCCConfig(mWifiManager);
                mService.restoreWifiState();
                mService.resetState();
                mService.clearNotification();
                finish();
            }
        });

        // Each press clears the cancel flag first, so an earlier cancellation does not suppress
        // this attempt's messages. The press then validates the fields, saves preferences with the
        // same rules as Exit, and calls login().
        login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                synchronized (cancelLock) {
                    isCancelled = false;
                }

                mUserName = phoneNum.getText().toString().trim();
                mPwd = password.getText().toString();
                // Only the phone is trimmed before this test. A password made only of spaces
                // passes here and becomes empty after the trim below.
                if ((mUserName == null || mUserName.length() == 0)
                        && (mPwd == null || mPwd.length() == 0)) {
                    showAlertDialog(R.string.app_name, getString(R.string.alert_phone_pwd_empty));
                    phoneNum.requestFocus();
                    phoneNum.setText("");
                } else if (mUserName == null || mUserName.length() == 0) {
                    showAlertDialog(R.string.app_name, getString(R.string.alert_phone_empty));
                    phoneNum.requestFocus();
                } else if (mPwd == null || mPwd.length() == 0) {
                    showAlertDialog(R.string.app_name, getString(R.string.alert_pwd_empty));
                    password.requestFocus();
                } else {

                    // The saved "password" preference keeps the untrimmed field text, while the
                    // login itself uses the trimmed mPwd.
                    mUserName = mUserName.trim();
                    mPwd = mPwd.trim();

                    Utils.setPreference(LoginActivity.this, "phone_num", phoneNum.getText()
                            .toString().trim());
                    if (remeberPwd.isChecked() && phoneNum.getText().toString() != null
                            && phoneNum.getText().toString().trim().length() > 0
                            && password.getText().toString() != null
                            && password.getText().toString().trim().length() > 0) {
                        Utils.setPreference(LoginActivity.this, "remeber_pwd", true);
                        Utils.setPreference(LoginActivity.this, "password", password
                                .getText().toString());
                    } else {
                        if (!remeberPwd.isChecked()) {
                            Utils.setPreference(LoginActivity.this, "remeber_pwd", false);
                        }
                        Utils.setPreference(LoginActivity.this, "password", "");
                    }
                    if (autoLogin.isChecked() && phoneNum.getText().toString() != null
                            && phoneNum.getText().toString().trim().length() > 0
                            && password.getText().toString() != null
                            && password.getText().toString().trim().length() > 0) {

                        Utils.setPreference(LoginActivity.this, "auto_login", true);
                    } else {

                        Utils.setPreference(LoginActivity.this, "auto_login", false);
                    }
                    login();
                }
            }
        });

        // Remember-password defaults to checked and auto-login to unchecked when no preference has
        // been stored.
        remeberPwd.setChecked(Utils.getPreferenceBoolean(this, "remeber_pwd", true));
        // The two checkboxes are linked: clearing Remember clears Auto-login, and checking
        // Auto-login checks Remember, so auto-login is never left on without a remembered
        // password.
        remeberPwd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mRemenberPwdChecked = remeberPwd.isChecked();
                if (!mRemenberPwdChecked) {
                    mRemenberPwdChecked = false;
                    autoLogin.setChecked(false);
                }
            }
        });

        autoLogin.setChecked(Utils.getPreferenceBoolean(this, "auto_login", false));
        autoLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoLoginChecked = autoLogin.isChecked();
                if (mAutoLoginChecked) {
                    remeberPwd.setChecked(true);
                }
            }
        });

        mService.checkLocaUpdate();

        // Stored credentials are restored only when a phone number exists, and the password only
        // when one is also stored.
        String phone = Utils.getPreference(LoginActivity.this, "phone_num");
        String pwd = Utils.getPreference(LoginActivity.this, "password");
        boolean isAutoLogin = Utils.getPreferenceBoolean(LoginActivity.this, "auto_login",
                false);

        if (phone.length() > 0) {
            phoneNum.setText(phone);
            if (pwd.length() > 0) {
                mRemenberPwdChecked = true;
                password.setText(pwd);

                // && binds tighter than ||, so the condition reads (isAutoStart || (auto_login &&
                // first time)) && "CMCC" connected. Example: isAutoStart false, auto_login true,
                // first time true, connected gives a login now. When not yet connected, mUserName
                // stays null, so a later MSG_CMCC_CONNECTED returns early unless the user presses
                // login.
                if ((isAutoStart || isAutoLogin && mService.isLoginFirstTime())
                        && Utils.isCMCCConnected(mCM, mWifiManager)) {
                    mUserName = phoneNum.getText().toString().trim();
                    mPwd = password.getText().toString().trim();
                    login();
                }
            }
        }

        boolean isFirst = Utils.getPreferenceBoolean(LoginActivity.this, "isFirst", true);
        if (isFirst) {

            Utils.setPreference(LoginActivity.this, "isFirst", false);
        }
    }

    /**
     * Used before each update check; Wi-Fi is brought back by initState(DOWNLAD_WIFI_ENABLE) in
     * the update outcome handlers.
     */
    private void disconnectWifi() {

        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Starts network setup. With Wi-Fi on, it goes straight to checkCMCC with a fresh scan. With
     * Wi-Fi off and airplane mode off, it switches Wi-Fi on and sets WAIT_FOR_WIFI, and
     * MSG_WIFI_ENABLED later leads to checkCMCC. In airplane mode nothing happens and networkState
     * is left unchanged.
     */
    private void initState(final int loginState) {

        if (mWifiManager.isWifiEnabled()) {
            checkCMCC(true);
        } else {
            // A non-zero AIRPLANE_MODE_ON value means airplane mode is on; 0 is the default when
            // the setting is missing.
            final int flight = Settings.System.getInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
            if (flight == 0) {
                // The -1 sentinel from the update flows skips this call; a real login state tells
                // the service that Wi-Fi was switched on here.
                if (loginState != DOWNLAD_WIFI_ENABLE) {
                    mService.setWifiChanged(true);
                }

                // A false result only raises the failure dialog through the handler; networkState
                // still becomes WAIT_FOR_WIFI below.
                final boolean isEnabled = WLANUtils.enableWLAN(mWifiManager);
                Utils.writeLog("LoginActivity  " + "WifiEnabled:" + isEnabled);
                Log.i("LoginActivity  " + "WifiEnabled:", isEnabled + "");
                if (!isEnabled) {
                    Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLED_FAILED);
                    mHandler.sendMessage(msg);
                }
                networkState = WAIT_FOR_WIFI;
            }
        }
    }

    /**
     * The first argument is used as the dialog title and the string as its body.
     */
    private void showAlertDialog(int msgResId, String msg) {
        Utils.createDialogWithChoice(this, getString(msgResId), msg, false, getString(R.string.ok),
                null, null).show();
    }

    /**
     * The OK button opens the system Wi-Fi settings screen by explicit class name in a new task;
     * Cancel just closes the dialog.
     */
    private void showCMCCDisconnectedDialog(final int msgResId) {
        Utils.createDialogWithChoice(this, getString(R.string.app_name), getString(msgResId),
                false, getString(R.string.goto_wifi_setting), getString(R.string.cancel),
                new OnButtonClickListener() {

                    @Override
                    public void onOKClicked() {
                        final Intent intent = new Intent();
                        intent.setClassName("com.android.settings",
                                "com.android.settings.wifi.WifiSettings");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                }).show();
    }

    /**
     * OK repeats initState's enable path, except that setWifiChanged(true) is always called and
     * checkCount is reset. login() clears loginSubmit right after showing this dialog, so turning
     * Wi-Fi on here does not resume the login unless MSG_CMCC_CONNECTED's auto-login condition
     * holds.
     */
    private void showWifiDisableDialog() {
        Utils.createDialogWithChoice(this, getString(R.string.app_name),
                getString(R.string.error_wifi_disabled), false, getString(R.string.ok),
                getString(R.string.cancel), new OnButtonClickListener() {

                    @Override
                    public void onOKClicked() {
                        checkCount = 0;
                        final int flight = Settings.System.getInt(getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON, 0);
                        // In airplane mode Wi-Fi is not touched; MSG_OFF_FLIGHT shows a dialog
                        // asking to leave it.
                        if (flight != 0) {
                            Message msg = mHandler.obtainMessage(MSG_OFF_FLIGHT);
                            mHandler.sendMessage(msg);
                        } else {
                            mService.setWifiChanged(true);
                            final boolean isEnabled = WLANUtils.enableWLAN(mWifiManager);
                            Utils.writeLog("LoginActivity  " + "WifiEnabled:" + isEnabled);
                            Log.i("LoginActivity  " + "WifiEnabled:", isEnabled + "");
                            if (!isEnabled) {
                                Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLED_FAILED);
                                mHandler.sendMessage(msg);
                            }
                            networkState = WAIT_FOR_WIFI;
                        }

                    }

                    @Override
                    public void onCancelClicked() {

                    }
                }).show();
    }

    /**
     * Checks whether the device is on "CMCC" and decides what happens next. If it is, the state
     * becomes DONE. If it is on another network, the user may be asked to switch when "CMCC" is in
     * the scan list. If it is on no network, a scan wait is armed. scan is false only on the
     * single retry from MSG_CMCC_NOT_CONNECTED, which reuses the receiver and alarm without asking
     * for a new scan.
     */
    private void checkCMCC(boolean scan) {
        final String connect = WLANUtils.getConnectedAP(mCM, mWifiManager);

        // A null result means no access point is connected, which leads to the scan branch at the
        // end.
        if (connect != null) {
            if (connect.equals("CMCC")) {
                Log.i(TAG, "CMCC connected.");
                networkState = DONE;
                if (mService != null)
                    mService.setCmccAlreadyConnected(true);

            } else {
                final String message = getString(R.string.disconnect_and_use_cmcc).replace("$ssid",
                        connect);

                // The "CMCC" lookup uses the last cached scan results; no new scan is requested on
                // this branch.
                if (WLANUtils.isAPFound(mWifiManager.getScanResults(), "CMCC") != null) {

                    // Coming from the welcome screen, the current network is kept silently and
                    // setup is marked finished.
                    if (isFromWelcome) {
                        networkState = DONE;
                    } else {

                        Utils.createDialogWithChoice(this, getString(R.string.app_name), message,
                                false, getString(R.string.yes), getString(R.string.no),
                                new OnButtonClickListener() {

                                    @Override
                                    public void onOKClicked() {
                                        // Disabling the current network frees the radio. The
                                        // recheck 2 s later finds either no connection, which
                                        // starts a scan and association, or "CMCC" already joined.
                                        int id = WLANUtils.getConfigBySsid(mWifiManager, connect).networkId;
                                        mWifiManager.disableNetwork(id);
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                checkCMCC(true);
                                            }
                                        }, 2000);

                                    }

                                    @Override
                                    public void onCancelClicked() {
                                        networkState = DONE;
                                    }
                                }).show();
                    }
                } else {
                    networkState = DONE;
                }
            }
        } else {
            // With no network, the state is set to WAIT_FOR_CMCC before scanning so that a login
            // pressed meanwhile shows the connecting progress.
            networkState = WAIT_FOR_CMCC;

            // With scan false, the receiver is woken either by a scan broadcast from the system or
            // by the 20 s alarm, and then works from the cached results.
            if (scan)
                mWifiManager.startScan();
            Utils.writeLog("LoginActivity  " + "startScan");
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(ACTION_WIFI_SCAN_FAIL);
            registerReceiver(mReceiver, filter);
            scanFail();
            // Set after registration so onPause and onReceive know there is a receiver to
            // unregister.
            needUnregister = true;
        }
    }

    /**
     * Arms a one-shot alarm that broadcasts ACTION_WIFI_SCAN_FAIL 20 s from now. If mReceiver is
     * no longer registered when it fires, the broadcast reaches nothing in this class.
     */
    private void scanFail() {
        final Intent intent = new Intent(ACTION_WIFI_SCAN_FAIL);
        // Request code 0 with the same action yields a matching PendingIntent, so AlarmManager.set
        // replaces the earlier alarm instead of adding a second one.
        scanFailIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The Calendar only adds 20 seconds to the current time; for example, 10:00:00 gives a
        // trigger at 10:00:20.
        calendar.add(Calendar.SECOND, 20);
        Log.i(TAG, "wifi startScan");
        // RTC_WAKEUP fires at wall-clock time even if the device is asleep.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), scanFailIntent);

    }

    /**
     * Arms a 20 s alarm for the association attempt just started, built the same way as scanFail.
     * This activity registers no receiver for that action; the handler cancels the alarm when
     * MSG_CMCC_CONNECTED or the second MSG_CMCC_NOT_CONNECTED arrives.
     */
    private void setTimer() {
        final Intent intent = new Intent("g3wlan.wifi.CMCC_CONNECT_TIMEOUT");
        timeoutIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 20);
        Log.i(TAG, "set timer.");
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timeoutIntent);
    }

    /**
     * Handles one scan outcome and unregisters at once, so each checkCMCC arms exactly one pass.
     * If not yet on "CMCC", it picks the "CMCC" entry from the scan list and may record the
     * current cell. It then enables a matching saved configuration or adds a new one, and starts
     * the association timeout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("LoginActivity.mReceiver", action);
            try {
                // The receiver unregisters itself first so a second broadcast (a scan result and
                // then the fail alarm) is not processed twice. If unregistering throws, the
                // broadcast is dropped after logging.
                if (mReceiver != null && needUnregister) {
                    synchronized (mReceiver) {
                        if (needUnregister) {
                            unregisterReceiver(mReceiver);
                            needUnregister = false;
                        }
                    }
                }
            } catch (final Exception e) {
                Utils.writeLog("LoginActivity.mReceiver" + e.getMessage());
                return;
            }

            // Already being on "CMCC" means there is nothing to do. When the results list is null,
            // nothing changes and networkState stays WAIT_FOR_CMCC.
            if (!Utils.isCMCCConnected(mCM, mWifiManager)) {
                List<ScanResult> results = mWifiManager.getScanResults();
                ScanResult sr = null;
                if (results != null) {

                    // The loop walks from the end and stops at the first match, so when several
                    // entries are named "CMCC" the last one in the list is used. SSIDs are trimmed
                    // before comparing.
                    for (int i = results.size() - 1; i >= 0; i--) {
                        final ScanResult result = results.get(i);
                        Log.i("LoginActivity.mReceiver", result.toString());
                        if (!TextUtils.isEmpty(result.SSID)
                                && "CMCC".equals(result.SSID.trim())) {
                            sr = result;
                            break;
                        }
                    }

                    if (sr != null) {
                        // The scan result is tested against the threshold in preference
                        // wifi_rssi_point, default -80. Only when isSignalWell accepts it is the
                        // current cell location, if one can be built, stored through dbOperation.
                        if (WLANUtils.isSignalWell(sr,
                                Utils.getPreferenceInt(context, "wifi_rssi_point", -80))) {
                            Location location = Utils.getLocation(mTelephonyManager
                                    .getCellLocation());
                            if (location != null)
                                dbOperation.addLocalCell(location);
                        }
                        // Saved networks are searched by comparing each one's SSID, converted with
                        // getHumanReadableSsid, to the SSID of the chosen scan result.
                        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
                        WifiConfiguration config = null;
                        for (WifiConfiguration c : configs) {
                            String ssid = WLANUtils.getHumanReadableSsid(c.SSID);
                            Log.i("LoginActivity.mReceiver", "AP:" + ssid);
                            if (sr.SSID.equals(ssid)) {
                                config = c;
                                break;
                            }
                        }
                        // The connection is checked again right before enabling, so an association
                        // that finished during the scan is not disturbed.
                        if (config != null) {
                            if (!Utils.isCMCCConnected(mCM, mWifiManager)) {
                                Log.i("LoginActivity.mReceiver", "enableNetwork CMCC");
                                // The true argument of enableNetwork disables all other configured
                                // networks, so the device tries only this one.
                                mWifiManager.enableNetwork(config.networkId, true);
                                setTimer();
                            }
                        } else {
                            // No saved entry exists, so a configuration is built from the scan
                            // result, added, enabled and saved.
                            config = Utils.transScanResult2WifiConfig(sr);
                            Log.i("LoginActivity.mReceiver", config.toString());

                            Log.i("LoginActivity.mReceiver", "addNetwork CMCC");
                            final int networkId = mWifiManager.addNetwork(config);
                            Log.i("LoginActivity.mReceiver", "networkId: " + networkId);
                            // addNetwork returns -1 on failure. In that case nothing is enabled,
                            // no timeout is armed and networkState stays WAIT_FOR_CMCC.
                            if (networkId != -1) {
                                Log.i("LoginActivity.mReceiver", "enableNetwork CMCC");
                                mWifiManager.enableNetwork(networkId, true);
                                // saveConfiguration persists the newly added network so it
                                // survives a Wi-Fi restart.
                                mWifiManager.saveConfiguration();
                                setTimer();
                            }
                        }
                    } else {
                        // With "CMCC" absent from a non-null list, setup ends as DONE, so a login
                        // pressed later gets the connect-failed dialog.
                        Log.i("LoginActivity.mReceiver", "CMCC is not found.");
                        networkState = DONE;
                    }
                }
            }

        }
    };

    /**
     * Runs on the main thread and is the single place where dialogs and page changes happen. Most
     * cases dismiss the current progressDialog before showing another, so the field tracks at most
     * one visible progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Progress shown while waiting for Wi-Fi to turn on; it has no cancel button.
                case MSG_WIFI_ENABLING_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = Utils.createProgressDialog(LoginActivity.this,
                            getString(R.string.app_name), getString(R.string.wifi_enabling), null,
                            null);
                    progressDialog.show();
                    break;
                case MSG_CHECK_CMCC_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cancelling here only sets isCancelled and closes the dialog; the association
                    // attempt itself goes on, but MSG_CMCC_CONNECTED will not start a login.
                    progressDialog = Utils.createProgressDialog(LoginActivity.this,
                            getString(R.string.app_name), getString(R.string.connecting_cmcc),
                            getString(R.string.cancel), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Log.i(TAG, "cancel check cmcc.");
                                    synchronized (cancelLock) {
                                        isCancelled = true;
                                    }
                                    progressDialog.dismiss();

                                }
                            });
                    progressDialog.show();
                    break;
                case MSG_LOGIN_FAILED:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A failure that arrives after the user cancelled closes the dialog and shows
                    // nothing.
                    if (isCancelled) {
                        break;
                    }
                    // msg.arg1 is the string resource chosen by ErrorMessages.getLoginErrorMessage
                    // in doLogin.
                    Utils.createDialogWithChoice(LoginActivity.this, getString(R.string.app_name),
                            getString(msg.arg1), false, getString(R.string.ok),
                            getString(R.string.check_update), new OnButtonClickListener() {

                                @Override
                                public void onOKClicked() {

                                }

                                // The second button is labelled check_update and runs the same
                                // delayed update check as the about dialog.
                                @Override
                                public void onCancelClicked() {
                                    disconnectWifi();
                                    final Message msg = mHandler.obtainMessage(
                                            LoginActivity.MSG_SHOW_UPDATE_PROGRESS,
                                            getText(R.string.update_checking));
                                    mHandler.sendMessage(msg);
                                    mHandler.sendEmptyMessageDelayed(
                                            LoginActivity.MSG_CHECK_UPDATE, 8000);
                                }
                            }).show();
                    break;
                case MSG_END_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;

                // The login succeeded: the screen closes and ConnStateActivity is brought forward
                // (reusing an existing one through CLEAR_TOP and SINGLE_TOP).
                case MSG_NEXT_PAGE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    finish();
                    Intent intentPage = new Intent(LoginActivity.this, ConnStateActivity.class);
                    intentPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentPage);
                    mService.handleSuccessNotify();
                    break;

                // Posted by doLogin; arg1 carries the mode but is not used in this case.
                case MSG_LOGIN_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = Utils.createProgressDialog(LoginActivity.this,
                            getString(R.string.app_name), getString(R.string.logining),
                            getString(R.string.cancel), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.i(TAG, "cancel login.");
                                    synchronized (cancelLock) {
                                        isCancelled = true;
                                    }
                                    // After telling the service to cancel, the dialog is swapped
                                    // for a non-cancellable "cancelling" one. MSG_END_PROGRESS,
                                    // which the worker posts when mService.login returns, closes
                                    // it.
                                    mService.cancelLogin();
                                    Message msg = mHandler.obtainMessage(MSG_LOGIN_CANCELLED);
                                    mHandler.sendMessage(msg);

                                }
                            });
                    progressDialog.show();
                    break;
                // This dialog has no buttons and stays until the next message that dismisses
                // progressDialog.
                case MSG_LOGIN_CANCELLED:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = Utils.createProgressDialog(LoginActivity.this,
                            getString(R.string.app_name), getString(R.string.cancel_login), null,
                            null);
                    progressDialog.show();
                    break;
                // Shows an update offer built from the Map in msg.obj, using its keys version,
                // maxId, versionInfo and isEnforce. With isEnforce equal to "1", the second button
                // exits the app; otherwise it ignores the update and restarts network setup.
                case MSG_DOWNLOAD_REQUEST:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Map<String, String> msgObj = (Map<String, String>) msg.obj;
                    String updateMsg = getText(R.string.msg_has_update_gprs).toString()
                            .replace("$releaseVersion", msgObj.get("version"))
                            .replace("$releaseTime", Utils.formatTime(msgObj.get("maxId")));

                    String versionInfo = msgObj.get("versionInfo");
                    // A non-empty versionInfo is inserted after the version_info label and
                    // followed by "<br>"; otherwise the placeholder is removed.
                    if (versionInfo != null && versionInfo.length() > 0)
                        updateMsg = updateMsg.replace(
                                "$versionInfo",
                                getString(R.string.version_info).concat(versionInfo)
                                        .concat("<br>"));
                    else
                        updateMsg = updateMsg.replace("$versionInfo", "");

                    String isEnforce = msgObj.get("isEnforce");
                    if (isEnforce != null && isEnforce.equals("1")) {
                        Utils.createDialogWithChoice(LoginActivity.this,
                                getString(R.string.update_client_title), updateMsg, false,
                                getString(R.string.btn_download), getString(R.string.exit),
                                new OnButtonClickListener() {

                                    @Override
                                    public void onOKClicked() {
                                        mService.startDownload();
                                        final Message msg = mHandler.obtainMessage(
                                                LoginActivity.MSG_SHOW_UPDATE_PROGRESS,
                                                getText(R.string.downloading));
                                        mHandler.sendMessage(msg);
                                    }

                                    // Declining a forced update shuts down exactly as the Exit
                                    // button does.
                                    @Override
                                    public void onCancelClicked() {
                                        if (!mService.isCmccAlreadyConnected())
                                            WLANUtils.removeCMCCConfig(mWifiManager);
                                        mService.restoreWifiState();
                                        mService.resetState();
                                        mService.clearNotification();
                                        finish();
                                    }
                                }).show();
                    } else {
                        Utils.createDialogWithChoice(LoginActivity.this,
                                getString(R.string.update_client_title), updateMsg, false,
                                getString(R.string.btn_download),
                                getString(R.string.btn_ignore_update),
                                new OnButtonClickListener() {

                                    @Override
                                    public void onOKClicked() {
                                        mService.startDownload();
                                        final Message msg = mHandler.obtainMessage(
                                                LoginActivity.MSG_SHOW_UPDATE_PROGRESS,
                                                getText(R.string.downloading));
                                        mHandler.sendMessage(msg);
                                    }

                                    // Ignoring the update restarts network setup, which turns
                                    // Wi-Fi back on if the update check switched it off.
                                    @Override
                                    public void onCancelClicked() {
                                        initState(DOWNLAD_WIFI_ENABLE);
                                        mService.ignoreUpdate();
                                    }
                                }).show();
                    }

                    break;
                // Arrives after the 6 or 8 second delay set when the check was requested.
                case MSG_CHECK_UPDATE:
                    mService.startCheckUpdate(true);
                    break;
                // Asks to install the file at the path in msg.obj. Network setup restarts at once,
                // whatever the user chooses. Whether the update is forced is read from the
                // isEnforce preference, not from this message.
                case MSG_INSTALL_REQUEST:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    initState(DOWNLAD_WIFI_ENABLE);
                    final String path = (String) msg.obj;
                    Log.i(TAG, "Start reinstall... " + path);
                    final String enforce = Utils.getPreference(LoginActivity.this,
                            "isEnforce");
                    String cancelButtonStr = null;
                    if (enforce != null && enforce.equals("1"))
                        cancelButtonStr = getString(R.string.exit);
                    else
                        cancelButtonStr = getString(R.string.btn_not_install);

                    Utils.createDialogWithChoice(LoginActivity.this,
                            getString(R.string.update_client_title),
                            getString(R.string.msg_install2), false,
                            getString(R.string.btn_install), cancelButtonStr,
                            new OnButtonClickListener() {
                                @Override
                                public void onOKClicked() {
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(Uri.parse("file://" + path),
                                            "application/vnd.android.package-archive");
                                    startActivity(intent);
                                }

                                @Override
                                public void onCancelClicked() {
                                    if (enforce != null && enforce.equals("1")) {
                                        if (!mService.isCmccAlreadyConnected())
                                            WLANUtils.removeCMCCConfig(mWifiManager);
                                        mService.restoreWifiState();
                                        mService.resetState();
                                        mService.clearNotification();
                                        finish();
                                    } else {
                                        initState(DOWNLAD_WIFI_ENABLE);
                                        mService.ignoreUpdate();
                                    }
                                }
                            }).show();
                    break;
                // Reports an update failure, resets the service's update state and restarts
                // network setup.
                case MSG_UPDATE_FAILED:
                    // The queued MSG_END_PROGRESS runs after this case, so the update progress
                    // dialog still held in progressDialog is the one it closes.
                    mHandler.sendEmptyMessage(MSG_END_PROGRESS);
                    Utils.createDialogWithChoice(LoginActivity.this,
                            getString(R.string.update_client_title), (String) msg.obj, false,
                            getString(R.string.ok), null, null).show();
                    mService.resetUpdateState();
                    initState(DOWNLAD_WIFI_ENABLE);
                    break;
                // The update progress cannot be closed with Back and stays until a later case
                // dismisses progressDialog. Any earlier dialog is not dismissed first.
                case MSG_SHOW_UPDATE_PROGRESS:
                    progressDialog = Utils.createProgressDialog(LoginActivity.this,
                            getString(R.string.app_name), (String) msg.obj, null, null);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                // Both codes are accepted and deliberately do nothing on this screen.
                case MSG_DOWNLOADING:
                    break;
                case MSG_CANCEL_DOWNLOAD:
                    break;
                // Once Wi-Fi is up, the handler moves on to looking for "CMCC".
                case MSG_WIFI_ENABLED:
                    this.sendEmptyMessage(MSG_CHECK_CMCC);
                    break;
                // Association succeeded, so the timeout alarm is cancelled and setup ends as DONE.
                case MSG_CMCC_CONNECTED:
                    if (timeoutIntent != null)
                        am.cancel(timeoutIntent);
                    networkState = DONE;
                    // A login starts when the user submitted one, or when auto_login is on and the
                    // service reports a first login; the last part requires mUserName and mPwd to
                    // have been filled.
                    if (loginSubmit
                            || (Utils.getPreferenceBoolean(LoginActivity.this, "auto_login", false)
                                    && mService.isLoginFirstTime())) {
                        // return and break have the same effect here, because nothing follows the
                        // switch.
                        if (isCancelled || mUserName == null || mPwd == null) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // doLogin clears loginSubmit, so a repeated MSG_CMCC_CONNECTED does not
                        // submit again.
                        doLogin(mUserName, mPwd, MODE_STATIC_PWD);
                        // The MSG_LOGIN_PROGRESS queued by doLogin runs after this case and
                        // replaces this dialog with an equivalent one.
                        progressDialog = Utils.createProgressDialog(LoginActivity.this,
                                getString(R.string.app_name), getString(R.string.logining),
                                getString(R.string.cancel), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Log.i(TAG, "cancel login.");
                                        synchronized (cancelLock) {
                                            isCancelled = true;
                                        }
                                        mService.cancelLogin();
                                        Message msg = mHandler.obtainMessage(MSG_LOGIN_CANCELLED);
                                        mHandler.sendMessage(msg);

                                    }
                                });
                        progressDialog.show();
                    }

                    break;
                // Only the second report gives up. For example, the first report sets checkCount
                // to 1 and retries; the second sets it to 2 and stops. Since the count is reset
                // only on Wi-Fi disable, a third report in the same session would count 3 and
                // retry again.
                case MSG_CMCC_NOT_CONNECTED:
                    checkCount++;
                    // Giving up cancels the timeout and sets CMCC_CONNECT_FAILED. Only a pending,
                    // uncancelled user submission gets the failure dialog.
                    if (checkCount == 2) {
                        if (timeoutIntent != null)
                            am.cancel(timeoutIntent);
                        networkState = CMCC_CONNECT_FAILED;
                        if (loginSubmit && !isCancelled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showCMCCDisconnectedDialog(R.string.retry_connect_failed);
                            loginSubmit = false;
                        }
                    } else {
                        // The retry rearms the receiver and scan-fail alarm without starting a new
                        // scan.
                        checkCMCC(false);
                    }
                    break;
                // The scan is started first; the connecting progress is shown only if a user
                // submission is waiting and was not cancelled.
                case MSG_CHECK_CMCC:
                    checkCMCC(true);
                    if (loginSubmit && !isCancelled) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = Utils.createProgressDialog(LoginActivity.this,
                                getString(R.string.app_name), getString(R.string.connecting_cmcc),
                                getString(R.string.cancel), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Log.i(TAG, "cancel check cmcc.");
                                        synchronized (cancelLock) {
                                            isCancelled = true;
                                        }
                                        progressDialog.dismiss();

                                    }
                                });
                        progressDialog.show();
                    }
                    break;
                // Posted by doLogin when the service reports result 0 but the stored credentials
                // do not show a session this app can resume.
                case MSG_CMCC_ALREADY_LOGIN:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.createDialogWithChoice(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.connectAlready), false, getString(R.string.ok),
                            null, null).show();
                    break;
                // Posted by initState or the Wi-Fi-disabled dialog when enableWLAN returns false.
                case MSG_WIFI_ENABLED_FAILED:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.createDialogWithChoice(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.wifi_enabled_failed), false, getString(R.string.ok),
                            null, null).show();
                    break;
                // Like MSG_NEXT_PAGE, but ConnStateActivity is started with NEW_TASK instead of
                // CLEAR_TOP and SINGLE_TOP.
                case MSG_RESUME_PAGE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    finish();
                    Intent resumeIntent = new Intent(LoginActivity.this, ConnStateActivity.class);
                    // NEW_TASK here means an existing ConnStateActivity is not cleared to the top
                    // as in MSG_NEXT_PAGE.
                    resumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(resumeIntent);
                    mService.handleSuccessNotify();
                    break;
                // With Wi-Fi off, the retry counter is reset so the next association attempt gets
                // its full allowance again.
                case MSG_WIFI_DISABLED:
                    checkCount = 0;
                    networkState = DONE;
                    break;
                // Shown when the user accepts turning Wi-Fi on while airplane mode is on.
                case MSG_OFF_FLIGHT:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.createDialogWithChoice(LoginActivity.this, getString(R.string.app_name),
                            getString(R.string.off_flight), false, getString(R.string.ok), null,
                            null).show();
                    break;
            }
        }
    };

    /**
     * Marks a submission as pending, then acts on the current network state. If the device is on
     * "CMCC", doLogin runs now. If Wi-Fi or "CMCC" is still being waited for, only a progress
     * dialog is shown, and MSG_CMCC_CONNECTED completes the login later. In every other case the
     * submission is dropped with a dialog.
     */
    private void login() {
        synchronized (loginSubmit) {
            loginSubmit = true;
        }
        Log.i(TAG, "networkState: " + networkState);
        // With Wi-Fi off, the user is asked to enable it and the submission is dropped; it has to
        // be pressed again once the network is ready.
        if (mWifiManager.isWifiEnabled()) {

            // A live "CMCC" connection wins over whatever networkState says.
            if (Utils.isCMCCConnected(mCM, mWifiManager)) {
                doLogin(mUserName, mPwd, MODE_STATIC_PWD);
            } else if (networkState == WAIT_FOR_WIFI) {
                Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLING_PROGRESS);
                mHandler.sendMessage(msg);
            } else if (networkState == WAIT_FOR_CMCC) {
                Message msg = mHandler.obtainMessage(MSG_CHECK_CMCC_PROGRESS);
                mHandler.sendMessage(msg);
            } else {
                showCMCCDisconnectedDialog(R.string.retry_connect_failed);
                loginSubmit = false;
            }
        } else {
            showWifiDisableDialog();
            networkState = WIFI_NOT_ENABLED;
            loginSubmit = false;
        }
    }

    /**
     * Runs mService.login on a new thread and maps its int result to a handler message. Result 0
     * either resumes the state page or reports an existing login. Result 1 stores the credentials
     * and goes to the state page. Any other result reports a failure unless cancelled. All UI work
     * is done through mHandler, never from the thread itself.
     */
    private void doLogin(String phone, String pwd, int mode) {
        // Clearing the pending flag first keeps a later MSG_CMCC_CONNECTED from starting a second
        // login.
        synchronized (loginSubmit) {
            loginSubmit = false;
        }
        isLogining = true;
        Message msg = mHandler.obtainMessage(MSG_LOGIN_PROGRESS, mode, 0);
        mHandler.sendMessage(msg);
        // The service gets the mode before the thread starts, so login runs with it.
        mService.setMode(mode);
        Thread loginRunnable = new Thread() {
            @Override
            public void run() {
                // Credentials are URL-encoded before being handed to the service; for example "a
                // b+c" becomes "a+b%2Bc". The raw values are kept for the preference comparisons
                // below.
                int result = mService.login(URLEncoder.encode(phone),
                        URLEncoder.encode(pwd));

                // END_PROGRESS is queued before the result message, and the main looper handles
                // messages in order, so the progress dialog closes before the next dialog or page
                // appears.
                Message msg = mHandler.obtainMessage(MSG_END_PROGRESS);
                mHandler.sendMessage(msg);
                isLogining = false;
                if (result == 0) {
                    // logoutOk defaults to true, so with no stored flag a result of 0 always gives
                    // MSG_CMCC_ALREADY_LOGIN.
                    boolean logoutOk = Utils.getPreferenceBoolean(LoginActivity.this,
                            "logoutOk", true);
                    String phone_ok = Utils.getPreference(LoginActivity.this, "phoneok");
                    String pwd_ok = Utils.getPreference(LoginActivity.this, "pwdok");
                    // Resuming needs logoutOk false and the last successful phoneok and pwdok
                    // equal to these raw credentials. For example, "138..." with the same password
                    // as last time and no logout gives MSG_RESUME_PAGE; any difference gives
                    // MSG_CMCC_ALREADY_LOGIN.
                    if (!logoutOk && phone_ok != null && pwd_ok != null
                            && phone_ok.equals(phone) && pwd_ok.equals(pwd)) {
                        mService.setLastPage(G3WLANService.STATE_PAGE);
                        msg = mHandler.obtainMessage(MSG_RESUME_PAGE);
                        mHandler.sendMessage(msg);
                    } else {
                        msg = mHandler.obtainMessage(MSG_CMCC_ALREADY_LOGIN);
                        mHandler.sendMessage(msg);
                    }
                } else if (result == 1) {

                    // 记住上次用户名密码
                    Utils.setPreference(LoginActivity.this, "phoneok", phone);
                    // These two values are what the result-0 branch compares against on a later
                    // attempt.
                    Utils.setPreference(LoginActivity.this, "pwdok", pwd);
                    // Both checkboxes are read at the moment of success, so changes made while the
                    // login was running are what get saved.
                    Utils.setPreference(LoginActivity.this, "auto_login",
                            autoLogin.isChecked());
                    if (remeberPwd.isChecked())
                        Utils.setPreference(LoginActivity.this, "password", pwd);

                    // The page is recorded before the message is sent, so a later rebind of this
                    // activity goes straight to ConnStateActivity.
                    mService.setLastPage(G3WLANService.STATE_PAGE);
                    msg = mHandler.obtainMessage(MSG_NEXT_PAGE);
                    mHandler.sendMessage(msg);

                } else {
                    // The cancellation check applies only to failures; a success that arrives
                    // after Cancel still moves to the next page.
                    synchronized (cancelLock) {
                        if (isCancelled)
                            return;
                    }
                    Utils.writeLog("login failed...!!!");
                    // If the activity is already finishing, the failure is not reported and the
                    // notification is left as is.
                    if (!isFinishing()) {
                        mService.clearNotification(R.drawable.status_bar_switch_apps_wifi_on);
                        // The failure detail comes from the service's result code, not from the
                        // login return value.
                        int code = mService.getCmccresCode();
                        // Result code 3 clears the remembered password, so the next form starts
                        // with an empty password field.
                        if (code == 3) {
                            Utils.setPreference(LoginActivity.this, "password", "");
                        }
                        // The chosen string resource id travels as arg1 and is shown by
                        // MSG_LOGIN_FAILED.
                        msg = mHandler.obtainMessage(MSG_LOGIN_FAILED,
                                ErrorMessages.getLoginErrorMessage(code), 0);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        };
        // The thread is not kept or joined; cancellation relies on mService.cancelLogin and the
        // isCancelled checks.
        loginRunnable.start();
    }
}
