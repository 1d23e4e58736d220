/*
 * Holds shared constants: preference keys, extra names, fixed notify-mode and login-mode values,
 * and network name strings used across the client. DetectHandler compares connected and scanned
 * SSIDs with CMCC and CMCC_EASY and reads WIFI_RSSI_POINT once when it is built.
 * DataActivityListener reads PREF_AUTO_CHECK and APP_FLOW_POINT on each data event.
 */
package com.zentezo.g3wlan.client.smart;

public class Constant {

    public static final String PREF_LAST_PAGE = "last_page";

    public static final String PREF_ADVANCE_SETTING = "advance_setting";

    public static final String LOGOUT_OK = "logoutOk";

    public static final int MAX_DOWNLOAD_COUNT = 100;
    /**
     * Stores one of the four VALUE_ strings that follow, as a string rather than an int;
     * DEFAULT_NOTIFY_MODE holds the same value as VALUE_ALERT_DIALOG.
     */
    public final static String PREF_NOTIFY_MODE = "notify_mode";
    public final static String VALUE_ALERT_DIALOG="0";
    public final static String VALUE_NOTIFICATION_TIPS="1";
    public final static String VALUE_AUTO_CONNECT="2";
    public final static String VALUE_NO_NOTIFY="3";

    public final static String CLICK_LOGOUT="clickLogout";

    public static final String SERVER_INTERFACE_VERSION = "1.0.0";

    public static final String XML_FAILED = "-1";

    public static final String WLANSERVICE_URL = "http://203.0.113.1:8002/wlan/WlanService";

    public static final String HOST = "portal.example:8080";

    /**
     * Distinct int codes for the two login modes; they are not small 0-based values, so compare
     * against these constants rather than using them as indexes.
     */
    public static final int LOGIN_MODE_EASY = 111;
    public static final int LOGIN_MODE_PORTAL = 222;


    public static final String IMSI = "imsi";
    public static final String IMEI = "imei";
    public static final String SID = "sid";
    public static final String MODE = "mode";
    public static final String NET_TYPE = "NET_TYPE";

    public static final String IS_GUANGDONG_PORTAL = "is_guangdong_portal";

    public static final String PREF_CELL_UPDATETIME = "last_update_time";

    /**
     * Compared with equals, so matching is exact and case-sensitive. DetectHandler accepts CMCC or
     * CMCC_EASY as the connected network but searches scan results for CMCC only, and CMCC_EDU is
     * not checked there.
     */
    public static final String CMCC = "CMCC";
    public static final String CMCC_EASY = "CMCC-EASY";
    public static final String CMCC_EDU = "CMCC-EDU";

    /**
     * When this preference reads false, DataActivityListener.onDataActivity skips every event, so
     * no traffic is counted and no counter baseline moves.
     */
    public static final String PREF_AUTO_CHECK = "auto_check";
    public static final String PREF_AUTO_LOGIN = "auto_login";
    public static final String PREF_IGNORE_G3WLAN = "g3wlan_tip";
    public static final String PREF_LAST_UPDATE = "last_update";
    public static final String PREF_WLANSERVICE_URL = "wlanservice_url";
    public static final String DEFAULT_NOTIFY_MODE="0";
    public static final String UPDATE_CONFIG_LAST_TIME = "update_config_last_time";
    public static final String G3WLAN_ID = "com.zentezo.g3wlan.client.guangdong";
    public static final String IS_FIRST = "isFirst";
    public static final String IS_TIPS = "isTips";
    public static final String IS_MAC_AUTHEN = "isMacAuthen";
    /**
     * Key for the signal threshold that DetectHandler passes to WLANUtils.isSignalWell;
     * Config.SIGNAL_LEVEL is the default given to the lookup.
     */
    public static final String WIFI_RSSI_POINT = "wifi_rssi_point";
    public static final String LAC_GD_RULE = "lac_gd_rule";
    /**
     * Comma-separated default for the LAC_GD_RULE key; its letter entries appear in both upper-
     * and lower-case forms.
     */
    public static final String GD_LAC_DEFAULT_VALUE = "23,24,25,26,27,28,A5,A6,a5,a6";
    public static final String PREF_IS_WLAN_CHAGED = "is_wlan_changed";
    public static final String PREF_CHECK_UPDATE = "check_update";
    public static final String PREF_LOGIN_STATE = "login_state";
    public static final String PREF_RUN_STATE = "run_state";
    public static final String PREF_CONNECT_SUCCESS = "connect_success";
    public static final String PREF_CONNECT_STATUS = "connect_status";
    public static final String LOGIN_BUTTON_INFO = "login_button_info";
    public static final String LOGINED_SSID = "login_ssid";
    public static final String PREF_ALERT_DIALOG_CHECKBOX = "dialog_checkbox";
    public static final String LOGINED_IMSI = "login_imsi";
    public static final String NO_LONGER_REMIND = "no_longer_remind";

    public static final String PREF_INITDB_FLAG = "initdb_flag";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_PHONENUM = "phone_num";
    public static final String PREF_REMEBER_PWD = "remeber_pwd";
    public static final String PREF_LOGIN_TIME = "login_time";
    public static final String PREF_LOGOUT_TIME = "logout_time";
    public static final String RE_LOGIN_CANCEL_TIME = "re_login_cancel_time";
    public static final String PREF_USER_CANCEL_TIME = "user_cancel_time";

    /**
     * Key for the traffic total at which DataActivityListener reports a non-sensitive foreground
     * app; Config.DATA_DELTA is the default given to the lookup.
     */
    public static final String APP_FLOW_POINT = "app_flow_point";
    public static final String PREF_FIRST_START_SERVICE = "first_start_service";

    /**
     * Three int states numbered 0 to 2. They are separate from the string VALUE_ notify modes
     * above, even though the numbers overlap.
     */
    public static final int VALUE_NOT_CONFIG = 0;
    public static final int VALUE_AUTO_START = 1;
    public static final int VALUE_SHOW_TIPS = 2;
    public static final String EXTRA_IS_AUTO_START = "is_auto_start";
    public static final String EXTRA_AUTO_CONNECT_AND_LOGIN = "auto_connect_and_login";
    public static final String EXTRA_IS_OPEN_WLAN = "is_open_wlan";
    public static final String EXTRA_RE_LOGIN = "extra_re_login";
    public static final String EXTRA_USER_CANCELLED="user_cancelled";
    public static final String EXTRA_CHANGED_PREFERENCE="changed_preference";
    public static final String EXTRA_OLD_VALUE="old_value";
    public static final String EXTRA_ERROR_MSG="error_message";
    public static final String EXTRA_FAILED_REASON="failed_reason";
    public static final String EXTRA_APP_PACKAGE_NAME = "package_name";
}
