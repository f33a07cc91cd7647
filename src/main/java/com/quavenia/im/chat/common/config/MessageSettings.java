/*
 * Per-user message flags (delivery required, display required, and whether display may be sent)
 * are read from a SharedPreferences file named after the current session's username, through one
 * shared instance. Each flag getter first calls getPreferences, which empties the in-memory string
 * cache whenever the username differs from the one the cache was filled for. It then reads the
 * flag from that cache, or loads it with ConfigUtil.getInt and stores it. With no current user
 * every flag reads false.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

public final class MessageSettings {
	private static MessageSettings instance = null;
	private Context context = null;
	/**
	 * Maps a setting name to its int value as a decimal string, valid only for cacheUsername.
	 */
	public Map<String, String> cache = new HashMap<String, String>();
	private String cacheUsername = null;

	private MessageSettings() {
		context = JXApplication.getInstance().getContext();
	}

	public static synchronized MessageSettings getInstance() {
		if (null == instance) {
			instance = new MessageSettings();
		}
		return instance;
	}

	public final SharedPreferences getPreferences() {
		String username = JXEntityFactory.getInstance().getSession()
				.getCurrentUsername();
		if (username == null) {
			return null;
		}
		// This must run before any cache lookup: switching from user "a" to user "b" empties the
		// cache, so a's values are never returned for b.
		if (!username.equals(cacheUsername)) {
			cache.clear();
			cacheUsername = username;
		}

		return context.getSharedPreferences(username, Context.MODE_PRIVATE);
	}

	public final boolean isDeliveryRequired() {
		SharedPreferences shp = getPreferences();
		if (null == shp)
			return false;

		int drr = 0;
		// Values are cached by setting name and cleared when the current user changes. Only the
		// value 1 counts as on.
		String deliveryRequired = cache.get("delivery_required");
		if (deliveryRequired == null) {
			drr = ConfigUtil.getInt(shp, "delivery_required");
			cache.put("delivery_required", String.valueOf(drr));
		} else {
			// Cached values were written by String.valueOf, so they parse back to the same int
			// that ConfigUtil returned.
			drr = Integer.parseInt(deliveryRequired);
		}
		return 1 == drr;
	}

	public final boolean isDisplayRequired() {
		SharedPreferences shp = getPreferences();
		if (null == shp)
			return false;

		int drr = 0;
		String displayRequired = cache.get("display_required");
		if (displayRequired == null) {
			drr = ConfigUtil.getInt(shp, "display_required");
			cache.put("display_required", String.valueOf(drr));
		} else {
			drr = Integer.parseInt(displayRequired);
		}
		return 1 == drr;
	}

	public final boolean isAllowSendDisplay() {
		SharedPreferences shp = getPreferences();
		if (null == shp)
			return false;

		int rr = 0;
		String rs = cache.get("allow_send_display");
		if (rs == null) {
			rr = ConfigUtil.getInt(shp, "allow_send_display");
			cache.put("allow_send_display", String.valueOf(rr));
		} else {
			rr = Integer.parseInt(rs);
		}
		return 1 == rr;
	}
}
