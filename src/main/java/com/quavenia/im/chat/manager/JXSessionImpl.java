/*
 * Runs the chat login session for one account. login and reconnect get a token from TokenManager,
 * then open an XMPP connection through a single ConnectionManager and JXChatManager while holding
 * lock. requestSession fetches that token over HTTP and answers a 401 challenge with a digest
 * retry. The fields connection, currentUsername, currentXmppUsername, password and
 * lastLoginUsername are shared across these methods: login fills them, logout clears most of them,
 * and reconnect reads them back. login and logoutWithCallback do their work on JXAsyncService,
 * while reconnect runs on the calling thread.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.AuthenticationException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.NetworkException;
import com.quavenia.im.util.ConfigUtil;
import com.quavenia.im.util.DigestUtil;
import com.quavenia.im.util.MediaDirectories;
import com.quavenia.im.util.NetworkUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.database.DatabaseHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class JXSessionImpl extends JXSession {

    private ConnectionManager connection;
    /**
     * Returned by getConnectionLock and never opened or closed in this class; the connection
     * listener opens it on authentication and closes it on disconnect.
     */
    private ConditionVariable loginCondition = new ConditionVariable();
    /**
     * Read once when the object is built; used for the network check in login and for initDirs.
     */
    private Context context = JXApplication.getInstance().getContext();
    /**
     * The account name given to login, set before the network check. reconnect treats null as
     * "logged out", and logout sets it to null.
     */
    private String currentUsername;
    /**
     * Holds token.content, the part after the underscore in the XMPP name, not the full
     * sender_content string.
     */
    private String currentXmppUsername;
    /**
     * In-memory password used by reconnect and checked by isLogged. getAppKey also returns this
     * value. clearCredentials and logout null it.
     */
    private String password;
    /**
     * Filled lazily from SettingsCache and updated on successful login and on logout, so the
     * same-user check in login and reconnect survives logout.
     */
    private String lastLoginUsername;

    /**
     * Both branches end with a connection that has been init'ed with the new XMPP name and handed
     * to JXChatManager. An existing ConnectionManager is disconnected and reused rather than
     * replaced.
     */
    private void initConnection(String username) {
        if (connection != null) {
            JXLog.d(JXLog.Module.login, "session", "initConnection", "previous connection not null, disconnect first");
            connection.disconnect();
        } else {
            connection = new ConnectionManager();
        }
        connection.init(username);
        JXChatManager.getInstance().initConnection(connection);
    }

    /**
     * false is used for transient failures such as network errors or a null token, where
     * auto-login stays on. true is used for authentication and JXException failures; it also runs
     * setAutoLogin(false), which wipes the stored password and deletes the saved token.
     */
    private void clearCredentials(boolean clearSession) {
        password = null;
        if (clearSession) {
            setAutoLogin(false);
        }
    }

    private String loadLastLoginUsername() {
        // Only a non-null value is cached, so if SettingsCache returns null it is queried again on
        // the next call.
        if (lastLoginUsername == null) {
            lastLoginUsername = SettingsCache.getInstance().getLastLoginUsername();
        }
        return lastLoginUsername;
    }

    // Answers a 401 challenge with HTTP digest authentication.
    @Override
    public final Notice requestSession(String username, String password)
            throws NetworkException, AuthenticationException, IOException, JXException {
        String tokenString;
        int status;
        Notice tokenFromServer = null;
        Map<String, String> requestProps = new HashMap<String, String>();
        // Sends a timeout of 30 * 1000 = 30000 as a request property on both the challenge and the
        // authenticated request.
        requestProps.put("jxtimeout", String.valueOf(30 * 1000));
        try {
            String uri = JXEntityFactory.getInstance().getUri().getTokenPath();
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
            // The first GET carries no credentials. A 401 leads to the digest retry, and any other
            // status skips it.
            JXResponseEntity response = JXHttpClient.getInstance().execute(requestUrl, requestProps, null, "GET");
            status = response.getCode();
            if (status == 401) {
                Map<String, List<String>> responseHeaders = response.getResponseHeader();
                List<String> authString = responseHeaders.get("WWW-Authenticate");
                HashMap<String, String> groupValues = DigestUtil.parseHeader(authString);
                String realm = groupValues.get("realm");
                // Realm, nonce and qop come back still quoted, so the first and last characters
                // are cut off: "\"abc\"" becomes abc. If any of these is absent, substring throws
                // a NullPointerException; the generic catch swallows it and the method returns
                // null.
                realm = realm.substring(1, realm.length() - 1);
                String nonce = groupValues.get("nonce");
                nonce = nonce.substring(1, nonce.length() - 1);
                String qop = groupValues.get("qop");
                qop = qop.substring(1, qop.length() - 1);
                // opaque keeps its quotes, because the header below appends it without adding any.
                String opaque = groupValues.get("opaque");
                // HA1 = H(username:realm:password), HA2 = H("GET:" + uri), and the response is
                // H(HA1:nonce:00000001:cnonce:qop:HA2). The server recomputes this same chain to
                // check the password.
                String HA1 = DigestUtil.hash(username + ":" + realm + ":"
                    + password);
                String HA2 = DigestUtil.hash("GET:" + uri);
                String nc = "00000001";
                // A fresh random client nonce is made for each call, so two identical logins never
                // send the same response hash.
                String cnonce = UUID.randomUUID().toString();
                String HA3 = HA1 + ":" + nonce + ":00000001:" + cnonce + ":"
                        + qop + ":" + HA2;
                String response2 = DigestUtil.hash(HA3);
                StringBuilder sb = new StringBuilder();
                sb.append("Digest username=\"").append(username).append("\",");
                sb.append("realm=\"").append(realm).append("\",");
                sb.append("nonce=\"").append(nonce).append("\",");
                sb.append("uri=\"").append(uri).append("\",");
                sb.append("qop=\"").append(qop).append("\",");
                sb.append("nc=\"").append(nc).append("\",");
                sb.append("cnonce=\"").append(cnonce).append("\",");
                sb.append("response=\"").append(response2).append("\",");
                sb.append("opaque=").append(opaque);
                requestProps.put("Authorization", sb.toString());
                // The retried request replaces both response and status; a second 401 here means
                // the credentials were rejected.
                response = JXHttpClient.getInstance().execute(requestUrl, requestProps, null, "GET");
                status = response.getCode();
            }
            else {
                JXLog.w(JXLog.Module.token, "session", "getservertoken", "get token from server, first status code:" + status);
            }
            if (status != 200) {
                JXLog.w(JXLog.Module.token, "session", "getservertoken", "get token from server, last status code:" + status);
                if (status == 401) {
                    throw new AuthenticationException("username or password error");
                }
                else if (status == 500) {
                    throw new JXException(1005, "user not exist.");
                }
                else if (status == 403 || status == 404) {
                    throw new JXException(1102, "user not exist.");
                }
                else {
                    throw new JXException(9999, "login occur other error.");
                }
            }
            tokenString = response.getContent();
            JSONObject rootObj = new JSONObject(tokenString);
            int tempStatus = rootObj.getInt("code");
            // The body carries its own code. Any value other than 200 leaves tokenFromServer null,
            // and null is what gets returned.
            if (tempStatus == 200) {
                long timestamp = rootObj.getLong("timestamp");
                int expires = rootObj.getInt("expires");
                String tokenValue = rootObj.getString("token");
                String tempRestAddress = rootObj.getString("username");
                // Splits at the first underscore: "app1_user2" gives sender "app1" and content
                // "user2", and "a_b_c" gives "a" and "b_c". Without an underscore indexOf is -1,
                // substring throws, and the method returns null.
                int separatorIndex = tempRestAddress.indexOf("_");
                String tempUsername = tempRestAddress.substring(0, separatorIndex);
                String tempPassword = tempRestAddress.substring(separatorIndex + 1);
                tokenFromServer = new Notice();
                tokenFromServer.sender = tempUsername;
                tokenFromServer.content = tempPassword;
                // Notice is reused as a token holder: title is the token, and timestamp is the
                // server timestamp plus expires (for example 1000 + 3600 = 4600), in whatever unit
                // the server sends.
                tokenFromServer.title = tokenValue;
                tokenFromServer.timestamp = timestamp + expires;
                // The token is persisted only while auto-login is on, keyed by the login username
                // rather than the XMPP name.
                if (SettingsCache.getInstance().isLoginAuto()) {
                    JXEntityFactory.getInstance().getTokenDao().saveToken(username, tokenFromServer);
                }
            }
        }
        catch (AuthenticationException e) {
            // Rethrown here before the generic catch so that authentication failures are not
            // logged and remapped below.
            throw e;
        }
        catch (Exception e1) {
            JXLog.e(JXLog.Module.token, "session", "getservertoken", "fetch token from server exception");
            JXLog.e(JXLog.Module.token, "session", "getservertoken", e1.getMessage(), e1);
            // SocketTimeoutException is a subclass of IOException, so it must be tested first to
            // yield 1002 rather than a NetworkException. Any exception that matches no branch,
            // such as a JSONException, is only logged, and null is returned.
            if (e1 instanceof SocketTimeoutException) {
                throw new JXException(1002, "login timeout.");
            } else if (e1 instanceof JXException) {
                throw (JXException) e1;
            } else if (e1 instanceof AuthenticationException) {
                throw new AuthenticationException("not authentied.");
            } else if (e1 instanceof IOException) {
                throw new NetworkException(e1.getMessage());
            }
        }
        return tokenFromServer;
    }

    @Override
    public final String resolveToken(String requestXml) {
        // Only delegates to JXMcsServiceManager's agent display name lookup; no token handling
        // happens here.
        return JXMcsServiceManager.getInstance().getAgentDisplayName(requestXml);
    }

    @Override
    public final void logoutWithCallback(final JXLogoutCallback callback) {
        // onSuccess runs once logout returns; there is no error path, and if logout throws, the
        // callback is never called.
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                logout();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    @Override
    public final void login(final String username, final String password, final JXLoginCallback callback) {
        // Thrown on the caller's thread, before anything is queued.
        if(!JXApplication.getInstance().isSDKInitialized()) {
            throw new RuntimeException("SDK not initialize");
        }
        // Runs on the caller's thread before validation, so even an empty username reaches
        // switchUser.
        DatabaseHelper.switchUser(username);
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                // The empty checks run on the worker thread and report failure only through the
                // callback: 1105 for the username, 1101 for the password.
                if (TextUtils.isEmpty(username)) {
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "email is empty");
                    if (callback != null) {
                        callback.onError(1105, "email is empty");
                    }
                    return ;
                }
                if (TextUtils.isEmpty(password)) {
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "password is empty");
                    if (callback != null) {
                        callback.onError(1101, "password is empty");
                    }
                    return ;
                }
                // The credentials are stored before the network check, so a 1001 failure there
                // leaves them set for a later reconnect.
                JXSessionImpl.this.password = password;
                currentUsername = username;
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    JXLog.w(JXLog.Module.login, "session", "loginSync", "network disconnected");
                    // 1001表示网络不可用
                    if (callback != null) {
                        callback.onError(1001, "network not connected");
                    }
                    return ;
                }
                // Conversation state and caches are cleared before the token request, so they are
                // already empty even if the login then fails.
                JXEntityFactory.getInstance().getConversationManager().reset();
                JXChatManager.getInstance().clearCaches();
                // Best effort: a failure while resetting sending messages is logged and the login
                // still continues.
                try {
                    JXChatManager.getInstance().updateSendingStatus();
                    JXEntityFactory.getInstance().getMessageDao().resetSendingMessages();
                } catch (Exception e1) {
                    JXLog.e(JXLog.Module.login, "session", "reLoadData", "update message failed when login");
                    JXLog.e(JXLog.Module.login, "session", "reLoadData", e1.getMessage(), e1);
                }
                Notice token;
                try {
                    token = TokenManager.getInstance().getToken(username, password);
                    // A null token reports 1005, drops only the in-memory password and schedules a
                    // later token fetch for this username.
                    if (token == null) {
                        JXLog.e(JXLog.Module.login, "session", "loginSync", "get token failed, token is null");
                        if (callback != null) {
                            // 1005 token获取失败
                            callback.onError(1005, "get token failed");
                        }
                        clearCredentials(false);
                        fetchTokenLater(username, callback);
                        return ;
                    } else {
                        // Once a token is in hand, any pending retry state is reset and the app
                        // key is taken from token.sender.
                        resetTokenFetch();
                        JXConfigManager.getInstance().parseAppKey(token.sender);
                    }
                } catch (NetworkException e1) {
                    clearCredentials(false);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "get token connection exception username=" + currentUsername);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", e1.getMessage(), e1);
                    // 1001表示网络不可用
                    if (callback != null) {
                        callback.onError(1001, "network not connected");
                    }
                    return ;
                } catch (AuthenticationException e1) {
                    clearCredentials(true);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "get token authentication exception username=" + currentUsername);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", e1.getMessage(), e1);
                    // 1104表示用户认证失败
                    if (callback != null) {
                        callback.onError(1104, "invalid username or password");
                    }
                    return ;
                } catch (JXException e1) {
                    clearCredentials(true);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "get token exception username=" + currentUsername);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", e1.getMessage(), e1);
                    if (callback != null) {
                        callback.onError(e1.getErrorCode(), "user is not exist.");
                    }
                    return ;
                } catch (Exception e1) {
                    clearCredentials(false);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", "get token exception username=" + currentUsername);
                    JXLog.e(JXLog.Module.login, "session", "loginSync", e1.getMessage(), e1);
                    if (callback != null) {
                        callback.onError(9999, e1.getMessage());
                    }
                    return ;
                }
                // Held for the rest of the login so that reconnect, which locks the same object,
                // cannot run initConnection at the same time.
                synchronized (lock) {
                    String xmppUsername = token.sender + "_" + token.content;
                    String lastUsername = loadLastLoginUsername();
                    // True when the same user as the last successful login is logging in again.
                    // Together with a live authenticated connection, it lets the call finish at
                    // once with onSuccess.
                    boolean isSwitch = lastUsername != null && lastUsername.equals(username);
                    if (isSwitch && isConnected()) {
                        JXLog.d(JXLog.Module.login, "session", "loginSync", username + " has logined already");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                    else {
                        currentXmppUsername = token.content;
                        JXLog.d(JXLog.Module.login, "session", "loginSync", "login with username=" + xmppUsername);
                        try {
                            initConnection(xmppUsername);
                            connection.connectAndLogin();
                            if (username != null) {
                                // The last username goes both into the in-memory settings cache
                                // and into preferences, so loadLastLoginUsername still finds it
                                // after a restart.
                                lastLoginUsername = username;
                                SettingsCache settings = SettingsCache.getInstance();
                                settings.cache.put("last_login_username", username);
                                ConfigUtil.putValue(settings.preferences, "last_login_username", username);
                            }
                            if (SettingsCache.getInstance().isLoginAuto()) {
                                if (!TextUtils.isEmpty(password)) {
                                    // Stored only while auto-login is on and the password is
                                    // non-empty. isLogged later reads it back as the fallback.
                                    SettingsCache.getInstance().setLastLoginPassword(Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
                                }
                            }
                            String appKey = JXConfigManager.getInstance().getAppKeyBase();
                            MediaDirectories.getInstance().initDirs(context, appKey, xmppUsername);
                            // loggedIn becomes true only after connectAndLogin and initDirs
                            // succeed. The listener checks it before scheduling an automatic
                            // reconnect.
                            loggedIn = true;
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            // The developer config fetch is queued as a separate task, so
                            // onSuccess does not wait for it.
                            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                                @Override
                                public void run() {
                                    JXConfigManager.getInstance().fetchDeveloperConfig();
                                }
                            });
                        } catch (Exception e1) {
                            JXLog.e(JXLog.Module.login, "session", "loginSync", "login exception username=" + xmppUsername);
                            JXLog.e(JXLog.Module.login, "session", "loginSync", e1.getMessage(), e1);
                            if (e1 instanceof JXException) {
                                if (callback != null) {
                                    callback.onError(((JXException) e1).getErrorCode(), e1.getMessage());
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(9999, e1.getMessage());
                                }
                            }
                            return ;
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void setAutoLogin(boolean autoLogin) {
        // Turning auto-login off wipes the stored password and deletes the saved token under
        // getCurrentUsername(). logout calls this before nulling currentUsername, so the right
        // entry is removed.
        if (!autoLogin) {
            SettingsCache.getInstance().setLastLoginPassword("");
            String xmppUsername = getCurrentUsername();
            if (xmppUsername != null) {
                JXEntityFactory.getInstance().getTokenDao().deleteToken(xmppUsername);
            }
        }
        SettingsCache settings = SettingsCache.getInstance();
        // Stored as the string "1" or "0" in the settings cache and as an int in preferences.
        int autoLoginValue = 1;
        if (!autoLogin) {
            autoLoginValue = 0;
        }
        settings.cache.put("login_auto", String.valueOf(autoLoginValue));
        ConfigUtil.putValue(settings.preferences, "login_auto", autoLoginValue);
    }

    @Override
    public final boolean isLogged() {
        // Reports whether credentials exist, not whether a connection is up. It returns true for
        // an in-memory session, or after a restart when both the last username and the stored
        // password are non-empty.
        if (TextUtils.isEmpty(getCurrentUsername()) || TextUtils.isEmpty(password)) {
            String username = SettingsCache.getInstance().getLastLoginUsername();
            String password = SettingsCache.getInstance().getLastLoginPassword();
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                return false;
            }
            return true;
        }
        return true;

    }

    @Override
    public final String getAppKey() {
        // Returns the in-memory password field, which is null after logout or clearCredentials.
        return password;
    }

    @Override
    public final String getSessionId() {
       return JXMcsServiceManager.getInstance().getAgentNickName();
    }

    @Override
    public final ConditionVariable getConnectionLock() {
        return loginCondition;
    }

    /**
     * Despite its name, it ends the session: auto-login and stored credentials are cleared, then
     * logout runs. The listener calls it on a conflict stream error so that no automatic reconnect
     * follows.
     */
    @Override
    public final void connect() {
        setAutoLogin(false);
        logout();
    }

    @Override
    public String getCurrentUsername() {
        return currentUsername;
    }

    @Override
    public String getCurrentXmppUsername() {
        return currentXmppUsername;
    }

    @Override
    public String getToken() {
        // TokenManager's current token keeps the token string in title, the same layout
        // requestSession builds.
        Notice currentToken = TokenManager.getInstance().token;
        return currentToken != null ? currentToken.title : null;
    }

    @Override
    public final void reconnect() {
        String username = getCurrentUsername();
        // logout nulls currentUsername, so a reconnect requested after logout does nothing.
        if (username == null) {
            JXLog.d(JXLog.Module.login, "session", "reconnectAsync", "client has logout, do not reconnect");
        } else {
            // Because connection is never reset to null, the full relogin below runs only when no
            // login has ever created one. Otherwise the existing ConnectionManager reconnects
            // asynchronously.
            if (connection == null) {
                JXLog.d(JXLog.Module.login, "session", "reconnectAsync", "reconnectAsync relogin");
                if (username != null) {
                    JXChatManager.getInstance().notifyReconnecting();
                    String password = this.password;
                    Notice token;
                    try {
                        // Uses the in-memory password. After clearCredentials it is null, and the
                        // outcome then depends on TokenManager.
                        token = TokenManager.getInstance().getToken(username, password);
                        if (token == null) {
                            JXLog.e(JXLog.Module.login, "session", "relogin", "get token failed, token is null");
                            clearCredentials(false);
                            fetchTokenLater(username, null);
                            return ;
                        } else {
                            resetTokenFetch();
                            JXConfigManager.getInstance().parseAppKey(token.sender);
                        }
                    } catch (Exception e1) {
                        JXLog.e(JXLog.Module.login, "session", "relogin", "login failed, " + e1.getMessage(), e1);
                        return ;
                    }
                    synchronized (lock) {
                        String xmppUsername = token.sender + "_" + token.content;
                        String lastUsername = loadLastLoginUsername();
                        boolean isSwitch = lastUsername != null && lastUsername.equals(username);
                        // Same short-circuit as in login: the same user with a live authenticated
                        // connection needs nothing more.
                        if (isSwitch && isConnected()) {
                            JXLog.d(JXLog.Module.login, "session", "relogin", username + " has logined already");
                        }
                        else {
                            String currentUsername = xmppUsername + "@" + JXConfigManager.domain;
                            currentXmppUsername = token.content;
                            try {
                                // Unlike login, this path does not set loggedIn or save the last
                                // login username.
                                initConnection(xmppUsername);
                                connection.connectAndLogin();
                                String appKey = JXConfigManager.getInstance().getAppKeyBase();
                                MediaDirectories.getInstance().initDirs(context, appKey, xmppUsername);
                                try {
                                    JXEntityFactory.getInstance().getMessageDao().resetSendingMessages();
                                } catch (Exception e) {
                                    JXLog.e(JXLog.Module.login, "session", "relogin", e.getMessage(), e);
                                }
                            } catch (Exception e1) {
                                JXLog.e(JXLog.Module.login, "session", "relogin", e1.getMessage(), e1);
                            }
                        }
                    }
                }
            } else {
                JXLog.d(JXLog.Module.login, "session", "reconnectAsync", "reconnectAsync");
                connection.reconnectAsync();
            }
        }
    }

    @Override
    final void onDisconnected() {
    }

    @Override
    public final void logout() {
        // Reply records are flushed first, while the chat manager still holds the session state.
        JXChatManager.getInstance().flushReplyRecords();
        loggedIn = false;
        resetTokenFetch();
        // Must run while currentUsername is still set, so that the token for this user gets
        // deleted.
        setAutoLogin(false);
        JXChatManager.getInstance().detachListeners();
        JXChatManager.getInstance().clearCaches();
        JXEntityFactory.getInstance().getConversationManager().reset();
        JXEventNotifierManager.getInstance().onDestroy();
        JXMcsServiceManager.getInstance().resetState(true);
        JXCall call = JXEntityFactory.getInstance().getCall();
        if (call != null) {
            call.onDestroy();
        }
        // The outgoing username is kept as lastLoginUsername, so a re-login by the same user
        // counts as the same user.
        if (currentUsername != null) {
            lastLoginUsername = currentUsername;
        }
        currentUsername = null;
        password = null;
        // currentXmppUsername is cleared before the disconnect below. The listener's
        // closeAndReconnect needs it non-null, so this teardown does not trigger an automatic
        // reconnect.
        currentXmppUsername = null;
        JXChatManager.getInstance().restartConnection();
        JXChatManager.getInstance().stopSmartPing();
        JXChatManager.getInstance().disconnect();
    }

    @Override
    public final void cleanup() {

    }

    @Override
    public boolean isConnected() {
        // A ConnectionManager that is connected but not yet authenticated still counts as
        // disconnected.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

}
