/*
 * Holds the table and column names that DatabaseHelper writes into its DDL, so schema creation and
 * any SQL sent through DbKit spell the same identifiers. Columns are grouped under the table they
 * belong to, but cell_id, lac and wlan_exist recur in several tables.
 */
package com.zentezo.g3wlan.client.smart.db;

public interface DbConstant {
	//db field
	public static final String COMMON_ID = "_id";
	
	//db table
	public static final String TABLE_CMCC_CELL = "table_cell";
	public static final String TABLE_CMCC_CELL_INACTIVE = "table_cell_inactive";
	public static final String TABLE_CMCC_CELL_LOCAL = "table_cell_local";
	public static final String TABLE_WHITE_LIST = "table_white_list";
	/**
	 * Created by onCreate and by onUpgrade to version 3.
	 */
	public static final String TABLE_ERROR_LOG = "table_error_log";
	
	//table_cell
	public static final String CELL_ID = "cell_id";
	/**
	 * Together with cell_id, a required text column in table_cell, table_cell_inactive and
	 * table_cell_local.
	 */
	public static final String LAC = "lac";
	public static final String WLAN_EXIST = "wlan_exist";
	
	//table_cell_inactive
	public static final String INACTIVE_TIMES = "inactive_times";
	public static final String LAST_TIME = "last_time";
	
	//table_cell_local
	public static final String DISCOVERY_TIME = "discovery_time";
	/**
	 * Stored as required text, not as a numeric boolean.
	 */
	public static final String IS_SYNC = "is_sync";
	
	//table_white_list
	public static final String PACKAGE_NAME = "package_name";
	public static final String CLASS_NAME = "class_name";
	public static final String FLAG = "flag";
	
	//table_error_log
	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_MESSAGE = "error_message";
	public static final String SIGN_SIZE = "sign_size";
	public static final String ACCOUNT = "account";
	public static final String ACCOUNT_TYPE = "account_type";
	public static final String WLAN_SSID = "wlan_ssid";
	public static final String LOG_TIME = "log_time";
}
