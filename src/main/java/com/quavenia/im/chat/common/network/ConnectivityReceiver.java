/*
 * Reacts to the system connectivity broadcast: it tells the chat manager whether a network is now
 * connected, publishes a fresh NetworkState on the shared NetworkService, then posts one message
 * to every registered Handler.
 */
package com.quavenia.im.chat.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.manager.JXChatManager;

public final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            // Connected only when an active network exists and reports CONNECTED; a network still
            // connecting counts as disconnected.
            boolean isConnected = activeNetwork != null &&
                                  NetworkInfo.State.CONNECTED == activeNetwork.getState();
            if (isConnected) {
                JXChatManager.getInstance().onNetworkConnected();
            } else {
                JXChatManager.getInstance().onNetworkDisconnected();
            }
            NetworkState connState = new NetworkState(context, activeNetwork);
            // newState is set before the handlers are messaged, so each one can read it when its
            // message arrives.
            JXCoreService.getNetworkService().newState = connState;
            NetworkService networkService = JXCoreService.getNetworkService();
            for (Handler handler : networkService.handlers.keySet()) {
                // Each Handler gets a message whose what code is the Integer it was registered
                // with.
                handler.sendMessage(Message.obtain(handler, networkService.handlers.get(handler).intValue()));
            }
        }
    }
}
