package com.quavenia.im.chat.common.config;

/**
 * The login data kept between launches.
 */
public final class LoginConfig {

	private static final LoginConfig instance = new LoginConfig();

	private LoginConfig() {
	}

	public static LoginConfig getInstance() {
		return instance;
	}

	/**
	 * The last login password as SettingsCache keeps it (Base64), or null.
	 */
	public String getEncodedPassword() {
		return SettingsCache.getInstance().getLastLoginPassword();
	}
}
