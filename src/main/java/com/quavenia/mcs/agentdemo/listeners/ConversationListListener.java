package com.quavenia.mcs.agentdemo.listeners;

/**
 * 会话列表监听
 *
 */

public interface ConversationListListener {

    /**
     * 当会话列表更新时
     * @param isFirstCall   是否是第一次同步会话
     */
    void onConversationChanged(boolean isFirstCall);


    /**
     * 当结束会话成功时调用
     */
    void onConversationEnded();
}
