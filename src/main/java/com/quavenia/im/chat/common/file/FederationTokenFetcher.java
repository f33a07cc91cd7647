/*
 * Requests temporary storage credentials over HTTP and turns the JSON reply into a
 * FederationToken. The request URL comes from the configuration for the given client id, and the
 * current session token is sent as an X-Token header. A 401 reply triggers one session-token
 * refresh and exactly one repeat request; any other status, a second failure or an exception ends
 * in null. FileStorage's token getter calls fetch and records each result in lastToken.
 */
package com.quavenia.im.chat.common.file;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.TokenManager;
import com.quavenia.im.util.log.JXLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class FederationTokenFetcher {
    /**
     * Last result handed to the storage SDK, written by FileStorage after every fetch, so it is
     * null after a failed one.
     */
    static FederationToken lastToken;

    static final FederationToken fetch(String clientid) {
        String url = null;
        String content = null;
        FederationToken token = null;
        try {
            url = JXConfigManager.getInstance().getRequestUrl(clientid);
            if (url != null) {

                Map<String, String> header = new HashMap<String, String>();
                String apitoken = JXEntityFactory.getInstance().getSession().getToken();
                if(apitoken != null){
                    header.put("X-Token", apitoken);
                }

                JXResponseEntity response = JXHttpClient.getInstance().execute(url, header, null, "GET");
                int status = response.getCode();
                content = response.getContent();
                // The reply must carry all four string keys; a missing one makes getString throw,
                // which the catch below turns into a null result.
                if (status == 200) {
                    // 解析stsToken
                    JSONObject jo = new JSONObject(content);
                    String ss = jo.getString("accessKeyId");
                    String sk = jo.getString("accessKeySecret");
                    String st = jo.getString("securityToken");
                    String ex = jo.getString("expiration");
                    // Milliseconds are cut to whole seconds by integer division, e.g. 1,500,999 ms
                    // becomes 1,500 s.
                    long lex = FederationTokenFetcher.toMillis(ex) / 1000;
                    return (new FederationToken(ss, sk, st, lex));
                }

                // Only one retry: after refreshing, the header is overwritten with the new token
                // and the same GET is sent again; a second non-200 reply falls through to the
                // error log.
                if (status == 401) {
                    // 刷新apitoken
                    TokenManager.getInstance().refreshToken();

                    // 重新获取
                    apitoken = JXEntityFactory.getInstance().getSession().getToken();
                    if(apitoken != null){
                        header.put("X-Token", apitoken);
                    }

                    response = JXHttpClient.getInstance().execute(url, header, null, "GET");
                    status = response.getCode();
                    content = response.getContent();
                    if (status == 200) {
                        // 解析stsToken
                        JSONObject jo = new JSONObject(content);
                        String ss = jo.getString("accessKeyId");
                        String sk = jo.getString("accessKeySecret");
                        String st = jo.getString("securityToken");
                        String ex = jo.getString("expiration");
                        long lex = FederationTokenFetcher.toMillis(ex) / 1000;
                        return (new FederationToken(ss, sk, st, lex));
                    }
                }

                JXLog.e(JXLog.Module.file, "getter", "getftoken", "get federation token failed uri=" + clientid + ",content=" + content);
            } else {
                JXLog.e(JXLog.Module.file, "getter", "getftoken", "server url is null");
                return null;
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, "getter", "getftoken", "from server exception uri=" + clientid + ",content=" + content);
            JXLog.e(JXLog.Module.file, "getter", "getftoken", e.getMessage(), e);
        }

        // Reached only after a failed status or an exception; token is never assigned, so this
        // returns null.
        return token;
    }

    /**
     * Parses a UTC timestamp such as the expiration field into epoch milliseconds. On a parse
     * error it returns the current time, so the token's expiry becomes the moment of the fetch.
     */
    private static long toMillis(String so) {
        long time = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            TimeZone timeZone = TimeZone.getTimeZone("GTM");
            formatter.setTimeZone(timeZone);
            time = formatter.parse(so).getTime();
        } catch (ParseException e) {
            JXLog.e(JXLog.Module.file, "getter", "tomillis", e.getMessage(), e);
            time = System.currentTimeMillis();
        }
        return time;
    }
}
