/*
 * Holds chat settings as public mutable fields with defaults, and isEnabled reads the enabled
 * flag.
 */
package com.quavenia.im.chat.common.config;

/**
 * 可设置的配置属性
 */
public final class ChatConfig {

	/* 配置类可设置属性 */
	public String label;
	public String region;
	public int priority;
	public int timeout;
	public int retryCount;

	public int enabled = 0;
	public int level = 1;
	public int mode = 1;
	public int flags = 1;
	public Integer sampleRate = 1;
	public Integer maxSize = 100;
	public Integer limit = 1;
	public Integer batchSize = 1;

	/**
	 * Only the value 1 counts as enabled, so the default 0 and any other number read as disabled.
	 */
	public final boolean isEnabled() {
		return enabled == 1;
	}
}
