/*
 * Decides whether a usable network named Constant.CMCC is present for the caller's location and
 * reports the answer through a DetectCallback; the "app" or "system" source picks which callback
 * method is used. detectCMCC is the entry point. With Wi-Fi on, it checks the current connection
 * or starts a scan. With Wi-Fi off, it looks up the cell in the database and turns Wi-Fi on only
 * if a network is recorded nearby. Outcomes arrive through detectwlanListener and end in notifyNow
 * or ignoreNow, which detach the observer and report. wlanChanged remembers that this class turned
 * Wi-Fi on, so a negative result turns it off again.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.event.DetectCallback;
import com.zentezo.g3wlan.client.smart.utils.Utils;
import com.zentezo.g3wlan.client.smart.utils.WLANUtils;

import java.util.List;

public class DetectHandler {
    private final String TAG = "DetectHandler";
    private WifiManager mWifiManager;
    private ConnectivityManager mConManager;
    private WLANObserver observer;
    private WLANOperator wlanOperator;
    private DBOperation dbOperation;
    /**
     * Set only when detectCMCC turned Wi-Fi on; notifyNow passes it to the callback, and negative
     * listener outcomes clear it.
     */
    private boolean wlanChanged;
    private boolean isCMCCPhone;
    private Location location;
    private DetectCallback callback;
    private int wifiRssiPoint = Config.SIGNAL_LEVEL;
    private Boolean working = false;
    /**
     * Only "app" and "system" produce callbacks; any other value ends a request without one. It
     * must not be null, since every path calls equals on it.
     */
    private String toggledFrom = "";

    public DetectHandler(Context context) {
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mConManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wlanOperator = WLANOperator.getInstance(context);
        dbOperation = new DBOperation(new DbKit(context));
        isCMCCPhone = Utils.isCMCCPhone();
        // Read once at construction, so a later change to the preference needs a new instance.
        wifiRssiPoint = Utils.getPreferenceInt(context, Constant.WIFI_RSSI_POINT, Config.SIGNAL_LEVEL);
    }

    /**
     * A connected SSID decides at once, and only an exact Constant.CMCC counts as found here. With
     * no connection, the observer is registered before scanning so that the scan result reaches
     * detectwlanListener.
     */
    private void checkWLANState(String from) {
        String ssid = WLANUtils.getConnectedAP(mConManager, mWifiManager);
        if (ssid != null) {
            if (Constant.CMCC.equals(ssid)) {
                notifyNow();
            } else {
                ignoreNow();
            }
        } else {
            observer = new WLANObserver(detectwlanListener);
            wlanOperator.addObserver(observer);
            wlanOperator.scan();
        }
    }

    /**
     * Clears wlanChanged so that a later negative result won't turn Wi-Fi off.
     */
    public void resetWifiState() {
        wlanChanged = false;
    }

    /**
     * Stores the callback, source and location in fields that the listener, notifyNow and
     * ignoreNow read later. A second call before the first finishes overwrites them.
     */
    public void detectCMCC(Location currentLocation, String from,
                           DetectCallback callback) {
        Log.i(TAG, "detectCMCC from " + from);
        Utils.writeLog("detectCMCC from " + from);

        this.callback = callback;
        toggledFrom = from;
        location = currentLocation;
        if (mWifiManager.isWifiEnabled()) {
            checkWLANState(toggledFrom);
        } else {
            // A phone flagged by Utils.isCMCCPhone with Wi-Fi off returns with no callback at all.
            if (isCMCCPhone) {
                Log.i(TAG, "wlan disabled, cmcc phone, gave up!");
                Utils.writeLog("wlan disabled, cmcc phone, gave up!");
                return;
            }
            Log.i(TAG, "WLAN disabled");
            // Without a location no cell can be looked up, so the request ends as "no record".
            if (currentLocation == null) {
                Log.i(TAG, "currentLocation is null!");
                Utils.writeLog("currentLocation is null!");
                if (toggledFrom.equals("system")) {
                    working = false;
                    callback.noRecordSystem();
                } else if (toggledFrom.equals("app")) {
                    working = false;
                    callback.noRecordApp();
                }
                return;
            }
            // A nearby record turns Wi-Fi on and waits for the listener. wlanChanged is set before
            // enableWLAN so that any outcome can turn Wi-Fi back off.
            boolean locationExist = checkCellLocation(currentLocation);
            if (locationExist) {
                Log.i(TAG, currentLocation.toString() + " is found!");
                Utils.writeLog(currentLocation.toString() + " is found!");
                observer = new WLANObserver(detectwlanListener);
                wlanOperator.addObserver(observer);
                wlanChanged = true;
                wlanOperator.enableWLAN();
                return;
            } else {
                Log.i(TAG, currentLocation.toString() + " is not found!");
            }
            Log.i(TAG, "noRecord from " + toggledFrom);
            Utils.writeLog("noRecord from " + toggledFrom);
            if (toggledFrom.equals("system")) {
                working = false;
                callback.noRecordSystem();
            } else if (toggledFrom.equals("app")) {
                working = false;
                callback.noRecordApp();
            }
        }

    }

    private boolean checkCellLocation(Location currentLocation) {
        return dbOperation.isWlanExistNearby(currentLocation);
    }

    /**
     * Adds the cell as local only when no network is yet known nearby, then tells the callback
     * whether this handler switched Wi-Fi on.
     */
    private void notifyNow() {
        Log.i(TAG, "notifyNow from " + toggledFrom);
        Utils.writeLog("notifyNow from " + toggledFrom);
        if (observer != null) {
            wlanOperator.removeObserver(observer);
        }
        if (location != null && !checkCellLocation(location)) {
            dbOperation.addLocalCell(location);
        }
        if (toggledFrom.equals("app")) {
            callback.notifyApp(wlanChanged);
        } else if (toggledFrom.equals("system")) {
            callback.notifySystem(wlanChanged);
        }
        working = false;
    }

    /**
     * Inactive cells are recorded only for "app" requests, and only when no network is known
     * nearby.
     */
    private void ignoreNow() {
        Log.i(TAG, "ignoreNow from " + toggledFrom);
        Utils.writeLog("ignoreNow from " + toggledFrom);
        if (observer != null) {
            wlanOperator.removeObserver(observer);
        }
        if (toggledFrom.equals("app")) {
            callback.notFoundApp();
            if (location != null && !dbOperation.isWlanExistNearby(location)) {
                dbOperation.addInactiveCell(location);
            }
        } else if (toggledFrom.equals("system")) {
            callback.notFoundSystem();
        }
        working = false;
    }

    private WLANObserver.WLANOperatorListener detectwlanListener = new WLANObserver.WLANOperatorListener() {

        @Override
        public void onWLANConnect(String ssid) {

            if (!Constant.CMCC.equals(ssid)&&!Constant.CMCC_EASY.equals(ssid)) {
                if (wlanChanged) {
                    wlanChanged = false;
                    wlanOperator.disableWLAN();
                }
                ignoreNow();
            } else {
                if (location != null) {
                    dbOperation.addLocalCell(location);
                }
                notifyNow();
            }

        }

        @Override
        public void onWLANConnectFailed(String ssid, int reason) {

        }

        @Override
        public void onWLANFailed() {
            // Clears wlanChanged without turning Wi-Fi off, then reports not found.
            wlanChanged = false;
            ignoreNow();
        }

        @Override
        public void onScanFinished(List<ScanResult> results) {

            Log.i(TAG, "onScanFinished size="
                    + (results != null ? results.size() : "0"));
            Utils.writeLog("onScanFinished size="
                    + (results != null ? results.size() : "0"));
            String conectedssid = WLANUtils.getConnectedAP(mConManager,
                    mWifiManager);
            boolean isConnected = false;
            if (Constant.CMCC.equals(conectedssid) || Constant.CMCC_EASY.equals(conectedssid)) {
                isConnected = true;
            }


            ScanResult scanResult = WLANUtils.isAPFound(results, Constant.CMCC);
            if (isConnected
                    || (scanResult != null && WLANUtils.isSignalWell(scanResult,
                    wifiRssiPoint))) {
                if (location != null) {
                    dbOperation.addLocalCell(location);
                }

                notifyNow();
            } else {
                Log.i(TAG, "onScanFinished CMCC not found!");
                Utils.writeLog("onScanFinished CMCC not found!");
                // Turns Wi-Fi off only if detectCMCC turned it on, and clears the flag so that it
                // happens once.
                if (wlanChanged) {
                    wlanChanged = false;
                    wlanOperator.disableWLAN();
                }
                ignoreNow();
            }
        }

        @Override
        public void onScanFailed() {
            List<ScanResult> results = mWifiManager.getScanResults();

            Log.i(TAG, "onScanFailed " + (results != null ? results.size() : "0"));
            Utils.writeLog("onScanFailed " + (results != null ? results.size() : "0"));
            String conectedssid = WLANUtils.getConnectedAP(mConManager,
                    mWifiManager);
            boolean isConnected = false;
            if (Constant.CMCC.equals(conectedssid) || Constant.CMCC_EASY.equals(conectedssid)) {
                isConnected = true;
            }

            ScanResult scanResult = WLANUtils.isAPFound(results, Constant.CMCC);
            if (isConnected
                    || (scanResult != null && WLANUtils.isSignalWell(scanResult,
                    wifiRssiPoint))) {
                if (location != null) {
                    dbOperation.addLocalCell(location);
                }
                notifyNow();
            } else {
                Log.i(TAG, "onScanFailed CMCC not found!");
                Utils.writeLog("onScanFailed CMCC not found!");
                if (wlanChanged) {
                    wlanChanged = false;
                    wlanOperator.disableWLAN();
                }
                ignoreNow();
            }
        }

    };


}
