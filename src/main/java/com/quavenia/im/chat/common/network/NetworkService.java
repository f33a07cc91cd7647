/*
 * Holds shared network state as plain public fields, including the latest NetworkState built by
 * ConnectivityReceiver and the Handlers it notifies, each mapped to a message code.
 */
package com.quavenia.im.chat.common.network;

import android.os.Handler;

import java.util.HashMap;

public final class NetworkService {
    public ConnectivityReceiver receiver;
    public NetworkState newState;
    public NetworkState currentState;
    public boolean running = false;
    public HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private final String logTag = "netservice";

    public NetworkService() {
    }
}
