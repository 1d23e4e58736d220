/*
 * Wraps Android's WifiManager and ConnectivityManager in static helpers that join a network by
 * SSID, switch Wi-Fi on, and report the current connection, signal and traffic counters. connect
 * drives the main path: it checks the current link through getConnectedAP, looks the SSID up in
 * the scan results and the saved configurations, then either raises an existing configuration's
 * priority or adds a new one before enabling it. SSIDs move between the quoted platform form and
 * plain form through getHumanReadableSsid and convertToQuotedString. Hidden platform members are
 * reached by reflection, and each reflective lookup falls back to null, a default value or -1 when
 * it fails.
 */
package com.zentezo.g3wlan.client.smart.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WLANUtils {
    private static final String TAG = "WLANUtils";

    public static final int WEP_PASSWORD_AUTO = 0;
    public static final int WEP_PASSWORD_ASCII = 1;
    public static final int WEP_PASSWORD_HEX = 2;
    private static final int DEFAULT_WIFI_AP_STATE_ENABLING = 2;
    private static final int DEFAULT_WIFI_AP_STATE_ENABLED = 3;

    /**
     * Negative values mean connect made no attempt; CONNECT_OK means the SSID was already joined,
     * and CONNECT_START means a join was requested but has not completed.
     */
    public static final int CONNECT_NOT_FOUND = -1;
    public static final int CONNECT_SCAN_UNAVAILABLE = -2;
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_START = 2;
    public static final int CONNECT_OTHER_SSID = 3;

    /**
     * Security labels; WEP, PSK and EAP are matched as substrings of ScanResult.capabilities, and
     * OPEN is the fallback when none of them appears.
     */
    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String PSK = "PSK";
    private static final String EAP = "EAP";

    public static int connect(ConnectivityManager cm, WifiManager wfm, String ssid) {

        // Stays CONNECT_START whenever a network is enabled or added, since enableNetwork only
        // starts an asynchronous join; the result does not reflect whether addNetwork succeeded.
        int connectStatus = CONNECT_START;
        /* is already connected? */
        String connectedAP = getConnectedAP(cm, wfm);
        // getConnectedAP returns the unquoted SSID, so it compares directly with the caller's
        // plain ssid.
        if (connectedAP != null && connectedAP.equals(ssid)) {
            return CONNECT_OK;
        }

        // This SSID is joined without consulting scan results: the saved configuration is reused
        // if present, otherwise a hidden-SSID configuration is added, and CONNECT_START is
        // returned either way.
        if (ssid.equals("CMCC-EASY")) {
            /* cmcc-easy */
            WifiConfiguration exsitingConfig = getConfigBySsid(wfm, "CMCC-EASY");
            if (exsitingConfig != null) {
                Log.i(TAG, "enableNetwork CMCC-EASY");
                int maxPriority = getMaxPriority(wfm);
                // Raising the priority above every other saved network makes this one preferred;
                // e.g. priorities 3, 7 and 5 give a maximum of 7, so a config at 3 becomes 8,
                // while one already at 7 is left as it is.
                if (exsitingConfig.priority < maxPriority) {
                    exsitingConfig.priority = ++maxPriority;
                    wfm.updateNetwork(exsitingConfig);
                }
                wfm.saveConfiguration();
                int netId = exsitingConfig.networkId;
                // Passing true to enableNetwork disables the other configured networks so the
                // device associates with this one.
                wfm.enableNetwork(netId, true);
            } else {
                WifiConfiguration wfc = Utils.transScanResult2WifiConfig("CMCC-EASY");
                // hiddenSSID makes the platform probe for the network by name, so it can be joined
                // even when it does not broadcast.
                wfc.hiddenSSID = true;
                int maxPriority = getMaxPriority(wfm) + 1;
                wfc.priority = maxPriority;
                int netId = wfm.addNetwork(wfc);
                Log.i(TAG, "addNetwork CMCC-EASY");
                Log.i(TAG, "networkId: " + netId);
                // addNetwork returns -1 on failure; in that case nothing is enabled or saved.
                if (netId != -1) {
                    wfm.enableNetwork(netId, true);
                    wfm.saveConfiguration();
                }
            }
            return CONNECT_START;
        }

        List<ScanResult> lsr = wfm.getScanResults();
        ScanResult sr = null;
        if (lsr != null) {
            // Scans from the end of the list, so when several results share the SSID the last one
            // listed is used; scan SSIDs are trimmed before comparison, the caller's ssid is not.
            for (int i = lsr.size() - 1; i >= 0; i--) {
                ScanResult tmp = lsr.get(i);
                if (!TextUtils.isEmpty(tmp.SSID) && ssid.equals(tmp.SSID.trim())) {
                    sr = tmp;
                    break;
                }
            }
            if (sr != null) {
                WifiConfiguration exsitingConfig = null;
                // find the WifiConfiguration by ssid
                List<WifiConfiguration> lwfi = wfm.getConfiguredNetworks();

                // Saved SSIDs may be stored quoted, so each is unquoted before comparing; this is
                // the same lookup getConfigBySsid performs.
                for (WifiConfiguration w : lwfi) {
                    String tmp = getHumanReadableSsid(w.SSID);
                    if (ssid.equals(tmp)) {
                        exsitingConfig = w;
                        break;
                    }
                }
                if (exsitingConfig != null) {
                    Log.i(TAG, "enableNetwork " + ssid);
                    int maxPriority = getMaxPriority(wfm);
                    // Unlike the special-cased branch above, the configuration is saved here only
                    // when its priority had to be raised.
                    if (exsitingConfig.priority < maxPriority) {
                        exsitingConfig.priority = ++maxPriority;
                        wfm.updateNetwork(exsitingConfig);
                        wfm.saveConfiguration();
                    }
                    int netId = exsitingConfig.networkId;
                    wfm.enableNetwork(netId, true);
                } else {
                    // No saved configuration exists, so a new one is built from the scan result
                    // through Utils and given a priority one above the current maximum.
                    WifiConfiguration wc = Utils.transScanResult2WifiConfig(sr);
                    int maxPriority = getMaxPriority(wfm) + 1;
                    wc.priority = maxPriority;
                    int netId = wfm.addNetwork(wc);
                    Log.i(TAG, "addNetwork " + ssid);
                    if (netId != -1) {
                        wfm.enableNetwork(netId, true);
                        wfm.saveConfiguration();
                    }
                }
            } else {
                // The SSID is absent from the latest scan, so nothing is configured and the caller
                // gets CONNECT_NOT_FOUND.
                connectStatus = CONNECT_NOT_FOUND;
            }
        } else {
            // getScanResults returned null, so no lookup is possible.
            connectStatus = CONNECT_SCAN_UNAVAILABLE;
        }
        return connectStatus;
    }

    /**
     * Before requesting Wi-Fi on, reads the hotspot state through the hidden getWifiApState; if
     * the access point is enabling or enabled, it is switched off with setWifiApEnabled(null,
     * false). Reflection failures are printed and skipped, and the returned value is only that of
     * setWifiEnabled(true).
     */
    public static boolean enableWLAN(WifiManager mWifiManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Log.i(TAG, "SDK target " + Build.VERSION.SDK_INT);
            Method wifiMethod = getWifiMethod(mWifiManager, "getWifiApState");
            if (wifiMethod != null) {
                try {
                    Log.i(TAG, "getWifiApState");
                    Object obj = wifiMethod.invoke(mWifiManager);
                    if (obj != null) {
                        // The state constants are read from WifiManager at run time and fall back
                        // to 2 and 3 when the field cannot be read.
                        int internalEnabling = getWifiStaticFieldInt(
                                "WIFI_AP_STATE_ENABLING",
                                DEFAULT_WIFI_AP_STATE_ENABLING);
                        int internalEnabled = getWifiStaticFieldInt(
                                "WIFI_AP_STATE_ENABLED",
                                DEFAULT_WIFI_AP_STATE_ENABLED);
                        // The hidden method returns a boxed int, which is unboxed here for
                        // comparison with both state constants.
                        int wifiApState = (Integer) obj;
                        Log.i(TAG, "WifiApState is " + wifiApState);
                        if (wifiApState == internalEnabling
                                || wifiApState == internalEnabled) {
                            Method method = getWifiMethod(mWifiManager,
                                    "setWifiApEnabled");
                            if (method != null) {
                                Log.i(TAG, "setWifiApEnabled false");
                                method.invoke(mWifiManager, null, false);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return mWifiManager.setWifiEnabled(true);
    }

    /**
     * Searches only methods declared by the runtime class of wifiManager and returns the first
     * whose name matches, ignoring parameter types; null means no such method was found.
     */
    private static Method getWifiMethod(WifiManager wifiManager,
            String desiredMethodName) {
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        Method method = null;
        for (Method m : wmMethods) {
            if (m.getName().equals(desiredMethodName)) {
                method = m;
                break;
            }
        }
        return method;
    }

    /**
     * Formatter.formatIpAddress reads the int as the little-endian address WifiInfo reports; null
     * comes back only when there is no WifiInfo.
     */
    public static String getWifiIp(WifiManager mWifiManager) {
        String ip = null;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            int ipAddress = wifiInfo.getIpAddress();
            ip = Formatter.formatIpAddress(ipAddress);
        }
        return ip;
    }

    /**
     * Reads a static int field of WifiManager by reflection; getInt(null) works because the field
     * is static, and any lookup or access failure leaves defaultInt as the result.
     */
    private static int getWifiStaticFieldInt(String fildName, int defaultInt) {
        int constInt = defaultInt;
        try {
            Field wifiEnablingField = WifiManager.class
                    .getDeclaredField(fildName);
            if (wifiEnablingField != null) {
                constInt = wifiEnablingField.getInt(null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return constInt;
    }

    /**
     * convert the quoted "ssid" to ssid
     */
    public static String getHumanReadableSsid(String ssid) {
        String humanRS = "";
        // Null or empty input yields the empty string.
        if (TextUtils.isEmpty(ssid)) {
            return humanRS;
        }
        int ssidLength = ssid.length() - 1;
        // Strips only when both ends are quote characters; e.g. "Home" in quotes becomes Home,
        // while Home, or Home with a single leading quote, is returned unchanged.
        if (ssid.charAt(0) == '"' && ssid.charAt(ssidLength) == '"') {
            /* is quato, cutoff the first(") and last char(") */
            humanRS = ssid.substring(1, ssidLength);
        } else {
            humanRS = ssid;
        }
        return humanRS;
    }

    /**
     * Returns the first saved configuration whose unquoted SSID equals searchingSsid, or null when
     * none matches or the platform returns no list.
     */
    public static WifiConfiguration getConfigBySsid(WifiManager wfm,
            String searchingSsid) {
        List<WifiConfiguration> lwfi = wfm.getConfiguredNetworks();
        if (lwfi != null) {
            for (WifiConfiguration w : lwfi) {
                String tmp = getHumanReadableSsid(w.SSID);
                Log.i(TAG, "configed AP:" + tmp);
                if (searchingSsid.equals(tmp)) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Returns the highest priority among saved configurations, or 0 when the list is null or empty
     * or every priority is at most 0; callers add one to place a network above all others.
     */
    public static int getMaxPriority(WifiManager wfm) {
        final List<WifiConfiguration> configurations = wfm
                .getConfiguredNetworks();
        int maxPriority = 0;

        if (configurations != null) {
            for (WifiConfiguration wc : configurations) {
                System.out.println(wc.SSID + " priority=" + wc.priority);
                if (maxPriority < wc.priority) {
                    maxPriority = wc.priority;
                }
            }
        }

        return maxPriority;
    }

    /**
     * Trims the unquoted connected SSID before comparing; false when Wi-Fi is not connected.
     */
    public static boolean isAPConnected(ConnectivityManager mConnectivityManager, WifiManager mWifiManager, String ssid) {
        String connecedAP = getConnectedAP(mConnectivityManager, mWifiManager);
        return connecedAP != null ? connecedAP.trim().equals(ssid) : false;
    }

    /**
     * Returns the connected SSID without quotes, or null unless the Wi-Fi NetworkInfo state is
     * CONNECTED and WifiInfo reports an SSID.
     */
    public static String getConnectedAP(ConnectivityManager mConnectivityManager, WifiManager mWifiManager) {
        NetworkInfo.State wifiNetworkState = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        if (wifiNetworkState == NetworkInfo.State.CONNECTED) {
            // connected
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                Log.i(TAG, (wifiInfo.getSSID()) + " connected.");
                return getHumanReadableSsid(wifiInfo.getSSID());
            }
        }
        return null;
    }

    /**
     * The 0 to 9 level is only logged; the decision uses raw dBm, e.g. a level of -70 with
     * wifiRssiPoint -75 gives true, while -80 gives false.
     */
    public static boolean isSignalWell(ScanResult sr, int wifiRssiPoint) {
        int levelInt = WifiManager.calculateSignalLevel(sr.level, 10);

        Log.i(TAG, "isSignalWell level=" + levelInt + " " + sr.level
                + "dbm    wifiRssiPoint=" + wifiRssiPoint + "dbm");
        Utils.writeLog("isSignalWell level=" + levelInt + " " + sr.level
                + "dbm    wifiRssiPoint=" + wifiRssiPoint + "dbm");
        return sr.level >= wifiRssiPoint;

    }

    /**
     * Returns the first scan result, in list order, whose SSID equals targetSsid or targetSsid
     * followed by -EASY, e.g. Foo matches Foo or Foo-EASY; SSIDs are compared exactly, without
     * trimming.
     */
    public static ScanResult isAPFound(List<ScanResult> scanResults,
            String targetSsid) {
        if (scanResults != null) {
            String targetSsidEasy = targetSsid + "-EASY";
            for (ScanResult sr : scanResults) {
                Log.i(TAG, sr.toString());
                if (targetSsid.equals(sr.SSID)
                        || targetSsidEasy.equals(sr.SSID)) {
                    return sr;
                }
            }
        }
        return null;
    }

    /**
     * Unlike isAPConnected, compares the raw WifiInfo SSID after trimming but without unquoting,
     * so a quoted SSID from the platform matches only a quoted ssid argument.
     */
    public static boolean isConnected(WifiManager wfm,
            ConnectivityManager connectivityManager, String ssid) {
        NetworkInfo.State wifiNetworkState = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).getState();

        if (wifiNetworkState == NetworkInfo.State.CONNECTED) {
            // connected
            WifiInfo wifiInfo = wfm.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null
                    && wifiInfo.getSSID().trim().equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disables the saved network rather than deleting it, then saves the change; an unknown SSID
     * or a networkId of -1 leaves everything untouched.
     */
    public static void removeConfig(WifiManager wfm, String ssid) {
        WifiConfiguration wfc = getConfigBySsid(wfm, ssid);
        if (wfc != null) {
            if (wfc.networkId != -1) {
                wfm.disableNetwork(wfc.networkId);
                wfm.saveConfiguration();
            }
        }
    }

    public static void removeCMCCConfig(WifiManager wfm) {
    }

    /**
     * translate the ScanResult to WifiConfiguration
     */
    public static WifiConfiguration transScanResult2WifiConfig(ScanResult scanResult) {

        // Builds a fresh configuration whose quoted SSID and key-management bits come from the
        // scan result; no key or password is set here.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(scanResult.SSID);

        setupSecurity(config, getScanResultSecurity(scanResult));

        return config;
    }

    /**
     * Checks EAP, then PSK, then WEP, because the loop runs backwards; e.g. capabilities
     * [WPA2-PSK-CCMP][WPA2-EAP-CCMP] yield EAP, [WEP] yields WEP, and [ESS] falls back to Open.
     */
    private static String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = { WEP, PSK, EAP };
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return OPEN;
    }

    /**
     * clear the WifiConfiguration first, then setup new security
     */
    private static void setupSecurity(WifiConfiguration config, String security) {
        // Clearing every BitSet first keeps bits from an earlier setup from mixing with the new
        // security mode.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // If security is null, then it's an open network
        if (TextUtils.isEmpty(security)) {
            security = OPEN;
        }

        // WEP accepts both open and shared-key authentication with key management NONE and
        // transmits with key index 0; a label outside the four known ones sets no bits, leaving
        // the cleared sets empty.
        if (security.equals(WEP)) {
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (security.equals(PSK)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (security.equals(EAP)) {
            // EAP enables both WPA-EAP and IEEE 802.1X key management.
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        } else if (security.equals(OPEN)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
    }

    /**
     * Both counters return -1 below FROYO or when the reflective call fails, so callers must treat
     * -1 as unavailable.
     */
    public static long getTotalTxBytes() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? get("getTotalTxBytes") : -1L;
    }

    public static long getTotalRxBytes() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? get("getTotalRxBytes") : -1L;
    }

    /**
     * Looks up the static TrafficStats method named by key; invoke ignores its receiver for static
     * methods, and the boxed result is parsed back through its string form.
     */
    private static long get(String key) {
        long ret = -1L;
        try {
            Class clz = Class.forName("android.net.TrafficStats");
            if (clz != null) {
                Method method = clz.getDeclaredMethod(key);
                if (method != null) {
                    Object obj = method.invoke(clz);
                    if (obj != null) {
                        ret = new Long(obj.toString());
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns a string suitable for showing to the user as a description
     * of the security status for a particular network.
     */
    public String getHumanReadableSecurity(Context context,String security) {
        // security must not be null, since equals is called on it; matching is exact and
        // case-sensitive, so a lowercase label falls through to the unknown string.
        if (security.equals(OPEN)) {
            return context.getString(R.string.wifi_security_open);
        } else if (security.equals(WEP)) {
            return context.getString(R.string.wifi_security_wep);
        } else if (security.equals(PSK)) {
            return context.getString(R.string.wifi_security_psk);
        } else if (security.equals(EAP)) {
            return context.getString(R.string.wifi_security_eap);
        } else {
            return context.getString(R.string.wifi_security_unknown);
        }
    }

    /**
     * Wraps the given string in double-quotes, only if isn't already quoted.
     * 
     * @param string the string to convert to quoted
     * @return the quoted string which starts and ends with '\"'. If
     *         the string is null, return empty string: ""
     */
    private static String convertToQuotedString(String string) {
        // Null and empty input both give the empty string, not a pair of quotes.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        // Check if it's already quoted
        final int lastPos = string.length() - 1;
        // e.g. Home becomes Home wrapped in quotes, while a value already starting and ending with
        // a quote is returned as is.
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }
        return "\"" + string + "\"";
    }

    /**
     * Check that the hex string the user input is of the correct size and
     * format.
     * 
     * @return true if it's correct, otherwise false
     */
    private static boolean isHexWepKey(String wepKey) {
        // e.g. 0123456789ABCDEF0123456789 has 26 characters and passes, while a 13-character ASCII
        // key is rejected here.
        final int len = wepKey.length();

        // WEP-40, WEP-104 and WEP-232 key lengths in hex digits
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }

        return isHex(wepKey);
    }

    /**
     * Check that the given string is a hex string or not
     * 
     * @return true if it's hex string, otherwise false
     */
    private static boolean isHex(String key) {
        // Accepts digits and both letter cases of A to F; an empty string returns true, so the
        // length check must come first, as isHexWepKey does.
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }

        return true;
    }

}
