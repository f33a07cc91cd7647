package com.quavenia.im.callback;

/**
 * Result of a logout.
 */
public interface JXLogoutCallback extends JXCallback {
}
