/*
 * Abstract base for Smack connection listeners that supplies a shared log tag.
 */
package com.quavenia.im.chat.manager;

import org.jivesoftware.smack.ConnectionListener;

public abstract class AbstractConnectionListener implements ConnectionListener {

	protected final String connectionTag = "connlst";

}
