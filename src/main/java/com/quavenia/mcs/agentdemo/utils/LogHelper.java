package com.quavenia.mcs.agentdemo.utils;

import com.quavenia.im.util.log.JXLog;

/**
 * The app's log entry points; they write through the SDK's JXLog.
 */
public class LogHelper {

    public static void debug(String msg) {
        JXLog.d(msg);
    }

    public static void error(String msg, Throwable tr) {
        JXLog.e(msg, tr);
    }
}
