/*
 * Holds the SDK's process-wide configuration: the app key split into enterprise id, app name and
 * optional suffix, the server hosts, and the domain names. It builds REST URLs from the rest host
 * and makes blocking HTTP calls against them. These fetch satisfaction options and developer
 * config, which are kept on the instance after success, and post satisfaction votes, session
 * statistics and reply timeouts. Request paths embed the enterprise id, app name or app-key path,
 * so the app key should be parsed first. getRequestUrl returns null until a rest host is set.
 * Every server reply is JSON with an integer "code", where 200 means success.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.Satisfaction;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JXConfigManager {
    // 当前版本
    private static final String VERSION = "2.2.0";
    // 当前主域名
    public static String domain = "chatservice.example";
    // 公共群聊默认域名
    public static String groupChatDomain = "groupchat." + domain;
    // 公共聊天室默认域名
    public static String chatRoomDomain = "chatroom." + domain;
    // 协作群默认域名
    public static String wkGroupDomain = "wkgroup." + domain;

    private final String logTag = "configmng";

    /**
     * Created lazily by the synchronized getInstance, so all callers share this one object and its
     * cached state.
     */
    private static JXConfigManager instance;
    private String appKeyBase;
    private String enterpriseId;
    private String appName;

    private String packageName;

    /**
     * Third '#'-separated segment of the app key, or null when the key has only two segments.
     */
    private String appKeySuffix = null;

    private List<Server.Host> xmppHosts;

    private List<Server.Host> mcsHosts;

    private List<Server.Host> fileHosts;

    /**
     * The only host that getRequestUrl reads; while it is null, every request URL built here is
     * null.
     */
    private Server.Host restHost;

    private Server.Host primaryHost;

    private String appId;

    /**
     * Filled by fetchSatisfaction on its first successful fetch. From then on, fetchSatisfaction
     * returns this object instead of asking the server again.
     */
    private Satisfaction satisfaction;
    /**
     * Holds the config from the most recent successful fetchDeveloperConfig. A failed fetch leaves
     * the earlier value in place.
     */
    private ChatConfig developerConfig;

    private long sessionTimeout;
    private Server.OssConfig hostConfig;

    private JXConfigManager() {


    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Recomputes the three derived domains from the new main domain. For example, "im.test" gives
     * groupChatDomain "groupchat.im.test". Assigning the public domain field directly would leave
     * the derived names on the old domain.
     */
    public static void setDomain(String domain) {
        JXConfigManager.domain = domain;
        JXConfigManager.groupChatDomain = "groupchat." + domain;
        JXConfigManager.chatRoomDomain ="chatroom." + domain;
        JXConfigManager.wkGroupDomain = "wkgroup." + domain;
    }

    public final void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public final void setPrimaryHost(Server.Host primaryHost) {
        this.primaryHost = primaryHost;
    }

    public static synchronized JXConfigManager getInstance() {
        if (null == instance) {
            instance = new JXConfigManager();
        }

        return instance;
    }

    /**
     * Posts one session's statistics to /rest/{enterpriseId}/agents/{encoded current
     * username}/sessions/{sessionId}/sdr. The call blocks the caller's thread until the server
     * replies. A non-200 code or any exception is only logged; the method reports neither.
     */
    final void submitSessionSdr(JXChatManager.SessionStats stats) {
        try {

            String sessionId = stats.sessionId;

            JXLog.d(JXLog.Module.mcs, logTag, "submitSessionSdr", "sessionId=" +
                    sessionId);

            long firstReplySeconds = stats.firstReplySeconds;
            long avgWaitSeconds = stats.avgWaitSeconds;
            long maxWaitSeconds = stats.maxWaitSeconds;
            int replyCount = stats.replyCount;
            String queue = stats.queue;
            String username = stats.username;

            String un = JXEntityFactory.getInstance().getSession().getCurrentUsername();
            JXEntityFactory.getInstance().getUri();
            String encoder = "utf-8";
            // The username becomes a path segment, so it is URL-encoded. Otherwise a character
            // such as '#' or '/' would change the URL's structure.
            String us = URLEncoder.encode(un, encoder);
            StringBuilder url = new StringBuilder();
            url.append("/rest/").append(JXConfigManager.getInstance().enterpriseId).append
                    ("/agents/")
                    .append(us).append("/sessions/").append(sessionId).append("/sdr");
            String requestUrl = getRequestUrl(url.toString());

            JSONObject json = new JSONObject();
            json.put("ssEnterpriseId", enterpriseId);
            json.put("ssFResp", firstReplySeconds);
            json.put("ssAvgResp", avgWaitSeconds);
            json.put("ssMaxResp", maxWaitSeconds);
            json.put("ssTimeout", replyCount);
            json.put("ssVisitorId", queue);
            json.put("ssAgentId", username);

            String body = json.toString();
            // A negative first-reply time is only logged as invalid; the request is still sent
            // with that value.
            if (firstReplySeconds < 0) {
                JXLog.d(JXLog.Module.config, logTag, "submitSessionSdr", "invalid body=" + body);
            }
            String content = HttpUtil.request(requestUrl, null, body, "POST").getContent();
            JSONObject result = new JSONObject(content);
            int code = result.getInt("code");
            if (200 != code) {
                String message = result.getString("message");
                JXLog.e(JXLog.Module.config, logTag, "submitSessionSdr", "get content failed " +
                        code + ":" + message);
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, logTag, "submitSessionSdr", e.getMessage(), e);
        }
    }

    public final void setXmppHosts(List<Server.Host> xmppHosts) {
        this.xmppHosts = xmppHosts;
    }

    /**
     * 加载appkey
     *
     * @param context application
     * @return 总是返回true
     */
    public final boolean loadAppKey(Context context) {
        // Reads the "JX_APPKEY" string from the application's manifest meta-data. A missing
        // package or missing meta-data is logged, and no key is parsed.
        String packageName = context.getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager
                    .GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            JXLog.e(JXLog.Module.config, logTag, "load", "not found applicationInfo " + e
                    .getMessage());
        }
        if (null != appInfo) {
            Bundle data = appInfo.metaData;
            if (null == data) {
                JXLog.e(JXLog.Module.config, logTag, "load", "no metadata in application");
            } else {
                String appKey = data.getString("JX_APPKEY");
                // Parses only while no key base is set. A key already applied through parseAppKey
                // is therefore kept, and repeat calls do not parse again.
                if (TextUtils.isEmpty(appKeyBase)) {
                    parseAppKey(appKey);
                }
            }

        }
        return true;
    }

    /**
     * Runs submitSatisfaction on the shared pool but waits on future.get(), so the caller still
     * blocks until the request ends. It returns false when the server answers with a non-200 code,
     * the request fails or the wait is interrupted. Each of these reaches the catch block.
     */
    final boolean submitSatisfactionAsync(final String sessionId, final int levelId) {
        boolean success = false;
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return submitSatisfaction(sessionId, levelId);
            }
        };
        Future<Boolean> future = null;
        try {
            JXAsyncService asyncService = JXAsyncService.getInstance();
            ExecutorService executor = asyncService.getExecutor();
            future = executor.submit(callable);
            success = future.get();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, logTag, "submitsitisfication", e.getMessage(), e);
        }
        return success;
    }

    public final String getAppKeyBase() {
        return appKeyBase;
    }

    /**
     * Prepends the key base and an underscore unless the name already starts with the base. For
     * example, with base "e1#a1", "bob" becomes "e1#a1_bob", and "e1#a1_bob" is returned
     * unchanged. A null name is returned as null.
     */
    public final String toPrefixedName(String name) {
        String prefixedName = name;
        if (null != name && !name.startsWith(appKeyBase)) {
            prefixedName = appKeyBase + "_" + name;
        }
        return prefixedName;
    }

    public final void setRestHost(Server.Host restHost) {
        this.restHost = restHost;
    }

    public final void setMcsHosts(List<Server.Host> mcsHosts) {
        this.mcsHosts = mcsHosts;
    }

    /**
     * Sends PUT {"satisfyOptionId": levelId} to /rest/{app-key path}/satisfy/{sessionId}. It
     * returns true only when the reply code is 200; otherwise it logs the URI and throws.
     */
    final boolean submitSatisfaction(String sessionId, int levelId) throws Exception {

        JXEntityFactory.getInstance().getUri();
        StringBuilder url = new StringBuilder();
        url.append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey()).append
                ("/satisfy/").append(sessionId);

        String uri = url.toString();
        String requestUrl = getRequestUrl(uri);

        try {

            JSONObject params = new JSONObject();
            params.put("satisfyOptionId", levelId);
            String body = params.toString();

            String content = HttpUtil.request(requestUrl, null, body, "PUT").getContent();
            JSONObject result = new JSONObject(content);
            int code = result.getInt("code");
            if (200 != code) {
                String message = result.getString("message");
                JXLog.e(JXLog.Module.config, logTag, "submitsitisfication", "get content " +
                        "failed " + code + ":" + message);
                // Throwing here, instead of returning false, lets the catch below log the URI. It
                // also lets submitSatisfactionAsync turn the failure into false through the
                // Future.
                throw new Exception(code + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, logTag, "submitsitisfication", "uri=" + uri);

            JXLog.e(JXLog.Module.config, logTag, "submitsitisfication", e.getMessage(), e);

            throw e;
        }

        return true;
    }

    public final String getAppName() {
        return appName;
    }

    public final void setFileHosts(List<Server.Host> fileHosts) {
        this.fileHosts = fileHosts;
    }

    /**
     * A null key is ignored without logging. Any key that fails a check below is logged and leaves
     * the earlier parsed values unchanged, because no field is written until every check has
     * passed.
     */
    public final void parseAppKey(String appKey) {
        if (null != appKey) {

            // Rejects keys with no '#' or that start with '#'. The split below would then have no
            // usable first segment.
            if (!appKey.contains("#") || appKey.startsWith("#")) {
                JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! " + "appKey=" + appKey);
                return;
            }

            String[] keyArray = null;

            keyArray = appKey.split("#");
            if (null == keyArray) {
                JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! " + "appKey=" + appKey);
                return;
            } else if (keyArray.length <= 1) {
                JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! " + "appKey=" + appKey);
                return;
            }

            // Requires two or three alphanumeric segments separated by '#', with nothing else
            // before, between or after them.
            Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+#[0-9a-zA-Z]+#?[0-9a-zA-Z]+$");
            Matcher matcher = pattern.matcher(appKey);

            if (!matcher.find()) {
                JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! " + "appKey=" + appKey);
                return;
            }

            keyArray = appKey.split("#");
            // Worked example: "e1#a1#s2" splits into three parts, giving base "e1#a1" and suffix
            // "s2". "e1#a1" splits into two parts, giving base "e1#a1" and no suffix. In both
            // cases the enterprise id is "e1" and the app name is "a1".
            if (keyArray.length > 2) {
                appKeyBase = keyArray[0] + "#" + keyArray[1];
                if (!TextUtils.isEmpty(keyArray[2].trim())) {
                    this.appKeySuffix = keyArray[2];
                } else {
                    this.appKeySuffix = null;
                }
            } else {
                appKeyBase = appKey;
                this.appKeySuffix = null;
            }

            this.enterpriseId = keyArray[0];
            this.appName = keyArray[1];
        }
    }

    public final void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    /**
     * Posts the records whose overThreshold flag is set, as a JSON array, to /rest/{app-key
     * path}/timeout. A null or empty list sends nothing. If no record passes the filter, an empty
     * array "[]" is still posted. Failures are only logged.
     */
    final void submitTimeouts(List<JXChatManager.ReplyRecord> timeouts) {
        if (timeouts != null && !timeouts.isEmpty()) {

            JXEntityFactory.getInstance().getUri();
            StringBuilder url = new StringBuilder();
            url.append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey()).append
                    ("/timeout");

            String uri = url.toString();
            String requestUrl = getRequestUrl(uri);

            try {

                JSONArray params = new JSONArray();
                String xmppUsername = JXEntityFactory.getInstance().getSession()
                        .getCurrentXmppUsername();
                for (JXChatManager.ReplyRecord record : timeouts) {
                    if (record.overThreshold) {
                        JSONObject item = new JSONObject();
                        item.put("enterpriseId", enterpriseId);
                        // The agent id is the bare JID of the current XMPP user, so every item in
                        // the batch is credited to the same agent.
                        item.put("agentId", JIDUtil.getBareJidFromUsername(xmppUsername));
                        item.put("sessionId", record.sessionId);
                        item.put("duration", record.waitSeconds);
                        params.put(item);
                    }
                }

                String body = params.toString();

                String content = HttpUtil.request(requestUrl, null, body, "POST").getContent();
                JSONObject result = new JSONObject(content);
                int code = result.getInt("code");
                if (200 != code) {
                    String message = result.getString("message");
                    JXLog.e(JXLog.Module.config, logTag, "submittimeout", "get content " +
                            "failed " + code + ":" + message);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, logTag, "submittimeout", "uri=" + uri);


                JXLog.e(JXLog.Module.config, logTag, "submittimeout", e.getMessage(), e);
            }
        }
    }


    public final String getEnterpriseId() {
        return enterpriseId;
    }

    /**
     * Node prefix of agent JIDs and of agents' room nicknames, e.g. "e1#mcs_" for enterprise "e1".
     */
    public final String getAgentPrefix() {
        return enterpriseId + JIDUtil.MCS;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setHostConfig(Server.OssConfig hostConfig) {
        this.hostConfig = hostConfig;
    }

    public final Server.Host getPrimaryHost() {
        return primaryHost;
    }

    public final Satisfaction getSatisfaction() {
        return satisfaction;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final ChatConfig getDeveloperConfig() {
        return developerConfig;
    }

    /**
     * Sends GET to /rest/{enterpriseId}/{appName}/developer/config. On code 200 it reads the
     * "developerConfig" object into a new ChatConfig, caches it and returns it. On any other code
     * or exception it returns null and keeps the previously cached config.
     */
    final ChatConfig fetchDeveloperConfig() {
        ChatConfig developerConfig = null;

        JXEntityFactory.getInstance().getUri();
        StringBuilder url = new StringBuilder();
        url.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/")
                .append(JXConfigManager.getInstance().getAppName())
                .append("/developer/config");

        String uri = url.toString();
        String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
        try {

            String content = HttpUtil.request(requestUrl, null, null, "GET").getContent();
            JSONObject result = new JSONObject(content);
            int resultCode = result.getInt("code");
            if (200 == resultCode) {

                JSONObject developerConfigJson = result.getJSONObject("developerConfig");

                ChatConfig chatConfig = new ChatConfig();
                // Each key is copied only when present. Keys missing from the reply keep
                // ChatConfig's default field values instead of causing an error.
                if (developerConfigJson.has("timeoutNotifyFlag")) {
                    chatConfig.enabled = developerConfigJson.getInt("timeoutNotifyFlag");
                }
                if (developerConfigJson.has("timeoutInterval")) {
                    chatConfig.priority = developerConfigJson.getInt("timeoutInterval");
                }
                if (developerConfigJson.has("maxRoomNum")) {
                    chatConfig.timeout = developerConfigJson.getInt("maxRoomNum");
                }
                if (developerConfigJson.has("maxRoomUsersNum")) {
                    chatConfig.retryCount = developerConfigJson.getInt("maxRoomUsersNum");
                }
                if (developerConfigJson.has("agentAccessType")) {
                    chatConfig.level = developerConfigJson.getInt("agentAccessType");
                }
                if (developerConfigJson.has("satisfyNotifyFlag")) {
                    chatConfig.mode = developerConfigJson.getInt("satisfyNotifyFlag");
                }
                if (developerConfigJson.has("robotFlag")) {
                    chatConfig.flags = developerConfigJson.getInt("robotFlag");
                }
                if (developerConfigJson.has("agentHeadImg")) {
                    chatConfig.region = developerConfigJson.getString("agentHeadImg");
                }
                if (developerConfigJson.has("offlineReceptionFlag")) {
                    chatConfig.sampleRate = developerConfigJson.getInt("offlineReceptionFlag");
                }
                if (developerConfigJson.has("rbtAutoTransferNum")) {
                    chatConfig.maxSize = developerConfigJson.getInt("rbtAutoTransferNum");
                }
                if (developerConfigJson.has("recallMsg")) {
                    chatConfig.label = developerConfigJson.getString("recallMsg");
                }
                if (developerConfigJson.has("visitorSatisfyFlag")) {
                    chatConfig.limit = developerConfigJson.getInt("visitorSatisfyFlag");
                }
                if (developerConfigJson.has("endSessionSatisfyFlag")) {
                    chatConfig.batchSize = developerConfigJson.getInt("endSessionSatisfyFlag");
                }

                JXLog.d(JXLog.Module.config, logTag, "loadDeveloperConfig", "get developer config success");
                developerConfig = chatConfig;
                this.developerConfig = developerConfig;
            } else {
                String message = result.getString("message");

                JXLog.e(JXLog.Module.config, logTag, "loadDeveloperConfig", "get content " +
                        "failed " + resultCode + ":" + message);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, logTag, "loadDeveloperConfig", "uri=" + uri);


            JXLog.e(JXLog.Module.config, logTag, "loadDeveloperConfig", e.getMessage(), e);

        }
        return developerConfig;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRequestUrl(String uri) {
        String logmethName = "geturl";
        String url = null;
        Server.Host host = restHost;
        if (null == host) {
            JXLog.e(JXLog.Module.config, logTag, logmethName, "current rest host is null");
        } else {

            try {
                String address = host.ip;
                int port = host.port;
                String protocol = host.protocol;

                StringBuffer httpUrl = new StringBuffer();
                // The scheme check ignores case. Any other value, including null, falls back to
                // plain http.
                if (protocol != null && "https".equalsIgnoreCase(protocol)) {
                    httpUrl.append("https");
                } else {
                    httpUrl.append("http");
                }
                httpUrl.append("://").append(address).append(":").append(port);
                httpUrl.append(uri);
                url = httpUrl.toString();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, logTag, logmethName, "uri=" + uri);

                JXLog.e(JXLog.Module.config, logTag, logmethName, e.getMessage(), e);
            }
        }
        return url;
    }

    /**
     * Turns the key base into a path by replacing '#' with '/', so "e1#a1" becomes "e1/a1".
     * Without a parsed key it returns the fixed path "vendor/mcs".
     */
    public String getUrlOfAppKey() {
        return appKeyBase == null ? "vendor/mcs" : appKeyBase.replace("#", "/");
    }

    /**
     * Synchronized so that concurrent first calls make only one request; later callers wait, then
     * find the cached result. A failed fetch caches nothing, so the next call asks the server
     * again.
     */
    final synchronized Satisfaction fetchSatisfaction() {

        Satisfaction satisfaction;
        if (null != this.satisfaction) {
            JXLog.d(JXLog.Module.config, logTag, "sitisfication", "satisfication has fetched " +
                    "from server");
            satisfaction = this.satisfaction;
        } else {

            JXEntityFactory.getInstance().getUri();
            StringBuilder url = new StringBuilder();
            url.append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey())
                    .append("/satisfy");

            String uri = url.toString();
            String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);
            try {
                String content = HttpUtil.request(requestUrl, null, null, "GET").getContent();
                JSONObject result = new JSONObject(content);
                int code = result.getInt("code");
                if (200 == code) {

                    // "title", "thanksMsg", "satisfyType" and "satisfyList" are read with throwing
                    // getters. If any one is missing, the whole fetch fails through the catch
                    // block and returns null.
                    String hint = result.getString("title");
                    String thanksMessage = result.getString("thanksMsg");
                    int type = result.getInt("satisfyType");

                    List<Satisfaction.Option> options = new ArrayList<Satisfaction.Option>();
                    JSONArray satisfyList = result.getJSONArray("satisfyList");
                    if (null != satisfyList) {
                        for (int i = 0; i < satisfyList.length(); i++) {
                            Satisfaction.Option option = new Satisfaction.Option();
                            JSONObject satisfyItem = satisfyList.getJSONObject(i);
                            option.setValue(satisfyItem.getInt("optionId"));
                            option.setText(satisfyItem.getString("optionText"));
                            options.add(option);
                        }
                    }

                    Satisfaction satisfaction1 = new Satisfaction();
                    satisfaction1.hint = hint;
                    satisfaction1.thanksMessage = thanksMessage;
                    satisfaction1.type = type;
                    satisfaction1.options = options;

                    // When "satisfyInvite" is absent, commentRequired defaults to true. When it is
                    // present, commentRequired is true only for appFlag 1 and false for any other
                    // value.
                    JSONObject satisfyInvite = result.optJSONObject("satisfyInvite");
                    if (satisfyInvite != null) {
                        int appFlag = satisfyInvite.getInt("appFlag");
                        if (appFlag == 1) {
                            satisfaction1.commentRequired = true;
                        } else {
                            satisfaction1.commentRequired = false;
                        }
                    } else {
                        satisfaction1.commentRequired = true;
                    }

                    // "satisfyThanks" sets visible the same way: true when the object is absent or
                    // its appFlag is 1, and false for any other flag.
                    JSONObject satisfyThanks = result.optJSONObject("satisfyThanks");
                    if (satisfyThanks != null) {
                        int appFlag = satisfyThanks.getInt("appFlag");
                        if (appFlag == 1) {
                            satisfaction1.visible = true;
                        } else {
                            satisfaction1.visible = false;
                        }
                    } else {
                        satisfaction1.visible = true;
                    }

                    satisfaction = satisfaction1;

                    JXLog.d(JXLog.Module.config, logTag, "sitisfication", "get satisfication " +
                            "success");
                    this.satisfaction = satisfaction;
                } else {
                    String message = result.getString("message");

                    JXLog.e(JXLog.Module.config, logTag, "sitisfication", "get content failed " +
                            code + ":" + message);
                    // A non-200 reply returns null without touching the cache, so a later call can
                    // still succeed.
                    satisfaction = null;
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, logTag, "sitisfication", "uri=" + uri);


                JXLog.e(JXLog.Module.config, logTag, "sitisfication", e.getMessage(), e);
                satisfaction = null;
            }
        }


        return satisfaction;
    }

}
