/*
 * Receives one fetched page or an error code; isRefresh echoes the request's flag.
 */
package com.quavenia.mcs.agentdemo.chat.interactor;

import com.quavenia.im.chat.common.message.JXMessage;

import java.util.List;

public interface OnMsgFetchedListener {
    void onSuccess(List<JXMessage> messages, boolean isRefresh);

    void onError(int errorCode, boolean isRefresh);
}
