package com.quavenia.im.chat.common.config;

/**
 * Fixed client settings.
 */
public final class AppConfig {

	/* XMPP资源名 */
	public static String resource = "android";

	/* 客户端标识，agent工程为JX-MCS-A */
	public static String clientTag = "JX-IM-U";

	private AppConfig() {
	}
}
