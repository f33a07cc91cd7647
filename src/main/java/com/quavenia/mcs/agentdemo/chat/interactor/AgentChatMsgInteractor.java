/*
 * Loads chat history in pages of 20 on a background AsyncTask and reports the result to an
 * OnMsgFetchedListener in onPostExecute, on the UI thread. Each fetchMessages call first cancels
 * any running task, so msgFetchTask always holds the latest request. Customer-service chats, or a
 * null type, read history from the Mcs message service by id; other types page through the local
 * conversation.
 */
package com.quavenia.mcs.agentdemo.chat.interactor;

import android.os.AsyncTask;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agentdemo.utils.LogHelper;

import java.util.List;

public class AgentChatMsgInteractor implements ChatMsgInteractor {

    private AsyncTask<Void, Void, Void> msgFetchTask = null;

    @Override
    public void cancel() {
        if (msgFetchTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so results from a superseded request are
            // never delivered.
            msgFetchTask.cancel(true);
            msgFetchTask = null;
        }
    }

    @Override
    public void fetchMessages(final boolean isRefresh, final String chatWith, final JXMessage startMessage, final JXMessage.ChatType chatType, final OnMsgFetchedListener onMsgFetchedListener) {
        cancel();
        msgFetchTask = new AsyncTask<Void, Void, Void>() {
            List<JXMessage> jxMessages = null;

            // Each task keeps its own error code, so a cancelled one can't touch the next fetch's.
            // A value of 0 means success.
            int errorCode = 0;

            @Override
            protected Void doInBackground(Void... voids) {
                if (chatType == JXMessage.ChatType.CUSTOMER_SERVICE || chatType == null) {
                    try {
                        String id = chatWith;
                        // when chatWith has a prefix, the id is the part after '_'
                        if(chatWith.contains("_")){
                            String[] strings = chatWith.split("_");
                            // Takes the second '_' segment: "abc_123" gives "123", and "a_b_c"
                            // gives "b".
                            id = strings[1];
                        }
                        // A null startMessage passes a null id; otherwise paging continues from
                        // that message's id.
                        jxMessages = JXMcsManager.Message.getInstance().getMessageHistory(id, startMessage == null ? null : startMessage.getMessageId(), 20);
                    } catch (JXException e) {
                        e.printStackTrace();
                        errorCode = e.getErrorCode();
                    } catch (Exception e) {
                        // Any other exception still yields a non-zero code, so the listener gets
                        // onError rather than onSuccess.
                        errorCode = 9999;
                        LogHelper.error("occur other exception when fetch message =", e);
                    }

                } else {
                    jxMessages = JXMcsManager.Conversation.getInstance().getConversation(chatWith, chatType).loadMoreMessage(startMessage == null ? null : startMessage.getMessageId(),20);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // With no listener the result is dropped.
                if (onMsgFetchedListener != null) {
                    if (errorCode == 0) {
                        onMsgFetchedListener.onSuccess(jxMessages, isRefresh);
                    } else {
                        onMsgFetchedListener.onError(errorCode, isRefresh);
                    }
                }
            }
        }.execute();

    }
}
