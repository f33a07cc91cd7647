/*
 * Estimates a value's cached byte size by recursing through arrays, collections and maps down to
 * strings, boxed primitives and CachedSizeable objects. Any other leaf throws CachedSizeException,
 * which fails the whole estimate.
 */
package com.quavenia.im.util.cache;

import java.util.Collection;
import java.util.Map;

/**
 * Rough byte sizes of cached values.
 */
public final class SizeCalculator {

	private SizeCalculator() {
	}

	public static int sizeOf(Object o) throws CachedSizeException {
		if (o == null) {
			return 0;
		}
		if (o instanceof String) {
			// A 3-character string gives 40 + 3 × 2 = 46.
			return 40 + ((String) o).length() * 2;
		}
		if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
			return 16;
		}
		if (o instanceof CachedSizeable) {
			return ((CachedSizeable) o).getCachedSize();
		}
		// Containers start at 16, and each element adds 4 plus its own size. A list of two
		// 3-character strings gives 16 + 2 × (4 + 46) = 116.
		int size = 16;
		if (o instanceof Object[]) {
			for (Object item : (Object[]) o) {
				size += 4 + sizeOf(item);
			}
		} else if (o instanceof Collection) {
			for (Object item : (Collection<?>) o) {
				size += 4 + sizeOf(item);
			}
		} else if (o instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
				size += 16 + sizeOf(entry.getKey()) + sizeOf(entry.getValue());
			}
		} else {
			throw new CachedSizeException("cannot size " + o.getClass().getName());
		}
		return size;
	}
}
