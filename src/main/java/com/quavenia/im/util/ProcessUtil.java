package com.quavenia.im.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public final class ProcessUtil {

	private ProcessUtil() {
	}

	/**
	 * True when this process is the application's main process (its name is the package name).
	 * If the running processes cannot be listed, the caller is taken to be the main process.
	 */
	public static boolean isMainProcess(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		int pid = Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.pid == pid) {
				return context.getPackageName().equals(info.processName);
			}
		}
		return true;
	}
}
