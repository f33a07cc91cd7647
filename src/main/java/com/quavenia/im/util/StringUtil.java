/*
 * Null-checking string helpers. The email test runs on the trimmed text, so leading or trailing
 * spaces do not fail a match.
 */
package com.quavenia.im.util;

import java.util.regex.Pattern;

public final class StringUtil {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}
}
