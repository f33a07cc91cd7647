/*
 * Hands out a session token, reusing a stored one when the supplied password matches the saved one
 * and the token is unexpired, else requesting a new one. One lazily created instance keeps the
 * latest token in the token field, which getToken and refreshToken both overwrite.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.chat.common.config.LoginConfig;
import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.exception.RequestException;
import com.quavenia.im.exception.ResponseException;
import com.quavenia.im.util.log.JXLog;

import java.io.IOException;

public final class TokenManager {

	public static TokenManager instance;

	Notice token;

	private final String tag = "tokenmng";

	private TokenManager() {
	}

	public static synchronized TokenManager getInstance() {
		if (instance == null) {
			instance = new TokenManager();
		}
		return instance;
	}

	/**
	 * 获取令牌，本地令牌未过期时直接返回，否则重新申请
	 */
	public final Notice getToken(String username, String password) throws RequestException,
			ResponseException, JXException, IOException, Exception {
		String encodedPassword = LoginConfig.getInstance().getEncodedPassword();
		Notice storedToken;
		// The store is read only when a saved password exists and matches. A null password instead
		// borrows the saved one for the new request but skips the stored token.
		if (!TextUtils.isEmpty(encodedPassword)) {
			String savedPassword = new String(Base64.decode(encodedPassword, 0));
			if (password != null && password.equals(savedPassword)) {
				storedToken = JXEntityFactory.getInstance().getTokenDao().findToken(username);
			} else if (password == null) {
				password = savedPassword;
				storedToken = null;
			} else {
				storedToken = null;
			}
		} else {
			storedToken = null;
		}

		// A stored token with an empty title counts as absent.
		if (storedToken != null && !TextUtils.isEmpty(storedToken.title)) {
			token = storedToken;
		} else {
			token = null;
		}

		if (token != null) {
			// timestamp acts as an expiry time in milliseconds, so a token whose timestamp is at
			// or before now is requested anew.
			if (System.currentTimeMillis() < token.timestamp) {
				return token;
			}
		}
		token = JXEntityFactory.getInstance().getSession().requestSession(username, password);
		return token;
	}

	public final void refreshToken() {
		JXLog.e(JXLog.Module.token, tag, "refresh", "refresh token");
		if (!JXEntityFactory.getInstance().getSession().isLoggedIn()) {
			JXLog.e(JXLog.Module.token, tag, "refresh", "has not login operation, refresh token refused");
		} else {
			try {
				String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
				// The session's app key goes in the password position of the request.
				String currentPassword = JXEntityFactory.getInstance().getSession().getAppKey();
				token = JXEntityFactory.getInstance().getSession().requestSession(currentUsername, currentPassword);
			} catch (Exception e) {
				// Failures are only logged, so token keeps its previous value.
				JXLog.e(JXLog.Module.token, tag, "refresh", e.getMessage(), e);
			}
		}
	}
}
