package com.quavenia.im.callback;

import com.quavenia.im.chat.manager.JXEventNotifier;

/**
 * Receives the message events of JXEventNotifierManager.
 */
public interface JXEventListner {

	void onEvent(JXEventNotifier notifier);
}
