/*
 * Reads and writes the SDK's settings in one private SharedPreferences file. Every getter and
 * setter reaches the file through getPreferences, and every write ends in one of the two putValue
 * methods. These commit synchronously, so each write blocks until it is stored. The overloads with
 * different names behave alike: get and getInt return the same int, and put, putInt and storeInt
 * write alike.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings kept in one SharedPreferences file; values are read and written as String or int.
 */
public final class ConfigUtil {

	public static final String PREFERENCES_NAME = "jx_sdk_config";

	private ConfigUtil() {
	}

	public static SharedPreferences getPreferences(Context context) {
		// Returns null for a null context, and the get and put methods that call it then throw
		// NullPointerException.
		return context == null ? null : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String get(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	/**
	 * A missing key reads as 0.
	 */
	public static int getInt(SharedPreferences preferences, String key) {
		return preferences.getInt(key, 0);
	}

	public static void put(Context context, String key, String value) {
		putValue(getPreferences(context), key, value);
	}

	public static void put(Context context, String key, int value) {
		putValue(getPreferences(context), key, value);
	}

	public static void putInt(Context context, String key, int value) {
		putValue(getPreferences(context), key, value);
	}

	public static void putInt(SharedPreferences preferences, String key, int value) {
		putValue(preferences, key, value);
	}

	public static void storeInt(SharedPreferences preferences, String key, int value) {
		putValue(preferences, key, value);
	}

	public static void putValue(SharedPreferences preferences, String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public static void putValue(SharedPreferences preferences, String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
}
