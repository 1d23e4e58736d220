/*
 * Wraps the DbKit helper with the app's SQLite reads and writes for five tables. These are cells
 * known from the server (table_cell), cells found on the device with a sync flag
 * (table_cell_local), per-cell failure counters (table_cell_inactive), a package white list, and
 * error logs. Cells found locally are stored unsynced by addLocalCell, listed by queryUnSyncCells,
 * and flagged synced by updateLocalCellState. WLAN lookups check the local table before the server
 * table. Every method that opens a cursor closes it in a finally block, so callers get plain
 * values or lists and never a Cursor.
 */
package com.zentezo.g3wlan.client.smart.db;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.biz.Location;
import com.zentezo.g3wlan.client.smart.pojo.ErrorLogInfo;
import com.zentezo.g3wlan.client.smart.pojo.ShortcutInfo;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DBOperation {

	private final String TAG = "DBOperation";
	/**
	 * Supplies query, insert, update and delete, plus the Context used to reach assets; this class
	 * treats -1 from insert or update as failure.
	 */
	private DbKit dbKit;
	/**
	 * Ceiling for the failure counter in addInactiveCell: once a stored count reaches 50, the next
	 * failure resets it to 1, so the counter cycles through 1..50.
	 */
	private final int MAX_INACTIVE_TIMES = 50;

	public DBOperation(DbKit dbKit) {
		this.dbKit = dbKit;
	}

	// 更新本地小区信息为已同步状态
	public int updateLocalCellState(List<Location> locations) {
		// Sums the rows changed across all locations, so a cell matching two rows adds 2; a -1
		// from one update is skipped rather than subtracted, and null or empty input gives 0.
		int count = 0;
		if (locations == null || locations.size() <= 0) {
			return count;
		}
		for(Location location : locations){
			String cid = location.getCid();
			String lac = location.getLac();
			Log.i(TAG, "updateLocalCellState [" + cid + "," + lac + "]");
			ContentValues values = new ContentValues();
			// Stored as "1", the counterpart of the is_sync=0 filter used by queryUnSyncCells.
			values.put("is_sync", "1");
			int effect = dbKit.update("table_cell_local", values,
					"cell_id=? and lac=?", new String[] { cid, lac });
			if(effect != -1)
				count += effect;
		}
		return count;
	}
	
	//写入新小区信息到本地，状态为未同步
	//true为成功，false为失败
	public boolean addLocalCell(Location location){
		String cid = location.getCid();
		String lac = location.getLac();
		// cid must be non-null, since equals is called on it; a cid of "-1" is refused without
		// touching the table.
		if(cid.equals("-1")) return false;
		ContentValues values = new ContentValues();
		values.put("cell_id", cid);
		values.put("lac", lac);
		values.put("wlan_exist", "1");
		values.put("is_sync", "0");	
		// An existing row with wlan_exist=1 counts as success with no second insert, so repeated
		// calls keep one row and leave its is_sync flag and discovery_time as they were.
		Cursor cursor = dbKit.query("table_cell_local", new String[] {"_id"}, "cell_id=? and lac=? and wlan_exist=1", new String[]{cid,lac}, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {				
				return true;
			} else {
				// discovery_time is only written for a newly inserted row.
				String discoveryTime = Utils.formatTime(System.currentTimeMillis(),
						Utils.DATETIME_FORMAT);
				values.put("discovery_time", discoveryTime);
				long effect = dbKit.insert("table_cell_local", null, values);
				if (effect != -1) {									
					return true;
				} else {									
					return false;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the stored failure count of the first matching row, or 0 when there is no row or the
	 * cursor is null.
	 */
	public int queryInactiveTimes(Location location){
		String cid = location.getCid();
		String lac = location.getLac();
		Cursor cursor = dbKit.query("table_cell_inactive", new String[]{"inactive_times"}, 
				"cell_id=? and lac=?", new String[]{cid,lac}, null);
		try {
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int inactiveTimes = cursor.getInt(cursor.getColumnIndex("inactive_times"));
				return inactiveTimes;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	public void removeInactiveCell(Location location){
		String cid = location.getCid();
		String lac = location.getLac();
		// Deletes every failure row for the cell, so queryInactiveTimes then returns 0 and the
		// next addInactiveCell starts again at 1.
		int effect = dbKit.delete("table_cell_inactive", "cell_id=? and lac=?", new String[]{cid,lac});
		Log.i(TAG,"removeInactiveCell [" + cid + ", " + lac + "] " + effect + " row");
	}
	
	//记录小区连接失败次数
	public void addInactiveCell(Location location){
		Utils.writeLog("addInactiveCell " + location.toString());
		String cid = location.getCid();
		String lac = location.getLac();		
		Cursor cursor = dbKit.query("table_cell_inactive", new String[]{"_id","inactive_times","last_time"}, 
				"cell_id=? and lac=?", new String[]{cid,lac}, null);
		try {
			ContentValues values = new ContentValues();
			// Starts at 1 for the insert branch. For an existing row, a stored 3 becomes 4, while
			// a stored 50 becomes 1 and last_time is refreshed. last_time is written only on
			// insert and on reset, not on each increment.
			int inactiveTimes = 1;
			if (cursor != null && cursor.getCount() > 0) {
				if(cursor.moveToFirst()){
					inactiveTimes = cursor.getInt(cursor.getColumnIndex("inactive_times"));
					if(inactiveTimes >= MAX_INACTIVE_TIMES){
						inactiveTimes = 1;
						String lastTime = Utils.formatTime(System.currentTimeMillis(),Utils.DATETIME_FORMAT);
						values.put("inactive_times", inactiveTimes);
						values.put("last_time", lastTime);
					}else{
						inactiveTimes++;
					}
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					values.put("inactive_times", inactiveTimes);
					// Only the first matching row is changed, keyed by its _id.
					dbKit.update("table_cell_inactive", values, "_id=?", new String[]{String.valueOf(id)});
				}
			} else {
				values.put("cell_id", cid);
				values.put("lac", lac);
				values.put("inactive_times", inactiveTimes);
				String updateTime = Utils.formatTime(System.currentTimeMillis(),Utils.DATETIME_FORMAT);
				values.put("last_time", updateTime);
				dbKit.insert("table_cell_inactive", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	//检测当前小区及其前后10个cell是否有wlan
	public boolean isWlanExistNearby(Location location){
		// Null lac or cid gives false; cid must also parse as an int, or Integer.valueOf throws
		// NumberFormatException.
		if(location.getLac() == null || location.getCid() == null)
			return false;
		int cellId = Integer.valueOf(location.getCid());
		if(isWlanExist(location))
			return true;
		// Probes the 21 ids from cellId-10 through cellId+10 under the same lac and returns at the
		// first hit; for example, cid 1000 checks 990..1010. Each id costs up to two queries.
		for(int i=cellId-10;i<=cellId+10;i++){
			Location temp = new Location(location.getLac(),String.valueOf(i));
			if(isWlanExist(temp))
				return true;
		}
		return false;
	}
	
	//true有wlan,false没有wlan
	public boolean isWlanExist(Location location){
		// Short-circuits, so the server table is queried only when the local table has no match.
		return isExistInLocal(location) || isExistInServer(location);
	}

	private boolean isExistInLocal(Location location) {
		String cid = location.getCid();
		String lac = location.getLac();		
		// Only rows with wlan_exist=1 count; a row stored with any other value is treated as
		// absent.
		Cursor cursor = dbKit.query("table_cell_local", new String[] {"wlan_exist"}, "cell_id=? and lac=? and wlan_exist=1", new String[]{cid,lac}, null);
		try {
			if(cursor != null && cursor.getCount()>0){
				return true;
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return false;		
	}
	
	private boolean isExistInServer(Location location) {
		String cid = location.getCid();
		String lac = location.getLac();		
		// Same test as isExistInLocal, but against the server-fed table_cell.
		Cursor cursor = dbKit.query("table_cell", new String[] {"wlan_exist"}, "cell_id=? and lac=? and wlan_exist=1", new String[]{cid,lac}, null);
		try {
			if(cursor != null && cursor.getCount()>0){
				return true;
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return false;		
	}

	// 更新cells列表到数据库，返回新增条数
	public int addCells(List<Location> locations) {
		// Counts only successful new inserts. Entries with a null, empty or "-1" cid are skipped,
		// and a cell already present with wlan_exist=1 is logged and left alone.
		int count = 0;
		if(locations == null || locations.size() <= 0){
			return count;
		}
		for(Location location : locations){
			String cid = location.getCid();
			String lac = location.getLac();
			// Logged before the skip check, so skipped entries still appear in the log.
			Log.i(TAG, "addCells [" + cid + "," + lac + "]");
			if(cid == null || cid.length()==0 || cid.equals("-1")) continue;
			ContentValues values = new ContentValues();
			values.put("cell_id", cid);
			values.put("lac", lac);
			values.put("wlan_exist", "1");
			Cursor cursor = dbKit.query("table_cell", new String[] {"_id"}, "cell_id=? and lac=? and wlan_exist=1", new String[]{cid,lac}, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {				
					Log.i(TAG, "["+cid+","+lac+"] already exist");
				} else {
					long effect = dbKit.insert("table_cell", null, values);
					if (effect != -1) {	
						count++;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return count;
	}

	// 获取本地小区数据库中未同步到服务器的小区列表
	public List<Location> queryUnSyncCells() {
		List<Location> cells = new ArrayList<Location>();
		// Rows with is_sync=0 are read by position, 0 as cell_id and 1 as lac, and passed to
		// Location with lac first. A null cursor or no match yields an empty list.
		Cursor cursor = dbKit.query("table_cell_local", new String[] { 
				"cell_id",
				"lac", 
				"wlan_exist" }, 
				"is_sync=0", null, null);
		if (cursor != null) {
			try {
				Utils.writeLog("cells count=" + cursor.getCount());
				String cid = null, lac = null;
				while (cursor.moveToNext()) {
					cid = cursor.getString(0);
					lac = cursor.getString(1);
					Location cell = new Location(lac, cid);		
					cells.add(cell);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return cells;
	}

	/**
	 * Only writes every table_cell row to the logs and returns nothing.
	 */
	public void queryAllCells() {
		Log.i(TAG, "queryAllCells");
		Utils.writeLog("queryAllCells");
		Cursor cursor = dbKit.query("table_cell", new String[] { 
				"cell_id",
				"lac", 
				"wlan_exist" }, 
				null, null, null);
		if (cursor != null) {
			try {
				Utils.writeLog("cells count=" + cursor.getCount());
				String cid = null, lac = null;
				while (cursor.moveToNext()) {
					cid = cursor.getString(0);
					lac = cursor.getString(1);
					Log.i(TAG, "[" + cid + "," + lac + "]");
					Utils.writeLog("[" + cid + "," + lac + "]");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Only writes every table_cell_local row to the logs and returns nothing.
	 */
	public void queryAllLocalCells() {
		Log.i(TAG, "queryAllCells");
		Utils.writeLog("queryAllCells");
		Cursor cursor = dbKit.query("table_cell_local", new String[] {
				"cell_id", "lac", 
				"wlan_exist" }, 
				null, null, null);
		if (cursor != null) {
			try {
				Utils.writeLog("cells count=" + cursor.getCount());
				String cid = null, lac = null;
				while (cursor.moveToNext()) {
					cid = cursor.getString(0);
					lac = cursor.getString(1);
					Log.i(TAG, "[" + cid + "," + lac + "]");
					Utils.writeLog("[" + cid + "," + lac + "]");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	// true为成功，false为失败
	public boolean addWhiteList(ShortcutInfo shortcut) {
		String packageName = shortcut.getPackageName();
		String className = shortcut.getClassName();
		// A null or empty package name gives false before any query.
		if (packageName == null || packageName.length() == 0)
			return false;
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("class_name", className);
		values.put("flag", "1");
		// Duplicates are found by package name alone, so a second call with the same package but
		// another class name returns true without inserting.
		Cursor cursor = dbKit.query("table_white_list",
				new String[] { "_id" }, "package_name=?",
				new String[] { packageName }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
			long effect = dbKit.insert("table_white_list", null,
					values);
			if (effect != -1) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	// true为成功，false为失败
	public boolean removeWhiteListByPackageName(ShortcutInfo shortcut) {
		String packageName = shortcut.getPackageName();
		if (packageName == null || packageName.length() == 0)
			return false;
		// Removes every row for the package and returns true only when at least one row was
		// deleted.
		int effect = dbKit.delete("table_white_list",
				"package_name=?", new String[] { packageName });
		return effect > 0;
	}

	public List<ShortcutInfo> queryAllWhiteLists() {
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
		// Columns 1 (class_name) and 2 (package_name) are read by position, and ShortcutInfo takes
		// the package name first.
		Cursor cursor = dbKit.query("table_white_list", new String[] {
				"_id", "class_name", "package_name", "flag" }, null, null,
				null);
		if (cursor != null) {
			try {
				String className = null, packageName = null;
				while (cursor.moveToNext()) {
					className = cursor.getString(1);
					packageName = cursor.getString(2);
					ShortcutInfo shortcut = new ShortcutInfo(packageName,
							className);
					shortcuts.add(shortcut);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return shortcuts;
	}

	public List<ShortcutInfo> queryWhiteListsByPackageName(String packageName) {
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
		// Exact match on package_name; each matching row becomes one ShortcutInfo.
		Cursor cursor = dbKit.query("table_white_list", new String[] {
				"_id", "class_name", "package_name", "flag" }, "package_name=?",
				new String[] { packageName }, null);
		if (cursor != null) {
			try {
				String className = null, _packageName = null;
				while (cursor.moveToNext()) {
					className = cursor.getString(1);
					_packageName = cursor.getString(2);
					ShortcutInfo shortcut = new ShortcutInfo(_packageName,
							className);
					shortcuts.add(shortcut);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return shortcuts;
	}

	public List<ShortcutInfo> queryWhiteListsByClassName(String className) {
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
		// Exact match on class_name, so the empty class names stored by insertInitData are found
		// only with an empty argument.
		Cursor cursor = dbKit.query("table_white_list", new String[] {
				"_id", "class_name", "package_name", "flag" }, "class_name=?",
				new String[] { className }, null);
		if (cursor != null) {
			try {
				String _className = null, packageName = null;
				while (cursor.moveToNext()) {
					_className = cursor.getString(1);
					packageName = cursor.getString(2);
					ShortcutInfo shortcut = new ShortcutInfo(packageName,
							_className);
					shortcuts.add(shortcut);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return shortcuts;
	}

	public List<ShortcutInfo> queryWhiteListsByAll(String packageName,
			String className) {
		List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
		// Matches rows where both package_name and class_name are equal to the arguments.
		Cursor cursor = dbKit.query("table_white_list", new String[] {
				"_id", "class_name", "package_name", "flag" },
				"package_name=? and class_name=?", new String[] { packageName,
						className }, null);
		if (cursor != null) {
			try {
				String _className = null, _packageName = null;
				while (cursor.moveToNext()) {
					_className = cursor.getString(1);
					_packageName = cursor.getString(2);
					ShortcutInfo shortcut = new ShortcutInfo(_packageName,
							_className);
					shortcuts.add(shortcut);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return shortcuts;
	}

	public void insertInitData() {
		// Inserts each parsed asset row straight into table_cell and counts the inserts that do
		// not return -1.
		List<ContentValues> valuesList = buildValues();
		int count = 0;
		for (ContentValues values : valuesList) {
			long effect = dbKit.insert("table_cell", null, values);
			if (effect != -1) {
				count++;
			}
		}

		Log.i(TAG, "insertInitData count=" + count);
		Utils.writeLog("insertInitData count=" + count);

		// Adds four fixed packages with empty class names; addWhiteList returns early for any
		// package already present.
		ShortcutInfo shortcut = new ShortcutInfo("com.ophone.reader.ui", "");
		addWhiteList(shortcut);
		ShortcutInfo shortcut1 = new ShortcutInfo("com.msota16", "");
		addWhiteList(shortcut1);
		ShortcutInfo shortcut2 = new ShortcutInfo("com.huawei.pisa.activity",
				"");
		addWhiteList(shortcut2);
		ShortcutInfo shortcut3 = new ShortcutInfo("com.spinahead.newsflash", "");
		addWhiteList(shortcut3);
	}

	// 从assets中的cells.txt读取初始小区数据，每行为"cell_id lac"
	private List<ContentValues> buildValues() {
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
		// A null AssetManager yields an empty list and no inserts.
		AssetManager asset = dbKit.getContext().getAssets();
		if (asset != null) {
			InputStream is = null;
			BufferedReader reader = null;
			String line = null;
			try {
				is = asset.open("cells.txt");
				reader = new BufferedReader(new InputStreamReader(is));
				while ((line = reader.readLine()) != null) {
					// Splitting on single spaces leaves empty tokens where spaces repeat. Those
					// are dropped, and the first two non-blank tokens become cell_id and lac. For
					// example, "1234  56 x" splits to ["1234","","56","x"], which gives data
					// {"1234","56"} with "x" ignored.
					String[] tmpData = line.split(" ");
					if (tmpData.length > 0) {
						String[] data = new String[2];
						int k = 0;
						for (int i = 0; i < tmpData.length; i++) {
							String tmp = tmpData[i];
							if (tmp != null && tmp.trim().length() > 0 && k < 2) {
								data[k] = tmp.trim();
								k++;
							}
						}
						// A blank line or one with a single token is skipped.
						if (k == 2) {
							ContentValues values = new ContentValues();
							values.put("cell_id", data[0]);
							values.put("lac", data[1]);
							values.put("wlan_exist", "1");
							valuesList.add(values);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return valuesList;
	}

	public boolean addErrorLog(ErrorLogInfo logInfo) {
		// Copies all seven ErrorLogInfo fields into columns of the same meaning.
		ContentValues values = new ContentValues();
		values.put("error_code", logInfo.getErrorCode());
		values.put("error_message", logInfo.getErrorMessage());
		values.put("sign_size", logInfo.getSignSize());
		values.put("account", logInfo.getAccount());
		values.put("account_type", logInfo.getAccountType());
		values.put("wlan_ssid", logInfo.getWlanSsid());
		values.put("log_time", logInfo.getLogTime());
		// The result is true unless the insert returns -1.
		long effect = dbKit.insert("table_error_log", null, values);
		if (effect != -1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean removeAllErrorLog() {
		// A null where clause removes every row; the result is true only when the delete reports
		// more than zero rows.
		int effect = dbKit.delete("table_error_log", null, null);
		return effect > 0;
	}

	public List<ErrorLogInfo> queryAllErrorLogs() {
		List<ErrorLogInfo> logs = new ArrayList<ErrorLogInfo>();
		// Values are read by position in the projection order, 0 through 6, and passed to
		// ErrorLogInfo in that order.
		Cursor cursor = dbKit.query("table_error_log", new String[] {
				"error_code", "error_message", "sign_size", "account",
				"account_type", "wlan_ssid", "log_time" }, null, null, null);

		if (cursor != null) {
			try {
				int errorCode = 0;
				String errorMsg = null;
				int signSize = 0;
				String account = null;
				int accountType = 0;
				String wlanSsid = null;
				String logTime = null;
				while (cursor.moveToNext()) {
					errorCode = cursor.getInt(0);
					errorMsg = cursor.getString(1);
					signSize = cursor.getInt(2);
					account = cursor.getString(3);
					accountType = cursor.getInt(4);
					wlanSsid = cursor.getString(5);
					logTime = cursor.getString(6);
					ErrorLogInfo logInfo = new ErrorLogInfo(errorCode, errorMsg,
							signSize, account, accountType, wlanSsid, logTime);
					logs.add(logInfo);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return logs;
	}

}
