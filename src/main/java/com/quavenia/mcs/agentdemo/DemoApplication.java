/*
 * Sets up the chat SDK manager when the process starts, with debug mode on and automatic login
 * off, then hooks a crash handler that ends the process on any uncaught exception it intercepts
 * first. The remaining callbacks only log memory pressure and termination.
 */
package com.quavenia.mcs.agentdemo;

import android.app.Application;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agentdemo.crash.CrashWoodpecker;
import com.quavenia.mcs.agentdemo.utils.LogHelper;

public class DemoApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is given the application context and is initialised before the debug and
		// auto-login settings are applied to it.
		JXMcsManager.getInstance().init(getApplicationContext());
		JXMcsManager.getInstance().setDebugMode(true);
		JXMcsManager.Login.getInstance().setAutoLogin(false);
		CrashWoodpecker crashWoodpecker = CrashWoodpecker.fly();
		// fly() may hand back null, and then no crash handler is attached.
		if(crashWoodpecker != null){
			crashWoodpecker.to(this);
			crashWoodpecker.setInterceptor(new CrashWoodpecker.UncaughtExceptionInterceptor(){

				@Override
				public boolean onInterceptExceptionAfter(Thread paramThread, Throwable paramThrowable) {
					return false;
				}

				@Override
				public boolean onInterceptExceptionBefore(Thread paramThread, Throwable paramThrowable) {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
					return true;
				}
				
			});
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogHelper.debug("onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		LogHelper.debug("onTerminate");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		LogHelper.debug("onTrimMemory level:" + level);
	}

	
}
