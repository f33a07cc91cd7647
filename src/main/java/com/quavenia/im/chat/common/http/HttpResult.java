/*
 * What HttpExecutor reports; code stays 0 when no status was received.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

public final class HttpResult {

    int code;

    String content;

    Map<String, List<String>> responseHeader;

}
