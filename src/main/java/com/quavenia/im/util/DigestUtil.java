package com.quavenia.im.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest (RFC 2617) helpers: the challenge parser and the MD5 hash.
 */
public final class DigestUtil {

	private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"[^\"]*\"|[^,\\s]*)");

	private DigestUtil() {
	}

	/**
	 * Parameters of a WWW-Authenticate challenge, name to value; quoted values keep their quotes.
	 */
	public static HashMap<String, String> parseHeader(List<String> headers) {
		HashMap<String, String> values = new HashMap<String, String>();
		if (headers != null) {
			for (String header : headers) {
				if (header == null) {
					continue;
				}
				String params = header.trim();
				if (params.regionMatches(true, 0, "Digest ", 0, 7)) {
					params = params.substring(7);
				}
				Matcher m = PARAM.matcher(params);
				while (m.find()) {
					values.put(m.group(1), m.group(2));
				}
			}
		}
		return values;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
