/*
 * An abstract login session: subclasses supply login, connect, logout, token handling and the
 * connection lock. The base class adds a delayed token-retry mechanism. fetchTokenLater schedules
 * a login on a fresh Timer after a delay and counts attempts; resetTokenFetch cancels the timer
 * and zeroes the count. The retry fields are shared between callers and the timer thread, and
 * refreshToken hands off to TokenManager.
 */
package com.quavenia.im.chat.manager;

import android.os.ConditionVariable;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.RequestException;
import com.quavenia.im.exception.ResponseException;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class JXSession {

    /**
     * 账号登录
     *
     * @param service
     *            服务名称
     * @param username
     *            用户账号
     * @param listener
     *            登录回调
     */
    public abstract void login(String service, String username, JXLoginCallback listener);

    /**
     * 重连
     */
    public abstract void reconnect();

    /**
     * 登出
     */
    public abstract void logout();

    /**
     * 登出
     */
    public abstract void logoutWithCallback(JXLogoutCallback listener);

    /**
     * 是否连接
     */
    public abstract boolean isConnected();

    /**
     * 是否已经登录成功
     */
    public abstract boolean isLogged();

    /**
     * 设置自动登录
     *
     * @param isAutoLogin 是否自动登录，true为自动登录
     */
    public abstract void setAutoLogin(boolean isAutoLogin);
    public abstract String getSessionId();
    public abstract String getAppKey();

    /**
     获取的session信息
     **/
    public abstract Notice requestSession(String appKey, String userid) throws RequestException, ResponseException, JXException, IOException;

    public abstract void connect() ;

    public abstract void cleanup();

    public abstract String getCurrentUsername();

    public abstract String getCurrentXmppUsername() ;

    public abstract String getToken() ;

    public abstract ConditionVariable getConnectionLock() ;

    /**
     * Package-private, so only subclasses in this package can implement this hook.
     */
    abstract void onDisconnected();

    /**
     * 5分钟后重新登录以获取token，最多重试5次
     */
    protected final void fetchTokenLater(String username, JXLoginCallback callback){
        try {
            JXLog.d(JXLog.Module.token, logTag, "fetch", "token null, start fetch token timer");
            // The check runs before the increment. Counts 0 through 4 pass and become 1 through 5;
            // a call that finds 5 returns without scheduling, until resetTokenFetch zeros the
            // count.
            if (tokenFetchRetries >= 5) {
                JXLog.e(JXLog.Module.token, logTag, "fetch", "retry fetching token task over 5 times");
                return;
            }

            // The count rises even when a task is already pending, in which case nothing new is
            // scheduled.
            tokenFetchRetries++;
            if (tokenFetchTask == null) {
                tokenFetchTask = new TimerTask() {
                    @Override
                    public final void run() {
                        // The field is cleared before login runs, so a login that calls
                        // fetchTokenLater again can schedule a new task.
                        tokenFetchTask = null;
                        // The service argument is null on this retry; only the username and
                        // callback are reused.
                        login(null, username, callback);
                    }
                };
                // Cancelling stops the previous Timer's background thread, because each new Timer
                // starts its own thread.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                // The delay is 5 minutes, i.e. 300000 ms.
                timer.schedule(tokenFetchTask, TimeUnit.MINUTES.toMillis(5));
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, logTag, "fetch", "username=" + (String) null);
            // Failures are logged and swallowed; the caller gets no exception.
            JXLog.e(JXLog.Module.token, logTag, "fetch", e.getMessage(), e);
        }
    }
    /**
     * 清除token拉取任务
     *
     * @see #fetchTokenLater(String, JXLoginCallback)
     */
    protected final void resetTokenFetch() {
        // Zeroing the count allows a fresh run of five attempts.
        tokenFetchRetries = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        tokenFetchTask = null;
    }
    public abstract String resolveToken(String token);

    public void refreshToken() {
        TokenManager.getInstance().refreshToken();
    }

    /**
     * Written by callers of fetchTokenLater and resetTokenFetch, and also by the timer thread when
     * the task runs.
     */
    private Timer timer;
    private int tokenFetchRetries = 0;
    private TimerTask tokenFetchTask = null;

    protected final String logTag = "session";

    /**
     * 登录状态锁
     */
    protected final Object lock = new Object();
    /**
     * Read through the package-private isLoggedIn, which is separate from the abstract isLogged
     * that subclasses implement.
     */
    protected boolean loggedIn = false;
    final boolean isLoggedIn(){return loggedIn;}
}
