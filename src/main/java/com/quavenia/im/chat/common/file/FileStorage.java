/*
 * Wraps the OSS storage SDK for uploads and downloads of chat files. The constructor configures
 * the SDK once: clock, host, timeouts and a token getter that fetches temporary credentials
 * through FederationTokenFetcher whenever the SDK asks. Each upload or download first resyncs the
 * SDK's signing clock with server time, maps the full file URL to an object key in a fixed bucket,
 * and starts a resumable background task whose events reach the caller through UploadCallback or
 * DownloadCallback. The static helpers convert between full URLs, object keys and display names.
 */
package com.quavenia.im.chat.common.file;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;
import com.alibaba.sdk.android.oss.model.StsTokenGetter;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.storage.TaskHandler;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class FileStorage {
    public static FileStorage instance;
    private final String tag = "fsmng";
    private OSSService ossService;
    /**
     * Backs fetchServerTime; a cached pool lets a slow time lookup run off the calling thread
     * while the caller waits at most 10 seconds.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public FileStorage(Context context) {
        // Blocks the constructor for up to 10 seconds while the server time is read.
        long timestamp = fetchServerTime();
        ossService = OSSServiceProvider.getService();
        ossService.setApplicationContext(context);

        ossService.setGlobalDefaultHostId("oss-cn-shenzhen.aliyuncs.com");
        ossService.setCustomStandardTimeWithEpochSec(timestamp / 1000);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConnections(50);
        conf.setMaxConcurrentTaskNum(10);
        ossService.setClientConfiguration(conf);

        ossService.setAuthenticationType(AuthenticationType.FEDERATION_TOKEN);

        try {
            StsTokenGetter stsTokenGetter = new StsTokenGetter() {

                @Override
                public OSSFederationToken getFederationToken() {
                    // The client id is read on every call, so a changed id is picked up on the
                    // next credential request.
                    String clientid = JXEntityFactory.getInstance().getUri().getClientId();

                    FederationToken f = FederationTokenFetcher.fetch(clientid);
                    FederationTokenFetcher.lastToken = f;

                    // Returning null leaves the SDK without credentials for this request;
                    // lastToken has already been overwritten with null above.
                    if (f == null) {
                        JXLog.e(JXLog.Module.file, "fsmng", "gettoken", "get federation token failed token=" + f);
                        return null;
                    }

                    return new OSSFederationToken(f.accessKeyId, f.accessKeySecret, f.securityToken, f.expiration);
                }
            };
            ossService.setGlobalDefaultStsTokenGetter(stsTokenGetter);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, tag, "setgetter", e.getMessage(), e);
        }
    }

    /**
     * Returns server time in milliseconds, or the local clock when the lookup fails or takes
     * longer than 10 seconds.
     */
    private long fetchServerTime() {
        long timestamp = 0;
        Callable<Long> callable = new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return DateUtil.getTimestampOfWebsite();
            }
        };
        Future<Long> future = executor.submit(callable);
        // Set before waiting so that a timeout or exception in get leaves the local time as the
        // fallback.
        timestamp = System.currentTimeMillis();

        try {
            timestamp = future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, tag, "realtime", e.getMessage(), e);
        }

        return timestamp;
    }

    /**
     * Reduces a path to its last segment, e.g. a/b/c.jpg becomes c.jpg; paths under log/android/
     * are returned whole, and null or slash-free paths come back unchanged.
     */
    public static String toFileName(String fullPath) {
        String path = fullPath;

        if (path != null && !path.startsWith("log/android/")) {
            int i = path.lastIndexOf("/");
            if (i >= 0) {
                path = path.substring(i + 1);
            }
        }

        return path;
    }

    public static String getFileName(String fullPath) {
        return toFileName(fullPath);
    }

    /**
     * Builds the full file URL as host prefix, app key, then the given relative path; toOssPath
     * removes the prefix part again.
     */
    public static String buildUrl(String partialPath) {
        String appkey = JXConfigManager.getInstance().getUrlOfAppKey();

        StringBuffer sb = new StringBuffer();
        sb.append("http://files.storage.example/")
                .append(appkey).append("/")
                .append(partialPath);

        return sb.toString();
    }

    public static String stripAppKeyPath(String path) {
        String newPath = path;

        if (newPath != null) {
            String appKeyPath = null;
            if (newPath != null) {
                String[] segs = newPath.split("/");
                if (segs != null && segs.length > 4) {
                    appKeyPath = segs[3] + "/" + segs[4];
                }
            }

            if (appKeyPath == null) {
                appKeyPath = JXConfigManager.getInstance().getUrlOfAppKey();
            }
            int i = newPath.indexOf(appKeyPath);
            if (i >= 0) {
                newPath = newPath.substring(i + appKeyPath.length() + 1);
            }
        }

        return newPath;
    }

    // drops the 29-character file host prefix of a full url
    private static String toOssPath(String path) {
        String resultPath = null;
        if (path != null) {
            // Throws StringIndexOutOfBoundsException for strings shorter than 29 characters; the
            // prefix buildUrl writes is exactly that long, so a URL from buildUrl yields
            // appkey/relative-path.
            resultPath = path.substring(29);
        }
        return resultPath;
    }

    /**
     * filePath is the local source and saveFilePath the full remote URL. Returns null when that
     * URL is null; otherwise the task runs with two threads and up to three automatic retries.
     */
    public final TransferTask upload(String filePath, String saveFilePath, String ext, TransferCallback callback) throws Exception {
        long timestamp = fetchServerTime();
        // Resynced before every transfer so request signatures use a fresh server time rather than
        // the one read at construction.
        ossService.setCustomStandardTimeWithEpochSec(timestamp / 1000);

        String bucketName = "jxfiles";
        OSSBucket bucket = ossService.getOssBucket(bucketName);

        TaskHandler hdr;
        String oid = toOssPath(saveFilePath);
        if (oid == null) {
            JXLog.e(JXLog.Module.file, "JXFileStorage", "upload", "oss path is null remoteUrl=" + saveFilePath);
            return null;
        }

        OSSFile file = ossService.getOssFile(bucket, oid);
        ResumableTaskOption opt = new ResumableTaskOption();
        opt.setThreadNum(2);
        opt.setAutoRetryTime(3);

        file.setUploadFilePath(filePath, ext);
        UploadCallback downloadCb = new UploadCallback(callback);
        hdr = file.ResumableUploadInBackground(opt, downloadCb);

        TransferTask tt = new TransferTask(hdr);
        return tt;
    }

    /**
     * Argument order differs from upload: saveFilePath is the remote URL and filePath the local
     * destination.
     */
    public final TransferTask download(String saveFilePath, String filePath, TransferCallback callback) {
        long timestamp = fetchServerTime();
        ossService.setCustomStandardTimeWithEpochSec(timestamp / 1000);

        String bucketName = "jxfiles";
        OSSBucket bucket = ossService.getOssBucket(bucketName);

        TaskHandler hdr;
        String oid = toOssPath(saveFilePath);
        if (oid == null) {
            JXLog.e(JXLog.Module.file, "JXFileStorage", "download", "oss path is null fullUrl=" + saveFilePath);
            return null;
        }

        OSSFile file = ossService.getOssFile(bucket, oid);
        ResumableTaskOption opt = new ResumableTaskOption();
        opt.setThreadNum(2);
        opt.setAutoRetryTime(3);
        File localFile = new File(filePath);
        File dir = localFile.getParentFile();
        // Creates missing parent folders so the SDK can write the local file.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        DownloadCallback downloadCb = new DownloadCallback(callback);
        hdr = file.ResumableDownloadToInBackground(filePath, opt, downloadCb);

        TransferTask tt = new TransferTask(hdr);
        return tt;
    }

    /**
     * Starts download and returns the object key, or null when the download could not be started.
     */
    public final String downloadFile(String saveFilePath, String filePath, TransferCallback callback) {
        try {
            if (download(saveFilePath, filePath, callback) != null) {
                return toOssPath(saveFilePath);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.file, tag, "download", e.getMessage(), e);
        }
        return null;
    }
}
