/*
 * String constants for the update feature. One group names extras and actions; the other names
 * keys for stored preference values.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public interface Constant {
	final static String EXTRA_ACTION = "update_action";	
	final static String ACTION_UPDATE = "check_update_action";
	final static String ACTION_DOWNLOAD = "download_action";
	final static String EXTRA_UPDATE_INFO = "update_info";
	final static String EXTRA_UPDATE_STATE = "update_state";	
	final static String EXTRA_FILE_PATH = "file_path";
	
	/**
	 * Stored values are found only by these exact strings, so renaming one loses data saved under
	 * the old key.
	 */
	final static String PREF_UPDATE_TIME = "update_time";	
	final static String PREF_VERSION_ID = "version_id";
	final static String PREF_APK_PATH = "apk_path";
	final static String PREF_VERSION = "version";
	final static String PREF_UPDATE_IGNORED = "update_ignore";	
}
