package com.quavenia.im.util.cache;

/**
 * An object that can estimate the bytes it takes in a cache.
 */
public interface CachedSizeable {

	int getCachedSize() throws CachedSizeException;
}
