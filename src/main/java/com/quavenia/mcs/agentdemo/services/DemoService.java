/*
 * Android service that connects the agent app to the SDK. On creation it registers itself as the
 * connection listener, registers messageEventListner for message events, and sets the DemoHelper
 * singleton as the message callback. On destruction it removes the first two and clears the
 * reconnect enter-group listener. Each incoming event first raises a toast when an evaluation
 * message names a visitor. New and offline messages then raise a notification unless the chat
 * screen on top is showing that same conversation, and DemoHelper is asked to refresh the
 * conversation list.
 */
package com.quavenia.mcs.agentdemo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.AppManager;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.NotificationUtils;

/**
 * 监听SDK连接状态和消息事件的service，收到新消息和离线消息时显示通知
 */
public class DemoService extends Service implements JXConnectionListener {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册连接状态监听
        JXMcsManager.Login.getInstance().addConnectionListener(this);
        // 注册消息通知
        JXMcsManager.Message.getInstance().registerEventListener(messageEventListner);
        // 注册消息回调
        JXMcsManager.Message.getInstance().setMessageCallback(DemoHelper.getInstance());

        JXLog.i("DemoService onCreate");
    }

    @Override
    public void onDestroy() {
        // remove connection listener
        JXMcsManager.Login.getInstance().removeConnectionListener(this);
        // remove message event listner
        JXMcsManager.Message.getInstance().removeEventListener(messageEventListner);
        JXMcsManager.McsService.getInstance().setJXReconnEnterGroupListener(null);
        JXLog.i("DemoService onDestroy");
        super.onDestroy();
    }

    /**
     * The connection and reconnect callbacks are required by JXConnectionListener but take no
     * action here.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onReconnecting() {

    }

    /**
     * 网络中断时回调
     */
    @Override
    public void onDisconnectioned(int statusCode) {
        // Every status code falls to default and returns, so disconnects are not acted on.
        switch (statusCode) {
            default:
                return;
        }
    }

    /**
     * Runs for each SDK event. The data is cast to JXMessage before the event type is checked, so
     * every event delivered here is expected to carry a message.
     */
    JXEventListner messageEventListner = new JXEventListner() {

        @Override
        public void onEvent(JXEventNotifier eventNotifier) {
            JXLog.d("messageEventListner , eventNotifier:" + eventNotifier.getEvent());
            JXMessage message = ((JXMessage) eventNotifier.getData());
            // Evaluation messages carry the visitor's JID in the "user" attribute. The key derived
            // from it finds the customer-service conversation whose nickname goes into the toast,
            // and an empty nickname suppresses the toast.
            if (JXMessageUtil.notifyEvaluatedMessage(message)) {
                String from = message.getStringAttribute("user", "");
                String visitorName = JXMcsManager.Conversation.getInstance()
                        .getConversation(JIDUtil.getKeyFromJid(from), JXMessage.ChatType.CUSTOMER_SERVICE)
                        .getNickname();
                if(!TextUtils.isEmpty(visitorName)) {
                    CommonUtils.showToast(
                            getApplication(), getString(R.string.user)+ "【 " +visitorName + "】" + getString(R.string.customer_has_evaluated));
                }
            }

            // MESSAGE_NEW has no break and falls through, so new and offline messages share one
            // handling path.
            switch (eventNotifier.getEvent()) {
                case MESSAGE_NEW:
                    //SDK推送消息,eventNotifier.getData()得到消息(JXMessage)
                case MESSAGE_OFFLINE:
                    // 离线消息
                    AgentChatActivity chatActivity = AppManager.getAppManager().topIsChatActivity();
                    // A notification is shown when no chat screen is on top, when one is on top
                    // but not visible, or when it shows a different conversation.
                    if (chatActivity != null) {
                        if (!chatActivity.isVisible()) {
                            NotificationUtils.showIncomingMessageNotify(getApplicationContext(), message);
                        } else {
                            // 当前正在查看该会话时不提示
                            if (message.getConversationId() == chatActivity.getConversationId()) {
                                // Breaking here skips the conversation-list refresh as well as the
                                // notification.
                                break;
                            }
                            //未选中窗口，则显示
                            NotificationUtils.showIncomingMessageNotify(getApplicationContext(), message);
                        }
                    } else {
                        NotificationUtils.showIncomingMessageNotify(getApplicationContext(), message);
                    }
                    DemoHelper.getInstance().notifyConversationListChange(true);
                    break;
                default:
                    break;
            }
        }

    };

}
