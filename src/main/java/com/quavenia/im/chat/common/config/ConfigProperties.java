package com.quavenia.im.chat.common.config;

import com.quavenia.im.util.log.JXLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * SDK settings (e.g. dms.configuration). A value is taken from, in this order: the system
 * property of that name, the class path resource /jx.properties, and the caller's default.
 */
public final class ConfigProperties {

	public static final String RESOURCE = "/jx.properties";

	private static ConfigProperties instance;

	private final Properties properties = new Properties();

	private ConfigProperties() {
		load(ConfigProperties.class.getResourceAsStream(RESOURCE));
	}

	private void load(InputStream in) {
		if (in == null) {
			return;
		}
		try {
			properties.load(in);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, "properties", "load", e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public static synchronized ConfigProperties getInstance() {
		if (instance == null) {
			instance = new ConfigProperties();
		}
		return instance;
	}

	public String getProperty(String name, String defaultValue) {
		String value = System.getProperty(name);
		return value != null ? value : properties.getProperty(name, defaultValue);
	}
}
