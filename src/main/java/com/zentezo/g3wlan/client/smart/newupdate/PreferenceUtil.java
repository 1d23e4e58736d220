/*
 * Static helpers that read and write string and boolean values in a private SharedPreferences
 * store. By default this is the store named by PREFERENCE_NAME; the overloads that take a
 * preference argument use that named store instead. Each call fetches the store from the given
 * Context, and each write is committed synchronously.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private final static String PREFERENCE_NAME = "g3wlan_update";

	public static String getPreference(Context context, String key){
		SharedPreferences prefs 
			= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// A missing key returns an empty string, so an absent key looks the same as a stored empty
		// value.
		String result = prefs.getString(key, "");
		return result;
	}

	public static boolean getPreferenceBoolean(Context context, String key, boolean defValue){
		SharedPreferences prefs
			= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean result = prefs.getBoolean(key, defValue);
		return result;
	}

	/**
	 * Same lookup as above, but in the store named by preference rather than the default one.
	 */
	public static boolean getPreferenceBoolean(String preference, Context context, String key, boolean defValue){
		SharedPreferences prefs
			= context.getSharedPreferences(preference, Context.MODE_PRIVATE);
		boolean result = prefs.getBoolean(key, defValue);
		return result;
	}

	public static void setPreference(Context context, String key, String value){
		SharedPreferences.Editor prefsEditor
			= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		prefsEditor.putString(key, value);
		// commit writes to storage before returning, so this call blocks the calling thread for
		// the write.
		prefsEditor.commit();
	}

	public static void setPreference(Context context, String key, boolean value){
		SharedPreferences.Editor prefsEditor
			= context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	public static void setPreference(String preference, Context context, String key, boolean value){
		SharedPreferences.Editor prefsEditor
			= context.getSharedPreferences(preference, Context.MODE_PRIVATE).edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

}
