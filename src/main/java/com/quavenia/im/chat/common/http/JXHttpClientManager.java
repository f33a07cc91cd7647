/*
 * Turns a plain URL, header map, body and method into an HttpRequest and runs it through
 * HttpExecutor. It then copies the outcome into a JXResponseEntity stamped with the local time.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

public class JXHttpClientManager {

    private static final String UTF8 = "UTF-8";

    public final static String GET = "GET";
    public final static String POST = "POST";
    public final static String PUT = "PUT";
    public final static String DELETE = "DELETE";


    public static JXResponseEntity execute(String url, Map<String, String> requestHeader, String entity, String method) throws IOException, Exception {


        JXResponseEntity responseEntity = new JXResponseEntity();
        //发送http请求
        HttpResult httpResult = null;

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.url = url;
        httpRequest.headers = requestHeader;
        httpRequest.body = entity;
        httpRequest.method = method;

        // 30 seconds for both connecting and reading, replacing HttpRequest's 10-second defaults.
        int timeout = 30 * 1000;
        httpRequest.connectTimeout = timeout;
        httpRequest.readTimeout = timeout;

        // The prefix test is case-sensitive; both branches end in the same sendRequest call.
        if (url != null && url.startsWith("https")) {
            httpResult = HttpExecutor.sendSecureRequest(httpRequest);
        } else {
            httpResult = HttpExecutor.sendRequest(httpRequest);
        }
        // httpResult is never null here, because a non-null request was passed.
        responseEntity.setCode(httpResult.code);
        responseEntity.setContent(httpResult.content);
        responseEntity.setTimestamp(System.currentTimeMillis());
        responseEntity.setResponseHeader(httpResult.responseHeader);

        return responseEntity;
    }

}
