/*
 * Installs an instance as the process-wide handler for uncaught exceptions. On a crash it shows
 * the stack trace in CatchActivity and then ends the process. fly() creates and installs the
 * handler, and to() must then supply the Context that launching the activity needs.
 * setInterceptor() optionally lets a caller stop handling before or after it. The handler that was
 * the default before installation is kept and called when the crash is not handled here or when
 * forcing is on.
 */
package com.quavenia.mcs.agentdemo.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agentdemo.utils.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;

public class CrashWoodpecker implements UncaughtExceptionHandler {

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private String mVersion;
    private Context mContext;
    /**
     * Set on the first crash this instance sees; any later call only logs and returns, such as a
     * second failing thread or an exception raised while handling.
     */
    private volatile boolean mCrashing = false;

    /**
     * 系统默认的UncaughtException处理类
     */
    private volatile UncaughtExceptionHandler mOriginHandler;
    /**
     * 是否采用 sun 原始的强力 crash 屠夫
     */
    private static boolean mForceHandleByOrigin = false;
    private volatile UncaughtExceptionInterceptor mInterceptor;

    private CrashWoodpecker() {
        UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A newly constructed instance cannot already be the default, so installation always
        // happens, and each fly() call chains onto the handler the previous call installed.
        if (this != defaultHandler) {
            // save original
            mOriginHandler = defaultHandler;
            // set new
            Thread.currentThread().setUncaughtExceptionHandler(this);
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * 终止进程
     */
    private void byeByeLittleWood() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * 出来系统已经设定控制界面的接口
     *
     * @return .
     */
    public static CrashWoodpecker fly() {
        return fly(false);
    }

    /**
     * 是否控制crash
     *
     * @param forceHandleByOrigin 此为true时，异常处理后依然交给origin handler处理
     * @return .
     */
    public static CrashWoodpecker fly(boolean forceHandleByOrigin) {
        // Static, so the latest fly() call decides for every instance.
        mForceHandleByOrigin = forceHandleByOrigin;
        return new CrashWoodpecker();
    }

    /**
     * 获取错误报告内容
     *
     * @param aThrowable aThrowable
     * @return aThrowable
     */
    private String getStackTrace(final Throwable aThrowable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        // Closing flushes the PrintWriter so the StringWriter holds the whole trace before it is
        // read.
        printWriter.close();

        return result.toString();
    }

    /**
     * 自定义错误处理，启动错误展示页面并终止进程
     *
     * @param aThrowable aThrowable
     * @return true:如果处理了该异常信息,否则返回false.
     */
    private boolean handleException(final Throwable aThrowable) {

        try {
            // crashCount is static and counts attempts in this process; after three, nothing is
            // launched yet true is still returned, so the origin handler runs only when forcing is
            // on.
            if (crashCount < 3) {
                crashCount++;
                // On success the process ends on the next line, so the rest of uncaughtException
                // runs only if launching throws or the limit was reached.
                startCatchActivity(aThrowable);
                byeByeLittleWood();
            }

        } catch (Exception e) {
            return false;
        }
        // False only when starting the activity threw.
        return true;
    }

    private static int crashCount = 0;

    private void startCatchActivity(final Throwable aThrowable) {
        String str = getStackTrace(aThrowable);
        Intent intent = new Intent();
        // Needs to() first. A null context throws, and handleException then returns false.
        intent.setClass(mContext, CatchActivity.class);
        // Needed to start an activity from a non-Activity Context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Splitting and trimming drops the tab indentation, e.g. "java.lang.X\n\tat a.b(C.java:1)"
        // becomes ["java.lang.X", "at a.b(C.java:1)"].
        String[] s = str.split("\n");
        String[] newLogs = new String[s.length];
        for (int i = 0; i < s.length; i++) {
            newLogs[i] = s[i].trim();
        }
        intent.putExtra("extra_package", mContext.getPackageName());
        intent.putExtra("extra_crash_logs", newLogs);
        mContext.startActivity(intent);
    }

    public void setInterceptor(UncaughtExceptionInterceptor interceptor) {
        mInterceptor = interceptor;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        LogHelper.error("mcs agent app demo occur crash.", ex);

        JXLog.e("unfortunately , now app occur crash .", ex);

        if (mCrashing) {
            return;
        }

        mCrashing = true;

        UncaughtExceptionInterceptor interceptor = mInterceptor;

        if (interceptor != null) {
            // Returning true skips this class's handling, the after hook and the origin handler.
            if (interceptor.onInterceptExceptionBefore(thread, ex)) {
                return;
            }
        }

        boolean handled = handleException(ex);

        if (interceptor != null) {
            // Returning true skips the origin handler even when forcing is on.
            if (interceptor.onInterceptExceptionAfter(thread, ex)) {
                return;
            }
        }

        // With forcing on, the origin handler also runs after a handled crash; with it off, it
        // runs only when handleException returned false.
        if (!mForceHandleByOrigin) {
            if (handled) {
                return;
            }
        }

        if (null != mOriginHandler) {
            mOriginHandler.uncaughtException(thread, ex);
        }

    }

    public void to(Context context) {
        mContext = context;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersion = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception e) {
            // mContext is already stored when this throws.
            throw new RuntimeException(e);

        }
    }

    public interface UncaughtExceptionInterceptor {
        boolean onInterceptExceptionBefore(Thread t, Throwable e);

        boolean onInterceptExceptionAfter(Thread t, Throwable e);
    }
}
