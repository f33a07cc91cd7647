/*
 * Contract for paged message loading: fetchMessages reports to the given listener, and cancel
 * abandons the outstanding fetch.
 */
package com.quavenia.mcs.agentdemo.chat.interactor;

import com.quavenia.im.chat.common.message.JXMessage;

public interface ChatMsgInteractor {

    void fetchMessages(boolean pullToRefresh, String chatWith, JXMessage startMessage, JXMessage.ChatType chatType, OnMsgFetchedListener onMsgFetchedListener);

    void cancel();
}
