/*
 * Connects a chat message view to a message interactor. A load shows progress on the view, and the
 * interactor reports back through this object's onSuccess or onError, which end the progress and
 * pass on the messages or the error code. Sending goes straight to the JXMcsManager message
 * singleton and then asks the view to redraw. The isRefresh flag travels unchanged from the
 * request to the callbacks.
 */
package com.quavenia.mcs.agentdemo.chat.presenter;

import android.support.annotation.NonNull;
import android.util.AndroidRuntimeException;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agentdemo.chat.base.ChatMsgView;
import com.quavenia.mcs.agentdemo.chat.interactor.AgentChatMsgInteractor;
import com.quavenia.mcs.agentdemo.chat.interactor.ChatMsgInteractor;
import com.quavenia.mcs.agentdemo.chat.interactor.OnMsgFetchedListener;

import java.util.List;

public class AgentChatMsgPresenter implements ChatMsgPresenter, OnMsgFetchedListener {

    private ChatMsgView mChatMsgView;

    private ChatMsgInteractor mChatMsgInteractor;

    public AgentChatMsgPresenter(@NonNull ChatMsgView chatMsgView){
        // @NonNull is only a lint hint, so a null view is rejected here, at construction, rather
        // than failing on the first view call.
        if(chatMsgView == null){
            throw new AndroidRuntimeException("chatmsgView is null object ! please reinit,.");
        }
        mChatMsgView = chatMsgView;
        mChatMsgInteractor = new AgentChatMsgInteractor();
    }

    @Override
    public void loadMessages(boolean isRefresh, String uid, JXMessage message, JXMessage.ChatType chatType) {
        mChatMsgView.showProgress(isRefresh);
        // This presenter is passed as the listener, so the result arrives in onSuccess or onError
        // below with the same isRefresh value.
        mChatMsgInteractor.fetchMessages(isRefresh,uid,message,chatType,this);
    }

    @Override
    public void performSendMessage(JXMessage message,boolean isResend) {
        if(isResend){
            JXMcsManager.Message.getInstance().resendMessage(message);
        }else{
            JXMcsManager.Message.getInstance().sendMessage(message);
        }
        // The view is told to refresh right after the send is handed off, without waiting for any
        // send result.
        mChatMsgView.notifyChangeView();
    }

    @Override
    public void onDestroy() {
        // Stops the interactor's pending work when the screen is torn down.
        mChatMsgInteractor.cancel();
    }

    @Override
    public void onError(int errorCode, boolean isRefresh) {
        mChatMsgView.hideProgress(isRefresh);
        mChatMsgView.showError(errorCode,isRefresh);
    }

    @Override
    public void onSuccess(List<JXMessage> list, boolean isRefresh) {
        mChatMsgView.hideProgress(isRefresh);
        mChatMsgView.setMessages(list,isRefresh);
    }
}
