package com.quavenia.im.util.cache;

/**
 * The size of a cached object cannot be worked out.
 */
public class CachedSizeException extends Exception {

	public CachedSizeException(String message) {
		super(message);
	}
}
