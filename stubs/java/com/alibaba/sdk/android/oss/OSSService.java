/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) OSSService. The object store it talks to is
 * the one at the "oss.endpoint" system property (see OSSFile for the HTTP form); the host id and
 * the application context are kept but not used.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSService {
    private Context context;
    private String hostId;
    private long timeOffset = 0;
    private ClientConfiguration configuration = new ClientConfiguration();
    private ThreadPoolExecutor executor = newExecutor();
    private AuthenticationType authenticationType;
    private StsTokenGetter tokenGetter;

    OSSService() {
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void setGlobalDefaultHostId(String hostId) {
        this.hostId = hostId;
    }

    /**
     * The standard time that request dates follow, given as epoch seconds now.
     */
    public void setCustomStandardTimeWithEpochSec(long epochSec) {
        timeOffset = epochSec * 1000 - System.currentTimeMillis();
    }

    public void setClientConfiguration(ClientConfiguration configuration) {
        this.configuration = configuration;
        executor.shutdown();
        executor = newExecutor();
    }

    // maxConcurrentTaskNum threads, which end when idle
    private ThreadPoolExecutor newExecutor() {
        int threads = configuration.getMaxConcurrentTaskNum();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setGlobalDefaultStsTokenGetter(StsTokenGetter tokenGetter) {
        this.tokenGetter = tokenGetter;
    }

    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
        return new OSSFile(this, bucket, objectKey);
    }

    /**
     * Runs a transfer on the service's threads.
     */
    public void execute(Runnable transfer) {
        executor.execute(transfer);
    }

    /**
     * Opens a signed request for an object: the URL, the Date header and, with federation tokens,
     * the credentials just asked of the token getter.
     */
    public HttpURLConnection open(String method, OSSBucket bucket, String objectKey, String contentType) throws Exception {
        String endpoint = System.getProperty("oss.endpoint");
        if (endpoint == null) {
            throw new OSSException("oss.endpoint is not set");
        }
        StringBuilder path = new StringBuilder("/").append(URLEncoder.encode(bucket.getName(), "UTF-8"));
        for (String segment : objectKey.split("/")) {
            path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(configuration.getConnectTimeout());
        connection.setReadTimeout(configuration.getSocketTimeout());
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date(System.currentTimeMillis() + timeOffset));
        connection.setRequestProperty("Date", date);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (authenticationType == AuthenticationType.FEDERATION_TOKEN) {
            OSSFederationToken token = tokenGetter != null ? tokenGetter.getFederationToken() : null;
            if (token == null) {
                throw new OSSException("no federation token");
            }
            String stringToSign = method + "\n\n" + (contentType != null ? contentType : "") + "\n" + date
                    + "\nx-oss-security-token:" + token.getSecurityToken() + "\n/" + bucket.getName() + "/" + objectKey;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getAccessKeySecret().getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")));
            connection.setRequestProperty("x-oss-security-token", token.getSecurityToken());
            connection.setRequestProperty("Authorization", "OSS " + token.getAccessKeyId() + ":" + signature);
        }
        return connection;
    }
}
