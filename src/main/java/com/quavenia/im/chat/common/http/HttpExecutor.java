/*
 * Performs one blocking HTTP exchange with HttpURLConnection and turns the outcome into an
 * HttpResult. The method decides where the body goes: POST and PUT send it as a JSON request body,
 * and any other method appends it to the URL as a query string. Failures are swallowed, so callers
 * get a result object instead of an exception. They must check its code, which stays 0 when no
 * status was read.
 */
package com.quavenia.im.chat.common.http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HttpExecutor {

    /**
     * A null request yields null; otherwise a result is built even after a failure.
     */
    public static HttpResult sendRequest(HttpRequest request) {
        HttpResult result = null;
        if (request != null) {
            String strUrl = request.url;
            String method = request.method;
            String sendContent = request.body;
            Map<String, String> headers = request.headers;
            HttpURLConnection connection = null;
            DataOutputStream out = null;
            InputStream in = null;
            InputStreamReader inReader = null;
            BufferedReader bufferIn = null;

            int responseCode = 0;
            Map<String, List<String>> responseHeader = null;
            StringBuffer sb = null;
            String responseText = "";

            try {
                //POST请求下，设置的参数还是不要放到URL后面，可以放到http请求的数据流里面
                if (!hasBody(method) && !TextUtils.isEmpty(sendContent)) {
                    strUrl += "?" + sendContent;
                }

                URL url = new URL(strUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);

                //请求不缓存
                connection.setUseCaches(false);

                //设置连接超时和读取超时
                connection.setConnectTimeout(request.connectTimeout);
                connection.setReadTimeout(request.readTimeout);

                //input打开
                connection.setDoInput(true);
                //POST请求下，output打开，发送数据
                if (hasBody(method)) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
                    // Uses the same getBytes() encoding as the write below, so the header matches
                    // the payload. A null body throws here, which the outer catch turns into code
                    // 0 and empty content.
                    connection.setRequestProperty("Content-Length", String.valueOf(sendContent.getBytes().length));
                }

                //发送HTTP请求
                if (headers != null && !headers.isEmpty()) {
                    // Caller headers are applied after the defaults, so a caller-supplied
                    // Content-Type replaces the JSON one.
                    for (String name : headers.keySet()) {
                        connection.setRequestProperty(name, headers.get(name));
                    }
                }
                // All request properties must be set before this point; HttpURLConnection rejects
                // changes once connected.
                connection.connect();

                if (hasBody(method)) {
                    try {
                        out = new DataOutputStream(connection.getOutputStream());
                        out.write(sendContent.getBytes());
                        out.flush();
                    } catch (Exception e) {
                        {
                            // Wrapped and rethrown so the outer catch handles it after the finally
                            // block has closed out.
                            throw new Exception(e);
                        }
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                }

                //读取返回内容
                responseCode = connection.getResponseCode();
                // Code and headers are captured before the body is read, so a failure while
                // reading still reports them.
                responseHeader = connection.getHeaderFields();
                Iterator<String> it = responseHeader.keySet().iterator();
                StringBuilder headerSb = new StringBuilder();
                while (it.hasNext()) {
                    String key = it.next();
                    List<String> value = responseHeader.get(key);
                    if (value != null) {
                        headerSb.append("response header <-- key=").append(key).append(", value=");
                        for (String val : value) {
                            headerSb.append(val).append("\n");
                        }
                        headerSb.delete(0, headerSb.length());
                    }
                }

                try {
                    // For error statuses getInputStream throws, so the text stays empty while code
                    // and headers are kept.
                    responseText = "";
                    in = connection.getInputStream();
                    inReader = new InputStreamReader(in);
                    bufferIn = new BufferedReader(inReader);
                    String inputLine;
                    sb = new StringBuffer(1024);
                    // readLine drops line terminators and each line gets a newline back, so a
                    // one-line body "ok" comes back as "ok" plus a newline, and CRLF endings
                    // become LF.
                    while ((inputLine = bufferIn.readLine()) != null) {
                        sb.append(inputLine).append("\n");
                    }
                    responseText = sb.toString();
                } catch (Exception e) {
                    throw new Exception(e);
                } finally {
                    if (bufferIn != null) {
                        bufferIn.close();
                    }
                    if (inReader != null) {
                        inReader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception ex) {
                // 出错时返回已读取到的结果
            } finally {
                if (connection != null) {
                    // Runs on success and failure alike, releasing the connection.
                    connection.disconnect();
                }
            }

            result = new HttpResult();
            result.code = responseCode;
            result.content = responseText;
            result.responseHeader = responseHeader;
        }
        return result;
    }

    private static boolean hasBody(String method) {
        // Case-insensitive, so "post" or "Put" also count as having a body.
        return "POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method);
    }

    public static HttpResult sendSecureRequest(HttpRequest request) {
        // HTTPS请求使用系统默认的证书和主机名校验
        return sendRequest(request);
    }
}
