/*
 * Runs agent function-panel operations on background AsyncTasks bound to one sessionId and one
 * OnAgentFuncPanelListener: sending an evaluation invitation, recalling a history session, and
 * saving, deleting or fetching quick replies. Every operation calls cancel() first, so at most one
 * task is held, and starting a new one abandons the last. Failures store the JXException's code in
 * the shared errorCode field, which onPostExecute reads on the UI thread to choose between the
 * success and error callbacks.
 */
package com.quavenia.mcs.agentdemo.chat.interactor;

import android.os.AsyncTask;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.entity.JXMcsSession;

import java.util.ArrayList;
import java.util.List;

public class AgentFuncPanelInteractor {

    /**
     * The only tracked task; each operation replaces it.
     */
    private AsyncTask<Void, Void, Boolean> asyncTask = null;

    private OnAgentFuncPanelListener listener;

    private String sessionId;

    /**
     * Shared by all tasks: the background thread writes it and onPostExecute reads it. Success
     * does not reset it, so it keeps the latest failure's code.
     */
    private int errorCode = 0;

    public AgentFuncPanelInteractor(String sessionId, OnAgentFuncPanelListener listener){
        this.sessionId = sessionId;
        this.listener = listener;
    }

    public void sendEvaluateInvitation(final int resId){
        cancel();
        asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    // The service's own boolean decides the outcome; false reports an error with
                    // whatever errorCode holds.
                    result = JXMcsManager.McsService.getInstance().sendEvaluateInvitationMsg(sessionId, false);

                }
                catch (JXException e){
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // resId is passed back unchanged so the listener knows which panel item started
                // the request.
                if(aBoolean){
                    if(listener!=null){
                        listener.onSendEvaluateSuccess(resId);
                    }
                }
                else{
                    if(listener!=null){
                        listener.onSendEvaluateError(resId, errorCode);
                    }
                }
            }
        }.execute();
    }

    /**
     * isForceRecall chooses forceRecallVisitor over callHistorySession. Only failures produce a
     * callback.
     */
    public void callHistorySession(final JXMcsSession session, final boolean isForceRecall){
        cancel();
        asyncTask = new AsyncTask<Void, Void, Boolean>() {

            private String nickname = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    if(isForceRecall){
                        JXMcsManager.McsService.getInstance().forceRecallVisitor(session);
                    }
                    else {
                        JXMcsManager.McsService.getInstance().callHistorySession(session);
                    }
                }
                catch (JXException e){
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    // The exception message is delivered to onReCallError as its nickname
                    // argument.
                    nickname = e.getMessage();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(!aBoolean){
                    if(listener!=null){
                        listener.onReCallError(errorCode, nickname);
                    }
                }
            }
        }.execute();
    }

    public void addQuickReply(final List<String> reply){
        cancel();
        asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    JXMcsManager.McsService.getInstance().saveQuickReply(reply);
                }
                catch (JXException e){
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(listener!=null) {
                    if (aBoolean) {
                        // Only the first entry is reported: ["Hello","Thanks"] reports "Hello".
                        listener.onSaveQuicklyReplySuccess(reply.get(0));
                    }
                    else{
                        listener.onSaveQuicklyReplyError(errorCode);
                    }
                }
            }
        }.execute();
    }

    public void deleteQuickReply(final String qr){
        cancel();
        asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = true;
                try {
                    JXMcsManager.McsService.getInstance().removeQuickReply(qr);
                }
                catch (JXException e){
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(listener!=null) {
                    if (aBoolean) {
                        // Returns the deleted text so the listener can remove that entry.
                        listener.onDelQuicklyReplySuccess(qr);
                    }
                    else{
                        listener.onDelQuicklyReplyError(errorCode);
                    }
                }
            }
        }.execute();
    }

    public void fetchQuickReply(){
        cancel();
        asyncTask = new AsyncTask<Void, Void, Boolean>() {

            List<String> quickReplies = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                // The Boolean result is unused; onPostExecute reads only quickReplies.
                quickReplies = JXMcsManager.McsService.getInstance().getQuickReply();
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // A null list is replaced with an empty one, so the listener always receives a
                // list.
                if(quickReplies == null){
                    quickReplies = new ArrayList<>();
                }
                if(listener!=null) {
                    listener.onQuicklyReply(quickReplies);
                }
            }
        }.execute();
    }

    public void cancel(){
        if(asyncTask!=null){
            // Once cancelled, a task's onPostExecute does not run, so an abandoned operation
            // reports nothing.
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }
}
