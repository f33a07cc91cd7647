package com.quavenia.im.util;

import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXResponseEntity;

import java.util.Map;

/**
 * REST calls without the SDK token; both names hand on to {@link JXHttpClientManager#execute}.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	public static JXResponseEntity execute(String url, Map<String, String> headers, String body, String method)
			throws Exception {
		return JXHttpClientManager.execute(url, headers, body, method);
	}

	public static JXResponseEntity request(String url, Map<String, String> headers, String body, String method)
			throws Exception {
		return execute(url, headers, body, method);
	}
}
