/*
 * Abstract source that subclasses fill in with a token path and a client id.
 */
package com.quavenia.im.chat.common.config;

/**
 * Config for source
 */
public abstract class ConfigSource {

	public abstract String getTokenPath();

	public abstract String getClientId();
}
