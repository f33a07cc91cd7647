/*
 * Chat screen callbacks for quick replies, recall errors and navigation; TAG_ADD and TAG_REMOVE
 * mark which quick-reply operation a result belongs to.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import java.util.List;

public interface AgentChatMsgView {
    int TAG_ADD = 16;
    int TAG_REMOVE = 17;

    void showRecallError(int code, String errCodeStr);

    void showQuickReplySuccess(int operator, String quickReply);

    void showQuickReplyError(int code, int operator);


    void setQuickReply(List<String> list);

    void navToVisitorInfo();

    void navToKnowledge(String uid);
}
