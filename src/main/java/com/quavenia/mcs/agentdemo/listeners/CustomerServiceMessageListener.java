package com.quavenia.mcs.agentdemo.listeners;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * Reports a sent message's outcome: success, an error with code and text, or a transfer.
 */
public interface CustomerServiceMessageListener {

    void onSuccess(JXMessage message);

    /**
     * @param enumInteger 错误码
     * @param s           错误信息
     */
    void onError(JXMessage jmessage, int enumInteger, String s);

    /**
     * 当消息转接成功时回调
     * @param message       转接成功的消息对象
     * @param fromUserId    消息原接待者ID
     * @param toUserId      消息转接后的接待者ID
     */
    void onTransfered(JXMessage message, long fromUserId, long toUserId);
}
