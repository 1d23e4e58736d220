/*
 * Drives Wi-Fi enable, scan, connect, disconnect and disable requests as one-at-a-time operations
 * and reports outcomes to registered WLANObserver instances. A request method may notify observers
 * at once when the outcome is already known, or record a pending operation in state. The receiver
 * registered in the constructor then finishes that operation when a matching system event or one
 * of the two alarm-driven timeout intents arrives, setting state back to NONE. Scan and connect
 * arm an AlarmManager timer through setTimer, and the matching system event cancels it. The shared
 * instance comes from getInstance, and destroy unregisters the receiver.
 */
package com.zentezo.g3wlan.client.smart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WLANOperator {

    private final String TAG = "WLANOperator";

    private static WLANOperator instance = null;
    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectManager;
    private List<WLANObserver> observers = new ArrayList<WLANObserver>();
    // 动作set state
    private OperationState state = OperationState.NONE;
    private AlarmManager am;
    /**
     * Handle of the pending scan-timeout alarm, kept so the SCAN_RESULTS_AVAILABLE_ACTION branch
     * can cancel it.
     */
    private PendingIntent scanTimer;
    /**
     * Handle of the pending connect-timeout alarm, cancelled when a Wi-Fi CONNECTED event arrives.
     */
    private PendingIntent connectTimer;
    /**
     * Seconds, which setTimer adds to the current wall-clock time, so the scan timeout fires 10 s
     * after startScan and the connect timeout 15 s after connect.
     */
    public static final int SCAN_TIMEOUT = 10; // 10s
    public static final int CONNECT_TIMEOUT = 15; // 15s
    /**
     * Reason codes passed to onWLANConnectFailed; connect and the receiver each pick one per
     * failure path.
     */
    public static final int REASON_CONNECT_OTHER_SSID = 4001;
    public static final int REASON_SSID_NOT_FOUND = 4002;
    public static final int REASON_SCAN_UNAVAILABLE = 4003;
    public static final int REASON_CONNECT_FAILED = 4004;
    public static final int REASON_CONNECT_TIMEOUT = 4005;
    public static final int REASON_WLAN_DISABLED = 4006;
    /**
     * Custom actions broadcast by the alarms from setTimer and caught by this class's own
     * receiver, which the constructor registers for them.
     */
    public static final String ACTION_SCAN_TIMEOUT = "g3wlan.operator.scan.timeout";
    public static final String ACTION_CONNECT_TIMEOUT = "g3wlan.operator.connect.timeout";
    /**
     * SSID of the pending connect; assigned only when WLANUtils.connect returns CONNECT_START and
     * read by the receiver when the connection or its timeout arrives, so a CONNECTED event during
     * a scan is compared against the last target or this initial value.
     */
    private String connectTo = "CMCC";
    /**
     * Re-scans done in the current scan cycle; reset to 0 whenever the cycle reports to observers
     * or times out.
     */
    private int scanTimes = 0;
    /**
     * With 1, a cycle runs at most two startScan calls before observers are told the result.
     */
    private final int DEFAULT_SCAN_RETRYTIME = 1;

    /**
     * Which operation is pending; NONE means idle, and a request is ignored while the same kind of
     * operation is already pending.
     */
    public enum OperationState {
        NONE, ENABLE, SCAN, CONNECT, DISCONNECT, DISABLE
    }

    /**
     * Gets the system services and registers the receiver for three system Wi-Fi and connectivity
     * actions plus both timeout actions; the registration lasts until destroy.
     */
    private WLANOperator(Context context) {
        mContext = context;
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ACTION_SCAN_TIMEOUT);
        filter.addAction(ACTION_CONNECT_TIMEOUT);
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Creates the instance lazily; the context given on the first call is kept for the instance's
     * lifetime and later contexts are ignored.
     */
    public static WLANOperator getInstance(Context context) {
        if (instance == null) {
            instance = new WLANOperator(context);
        }
        return instance;
    }

    /**
     * Gives the observer a back-reference to this operator before adding it; duplicates are not
     * filtered, so an observer added twice is notified twice.
     */
    public void addObserver(WLANObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observer.setOperator(this);
                observers.add(observer);
            }
        }
    }

    public void removeObserver(WLANObserver observer) {
        if (observer != null) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }
    }

    /**
     * After this, no event or timeout reaches the receiver, so a pending operation never
     * completes.
     */
    public void destroy() {
        mContext.unregisterReceiver(receiver);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * The receiver compares this same lookup against connectTo to decide success.
     */
    public String getConnected() {
        return WLANUtils.getConnectedAP(mConnectManager, mWifiManager);
    }

    public List<ScanResult> getScanResult() {
        return mWifiManager.getScanResults();
    }

    /**
     * Removes the saved configuration directly, without checking or changing state and without
     * notifying observers.
     */
    public void forceRemove(String ssid) {
        WLANUtils.removeConfig(mWifiManager, ssid);
    }

    // 所有动作成功后状态都置为None，前一个动作完成后才可以进行下一个动作

    public void enableWLAN() {
        // If Wi-Fi is already on, observers hear onWLANEnabled at once; otherwise a successful
        // enable request only sets ENABLE, and the WIFI_STATE_CHANGED_ACTION branch sends
        // onWLANEnabled later.
        Log.i(TAG, "enableWLAN()");
        Utils.writeLog(TAG + " enableWLAN()");
        if (mWifiManager.isWifiEnabled()) {
            // Observers are copied into an array first so a callback that adds or removes
            // observers does not change the list being iterated.
            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
            for (int i = 0; i < obs.length; i++) {
                WLANObserver o = obs[i];
                o.onWLANEnabled();
            }
        } else {
            synchronized (state) {
                if (state != OperationState.ENABLE) {
                    // If the enable call reports failure, observers get onWLANFailed and state
                    // stays as it was.
                    if (WLANUtils.enableWLAN(mWifiManager)) {
                        state = OperationState.ENABLE;
                    } else {
                        WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                        for (int i = 0; i < obs.length; i++) {
                            WLANObserver o = obs[i];
                            o.onWLANFailed();
                        }
                    }
                }
            }
        }
    }

    public void scan() {
        // The startScan result is only logged, so even a refused scan arms the timeout and sets
        // SCAN; the timeout branch then reports from whatever cached results exist.
        Log.i(TAG, "scan()");
        Utils.writeLog(TAG + " scan()");
        if (mWifiManager.isWifiEnabled()) {
            synchronized (state) {
                if (state != OperationState.SCAN) {
                    boolean ret = mWifiManager.startScan();
                    Log.i(TAG, "scan result=" + ret);
                    Utils.writeLog("scan result=" + ret);
                    // 设置超时闹钟
                    scanTimer = setTimer(ACTION_SCAN_TIMEOUT, SCAN_TIMEOUT);
                    state = OperationState.SCAN;
                }
            }
        } else {
            // With Wi-Fi off, observers get onScanFailed without any scan attempt.
            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
            for (int i = 0; i < obs.length; i++) {
                WLANObserver o = obs[i];
                o.onScanFailed();
            }
        }
    }

    public void connect(String ssid) {
        // The outcome comes either straight from the WLANUtils.connect return code or, for
        // CONNECT_START, later from the receiver or the connect timeout.
        Log.i(TAG, "connect()   ssid:" + ssid);
        Utils.writeLog(TAG + " connect()   ssid:" + ssid);
        // Wi-Fi off ends the call with REASON_WLAN_DISABLED before any state check.
        if (!mWifiManager.isWifiEnabled()) {
            for (WLANObserver observer : observers.toArray(new WLANObserver[observers.size()])) {
                observer.onWLANConnectFailed(ssid, REASON_WLAN_DISABLED);
            }
            return;
        }
        synchronized (state) {
            // A second connect while one is pending is ignored, even for a different ssid, and
            // connectTo keeps the first target.
            if (state != OperationState.CONNECT) {
                int ret = WLANUtils.connect(mConnectManager, mWifiManager, ssid);
                // ret = -2 没有搜索到wifi
                // ret = -1 没有搜索到该ssid
                // ret = 1 立即连接成功
                // ret = 2 需要后续连接确定结果
                // ret = 3 自动连接到其他ssid
                switch (ret) {
                    case WLANUtils.CONNECT_SCAN_UNAVAILABLE:
                        for (WLANObserver observer : observers.toArray(new WLANObserver[observers.size()])) {
                            observer.onWLANConnectFailed(ssid, REASON_SCAN_UNAVAILABLE);
                        }
                        break;
                    case WLANUtils.CONNECT_NOT_FOUND:
                        for (WLANObserver observer : observers.toArray(new WLANObserver[observers.size()])) {
                            observer.onWLANConnectFailed(ssid, REASON_SSID_NOT_FOUND);
                        }
                        break;
                    // Immediate success reports onWLANConnected without arming a timer or touching
                    // state.
                    case WLANUtils.CONNECT_OK:
                        for (WLANObserver observer : observers.toArray(new WLANObserver[observers.size()])) {
                            observer.onWLANConnected(ssid);
                        }
                        break;
                    // Only this case leaves an operation pending; connectTo is set before state
                    // becomes CONNECT so the receiver checks the arriving connection against this
                    // ssid.
                    case WLANUtils.CONNECT_START:
                        connectTo = ssid;
                        // 设置超时闹钟
                        connectTimer = setTimer(ACTION_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
                        state = OperationState.CONNECT;
                        break;
                    case WLANUtils.CONNECT_OTHER_SSID:
                        for (WLANObserver observer : observers.toArray(new WLANObserver[observers.size()])) {
                            observer.onWLANConnectFailed(ssid, REASON_CONNECT_OTHER_SSID);
                        }
                        break;
                    // Any other return code notifies nobody and leaves state unchanged.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When ssid is the current connection, its saved configuration is removed and this branch
     * notifies no observer, nor does any receiver branch do so for it; otherwise observers get
     * onWLANDisconnected at once, since ssid is not connected or Wi-Fi is off.
     */
    public void disconnect(String ssid) {
        if (mWifiManager.isWifiEnabled() && WLANUtils.isAPConnected(mConnectManager, mWifiManager, ssid)) {
            synchronized (state) {
                if (state != OperationState.DISCONNECT) {
                    WLANUtils.removeConfig(mWifiManager, ssid);
                }
            }
        } else {
            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
            for (int i = 0; i < obs.length; i++) {
                WLANObserver o = obs[i];
                o.onWLANDisconnected(ssid);
            }
        }
    }

    /**
     * If Wi-Fi is already off, observers get onWLANDisabled at once; otherwise a successful
     * setWifiEnabled(false) sets DISABLE and the WIFI_STATE_CHANGED_ACTION branch reports
     * completion, while a failed call notifies nobody.
     */
    public void disableWLAN() {
        Utils.writeLog(TAG + " disableWLAN()");
        if (mWifiManager.isWifiEnabled()) {
            synchronized (state) {
                if (state != OperationState.DISABLE) {
                    if (mWifiManager.setWifiEnabled(false)) {
                        state = OperationState.DISABLE;
                    }
                }
            }
        } else {
            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
            for (int i = 0; i < obs.length; i++) {
                WLANObserver o = obs[i];
                o.onWLANDisabled();
            }
        }
    }

    /**
     * 接收系统WiFi相关事件
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only when state names the operation it completes, so system events
            // arriving while idle or during another operation are ignored.
            String action = intent.getAction();
            Log.i(TAG, "receiver action=" + action + " state=" + state);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) { // 连接状态变化事件
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi network changes count; other network types fall through.
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    synchronized (state) {
                        // A connection arriving during a pending scan also ends the scan: state
                        // becomes NONE, so the later scan results and scan timeout for it are
                        // ignored.
                        if (state == OperationState.CONNECT || state == OperationState.SCAN) {
                            if (info.getState() == NetworkInfo.State.CONNECTED) { // 连接成功
                                // 取消定时器
                                if (connectTimer != null) {
                                    am.cancel(connectTimer);
                                }
                                // State is cleared before notifying, so an observer that calls
                                // connect or scan from its callback is not turned away by the old
                                // CONNECT or SCAN value.
                                String connected = WLANUtils.getConnectedAP(mConnectManager, mWifiManager);
                                state = OperationState.NONE;
                                // If the system joined a network other than connectTo, observers
                                // get REASON_CONNECT_OTHER_SSID for connectTo.
                                if (connected != null && connected.equals(connectTo)) {// 连接成功
                                    WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                    for (int i = 0; i < obs.length; i++) {
                                        WLANObserver o = obs[i];
                                        o.onWLANConnected(connectTo);
                                    }
                                } else { // 连接失败
                                    WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                    for (int i = 0; i < obs.length; i++) {
                                        WLANObserver o = obs[i];
                                        o.onWLANConnectFailed(connectTo, REASON_CONNECT_OTHER_SSID);
                                    }
                                }
                            } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {// 连接断开事件

                            }
                        }
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The live WifiManager state is read rather than the intent extras; intermediate
                // states such as enabling or disabling match neither branch and are skipped.
                if (mWifiManager.isWifiEnabled()) {
                    synchronized (state) {
                        if (state == OperationState.ENABLE) {
                            state = OperationState.NONE;
                            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                            for (int i = 0; i < obs.length; i++) {
                                WLANObserver o = obs[i];
                                o.onWLANEnabled();
                            }
                        }
                    }
                } else if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    synchronized (state) {
                        if (state == OperationState.DISABLE) {
                            state = OperationState.NONE;
                            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                            for (int i = 0; i < obs.length; i++) {
                                WLANObserver o = obs[i];
                                o.onWLANDisabled();
                            }
                        }
                    }
                }
            } else if (action.equals(ACTION_CONNECT_TIMEOUT)) {
                synchronized (state) {
                    // 检查状态
                    if (state == OperationState.CONNECT) {
                        // State is cleared first, then the real connection is re-checked, so a
                        // connection whose broadcast never arrived is still reported as success.
                        state = OperationState.NONE;
                        // 检查wifi状态
                        if (mWifiManager.isWifiEnabled()) {
                            if (!WLANUtils.isAPConnected(mConnectManager, mWifiManager, connectTo)) { // 没有连接到connectTo
                                WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                for (int i = 0; i < obs.length; i++) {
                                    WLANObserver o = obs[i];
                                    o.onWLANConnectFailed(connectTo, REASON_CONNECT_TIMEOUT);
                                }
                            } else {
                                WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                for (int i = 0; i < obs.length; i++) {
                                    WLANObserver o = obs[i];
                                    o.onWLANConnected(connectTo);
                                }
                            }
                        } else {
                            WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                            for (int i = 0; i < obs.length; i++) {
                                WLANObserver o = obs[i];
                                o.onWLANConnectFailed(connectTo, REASON_WLAN_DISABLED);
                            }
                        }
                    }
                }
            } else if (action.equals(ACTION_SCAN_TIMEOUT)) {
                synchronized (state) {
                    // 检查状态
                    if (state == OperationState.SCAN) {
                        // A timeout ends the cycle without retrying: cached results, if any, go to
                        // onScanFinished, and an empty or null list goes to onScanFailed.
                        Log.i(TAG, "scan timeout scanTimes=" + scanTimes);
                        scanTimes = 0;
                        state = OperationState.NONE;
                        List<ScanResult> results = mWifiManager.getScanResults();
                        Log.i(TAG, "scan timeout ScanResult size=" + (results != null ? results.size() : "null"));
                        Utils.writeLog("scan timeout ScanResult size=" + (results != null ? results.size() : "null"));
                        WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                        for (int i = 0; i < obs.length; i++) {
                            WLANObserver o = obs[i];
                            if (results != null && results.size() > 0) {
                                o.onScanFinished(results);
                            } else {
                                o.onScanFailed();
                            }
                        }
                    }
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                synchronized (state) {
                    if (state == OperationState.SCAN) {
                        // 取消定时器
                        am.cancel(scanTimer);
                        List<ScanResult> results = mWifiManager.getScanResults();
                        if (results != null && results.size() > 0) { // 搜索到WiFi
                            // Example with DEFAULT_SCAN_RETRYTIME 1: the first results lack the
                            // hard-coded SSID and the second hard-coded SSID is not connected, so
                            // scanTimes becomes 1 and a second scan starts; on the next results 1
                            // < 1 fails and observers get those results whatever they hold.
                            if (scanTimes < DEFAULT_SCAN_RETRYTIME
                                    && WLANUtils.isAPFound(results, "CMCC") == null
                                    && !WLANUtils.isAPConnected(mConnectManager, mWifiManager, "CMCC-EASY")) {
                                // re-scan
                                scanTimes++;
                                Log.i(TAG, "CMCC not found, re-scan! scanTimes=" + scanTimes);
                                // scan() only starts a new scan when not already scanning
                                state = OperationState.NONE;
                                scan();
                            } else {
                                Log.i(TAG, "scan finish, notify! scanTimes=" + scanTimes);
                                scanTimes = 0;
                                state = OperationState.NONE;
                                WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                for (int i = 0; i < obs.length; i++) {
                                    WLANObserver o = obs[i];
                                    o.onScanFinished(results);
                                }
                            }
                        } else {
                            // Empty or null results get the same single retry before observers
                            // receive onScanFailed.
                            if (scanTimes < DEFAULT_SCAN_RETRYTIME) {
                                Log.i(TAG, "scan results is null, re-scan! " + scanTimes);
                                scanTimes++;
                                // scan() only starts a new scan when not already scanning
                                state = OperationState.NONE;
                                scan();
                            } else {
                                Log.i(TAG, "scan results is null, notify, no more re-scan!");
                                scanTimes = 0;
                                state = OperationState.NONE;
                                WLANObserver[] obs = observers.toArray(new WLANObserver[observers.size()]);
                                for (int i = 0; i < obs.length; i++) {
                                    WLANObserver o = obs[i];
                                    o.onScanFailed();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Schedules a one-shot RTC_WAKEUP alarm that broadcasts action at now plus seconds (15 gives
     * 15 000 ms ahead) and returns its PendingIntent; with request code 0 and flags 0, calls for
     * the same action match, so a new alarm replaces the old one and cancel removes it.
     */
    private PendingIntent setTimer(String action, int seconds) {
        // 设置定时器
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        return pi;
    }
}
