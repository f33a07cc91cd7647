/*
 * Checks a server for a newer build of this app, then downloads the APK and launches its
 * installation. The work runs on the IntentService worker thread, one intent at a time. A CHECK or
 * FORCE_CHECK intent reads the installed versionName and fetches the latest version record. It
 * caches both in DemoHelper and broadcasts ACTION_VERSION carrying either the newer version string
 * or an empty one. An UPDATE intent then reuses those cached values to download. Progress,
 * completion and failure pass from the worker to mHandler, which updates a foreground progress
 * notification, opens the installer, or broadcasts an EXCEPTION tag.
 */
package com.quavenia.mcs.agentdemo.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 检查并下载更新的服务
 */
public class UpdateVersionService extends IntentService {
    public static final String TAG = "UpdateVersionService";
    /**
     * Path of the APK being downloaded. It is static and is read by mHandler when COMPELTE
     * arrives, so it must be set before that message is posted.
     */
    private static String installApkPath = null;

    /**
     * TYPE selects the action for an intent and defaults to UPDATE when absent.
     */
    public static final String TYPE="type";
    public static final String URL="url";
    public static final String ACTION_VERSION="version";
    public static final int UPDATE=1;
    public static final int CHECK=0;
    public static final int FORCE_CHECK=4;
    public static final String EXTRA_TAG = "check_tag";
    /**
     * Message codes for mHandler. EXCEPTION is also sent as the EXTRA_TAG value in the failure
     * broadcast, while FORCE_CHECK is only used as a TYPE value.
     */
    public static final int LOADING=3;
    public static final int COMPELTE=2;
    public static final int EXCEPTION=4;
    /**
     * Fields parsed from the version server's JSON. As a non-static inner class, each instance
     * holds a reference to the service.
     */
    public class Version {
        String lastestVersion;
        String newVersionUrl;
        String updateFileName;
        int fileSize;
        public Version(String lastestVersion,String newVersionUrl,String updateFileName,int fileSize){
            this.lastestVersion = lastestVersion;
            this.newVersionUrl = newVersionUrl;
            this.updateFileName = updateFileName;
            this.fileSize = fileSize;
        }

    }

    /**
     * Stop flag for the download loop. It is reset to false before a download and set true on
     * finish or failure.
     */
    private boolean done = false;
    private NotificationManager mNM;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADING:
                    // obj carries the boxed percent posted by the download loop.
                    int percent = (Integer)msg.obj;
                    handleCommand(percent);
                    break;
                case COMPELTE:
                    // handleCommand(100) drops the foreground notification, then the installer
                    // opens for the path the download wrote.
                    handleCommand(100);
                    installApk(installApkPath);
                    break;
                case EXCEPTION:
                    Log.e(TAG, "download newest version exception.");
                    Intent intent= new Intent();
                    intent.setAction(ACTION_VERSION);
                    intent.putExtra(EXTRA_TAG, EXCEPTION);
                    LocalBroadcastManager.getInstance(UpdateVersionService.this).sendBroadcast(intent);
                    break;
            }
        }
    };

    public UpdateVersionService() {
        super("UpdateVersionService");
    }

    /**
     * Synchronized on the service instance, so two calls cannot overlap.
     */
    private synchronized void downLoadNewestVersion(String url, int filesize, final String version){
        String installDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "jiaxinDownLoad";
        File dir = new File(installDir);
        if(!dir.exists()){
            dir.mkdir();
        }
        // The file name carries the version: for example, version "2.1.0" gives
        // mcs_agent_demo_2.1.0.apk, so an earlier download of the same version is found here.
        installApkPath = installDir+ File.separator + "mcs_agent_demo_"+version+".apk";
        File file = new File(installApkPath);
        if(file.exists()){
            String updateFileName = "mcs_agent_demo_"+version+".apk";
            installApkPath = installDir+ File.separator + updateFileName;
            // A leftover file that PackageManager can parse is installed without downloading. One
            // it cannot parse is deleted and fetched again.
            boolean isvaild = checkApkVaild(installApkPath);
            //判断本地已有的apk是否有效
            if(isvaild){
                LogHelper.debug("apk path is vaild.");
                installApk(installApkPath);
                return;
            }else{
                LogHelper.debug("apk path is unvaild , now delete it.");
                file.delete();
            }
        }
        // DemoHelper update status 1 marks a download in progress; it becomes 2 on completion and
        // 0 on failure.
        DemoHelper.getInstance().setUpdate_status(1);
        done = false;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            String requestMethod = "GET";
            conn.setRequestMethod(requestMethod);
            // A 30-second read timeout. A timeout throws into the catch below and is reported as
            // EXCEPTION.
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            input = new BufferedInputStream(is);
            output = new FileOutputStream(installApkPath);

            byte data[] = new byte[1024];
            long total = 0l;
            long currentTime = 0L;
            int count;
            while ((count = input.read(data)) != -1 && !done) {
                total += count;
                // publishing the progress....
                int percent = (int) ((total * 100) / filesize);
                output.write(data, 0, count);
                // currentTime starts at zero, so the first chunk always posts progress. After
                // that, LOADING is posted at most once per second.
                long currentDeltalTime = Math.abs(System.currentTimeMillis() - currentTime);
                if(currentDeltalTime > 1000) {
                    currentTime = System.currentTimeMillis();
                    Message message = mHandler.obtainMessage();
                    message.what = LOADING;
                    message.obj = percent;
                    mHandler.sendMessage(message);
                }
            }
            // Reached at end of stream. Status 2 and COMPELTE then trigger installation from the
            // handler.
            output.flush();
            DemoHelper.getInstance().setUpdate_status(2);
            Message message = mHandler.obtainMessage();
            message.what = COMPELTE;
            mHandler.sendMessage(message);
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure sets status 0 and has the handler broadcast the EXCEPTION tag. A partial
            // file stays on disk and is checked for validity on the next download.
            DemoHelper.getInstance().setUpdate_status(0);
            Message message = mHandler.obtainMessage();
            message.what = EXCEPTION;
            mHandler.sendMessage(message);
            done = true;
        }finally {
            // Both streams are closed whether the copy succeeded or failed; close errors are only
            // printed.
            if(output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void installApk(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Intent installAPK = new Intent();
                installAPK.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installAPK.setAction(Intent.ACTION_VIEW);
                Uri data = Uri.fromFile(new File(file.getAbsolutePath()));
                installAPK.setDataAndType(data,"application/vnd.android.package-archive");//打开apk文件
                startActivity(installAPK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the file as valid when PackageManager can read package info from it as an archive. A
     * null result or an exception gives false.
     */
    boolean checkApkVaild(String filePath) {
        boolean isvaild = false;
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (info != null)
                isvaild = true;
        } catch (Exception e) {
            isvaild = false;
        }
        return isvaild;
    }


    /**
     * Returns this app's installed versionName, or null if the lookup throws.
     */
    public String getCurrentVersion() {
        PackageInfo info = null;
        try {
            PackageManager pm = getPackageManager();
            info = pm.getPackageInfo(getPackageName(), 0);
           return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Version getLastestVersion() {
        try {
            StringBuilder builder = new StringBuilder();
            // The query fixes sdkType, platform and versionType for this app, and a jxtimeout
            // param of 30000 is sent with the request.
            builder.append(JXMcsManager.getInstance().getCheckVersionUrl())
                    .append("?sdkType=mcs_agent").append("&paltform=android").append("&versionType=2");
			JXLog.i("get public group chat url = "+ builder.toString());
			Map<String, String> params = new HashMap<String, String>();
			params.put("jxtimeout", String.valueOf(30000));
			JXResponseEntity jxResponseEntity = JXHttpClient.getInstance().execute(builder.toString(), params, null, "GET");
            // Both the HTTP status and the JSON "code" field must be 200. The fields are then read
            // with getString and getInt, which throw on a missing key, landing in the catch.
            if (jxResponseEntity.getCode() == 200) {
				String jsonString = jxResponseEntity.getContent();
                JXLog.i("json:" + jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.getInt("code") == 200) {
                    String lastestVersion = jsonObject.getString("versionNbr");
                    String newVersionUrl = jsonObject.getString("filePath");
                    String updateFileName =  jsonObject.getString("fileName");
                    int fileSize =  jsonObject.getInt("fileSize");
                    return new Version(lastestVersion, newVersionUrl,updateFileName, fileSize);
                } else {
                    // Each failure path sets status 0, posts EXCEPTION so a failure broadcast goes
                    // out, and returns null.
                    DemoHelper.getInstance().setUpdate_status(0);
                    Message message = mHandler.obtainMessage();
                    message.what = EXCEPTION;
                    mHandler.sendMessage(message);
                    done = true;
                }
            }else{
                DemoHelper.getInstance().setUpdate_status(0);
                Message message = mHandler.obtainMessage();
                message.what = EXCEPTION;
                mHandler.sendMessage(message);
                done = true;
				Log.e(TAG,"http status code:"+jxResponseEntity.getCode());
            }
        } catch (Exception e) {
            Log.e(TAG,"get last version occur exception.", e);
            e.printStackTrace();
            DemoHelper.getInstance().setUpdate_status(0);
            Message message = mHandler.obtainMessage();
            message.what = EXCEPTION;
            mHandler.sendMessage(message);
            done = true;
        }
        return null;
    }
    /**
     * Shows download progress as a notification titled with update_version. Any percent below 100
     * starts foreground with the same id, so the notification updates in place. A percent of 100
     * calls stopForeground(true), which also removes it.
     */
    void handleCommand(int percent) {

        CharSequence text = getText(R.string.update_version);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class), 0);

        String progress = getString(R.string.update_progress) + percent + "%";

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_agent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(text)
                .setContentText(progress)
                .setContentIntent(contentIntent).build();


        if (mNM == null) {
            mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        }

        if(percent!=100) {
            startForeground(R.string.update_version, notification);
        }else{
            stopForeground(true);
        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing TYPE extra is treated as UPDATE.
        int type=intent.getIntExtra(TYPE,UPDATE);

        if(UPDATE==type){
            // UPDATE relies on values a prior CHECK stored in DemoHelper. It downloads only if
            // both exist and the version strings differ.
            String currentVersion = DemoHelper.getInstance().getCurrentVersion();
            Version lastestVersion = DemoHelper.getInstance().getLastVersion();
            if(lastestVersion!=null && !TextUtils.isEmpty(currentVersion)
                    &&!currentVersion.equals(lastestVersion.lastestVersion))
                downLoadNewestVersion(lastestVersion.newVersionUrl, lastestVersion.fileSize, lastestVersion.lastestVersion);
        }else if(type == CHECK || type == FORCE_CHECK) {
            //获取当前版本
            String currentVersion = getCurrentVersion();
            //获取最新版本信息对象,包括所有信息
            Version lastestVersion = getLastestVersion();
            // A null result means getLastestVersion already posted EXCEPTION, so no version
            // broadcast is sent from here.
            if (lastestVersion != null) {
                DemoHelper.getInstance().setCurrentVersion(currentVersion);
                DemoHelper.getInstance().setLastVersion(lastestVersion);
                //检查是否需要更新,版本号相同的话说明不需要更新
                if (!currentVersion.equals(lastestVersion.lastestVersion)) {
                    // For unequal strings, a compareVersion result of zero or more means the
                    // installed build is not older, so an empty version is broadcast. A negative
                    // result or an exception broadcasts the latest version string instead.
                    boolean lowerVersion = true;
                    try {
                        int result = CommonUtils.compareVersion(currentVersion,lastestVersion.lastestVersion);
                        if(result >= 0){
                            lowerVersion = false;
                        }
                    } catch (Exception e) {
                        // 比较失败时按需要更新处理
                    }

                    //定义intent，设置action
					Intent intent2= new Intent();
					intent2.setAction(ACTION_VERSION);
                    // Receivers get the newer version under the "version" extra, or an empty
                    // string when no update is needed.
                    intent2.putExtra("version", lowerVersion?lastestVersion.lastestVersion:"");
                    //发送广播
                    LocalBroadcastManager.getInstance(UpdateVersionService.this).sendBroadcast(intent2);

                }else{//已经是最新版本了
					Intent intent2= new Intent();
					intent2.setAction(ACTION_VERSION);
                    intent2.putExtra("version","");
                    //发送广播
                    LocalBroadcastManager.getInstance(UpdateVersionService.this).sendBroadcast(intent2);
                }
            }
        }
    }
}
