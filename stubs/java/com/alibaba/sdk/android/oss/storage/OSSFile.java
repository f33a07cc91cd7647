/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) OSSFile: uploads and downloads one object's
 * bytes over HTTP to the store at the "oss.endpoint" system property (e.g. http://127.0.0.1:8080/oss).
 *
 * HTTP form:
 *   upload:   PUT {oss.endpoint}/{bucket}/{key}, body = the file's bytes,
 *             headers Content-Type (the given type), Content-Length, Date, x-oss-security-token,
 *             Authorization; success = any 2xx.
 *   download: GET {oss.endpoint}/{bucket}/{key}, headers Date, x-oss-security-token,
 *             Authorization; success = 200 with the bytes as body (Content-Length for progress).
 *   {key} keeps its slashes, each segment URL-encoded (space as %20).
 *   Date: RFC 1123 in GMT ("EEE, dd MMM yyyy HH:mm:ss 'GMT'"), from the service's standard time.
 *   Authorization: "OSS " + accessKeyId + ":" + base64(HMAC-SHA1(accessKeySecret, stringToSign)),
 *   stringToSign = method + "\n" + "" (no Content-MD5) + "\n" + Content-Type (empty on GET) + "\n"
 *     + Date + "\n" + "x-oss-security-token:" + securityToken + "\n" + "/" + bucket + "/" + key
 *     (key not encoded). accessKeyId, accessKeySecret and securityToken are those the
 *     StsTokenGetter returned, asked afresh for every request.
 * A failed attempt is tried again autoRetryTime times; a failed download leaves no file.
 */
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class OSSFile {
    private final OSSService service;
    private final OSSBucket bucket;
    private final String key;
    private String uploadPath;
    private String contentType;

    public OSSFile(OSSService service, OSSBucket bucket, String key) {
        this.service = service;
        this.bucket = bucket;
        this.key = key;
    }

    public void setUploadFilePath(String path, String contentType) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        this.uploadPath = path;
        this.contentType = contentType;
    }

    public TaskHandler ResumableUploadInBackground(ResumableTaskOption option, SaveCallback callback) {
        return start(option, uploadPath, callback, null);
    }

    public TaskHandler ResumableDownloadToInBackground(String localPath, ResumableTaskOption option, GetFileCallback callback) {
        return start(option, localPath, null, callback);
    }

    // Exactly one of save (upload) and get (download) is set.
    private TaskHandler start(final ResumableTaskOption option, final String path, final SaveCallback save,
            final GetFileCallback get) {
        final TaskHandler handler = new TaskHandler();
        service.execute(new Runnable() {
            public void run() {
                OSSException error = null;
                for (int attempt = 0; attempt <= option.getAutoRetryTime(); attempt++) {
                    try {
                        transfer(path, save, get, handler);
                        if (save != null) {
                            save.onSuccess(key);
                        } else {
                            get.onSuccess(key, path);
                        }
                        return;
                    } catch (Exception e) {
                        error = e instanceof OSSException ? (OSSException) e : new OSSException(e);
                        if (get != null) {
                            new File(path).delete();
                        }
                        if (handler.cancelled) {
                            break;
                        }
                    }
                }
                if (save != null) {
                    save.onFailure(key, error);
                } else {
                    get.onFailure(key, error);
                }
            }
        });
        return handler;
    }

    private void transfer(String path, SaveCallback save, GetFileCallback get, TaskHandler handler) throws Exception {
        if (handler.cancelled) {
            throw new OSSException("cancelled");
        }
        HttpURLConnection connection = service.open(save != null ? "PUT" : "GET", bucket, key, save != null ? contentType : null);
        InputStream in;
        OutputStream out;
        int total;
        if (save != null) {
            total = (int) new File(path).length();
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(total);
            in = new FileInputStream(path);
            out = connection.getOutputStream();
        } else {
            if (connection.getResponseCode() != 200) {
                throw new OSSException("GET " + key + ": HTTP " + connection.getResponseCode());
            }
            total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(path);
        }
        try {
            byte[] buffer = new byte[8192];
            int done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (handler.cancelled) {
                    throw new OSSException("cancelled");
                }
                out.write(buffer, 0, n);
                done += n;
                if (save != null) {
                    save.onProgress(key, done, total);
                } else {
                    get.onProgress(key, done, total);
                }
            }
        } finally {
            in.close();
            out.close();
        }
        if (save != null && connection.getResponseCode() / 100 != 2) {
            throw new OSSException("PUT " + key + ": HTTP " + connection.getResponseCode());
        }
        connection.disconnect();
    }
}
