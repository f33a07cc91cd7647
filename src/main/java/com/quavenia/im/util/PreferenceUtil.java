package com.quavenia.im.util;

import android.content.Context;

/**
 * The SDK settings file read by key; the same store as {@link ConfigUtil}.
 */
public final class PreferenceUtil {

	private PreferenceUtil() {
	}

	public static int getInt(Context context, String key, int defValue) {
		return ConfigUtil.getInt(context, key, defValue);
	}
}
