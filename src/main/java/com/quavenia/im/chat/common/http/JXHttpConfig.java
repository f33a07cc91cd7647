/*
 * Extracts an optional per-request timeout from a header map.
 */
package com.quavenia.im.chat.common.http;

import java.util.Map;

public class JXHttpConfig {


    public static final String TIMEOUT_CONFIGURATION = "jxtimeout";
    public static final String XTOKEN = "X-Token";
    public static final int DEFAULT_TIMEOUT = 30 * 1000;


    public static int getTimeout(Map<String, String> headers) {
        if (headers != null) {
            String timeoutVal = headers.get(TIMEOUT_CONFIGURATION);
            if (timeoutVal != null) {
                // A value such as "5000" yields 5000, and a non-numeric value throws
                // NumberFormatException. The key is removed from the caller's map, so a second
                // call returns the default.
                int timeout = Integer.parseInt(timeoutVal);
                headers.remove(TIMEOUT_CONFIGURATION);
                return timeout;
            }
        }
        return DEFAULT_TIMEOUT;
    }

}
