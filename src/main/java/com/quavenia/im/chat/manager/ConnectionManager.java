/*
 * Builds and drives one XMPP TCP connection for a user. init creates it from JXConfigManager's
 * primary host, with required TLS, a 20-second connect timeout and fixed-delay automatic
 * reconnection, and stores the username. connectAndLogin then connects, attaches the listener from
 * JXEntityFactory and logs in with TokenManager's token, all under one static lock. reconnectAsync
 * runs the same steps on a new thread and refreshes the token when the failure mentions
 * not-authorized. Failures surface as ConnectionNotInitException, ConnectionFailedException or
 * JXException, with codes for disabled or unauthorised accounts.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.AppConfig;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.ConfigUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

final class ConnectionManager {
    /**
     * Static, so connect-and-login and reconnect are serialized across every ConnectionManager
     * instance, not just this one.
     */
    private static final Object connectionLock = new Object();
    private AbstractConnectionListener connectionListener;
    private XMPPTCPConnection connection;
    private XMPPTCPConnectionConfiguration connectionConfig;
    private String username; //带前缀的用户名

    private final String logTag = "connmng";

    /**
     * Captured once when the class loads and given to every connection configuration as its TLS
     * hostname verifier.
     */
    final static HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    ConnectionManager() {
        connectionListener = JXEntityFactory.getInstance().getConnectionListener();
    }

    private XMPPTCPConnection createConnection() {
        //do not delete codes below
        SettingsCache cc = SettingsCache.getInstance();
        // The first call loads debug_mode from ConfigUtil (default 0) into the settings cache.
        // Later calls parse the cached string and discard the result; a non-integer value throws
        // here, outside the try below.
        String s = cc.cache.get("debug_mode");
        if (s == null) {
            int debug = ConfigUtil.getInt(cc.context, "debug_mode", 0);
            cc.cache.put("debug_mode", String.valueOf(debug));
        } else {
            Integer.parseInt(s);
        }

        SettingsCache.getInstance();
        String resource = AppConfig.resource;
        Server.Host curHost = JXConfigManager.getInstance().getPrimaryHost();
        // With no host the method returns null and leaves the connection field as it was; init
        // does not check the return value.
        if (curHost == null) {
            JXLog.e(JXLog.Module.login, logTag, "init", "current im server info is empty");
            return null;
        }

        try {
            //01 ssl
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform's default ones.
            sc.init(null, null, new SecureRandom());

            //02 config
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setHost(curHost.ip)
                    .setPort(curHost.port)
                    .setServiceName(curHost.domain)
                    .setDebuggerEnabled(false)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(sc)
                    .setResource(resource)
                    .setConnectTimeout(20 * 1000)
                    .setHostnameVerifier(defaultHostnameVerifier);
            connectionConfig = builder.build();

            //03 instance
            connection = new XMPPTCPConnection(connectionConfig);

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            // After a drop, Smack retries every 30 seconds at a fixed interval instead of backing
            // off.
            reconnectionManager.setFixedDelay(30);
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.enableAutomaticReconnection();


            // USER mode has Smack set the from attribute of outgoing stanzas to the logged-in
            // user's address.
            connection.setFromMode(XMPPConnection.FromMode.USER);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.login, logTag, "init", e.getMessage(), e);
            return null;
        }

        return connection;
    }

    private void connect() throws com.quavenia.im.exception.ConnectionNotInitException, com.quavenia.im.exception.ConnectionFailedException {

        if (connection == null) {
            JXLog.e(JXLog.Module.login, logTag, "connect", "connection is null");
            throw new com.quavenia.im.exception.ConnectionNotInitException("connection not init");
        }

        // Already connected is not an error, so repeated connectAndLogin calls skip straight to
        // the next step.
        if (isConnected()) {
            JXLog.d(JXLog.Module.login, logTag, "connect", "connection connected already");
            return;
        }

        JXLog.d(JXLog.Module.login, logTag, "connect", "try to connection.connect()");
        Exception ex = null;
        try {
            connection.connect();
            JXLog.d(JXLog.Module.login, logTag, "connect", "connection.connect() success");
            return;
        } catch (SmackException ee) {
            ex = ee;
        } catch (IOException eee) {
            ex = eee;
        } catch (XMPPException eeee) {
            ex = eeee;
        }

        // Reaching here means one of the catches ran, because success returns early; only the
        // message is carried into ConnectionFailedException.
        if (ex != null) {
            JXLog.e(JXLog.Module.login, logTag, "connect", "connection.connect() failed:" + ex.getMessage(), ex);
            throw new com.quavenia.im.exception.ConnectionFailedException(ex.getMessage());
        }
    }

    private void addConnectionListener() throws com.quavenia.im.exception.ConnectionFailedException {

        if (!isConnected()) {
            JXLog.e(JXLog.Module.login, logTag, "addlst", "connection not connected");
            throw new com.quavenia.im.exception.ConnectionFailedException("connection not connected");
        }

        JXLog.e(JXLog.Module.login, logTag, "addlst", "add connection listener");
        // Runs on every connect-and-login pass, after the connect succeeded.
        connection.addConnectionListener(this.connectionListener);
    }

    private void login() throws com.quavenia.im.exception.ConnectionFailedException, JXException {

        JXLog.d(JXLog.Module.login, logTag, "login", "login()");

        if (isAuthenticated()) {
            JXLog.d(JXLog.Module.login, logTag, "login", "login already");
            return;
        }

        if (!isConnected()) {
            JXLog.e(JXLog.Module.login, logTag, "login", "connection not connected");
            throw new com.quavenia.im.exception.ConnectionFailedException("connection not connected");
        }

        Exception ex = null;
        JXLog.d(JXLog.Module.login, logTag, "login", "try to connection.login()");
        try {
            // The stored username is prefixed by JXConfigManager before login, and the token's
            // title field is the password.
            String userName = JXConfigManager.getInstance().toPrefixedName(username);
            Notice token = TokenManager.getInstance().token;
            if (token == null) {
                JXLog.d(JXLog.Module.login, logTag, "login", "token is null, login failed");
                // A missing token falls into the generic catch below and ends as
                // ConnectionFailedException "token empty".
                throw new Exception("token empty");
            }
            SettingsCache.getInstance();
            connection.login(userName, token.title, AppConfig.resource);
            JXLog.d(JXLog.Module.login, logTag, "login", "connection.login() success");
        } catch (XMPPException ee) {
            // An account_disabled SASL failure leaves as JXException 1106 and not_authorized as
            // 1102; every other failure ends as ConnectionFailedException.
            if (ee instanceof SASLErrorException) {
                SASLErrorException saslError = (SASLErrorException) ee;
                SaslStreamElements.SASLFailure f = saslError.getSASLFailure();
                if (f != null) {
                    SASLError error = f.getSASLError();
                    if (error != null) {
                        if (error == SASLError.account_disabled) {
                            JXLog.e(JXLog.Module.login, logTag, "login", "account disabled.");
                            throw new JXException(1106, ee.getMessage());
                        } else if (error == SASLError.not_authorized) {
                            JXLog.e(JXLog.Module.login, logTag, "login", "account not auth.");
                            throw new JXException(1102, ee.getMessage());
                        }
                    }
                }
            }
            // SASL errors other than the two above, and XMPP errors without SASL details, fall
            // through to the generic failure.
            ex = ee;
        } catch (SmackException eee) {
            ex = eee;
        } catch (Exception eeee) {
            ex = eeee;
        }

        if (ex != null) {
            JXLog.e(JXLog.Module.login, logTag, "login", "connection.login() failed:" + ex.getMessage(), ex);
            throw new com.quavenia.im.exception.ConnectionFailedException(ex.getMessage());
        }

    }

    XMPPTCPConnection getConnection() {
        if (connection == null) {
            JXLog.e(JXLog.Module.login, logTag, "get", "please init connection first");
            // Thrown when init was never called or createConnection returned before building a
            // connection.
            throw new RuntimeException("please init connection first");
        }
        return connection;
    }

    void init(String username) {
        // username is stored even if no connection was created, so the failure shows up later in
        // connect or getConnection.
        createConnection();
        this.username = username;
    }

    boolean isConnected() {
        return connection == null ? false : connection.isConnected();
    }

    boolean isAuthenticated() {
        return connection == null ? false : connection.isAuthenticated();
    }

    void connectAndLogin() throws com.quavenia.im.exception.ConnectionNotInitException, com.quavenia.im.exception.ConnectionFailedException, JXException {
        // Order matters: addConnectionListener and login both throw unless connect has succeeded.
        synchronized (connectionLock) {
            connect();
            addConnectionListener();
            login();
        }
    }

    void reconnectAsync() {
        JXLog.d(JXLog.Module.login, logTag, "reconn", "reconnectAsync");
        // Each call starts a new thread; overlapping calls wait on the lock, and later ones that
        // find the connection already up only log.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, "Reconnect Thread");

        t.start();

    }

    private void reconnect() {
        synchronized (connectionLock) {
            // Acts only when neither connected nor authenticated, otherwise it just logs.
            // A null connection fails in connect and is logged below.
            if (!isConnected() && !isAuthenticated()) {
                try {
                    JXChatManager.getInstance().notifyReconnecting();
                    connect();
                    addConnectionListener();
                    login();
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.login, logTag, "reconn", "reconnect failed");
                    JXLog.e(JXLog.Module.login, logTag, "reconn", e.getMessage(), e);
                    // The not-authorized case is matched by message text. It refreshes the token
                    // and tears down through JXChatManager; any other failure only disconnects
                    // this connection.
                    if (e.getMessage() != null && e.getMessage().contains("not-authorized")) {
                        TokenManager.getInstance().refreshToken();
                        JXChatManager.getInstance().disconnect();
                    } else {
                        disconnect();
                    }
                }
            } else {
                JXLog.e(JXLog.Module.login, logTag, "reconn", "connection has connected");
            }
        }
    }

    void disconnect() {
        if (connection != null) {
            // The field is kept after disconnect, so a later connect reuses the same configured
            // connection object.
            this.connection.disconnect();
        }
    }

    void removeConnectionListener() {
        if (connection != null) {
            connection.removeConnectionListener(connectionListener);
        } else {
            JXLog.e(JXLog.Module.login, logTag, "removeconnlst", "connection is null");
        }
    }

    void disableReconnection() {
        if (connection != null) {
            try {
                // Stops Smack's automatic reconnection for this connection; an exception from it
                // is logged, not thrown.
                ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.login, logTag, "disable", e.getMessage(), e);
            }
        }
    }
}
