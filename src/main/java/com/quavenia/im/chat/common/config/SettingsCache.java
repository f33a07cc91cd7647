/*
 * Keeps settings as strings in an in-memory map backed by preferences accessed through ConfigUtil.
 * Getters read the map first and fall back to ConfigUtil with a default, and most of them then
 * cache that value as a string. Server.parseFileRestrictions writes into the same map and
 * preferences, so these getters see server limits. The singleton needs JXApplication's context
 * when it is first created.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings cache
 */
public final class SettingsCache {

	/**
	 * 单例
	 */
	private static SettingsCache instance;

	/**
	 * Taken once at construction and passed to every ConfigUtil call.
	 */
	public Context context;
	
	/**
	 * 缓存
	 */
	public Map<String, String> cache = new HashMap<String, String>();

	/**
	 * The preferences ConfigUtil reads through context
	 */
	public SharedPreferences preferences;

	private SettingsCache() {
		context = JXApplication.getInstance().getContext();
		preferences = ConfigUtil.getPreferences(context);
	}

	/**
	 * Synchronized, so concurrent first callers share one instance.
	 */
	public static synchronized SettingsCache getInstance() {
		if (instance == null) {
			instance = new SettingsCache();
		}
		return instance;
	}

	//////////////////////////////////////////////////////////////////////////////
	/// user
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Set last login password
	 * @param password
	 */
	public final void setLastLoginPassword(String password){
		// Writes both layers, so later getters find the value in memory without reading storage.
		cache.put("last_login_password", password);
		ConfigUtil.put(context, "last_login_password", password);
	}

	/**
	 * Get last login username
	 */
	public final String getLastLoginUsername(){
		String username = cache.get("last_login_username");
		// A null result is not cached, so a missing username is looked up in ConfigUtil again on
		// every call.
		if (null == username) {
			username = ConfigUtil.get(context, "last_login_username", null);
			if (username != null) {
				cache.put("last_login_username", username);
			}
		}
		return username;
	}

	/**
	 * Get last login password
	 */
	public final String getLastLoginPassword(){
		String password = cache.get("last_login_password");
		// This behaves like the username getter: a value is cached once found, but a missing one
		// is looked up again each time.
		if(null == password){
			password = ConfigUtil.get(context, "last_login_password", null);
			if(password != null) {
				cache.put("last_login_password", password);
			}
		}
		return password;
	}

	/**
	 * Return the size of offset message(online)
	 */
	public final int getLoadMessageSize() {
		String size = cache.get("load_message_size");
		int s;
		if (size == null) {
			// The first read falls back to 20 and caches it as the string "20", which later calls
			// parse back with Integer.parseInt.
			s = ConfigUtil.get(context, "load_message_size", 20);
			cache.put("load_message_size", String.valueOf(s));
		} else {
			s = Integer.parseInt(size);
		}
		return s;
	}

	/**
	 * 获取图片后缀
	 * @return suffix
	 */
	public final String getImageSuffix() {
		String suffix = null;
		suffix = (String) cache.get("image_suffix");
		if (suffix == null) {
			// Defaults to "jpg,png,gif,bmp" unless parseFileRestrictions has already stored a
			// server value.
			suffix = ConfigUtil.get(context, "image_suffix", "jpg,png,gif,bmp");
			this.cache.put("image_suffix", String.valueOf(suffix));
		}
		return suffix;
	}

	/**
	 * 鉴权登录是否自动登录
	 * Return whether to log in automatically
	 */
	public final boolean isLoginAuto() {
		String isLoginAuto = cache.get("login_auto");
		int v;
		if (isLoginAuto == null) {
			// The default of 1 makes automatic login true unless a stored value says otherwise.
			v = ConfigUtil.get(context, "login_auto", 1);
			this.cache.put("login_auto", String.valueOf(v));
		} else {
			v = Integer.parseInt(isLoginAuto);
		}
		return 1 == v;
	}
	
	/**
	 * 是否设置自动删除对话
	 */
	public final boolean isAutoDeleteConversation(){
		String isDeleteAuto = cache.get("auto_delete_conversation");
		int v;
		if (isDeleteAuto == null) {
			// The default of 0 means false, so only a stored 1 turns automatic deletion on.
			v = ConfigUtil.get(context, "auto_delete_conversation", 0);
			this.cache.put("auto_delete_conversation", String.valueOf(v));
		} else {
			v = Integer.parseInt(isDeleteAuto);
		}
		return 1 == v;
	}

}
