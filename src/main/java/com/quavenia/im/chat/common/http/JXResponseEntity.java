/*
 * Mutable holder for an HTTP response as JXHttpClientManager fills it: status code, body text,
 * header map and a timestamp.
 */
package com.quavenia.im.chat.common.http;

import java.util.List;
import java.util.Map;

public class JXResponseEntity {

    private int code;
    private String content;
    private Map<String, List<String>> responseHeader;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis() when JXHttpClientManager built
     * the entity, not a server time.
     */
    private long timestamp;

    public JXResponseEntity() {

    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public Map<String, List<String>> getResponseHeader() {
        return responseHeader;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setResponseHeader(Map<String, List<String>> responseHeader) {
        this.responseHeader = responseHeader;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


}
