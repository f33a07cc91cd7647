/*
 * Contract for the chat message presenter: load messages, send or resend a message, and release
 * work on destroy.
 */
package com.quavenia.mcs.agentdemo.chat.presenter;

import com.quavenia.im.chat.common.message.JXMessage;

public interface ChatMsgPresenter {

    void loadMessages(boolean isRefresh,String uid,JXMessage message, JXMessage.ChatType chatType);

    void onDestroy();

    void performSendMessage(JXMessage jxMessage, boolean isResendMsg);
}
