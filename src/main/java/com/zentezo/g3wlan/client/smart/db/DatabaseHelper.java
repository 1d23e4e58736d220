/*
 * Creates and migrates the app's SQLite schema through SQLiteOpenHelper, which calls onCreate for
 * a new database file and onUpgrade when the stored version is below VERSION. onCreate builds four
 * tables itself and then calls onUpgrade to add the error-log table, so both paths share that
 * table definition. Every statement uses CREATE TABLE IF NOT EXISTS, so a branch can run again
 * without failing on a table that already exists.
 */
package com.zentezo.g3wlan.client.smart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.utils.Utils;

/**
 * Opens the "cmcc" database at schema version 2 and builds the cell, white-list and error-log tables on
 * first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final String TAG = "DatabaseHelper";
	/**
	 * Passed to SQLiteOpenHelper; an existing file stored at version 1 makes the framework call
	 * onUpgrade(db, 1, 2).
	 */
	private static final int VERSION = 2;
	private static String dbBase = "cmcc";
	private Context ctx = null;

	public DatabaseHelper(Context ctx) {
		super(ctx, dbBase, null, VERSION);
		this.ctx = ctx;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate Database");
		Utils.writeLog("onCreate Database");
		
		StringBuffer sql = new StringBuffer();
		// The _id INTEGER PRIMARY KEY column aliases SQLite's rowid; cell id, lac and the WLAN
		// flag are all required text.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_CMCC_CELL).
		append("(").
		append(DbConstant.COMMON_ID).append(" INTEGER PRIMARY KEY,").
		append(DbConstant.CELL_ID).append(" TEXT NOT NULL,").
		append(DbConstant.LAC).append(" TEXT NOT NULL,").
		append(DbConstant.WLAN_EXIST).append(" TEXT NOT NULL").
		append(");");
		db.execSQL(sql.toString());
		
		StringBuffer sql2 = new StringBuffer();
		// inactive_times is INTEGER NOT NULL, so every insert must supply it, while last_time may
		// stay null.
		sql2.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_CMCC_CELL_INACTIVE).
		append("(").
		append(DbConstant.COMMON_ID).append(" INTEGER PRIMARY KEY,").
		append(DbConstant.CELL_ID).append(" TEXT NOT NULL,").
		append(DbConstant.LAC).append(" TEXT NOT NULL,").
		append(DbConstant.INACTIVE_TIMES).append(" INTEGER NOT NULL,").
		append(DbConstant.LAST_TIME).append(" TEXT").
		append(");");
		db.execSQL(sql2.toString());
		
		StringBuffer sql3 = new StringBuffer();
		// Same required columns as table_cell plus an optional discovery time and a required sync
		// flag.
		sql3.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_CMCC_CELL_LOCAL).
		append("(").
		append(DbConstant.COMMON_ID).append(" INTEGER PRIMARY KEY,").
		append(DbConstant.CELL_ID).append(" TEXT NOT NULL,").
		append(DbConstant.LAC).append(" TEXT NOT NULL,").
		append(DbConstant.WLAN_EXIST).append(" TEXT NOT NULL,").
		append(DbConstant.DISCOVERY_TIME).append(" TEXT,").
		append(DbConstant.IS_SYNC).append(" TEXT NOT NULL").
		append(");");
		db.execSQL(sql3.toString());
		
		StringBuffer sql4 = new StringBuffer();
		// Must stay identical to the white-list definition in onUpgrade, which builds the same
		// table for version-1 files.
		sql4.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_WHITE_LIST).
		append("(").
		append(DbConstant.COMMON_ID).append(" INTEGER PRIMARY KEY,").
		append(DbConstant.PACKAGE_NAME).append(" TEXT NOT NULL,").
		append(DbConstant.CLASS_NAME).append(" TEXT,").
		append(DbConstant.FLAG).append(" TEXT").
		append(");");
		db.execSQL(sql4.toString());
		// Trace with (2, 3): the white-list branch is skipped because oldVersion is not 1, and the
		// error-log branch runs because newVersion is at least 3, so a new file ends with five
		// tables.
		onUpgrade(db, 2, 3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "onUpgrade Database " + oldVersion + " " + newVersion);
		Utils.writeLog("onUpgrade Database " + oldVersion + " " + newVersion);
		
		//add table table_white_list
		if (oldVersion == 1 && newVersion >= 2) {
			StringBuffer sql4 = new StringBuffer();
			sql4.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_WHITE_LIST).
			append("(").
			append(DbConstant.COMMON_ID).append(" INTEGER PRIMARY KEY,").
			append(DbConstant.PACKAGE_NAME).append(" TEXT NOT NULL,").
			append(DbConstant.CLASS_NAME).append(" TEXT,").
			append(DbConstant.FLAG).append(" TEXT").
			append(");");
			db.execSQL(sql4.toString());
		}
		
		//add table table_error_log
		if ((oldVersion == 1 || oldVersion == 2) && newVersion >= 3) {
			// The error-log table has no _id column, so its rows carry only SQLite's implicit
			// rowid.
			StringBuffer sql5 = new StringBuffer();
			sql5.append("CREATE TABLE IF NOT EXISTS ").append(DbConstant.TABLE_ERROR_LOG).
			append("(").
			append(DbConstant.ERROR_CODE).append(" INTEGER,").
			append(DbConstant.ERROR_MESSAGE).append(" TEXT,").
			append(DbConstant.SIGN_SIZE).append(" INTEGER,").
			append(DbConstant.ACCOUNT).append(" TEXT,").
			append(DbConstant.ACCOUNT_TYPE).append(" INTEGER,").
			append(DbConstant.WLAN_SSID).append(" TEXT,").
			append(DbConstant.LOG_TIME).append(" TEXT").
			append(");");
			db.execSQL(sql5.toString());
		}
	}
	
}
