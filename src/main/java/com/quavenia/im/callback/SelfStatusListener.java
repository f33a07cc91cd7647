package com.quavenia.im.callback;

/**
 * This user's own events in a chat room (kicked, banned), room JID first.
 */
public abstract class SelfStatusListener extends UserStatusAdapter {
}
