package com.quavenia.im.util.log;

import android.util.Log;

/**
 * Writes the lines that {@link JXLog} queues, one by one, to the platform log.
 */
public class LogHandler extends Thread {

	public LogHandler() {
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			JXLog.Entry entry;
			try {
				entry = JXLog.queue.take();
			} catch (InterruptedException e) {
				return;
			}
			String msg = entry.msg;
			if (entry.tr != null) {
				msg = msg + "\n" + Log.getStackTraceString(entry.tr);
			}
			Log.println(entry.priority, entry.tag, msg);
		}
	}
}
