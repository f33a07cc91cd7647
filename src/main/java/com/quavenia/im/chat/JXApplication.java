/*
 * Boots the SDK once per process through a lazily created singleton. The entry points are init,
 * which checks the orgname#appname key; initMcsSdk, which passes no key; and initWithOrgName. The
 * first two share initialize. Each entry point rejects a null or non-Application context, returns
 * quietly outside the main process or when already initialised, and then starts a LogHandler
 * thread and JXCoreService. It also sets Smack's reply timeout and records configuration in
 * JXConfigManager. A background thread named "DMS" then fetches server configuration through
 * Server.getDms, copies its host lists into JXConfigManager, and runs an automatic login from
 * cached credentials when that setting and the session allow it.
 */
package com.quavenia.im.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quavenia.im.chat.common.config.ExtraConfiguration;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.util.ConfigUtil;
import com.quavenia.im.util.ProcessUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.LogHandler;

import org.jivesoftware.smack.SmackConfiguration;

public class JXApplication {
    /**
     * The single instance; created on first getInstance and never replaced.
     */
    private static JXApplication instance;
    /**
     * Set only by an init path that gets past the process and repeat checks. JXCoreService reads
     * it through getContext.
     */
    private Context mContext;
    /**
     * Written true at the end of a successful init path and never reset, so each process
     * initialises at most once.
     */
    private boolean inited = false;
    /**
     * Milliseconds passed to Smack's default packet reply timeout, so replies wait up to 20
     * seconds.
     */
    private static final int TIME_OUT = 20000;
    private final String className = "application";
    private ExtraConfiguration extraConfiguration;
    private LogHandler logHandler;

    private JXApplication() {

    }

    /**
     * Synchronized on the class, so threads racing here still share one instance.
     */
    public static synchronized JXApplication getInstance() {
        if(instance == null){
            instance = new JXApplication();
        }
        return instance;
    }

    /**
     * 初始化入口，由 {@link #init(Context, String)} 和 {@link #initMcsSdk(Context)} 调用
     */
    private synchronized void initialize(Context applicationContext, String appKey){
    	// A null context fails at once with a RuntimeException, before any state is touched.
    	if(applicationContext == null){
            Log.d(className, "init failed applicationContext is null");
            throw new RuntimeException("context must not be null");
        }
        // Only an Application context is accepted, because the context is held by a process-wide
        // singleton for the life of the process.
        if(!(applicationContext instanceof Application)){
            throw new RuntimeException("context must be an Application Context");
        }
        // Outside the main process the method returns without setting inited, so every call from
        // such a process repeats this check and returns again.
        if(!ProcessUtil.isMainProcess(applicationContext)){
            Log.d(className, "context is not my process");
            return;
        }
        // The method is synchronized, so concurrent first calls run in turn and only the first
        // passes this check.
        if(isInited()){
            Log.d(className, "context has inited");
            return;
        }
        // mContext is assigned before startCoreService because JXCoreService.start reads it
        // through getContext to reach ConnectivityManager and register receivers.
        this.mContext = applicationContext;
         /* start logging services */
        logHandler = new LogHandler();
        logHandler.setName("LogHandler");
        logHandler.start();
        /* start core services */
        startCoreService(applicationContext);

        // Sets the default reply timeout in Smack's global configuration.
        SmackConfiguration.setDefaultPacketReplyTimeout(TIME_OUT);
        JXChatManager.getInstance().initFileHelper(applicationContext);

        String packageName = applicationContext.getPackageName();
        // From initMcsSdk the appKey reaching parseAppKey is null.
        JXConfigManager.getInstance().parseAppKey(appKey);
        JXConfigManager.getInstance().setPackageName(packageName);
        JXConfigManager.getInstance().loadAppKey(mContext);

        // The server lookup and possible login run on the separate "DMS" thread, so the caller
        // returns before any host is configured.
        Thread dmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //连接dms请求sm1(获取im和rest主备域名)
                preInitDateBase();
                JXLog.d(JXLog.Module.login,className,"dms","dms thread execute start");
                // When getDms returns null, no host is updated, but the automatic login below is
                // still attempted.
                Server.DmsConfig config = Server.getInstance().getDms();
                if(config != null){
                    // The config's version is stored as the app id and its validity as the session
                    // timeout.
                    JXConfigManager.getInstance().setAppId(config.version);
                    JXConfigManager.getInstance().setSessionTimeout(config.validity);
                    if(config.imHosts != null && !config.imHosts.isEmpty()){
                        JXConfigManager.getInstance().setXmppHosts(config.imHosts);
                        // The first entry of each non-empty list becomes the primary host; the
                        // whole list is stored as well. Its domain is set through a static setter.
                        Server.Host primary = config.imHosts.get(0);
                        JXConfigManager.setDomain(primary.domain);
                        JXConfigManager.getInstance().setPrimaryHost(primary);
                    }
                    if(config.restHosts != null && !config.restHosts.isEmpty()){
                        JXConfigManager.getInstance().setMcsHosts(config.restHosts);
                        Server.Host primary = config.restHosts.get(0);
                        JXConfigManager.getInstance().setRestHost(primary);
                    }
                    // File hosts are stored as a list only; no primary is picked from them.
                    if(config.iceHosts != null && !config.iceHosts.isEmpty()){
                        JXConfigManager.getInstance().setFileHosts(config.iceHosts);
                    }
                    if(config.oss != null){
                        JXConfigManager.getInstance().setHostConfig(config.oss);
                    }
                }else{
                    JXLog.e(JXLog.Module.login,className,"init","dms thread get config is empty");
                }

                JXSession session = JXEntityFactory.getInstance().getSession();
                boolean autoLogin = SettingsCache.getInstance().isLoginAuto();
                JXLog.d(JXLog.Module.login,className,"dms","autoLogin = "+autoLogin);
                // Login needs both the cached auto-login setting and a session reporting it is
                // logged in.
                if(autoLogin){
                    JXLog.d(JXLog.Module.login,className,"dms","session is logged = "+session.isLogged());
                    if(session.isLogged()){
                        String username = session.getCurrentUsername();
                        // An empty current username falls back to the last login username held in
                        // SettingsCache.
                        if(TextUtils.isEmpty(username)){
                            username = SettingsCache.getInstance().getLastLoginUsername();
                        }
                        String password = session.getAppKey();
                        // When the session's app key is empty, the stored last password is
                        // Base64-decoded with DEFAULT flags and turned into a String with the
                        // platform default charset.
                        if(TextUtils.isEmpty(password)){
                            String base64 = SettingsCache.getInstance().getLastLoginPassword();
                            byte[] ret = Base64.decode(base64,Base64.DEFAULT);
                            password = new String(ret);
                        }
                        JXLog.d(JXLog.Module.login,className,"dms","dms thread execute auto login");
                        session.login(username,password,null);
                    }
                }
                JXLog.d(JXLog.Module.login,className,"dms","dms thread execute finish");
            }
        },"DMS");
        dmsThread.start();
        // Set right after the DMS thread starts, so inited is true while hosts and login may still
        // be pending.
        inited = true;
    }

    private boolean isInited() {
        Log.d(className, "isInited this=" + this + ",inited=" + inited);
        return inited;
    }

    /**
     * startService only queues the start; JXCoreService.onStartCommand runs later on the main
     * thread.
     */
    private void startCoreService(Context context) {
        Intent intent = new Intent(context, JXCoreService.class);
        context.startService(intent);
    }

    /**
     * Returns null until an init path has assigned the context.
     */
    public Context getContext(){
        return  mContext;
    }

    /**
     * Null unless setExtraConfiguration has been called; no init path sets it.
     */
    public ExtraConfiguration getExtraConfiguration() {
        return extraConfiguration;
    }

    /**
     * 传入的appKey需要用公司名和app名称拼接而成，格式为orgname#appname
     * @param applicationContext
     * @param appKey 包含orgname和appname
     */
    public void init(Context applicationContext,String appKey){
        // The key must contain '#' and must not begin with it. For example, "org#app" passes,
        // while "orgapp" and "#app" throw. "org#" also passes, because only the start is checked.
        if(appKey == null){
            throw new RuntimeException("appkey is null");
        }else if("".equals(appKey)){
            throw new RuntimeException("appkey is empty");
        }else if(!appKey.contains("#") || appKey.startsWith("#")){
            throw new RuntimeException("appkey is illegal, provide like orgname#appname");
        }
        initialize(applicationContext,appKey);
    }

    /**
     * 初始化mcs sdk，不传入appkey，其余与 {@link #init(Context, String)} 相同
     * @param applicationContext
     */
    public void initMcsSdk(Context applicationContext) {
        // Same flow as init, but with a null key and without the format checks.
        Log.d(className, "init mcs sdk");
        initialize(applicationContext, null);
    }

    /**
     * 使用企业名初始化
     */
    public synchronized void initWithOrgName(Context applicationContext, String orgName) {
        // Repeats the guards of initialize but is a separate path. It stores orgName as the
        // enterprise id and never calls parseAppKey, setPackageName or loadAppKey. orgName itself
        // is not checked.
        if (applicationContext == null) {
            Log.d(className, "init failed applicationContext is null");
            throw new RuntimeException("context must not be null");
        }
        if (!(applicationContext instanceof Application)) {
            throw new RuntimeException("context must be an Application Context");
        }
        if(!ProcessUtil.isMainProcess(applicationContext)){
            Log.d(className, "context is not my process");
            return;
        }
        if (isInited()) {
            Log.d(className, "context has inited");
            return;
        }

        // Here the log thread starts before mContext is assigned. mContext is still set before
        // startCoreService, which is the order JXCoreService needs.
        logHandler = new LogHandler();
        logHandler.setName("LogHandler");
        logHandler.start();
        this.mContext = applicationContext;

        startCoreService(applicationContext);
        JXChatManager.getInstance().initFileHelper(applicationContext);
        JXConfigManager.getInstance().setEnterpriseId(orgName);

        SmackConfiguration.setDefaultPacketReplyTimeout(TIME_OUT);

        // This DMS thread does the same host setup as the one in initialize but skips
        // preInitDateBase.
        Thread dmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //连接dms请求sm1(获取im和rest主备域名)
                Server.DmsConfig config = Server.getInstance().getDms();
                if(config != null){
                    JXConfigManager.getInstance().setAppId(config.version);
                    JXConfigManager.getInstance().setSessionTimeout(config.validity);
                    if(config.imHosts != null && !config.imHosts.isEmpty()){
                        JXConfigManager.getInstance().setXmppHosts(config.imHosts);
                        Server.Host primary = config.imHosts.get(0);
                        JXConfigManager.setDomain(primary.domain);
                        JXConfigManager.getInstance().setPrimaryHost(primary);
                    }
                    if(config.restHosts != null && !config.restHosts.isEmpty()){
                        JXConfigManager.getInstance().setMcsHosts(config.restHosts);
                        Server.Host primary = config.restHosts.get(0);
                        JXConfigManager.getInstance().setRestHost(primary);
                    }
                    if(config.iceHosts != null && !config.iceHosts.isEmpty()){
                        JXConfigManager.getInstance().setFileHosts(config.iceHosts);
                    }
                    if(config.oss != null){
                        JXConfigManager.getInstance().setHostConfig(config.oss);
                    }

                }else{
                    JXLog.e(JXLog.Module.login,className,"init","dms thread get config is empty");
                }
                JXSession session = JXEntityFactory.getInstance().getSession();
                boolean autoLogin = SettingsCache.getInstance().isLoginAuto();
                // The login conditions and fallbacks match those in initialize, without the debug
                // logging.
                if(autoLogin && session.isLogged()){
                    String username = session.getCurrentUsername();
                    if(TextUtils.isEmpty(username)){
                        username = SettingsCache.getInstance().getLastLoginUsername();
                    }
                    String password = session.getAppKey();
                    if(TextUtils.isEmpty(password)){
                        String base64 = SettingsCache.getInstance().getLastLoginPassword();
                        byte[] ret = Base64.decode(base64,Base64.DEFAULT);
                        password = new String(ret);
                    }
                    session.login(username,password,null);
                }
            }
        },"DMS");
        dmsThread.start();

        // Runs getDevelopConfig on the calling thread, while holding this object's lock, after the
        // DMS thread has started; inited becomes true only after it returns.
        JXChatManager.getInstance().getDevelopConfig();
        inited = true;
    }

    /**
     * Reflects the flag only; it does not show whether DMS configuration or login has finished.
     */
    public boolean isSDKInitialized(){
        return inited;
    }

    /**
     * Calls session.cleanup only when auto-login is on and the session reports it is logged in.
     * Any exception is caught and logged, so the DMS thread always goes on to the server lookup.
     */
    public void preInitDateBase(){
        try{
            JXLog.d(JXLog.Module.config,className,"preInitDataBase","pre init database");
            JXSession session = JXEntityFactory.getInstance().getSession();
            if(SettingsCache.getInstance().isLoginAuto() && session.isLogged()){
                String username = session.getCurrentUsername();
                if(TextUtils.isEmpty(username)){
                    username = SettingsCache.getInstance().getLastLoginUsername();
                }
                session.cleanup();
            }
        }catch(Exception e){
            JXLog.e(JXLog.Module.config,className,"preInitDataBase","pre init database exception");
        }
    }

    public void setExtraConfiguration(ExtraConfiguration extraConfiguration) {
        this.extraConfiguration = extraConfiguration;
    }

    /**
     * Does nothing before initialisation, because mContext is still null then.
     */
    public void setDebugMode(boolean log){
        if(mContext != null){
            JXLog.setDebugMode(log);
            SettingsCache settings = SettingsCache.getInstance();
            // The flag is stored both as a string in the in-memory cache and as an int in
            // persistent config under "debug_mode". For example, log=true stores "1" and 1.
            int debugMode = 0;
            if(log){
                debugMode = 1;
            }
            settings.cache.put("debug_mode", String.valueOf(debugMode));
            ConfigUtil.putInt(settings.context, "debug_mode", debugMode);
        }
    }

}
