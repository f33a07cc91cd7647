/*
 * Runs HTTP requests for the SDK through one shared instance. execute packs the url, headers, body
 * and method into an HttpRequest and uses the single timeout read from the headers for both
 * connect and read. It sends the request on HttpExecutor's secure path for https urls and on the
 * plain path otherwise, then wraps the status, content and response headers into a
 * JXResponseEntity stamped with the local receive time.
 */
package com.quavenia.im.chat.common.http;

import java.io.IOException;
import java.util.Map;

/**
 * The SDK's HTTP client: the request of {@link JXHttpClientManager#execute}, with the connect and
 * read timeouts taken from the "jxtimeout" entry of the headers ({@link JXHttpConfig}).
 */
public final class JXHttpClient {

    private static final JXHttpClient instance = new JXHttpClient();

    private JXHttpClient() {
    }

    public static JXHttpClient getInstance() {
        return instance;
    }

    public JXResponseEntity execute(String url, Map<String, String> requestHeader, String entity, String method)
            throws IOException, Exception {
        HttpRequest httpRequest = new HttpRequest();
        int timeout = JXHttpConfig.getTimeout(requestHeader);
        httpRequest.url = url;
        httpRequest.headers = requestHeader;
        httpRequest.body = entity;
        httpRequest.method = method;
        httpRequest.connectTimeout = timeout;
        httpRequest.readTimeout = timeout;

        HttpResult httpResult;
        // The prefix test is case-sensitive, so only a lowercase "https" takes the secure path; a
        // null url goes to the plain path.
        if (url != null && url.startsWith("https")) {
            httpResult = HttpExecutor.sendSecureRequest(httpRequest);
        } else {
            httpResult = HttpExecutor.sendRequest(httpRequest);
        }
        JXResponseEntity responseEntity = new JXResponseEntity();
        responseEntity.setCode(httpResult.code);
        responseEntity.setContent(httpResult.content);
        // The timestamp is the client clock when the reply came back, not a server time.
        responseEntity.setTimestamp(System.currentTimeMillis());
        responseEntity.setResponseHeader(httpResult.responseHeader);
        return responseEntity;
    }
}
