/*
 * Package-private request settings read by HttpExecutor; defaults are GET, an empty body and
 * 10-second timeouts.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public final class HttpRequest {

    String method = "GET";

    String url;

    Map<String, String> headers;

    String body = "";

    int connectTimeout = 10000;

    int readTimeout = 10000;

}
