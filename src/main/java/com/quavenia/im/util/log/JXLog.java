/*
 * Formats log calls from any thread into entries on a shared queue that LogHandler drains. The
 * level filter and the message prefix are applied here, before an entry is queued.
 */
package com.quavenia.im.util.log;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * SDK log. Lines are queued here and written by {@link LogHandler}; debug and info lines only in
 * debug mode.
 */
public final class JXLog {

	public static final String TAG = "JXSDK";

	/**
	 * 日志模块
	 */
	public enum Module {
		/**
		 * Each constant's name becomes the first bracketed prefix of a line.
		 */
		message, mcs, login, config, groupchat, conversation, contact, chatroom, network, file, token, conference
	}

	/**
	 * The fields are final, so the writer thread sees an entry fully built by the caller's thread.
	 */
	static final class Entry {
		final int priority;
		final String tag;
		final String msg;
		final Throwable tr;

		Entry(int priority, String tag, String msg, Throwable tr) {
			this.priority = priority;
			this.tag = tag;
			this.msg = msg;
			this.tr = tr;
		}
	}

	/**
	 * The queue is unbounded and package-visible. LogHandler blocks on take, while offer from
	 * callers never blocks.
	 */
	static final BlockingQueue<Entry> queue = new LinkedBlockingQueue<Entry>();

	/**
	 * Volatile, so a change made on one thread is seen by loggers on other threads.
	 */
	private static volatile boolean debugMode = false;

	private JXLog() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	private static void log(int priority, Module module, String tag, String method, String msg, Throwable tr) {
		// Below WARN means VERBOSE, DEBUG and INFO. With debug mode off, only WARN and ERROR pass.
		if (priority < Log.WARN && !debugMode) {
			return;
		}
		// With module message, tag Chat, method send and msg ok, the line is
		// "[message][Chat][send] ok". Without a module only the message is kept, and a null
		// message becomes "null".
		String text = module == null ? String.valueOf(msg)
				: "[" + module + "][" + tag + "][" + method + "] " + msg;
		// The platform tag is always TAG; the caller's tag appears only inside the text.
		queue.offer(new Entry(priority, TAG, text, tr));
	}

	public static void d(Module module, String tag, String method, String msg) {
		log(Log.DEBUG, module, tag, method, msg, null);
	}

	public static void i(Module module, String tag, String method, String msg) {
		log(Log.INFO, module, tag, method, msg, null);
	}

	public static void w(Module module, String tag, String method, String msg) {
		log(Log.WARN, module, tag, method, msg, null);
	}

	public static void e(Module module, String tag, String method, String msg) {
		log(Log.ERROR, module, tag, method, msg, null);
	}

	public static void e(Module module, String tag, String method, String msg, Throwable tr) {
		log(Log.ERROR, module, tag, method, msg, tr);
	}

	public static void d(String msg) {
		log(Log.DEBUG, null, null, null, msg, null);
	}

	public static void i(String msg) {
		log(Log.INFO, null, null, null, msg, null);
	}

	public static void e(String msg) {
		log(Log.ERROR, null, null, null, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		log(Log.ERROR, null, null, null, msg, tr);
	}
}
