package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

	private DateUtil() {
	}

	public static String formatDatetime(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Server time in milliseconds: the Date header of this program's own REST host. Throws when
	 * no REST host is configured, the host cannot be reached or it sends no date.
	 */
	public static long getTimestampOfWebsite() throws IOException {
		String url = JXConfigManager.getInstance().getRequestUrl("/");
		if (url == null) {
			throw new IOException("rest host not configured");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			long date = connection.getDate();
			if (date == 0) {
				throw new IOException("no date from " + url);
			}
			return date;
		} finally {
			connection.disconnect();
		}
	}
}
