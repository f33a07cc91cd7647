/*
 * Contract the chat presenter uses to drive a chat screen: it delivers or refreshes messages,
 * reports load and function errors, toggles progress, shows message options and opens image
 * capture or selection.
 */
package com.quavenia.mcs.agentdemo.chat.base;

import com.quavenia.im.chat.common.message.JXMessage;

import java.util.List;

public interface ChatMsgView {

    void setMessages(List<JXMessage> currentMessages, boolean pullToRefresh);

    void notifyChangeView();

    void showError(int errorCode, boolean pullToRefresh);

    void showProgress(boolean pullToRefresh);

    void hideProgress(boolean pullToRefresh);

    void showFunctionError(int error, int drawableId);

    void showFunctionSuccess(int drawableId);

    void showMessageOptions(JXMessage message);

    void navToSelectImage();

    void navToTakePhoto();

}
