/*
 * Notifies each listener in the manager's sessionListeners that a session ended: per listener, a
 * status call with code 4 and the stored detail, then an end call with code 1821.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.mcs.listener.JXMcsSessionListener;

final class SessionEndTask implements Runnable {
	
	final JXMcsServiceManager outer;

	final String sessionId;
	final String detail;

	SessionEndTask(JXMcsServiceManager manager, String sessionId, String detail) {
		this.outer = manager;
		this.sessionId = sessionId;
		this.detail = detail;
	}

	@Override
	public final void run() {
		
		for (JXMcsSessionListener listener : this.outer.sessionListeners) {
			listener.onSessionStatus(4, this.sessionId, detail);
			listener.onSessionEndED(sessionId, 1821);
		}
	}

}
