/*
 * Reacts to Smack connection events for the session. When authentication succeeds, it opens the
 * session's connection lock, starts smart ping and attaches the connection to JXMcsServiceManager.
 * When the connection closes, it closes the lock and stops ping. Stream errors are turned into
 * disconnect codes for JXChatManager. Other failures, and normal closes, lead to a reconnect after
 * 5 seconds, but only while the session is logged in with an XMPP username.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

public class XmppConnectionListenerImpl extends AbstractConnectionListener {

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        JXLog.d(JXLog.Module.login, "connlst", "authenticated", "connection authenticated");
        // Opening the ConditionVariable releases any thread blocked on the session's connection
        // lock, and it stays open until a close event.
        JXEntityFactory.getInstance().getSession().getConnectionLock().open();
        JXChatManager.getInstance().startSmartPing();
        JXChatManager.getInstance().notifyConnected();
        JXMcsServiceManager.getInstance().attachConnection(connection);
    }

    @Override
    public void connected(XMPPConnection connection) {
        JXLog.d(JXLog.Module.login, "connlst", "connected", "connection connected");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        JXLog.e(JXLog.Module.login, "connlst", "closeonerror", "reconnection closed error " + e.getMessage(), e);
        // Closing the lock makes later block() calls wait until the next authentication.
        JXEntityFactory.getInstance().getSession().getConnectionLock().close();
        JXChatManager.getInstance().stopSmartPing();
        // 9999 is also kept for stream errors whose condition is none of those checked below.
        int errorCode = 9999;
        if (e instanceof XMPPException.StreamErrorException) {
            StreamError streamError = ((XMPPException.StreamErrorException) e).getStreamError();
            if (streamError != null) {
                // A conflict defaults to 1004, and the descriptive text may refine it to 1007 or
                // 1008. session.connect() then ends the session, so no reconnect follows.
                if (streamError.getCondition() == StreamError.Condition.conflict) {
                    // 1004表示多设备登录冲突
                    errorCode = 1004;

                    if ("password was changed".equals(streamError.getDescriptiveText())) {
                        // 1007表示登录密码发生了改变
                        errorCode = 1007;
                    }

                    if ("user was deleted".equals(streamError.getDescriptiveText()) || "agent was deleted".equals(streamError.getDescriptiveText())) {
                        // 1008表示用户已被删除
                        errorCode = 1008;
                    }
                    JXEntityFactory.getInstance().getSession().connect();
                } else if (streamError.getCondition() == StreamError.Condition.system_shutdown) {
                    // 1006表示系统关停
                    errorCode = 1006;
                } else if (streamError.getCondition() == StreamError.Condition.internal_server_error) {
                    // 1005表示服务器内部错误
                    errorCode = 1005;
                }
            }
        } else {
            JXChatManager.getInstance().disconnect();
            closeAndReconnect("Exception:" + e.getMessage());
        }
        JXChatManager.getInstance().notifyDisconnected(errorCode);
        JXMcsServiceManager.getInstance().resetState(false);
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
        JXLog.e(JXLog.Module.login, "connlst", "reconnfailed", "reconnection failed " + e.getMessage(), e);
        // Only a "not-authorized" failure drops the connection and refreshes the token; any other
        // reconnect failure is only logged.
        if(e.getMessage() != null && e.getMessage().contains("not-authorized")){
            JXChatManager.getInstance().disconnect();
            TokenManager.getInstance().refreshToken();
        }
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void connectionClosed() {
        JXLog.w(JXLog.Module.login, "connlst", "connclosed", "connection closed");
        // A normal close also reconnects if the session is still logged in. After logout,
        // currentXmppUsername is null, so nothing is scheduled.
        closeAndReconnect("connection closed");
        JXMcsServiceManager.getInstance().resetState(false);
    }

    /**
     * Closes the lock, notifies listeners with code 0 and stops ping before the reconnect
     * decision, so these always happen even when no reconnect is scheduled.
     */
    private void closeAndReconnect(final String flag) {
        JXEntityFactory.getInstance().getSession().getConnectionLock().close();
        JXChatManager.getInstance().notifyDisconnected(0);
        JXEntityFactory.getInstance().getSession().onDisconnected();
        JXChatManager.getInstance().stopSmartPing();
        boolean loggedIn = JXEntityFactory.getInstance().getSession().isLoggedIn();
        if (JXEntityFactory.getInstance().getSession().getCurrentXmppUsername() != null &&
                loggedIn) {
            JXLog.w(JXLog.Module.login, "connlst", "closeandreconn", "client not logout, " + flag + ", reconnect in " + 5 + " seconds");
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                public void run() {
                    try {
                        // Waits 5 seconds on a worker thread. If interrupted, it logs and
                        // reconnects right away.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException ex) {
                        JXLog.e(JXLog.Module.login, "connlst", "closeandreconn", ex.getMessage(), ex);
                    }
                    JXLog.d(JXLog.Module.login, "connlst", "closeandreconn", "reconnect by " + flag);
                    // The network is checked only after the wait. If it is still down, nothing
                    // schedules another try.
                    if (NetworkUtil.isNetworkAvailable(JXApplication.getInstance().getContext())) {
                        JXEntityFactory.getInstance().getSession().reconnect();
                    } else {
                        JXLog.w(JXLog.Module.login, "connlst", "closeandreconn", "network not active");
                    }
                }
            });
        }
    }

}
