/*
 * Creates a singleton on first use that writes debug and error lines to the Android log under one
 * fixed tag.
 */
package com.zentezo.platform.android.log;

import android.util.Log;

import com.zentezo.platform.log.ILogger;

/** 基于android.util.Log的日志单例 */
public class Logger implements ILogger {
	private static final String TAG = "Platform";
	private static Logger instance;

	private Logger() {
	}

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	@Override
	public void d(String msg) {
		// String.valueOf turns a null message into "null" before logging.
		Log.d(TAG, String.valueOf(msg));
	}

	@Override
	public void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

}
