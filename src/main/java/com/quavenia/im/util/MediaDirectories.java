/*
 * Lazily created singleton that holds the per-app-key, per-user media directories. The public File
 * fields stay null until initDirs runs, which builds each path and creates the directory when it
 * is missing.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class MediaDirectories {

	private static MediaDirectories instance;
	public File voiceDir = null;
	public File imageDir = null;
	public File videoDir = null;
	public File fileDir = null;
	private File baseDir = null;
	public File imageThumbDir = null;
	public File videoThumbDir = null;

    /**
     * Shared with VoiceRecorder, which fills it in when initDirs has not run.
     */
    static String basePath;

	public static MediaDirectories getInstance() {
		if (instance == null) {
			instance = new MediaDirectories();
		}
		return instance;
	}

	/**
	 * External storage is returned whenever it exists and is never cached. Only the internal files
	 * directory is cached, and once it is cached external storage is no longer checked.
	 */
	File getBaseDir(Context context) {
		if (baseDir == null) {
			File tempDir = Environment.getExternalStorageDirectory();
			if (tempDir.exists()) {
				// 外部存储可用时直接返回，不缓存
				return tempDir;
			}
			this.baseDir = context.getFilesDir();
		}
		return this.baseDir;
	}

	public void initDirs(Context context, String appKey, String username) {
        basePath = "/Android/data/" + context.getPackageName() + "/";
		// Example: package p, app key a and user u give <base>/Android/data/p/a/u/image/, with a
		// thumbnail/ subdirectory.
		String path = basePath+appKey+"/"+username+"/image/";
		imageDir = new File(getBaseDir(context),path);
		if(!imageDir.exists()){
			imageDir.mkdirs();
		}
		imageThumbDir = new File(imageDir, "thumbnail/");
        if (!imageThumbDir.exists()) {
        	imageThumbDir.mkdirs();
        }

		path = basePath + appKey + "/" + username + "/voice/";
		voiceDir = new File(getBaseDir(context), path);
		if (!voiceDir.exists()) {
			voiceDir.mkdirs();
		}

		path = basePath + appKey + "/" + username + "/video/";
		videoDir = new File(getBaseDir(context), path);
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		videoThumbDir = new File(videoDir, "thumbnail/");
        if (!videoThumbDir.exists()) {
        	videoThumbDir.mkdirs();
        }

        path = basePath + appKey + "/" + username + "/file/";
		fileDir = new File(getBaseDir(context), path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
	}
}
