/*
 * Drives the chat screen's function panel and quick-reply list. User actions come in through
 * performFunctionItem, processReCall and processQuickReply, which hand the work to an
 * AgentFuncPanelInteractor built with the conversation uid and this presenter as its listener.
 * Results come back through the OnAgentFuncPanelListener callbacks. Each callback first hides the
 * progress on chatMsgView, always passing false, and then reports to one of two views. Evaluation
 * results go to chatMsgView, while quick-reply lists, quick-reply add and remove outcomes and
 * recall errors go to agentChatMsgView.
 */
package com.quavenia.mcs.agentdemo.chat.presenter;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.chat.base.ChatMsgView;
import com.quavenia.mcs.agentdemo.chat.interactor.AgentFuncPanelInteractor;
import com.quavenia.mcs.agentdemo.chat.interactor.OnAgentFuncPanelListener;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatMsgView;
import com.quavenia.mcs.entity.JXMcsSession;

import java.util.ArrayList;
import java.util.List;

public class ChatFuncPanelPresenter implements OnAgentFuncPanelListener{
    /**
     * Shows and hides progress and receives the evaluation results.
     */
    private ChatMsgView chatMsgView;
    private AgentFuncPanelInteractor funcPanelInteractor;
    /**
     * Receives quick-reply lists, quick-reply add and remove outcomes, and recall errors.
     */
    private AgentChatMsgView agentChatMsgView;


    public ChatFuncPanelPresenter(ChatMsgView chatMsgView,AgentChatMsgView agentChatMsgView, String uid ){
        this.chatMsgView = chatMsgView;
        this.funcPanelInteractor = new AgentFuncPanelInteractor(uid,this);
        this.agentChatMsgView = agentChatMsgView;
    }

    /**
     * 执行点击的Function Item
     * @param resId
     */
    public void performFunctionItem(int resId){
        // Items are keyed by the drawable resource id they display. The quick-reply item shows
        // progress before fetching, and the fetched list arrives in onQuicklyReply.
        switch (resId){
            case R.drawable.bg_function_evaluation:
                break;
            case R.drawable.bg_function_quickreply:
                chatMsgView.showProgress(false);
                funcPanelInteractor.fetchQuickReply();
                break;
        }
    }

    /**
     * 处理发起会话
     * @param jxMcsSession
     */
    public void processReCall(JXMcsSession jxMcsSession, boolean isAloud) {
        // Progress shown here is hidden again by whichever result callback the interactor fires.
        chatMsgView.showProgress(false);
        funcPanelInteractor.callHistorySession(jxMcsSession,isAloud);
    }

    /**
     *处理常用语处理
     * @param operateType
     * @param quickReply
     */
    public void processQuickReply(int operateType,String quickReply){
        // A null phrase is dropped without any call. The operation is AgentChatMsgView.TAG_ADD
        // (16) or TAG_REMOVE (17), and any other value is ignored. Adding wraps the single phrase
        // in a one-element list because the interactor's add call takes a list, while delete takes
        // the string itself.
        if(quickReply != null){
            if(operateType == AgentChatMsgView.TAG_ADD){
                List<String> list = new ArrayList<String>();
                list.add(quickReply);
                funcPanelInteractor.addQuickReply(list);
            }else if(operateType == AgentChatMsgView.TAG_REMOVE){
                funcPanelInteractor.deleteQuickReply(quickReply);
            }
        }
    }

    @Override
    public void onSendEvaluateSuccess(int type) {
        chatMsgView.hideProgress(false);
        chatMsgView.showFunctionSuccess(type);
    }

    @Override
    public void onSendEvaluateError(int code, int type) {
        chatMsgView.hideProgress(false);
        chatMsgView.showFunctionError(code,type);
    }

    @Override
    public void onDelQuicklyReplySuccess(String quickReply) {
        chatMsgView.hideProgress(false);
        // Reports the removal with TAG_REMOVE together with the removed phrase.
        agentChatMsgView.showQuickReplySuccess(AgentChatMsgView.TAG_REMOVE,quickReply);
    }

    @Override
    public void onDelQuicklyReplyError(int code) {
        chatMsgView.hideProgress(false);
        if(agentChatMsgView != null){
            agentChatMsgView.showQuickReplyError(code,AgentChatMsgView.TAG_REMOVE);
        }
    }

    @Override
    public void onSaveQuicklyReplySuccess(String quickReply) {
        chatMsgView.hideProgress(false);
        agentChatMsgView.showQuickReplySuccess(AgentChatMsgView.TAG_ADD,quickReply);
    }

    @Override
    public void onSaveQuicklyReplyError(int code) {
        chatMsgView.hideProgress(false);
        if(agentChatMsgView != null){
            agentChatMsgView.showQuickReplyError(code,AgentChatMsgView.TAG_ADD);
        }
    }

    @Override
    public void onQuicklyReply(List<String> list) {
        chatMsgView.hideProgress(false);
        if(agentChatMsgView != null){
            agentChatMsgView.setQuickReply(list);
        }

    }

    @Override
    public void onReCallError(int code, String message) {
        chatMsgView.hideProgress(false);
        if(agentChatMsgView != null){
            agentChatMsgView.showRecallError(code,message);
        }
    }

    public void onDestroy(){
        // Stops the interactor's pending work when the owner is torn down.
        funcPanelInteractor.cancel();
    }

}
