/*
 * Callbacks from AgentFuncPanelInteractor: evaluation-invitation outcome with the triggering
 * resource id, recall failure, and quick-reply list, save and delete results.
 */
package com.quavenia.mcs.agentdemo.chat.interactor;

import java.util.List;

public interface OnAgentFuncPanelListener {

    void onSendEvaluateSuccess(int resId);

    void onSendEvaluateError(int resId, int errorCode);

    void onReCallError(int errorCode, String nickname);

    void onQuicklyReply(List<String> qr);

    void onSaveQuicklyReplySuccess(String qr);

    void onSaveQuicklyReplyError(int errorCode);

    void onDelQuicklyReplySuccess(String qr);

    void onDelQuicklyReplyError(int errorCode);

}
