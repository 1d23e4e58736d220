/*
 * Wraps one static SQLiteDatabase shared by every instance: the constructor opens it through
 * DatabaseHelper only when it is absent or closed. The other methods are thin pass-throughs for
 * raw SQL, row counts, first-column lookups and ContentValues insert, update, query and delete,
 * all on that shared handle.
 */
package com.zentezo.g3wlan.client.smart.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbKit {
	private Context ctx;
	/**
	 * Static, so closeConnection on any instance closes it for all of them until a new DbKit is
	 * constructed.
	 */
	private static SQLiteDatabase db = null;
	private Activity act = null;

	/**
	 * Only the first construction, or the first after closeConnection, opens the database. Later
	 * instances reuse it and leave act null.
	 */
	public DbKit(Context parms) {
		ctx = parms;
		if (db == null || !db.isOpen()) {
			Log.v("DbKit", "ctx=" + parms.toString());
			if (parms instanceof Activity) {
				act = (Activity) parms;
			}
			DatabaseHelper dbHelper = new DatabaseHelper(parms);
			db = dbHelper.getWritableDatabase();
		}
	}

	public Activity getActivity() {
		return act;
	}

	public Context getContext() {
		return ctx;
	}

	public SQLiteDatabase getConnection() {
		return db;
	}

	/**
	 * Closes the shared connection for every instance; the next new DbKit reopens it.
	 */
	public void closeConnection() {
		db.close();
	}

	public boolean isTableExists(String tablename) {
		boolean r = false;
		String sqlQuery = "select count(*) as xcount  from sqlite_master "
				+ "where type='table' and name=?;";
		// The name is bound as a parameter; String.valueOf turns a null name into the text "null".
		Cursor c = db.rawQuery(sqlQuery, new String[] { String.valueOf(tablename) });
		// A count query always yields one row, so the result depends only on whether that count is
		// nonzero.
		if (c.moveToFirst() && c.getInt(c.getColumnIndex("xcount")) != 0)
			r = true;
		c.close();
		return r;
	}

	public Cursor executeQuery(String sql) {
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	public int getRdCount(String sql) {
		// counts the rows matched by the query's "from" part
		int r = -1;
		// Trace: "select a from t where x=1" becomes "select count(*) as rdCount from t where
		// x=1". The match is case-sensitive and takes the first "from", so "FROM" gives -1 without
		// any query.
		int fromIndex = sql.indexOf("from");
		if (fromIndex >= 0) {
			Cursor c = this.executeQuery("select count(*) as rdCount "
					+ String.copyValueOf(sql.toCharArray(), fromIndex, sql.length()
							- fromIndex));
			if (c.moveToFirst())
				r = c.getInt(c.getColumnIndex("rdCount"));
			c.close();
		}
		return r;
	}

	public boolean executeSQL(String sql) {
		boolean r = false;
		try {
			db.execSQL(sql);
			r = true;
		} catch (SQLException ex) {
			// The error is only printed; callers see just false.
			ex.printStackTrace();
		}
		return r;
	}

	public boolean createTable(String sql, String tableName) {
		boolean r = false;
		// An existing table returns true without running sql, even if sql differs from that
		// table's layout.
		if (this.isTableExists(tableName)) {
			r = true;
		} else {
			r = this.executeSQL(sql);
		}
		return r;
	}

	public Integer getFirstIntegerField(String sql, Integer dfltV) {
		Integer r = dfltV;
		Cursor c = this.executeQuery(sql);
		if (c != null) {
			// Only column 0 of the first row is read; with no rows the caller's default is
			// returned.
			if (c.moveToNext()) {
				r = c.getInt(0);
			}
			c.close();
		}
		return r;
	}

	public String getFirstString(String sql) {
		String r = null;
		Cursor c = this.executeQuery(sql);
		if (c != null) {
			if (c.moveToNext()) {
				r = c.getString(0);
			}
			c.close();
		}
		return r;
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		long r = db.insert(table, nullColumnHack, values);
		
		return r;
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}
	
	public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
		// groupBy and having are always passed as null.
		return db.query(table, columns, selection, selectionArgs,
                null, null, orderBy);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}
}
