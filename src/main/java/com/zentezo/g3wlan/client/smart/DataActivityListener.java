/*
 * Watches mobile data activity reported by telephony and decides when the foreground app has used
 * enough traffic over a cmnet, cmmm or cmwap connection to ask the callback to toggle data. Each
 * active-traffic event reads the total out and in counters from Utils.getNetStat and adds the
 * growth since the last read to running totals for the current foreground process. Those totals
 * restart when the process changes or the launcher comes to the front. System, white-listed and
 * SDK-listed packages are skipped. A sensitive package triggers the callback at once; any other
 * package triggers it only after crossing the APP_FLOW_POINT threshold, and only if it holds the
 * INTERNET permission.
 */
package com.zentezo.g3wlan.client.smart;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.db.DBOperation;
import com.zentezo.g3wlan.client.smart.db.DbKit;
import com.zentezo.g3wlan.client.smart.event.DataActivityCallback;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;
import com.zentezo.g3wlan.client.smart.utils.PackageUtils;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;


public class DataActivityListener extends PhoneStateListener {

    private final String TAG = "DataActivityListener";
    private G3WLANService mContext;
    private ActivityManager am;
    private PackageManager pm;
    private DataActivityCallback callback;

    /**
     * Running totals for the process of lastComponent. resetDelta zeroes them whenever the watched
     * process changes or the launcher is seen.
     */
    private long deltaIn = 0L;
    private long deltaOut = 0L;
    /**
     * Last counter readings (index 0 out, index 1 in). caculateDelta only ever raises them, so
     * after a counter drop no delta is counted until the counter climbs past the old reading.
     */
    private long allIn;
    private long allOut;
    private ComponentName lastComponent;
    private DBOperation db;
    private PackageUtils packageUtils;

    /**
     * Reads a counter baseline first, so the first caculateDelta sees only traffic after
     * construction. checkLauncher tolerates a null callback, but onDataActivity and notifyCallback
     * call it directly, so a non-null callback is required once events arrive.
     */
    public DataActivityListener(G3WLANService context, List<String> packages,
                                DataActivityCallback callback) {
        Vector<Long> vector = Utils.getNetStat();
        allOut = vector.get(0);
        allIn = vector.get(1);
        mContext = context;
        this.callback = callback;
        am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        pm = mContext.getPackageManager();
        db = new DBOperation(new DbKit(mContext));
        // The first launcher poll runs later on the handler's thread, so the callback gets its
        // first reset once the launcher is in front.
        mHandler.post(checkLauncher);
        packageUtils = PackageUtils.getInstance(context);
    }

    /**
     * True while a checkLauncher poll is scheduled. notifyCallback checks it so that repeated
     * notifications share one polling chain instead of starting several.
     */
    private boolean checkFlag;
    /**
     * 10 * 1000 ms, so the launcher is polled every ten seconds.
     */
    private static final long INTERVAL = 10 * 1000L;
    /**
     * Bound to the Looper of the thread that constructs the listener, so that thread must have
     * one; all polls run there.
     */
    private Handler mHandler = new Handler();
    // Polls until the launcher is in front, then resets the callback.
    private Runnable checkLauncher = new Runnable() {
        // A null foreground component counts as not the launcher, so polling continues.
        public void run() {
            ComponentName cn = PackageUtils.getCurrentComponent(am);
            if (cn != null && PackageUtils.isLauncher(pm, cn)) {
                if (callback != null) {
                    callback.reset();
                }
                checkFlag = false;
            } else {
                checkFlag = true;
                mHandler.postDelayed(checkLauncher, INTERVAL);
            }
        }
    };

    /**
     * Reports lastComponent, which onDataActivity sets before calling. The message goes out
     * prefixed with "toggleData ". A new launcher poll starts only if none is pending.
     */
    private void notifyCallback(String message) {
        Log.i(TAG, "===========toggleData " + message);
        Utils.writeLog("===========toggleData " + message);
        callback.toggleData(lastComponent, "toggleData " + message);
        if (!checkFlag) {
            checkFlag = true;
            mHandler.post(checkLauncher);
        }
    }

    private void resetDelta() {
        deltaOut = 0L;
        deltaIn = 0L;
    }

    // Traffic (out, in) since the previous call; counters that drop or read 0 give no delta.
    private long[] caculateDelta() {
        long[] delta = new long[2];
        Vector<Long> vector = Utils.getNetStat();
        long tempAllOut = vector.get(0);
        long tempAllIn = vector.get(1);
        // A zero reading is treated as unavailable. For example, with allOut 5000, a reading of
        // 7000 gives delta 2000 and a new baseline of 7000, while a reading of 4000 gives 0 and
        // keeps 5000.
        if (tempAllOut != 0 && tempAllOut > allOut) {
            delta[0] = tempAllOut - allOut;
            allOut = tempAllOut;
        }
        if (tempAllIn != 0 && tempAllIn > allIn) {
            delta[1] = tempAllIn - allIn;
            allIn = tempAllIn;
        }
        return delta;
    }

    @Override
    public void onDataActivity(int direction) {
        super.onDataActivity(direction);
        // Read on every event, so changing the preference takes effect without re-registering the
        // listener.
        boolean enable = Utils.getDefaultPreferenceBoolean(mContext,
                Constant.PREF_AUTO_CHECK);
        if (enable) {
            String message = "";
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                case TelephonyManager.DATA_ACTIVITY_OUT:
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager
                            .getActiveNetworkInfo();
                    // With no active network, caculateDelta is not called and the baselines stay
                    // put, so the next counted delta also includes this event's traffic.
                    if (networkInfo == null) {
                        Utils.writeLog("getActiveNetworkInfo is null!");
                        break;
                    }
                    Utils.writeLog("netWrokInfo.getType: "
                            + networkInfo.getType());
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        String extra = networkInfo.getExtraInfo();
                        Log.i(TAG, "extra=" + (extra != null ? extra : "null"));
                        Utils.writeLog("extra="
                                + (extra != null ? extra : "null"));
                        // Only these three extra-info values, compared case-insensitively, are
                        // watched. Any other APN, or a non-mobile network, leaves both the totals
                        // and the baselines untouched.
                        if (extra != null
                                && (extra.equalsIgnoreCase("cmnet")
                                || extra.equalsIgnoreCase("cmmm") || extra
                                .equalsIgnoreCase("cmwap"))) {
                            ComponentName cn = PackageUtils
                                    .getCurrentComponent(am);
                            Log.i(TAG, "current: " + cn);
                            Utils.writeLog("current: " + cn);
                            if (cn != null) {
                                // The delta is taken before the launcher and package checks.
                                // Traffic seen while the launcher, an ignored package or an SDK
                                // package is in front therefore moves the baselines forward but is
                                // never added to a total.
                                long[] delta = caculateDelta();
                                if (PackageUtils.isLauncher(pm, cn)) {
                                    Utils.writeLog("Is Home, do not watch");
                                    lastComponent = null;
                                    resetDelta();
                                    callback.reset();
                                    break;
                                }
                                String pkgName = cn.getPackageName();
                                // Breaking here leaves lastComponent and its totals as they were,
                                // so traffic from the previous app keeps counting once it is back
                                // in front.
                                if (isIgnorePackage(pkgName)) {
                                    break;
                                }

                                if (isSdkPackage(pkgName)) {
                                    break;
                                }

                                // The totals restart when a different process comes to the front.
                                // For example, if process A holds Out=3000 and a component of
                                // process B is now shown, lastComponent becomes B and this event's
                                // delta is B's first addition.
                                if (lastComponent == null
                                        || (lastComponent != null && !Utils
                                        .isSameProcess(cn, lastComponent))) {
                                    Utils.writeLog("set current running "
                                            + "component, start watch data "
                                            + "traffic");
                                    lastComponent = cn;
                                    resetDelta();
                                }
                                deltaOut += delta[0];
                                deltaIn += delta[1];
                                // For example, totals of 2000 out and 500 in give the message
                                // "Out=2000In=500".
                                message += "Out=" + deltaOut + "In=" + deltaIn;
                                boolean isSensitive = packageUtils
                                        .isSensitivePackage(lastComponent
                                                .getPackageName());
                                Utils.writeLog("isSensitivePackage: "
                                        + isSensitive);
                                Utils.writeLog("deltaIn + deltaOut: " + message);
                                // A sensitive package notifies on every active-traffic event,
                                // whatever its size. The totals are not reset after notifying, so
                                // once a package passes the threshold, each later event notifies
                                // again until the process changes.
                                if (isSensitive) {
                                    notifyCallback(message);
                                    break;
                                } else if (deltaIn + deltaOut >= Utils
                                        .getPreferenceInt(mContext,
                                                Constant.APP_FLOW_POINT, Config.DATA_DELTA)
                                        && PackageUtils.checkPermission(pm,
                                        lastComponent.getPackageName(),
                                        permission.INTERNET)) {
                                    notifyCallback(message);
                                }
                            }
                        }
                    }
                    break;
                // Sets lastComponent without touching the counter baselines; a different process
                // restarts the totals.
                case TelephonyManager.DATA_ACTIVITY_NONE:
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    message += " no traffic";
                    ComponentName cn = PackageUtils.getCurrentComponent(am);
                    if (cn != null) {
                        // The launcher always resets the callback. If lastComponent is null, the
                        // launcher itself is stored as lastComponent; otherwise lastComponent is
                        // cleared. So two launcher events in a row first clear it and then store
                        // the launcher.
                        if (PackageUtils.isLauncher(pm, cn)) {
                            callback.reset();
                        }
                        if (!PackageUtils.isLauncher(pm, cn)
                                || lastComponent == null) {
                            if (lastComponent == null || !Utils.isSameProcess(cn, lastComponent)) {
                                resetDelta();
                            }
                            lastComponent = cn;
                        } else {
                            lastComponent = null;
                            break;
                        }
                    }
                // Reached by fall-through from the no-traffic branch when it doesn't break, and
                // only ends the switch.
                default:
                    break;
            }
        }
    }

    /**
     * True for a system package, or for a package with at least one white-list row; a null or
     * empty list means it is not white-listed. The system check runs first, so the database is not
     * queried for system packages.
     */
    private boolean isIgnorePackage(String packageName) {
        boolean flag = false;

        if (packageUtils.isSystemPackage(packageName)) {
            Log.i(TAG, packageName + ", ignore.");
            Utils.writeLog(packageName + ", ignore.");
            return true;
        }

        List<ShortcutInfo> whiteList = db
                .queryWhiteListsByPackageName(packageName);
        if (whiteList != null && whiteList.size() > 0) {
            Log.i(TAG, packageName + " in white list, ignore.");
            Utils.writeLog(packageName + " in white list, ignore.");
            return true;
        }

        return flag;
    }

    /**
     * Scans the service's package name set for an exact match and stops at the first one; the set
     * must not be null.
     */
    private boolean isSdkPackage(String packageName) {
        boolean flag = false;

        Set<String> packageNameSet = mContext.getPackageNameSet();

        Iterator<String> iterator = packageNameSet.iterator();
        while (iterator.hasNext()) {
            String sdkPackageName = iterator.next();

            if (packageName.equals(sdkPackageName)) {
                Log.i(TAG, packageName + " in sdk packageName, ignore.");
                Utils.writeLog(packageName + "in sdk packageName, ignore.");
                flag = true;
                break;
            }
        }

        return flag;
    }
}
