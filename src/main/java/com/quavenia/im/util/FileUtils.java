package com.quavenia.im.util;

import java.io.File;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes the file at path; false for a null or empty path or a file that is not there.
	 */
	public static boolean deleteFile(String path) {
		if (StringUtil.isNullOrEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
