/*
 * Makes JPEG thumbnails of local images and videos. For a video, buildThumbnailUrl takes a frame
 * from the platform. For an image, it decodes a copy downsampled by a power of two and turns it
 * upright with readRotation and rotateBitmap. It then writes the thumbnail into the given
 * directory. Failures are logged and give a rotation of 0 or a null path instead of an exception.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.FileOutputStream;

public final class FileNameUtil {

	/* 缩略图最大边长 */
	private static final int THUMB_SIZE = 200;

	public enum FileType {
		Image, Video
	}

	private FileNameUtil() {
	}

	/**
	 * Rotation in degrees recorded in the image's EXIF data; 0 when there is none.
	 */
	public static int readRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are mapped. Mirrored and transposed orientations fall
			// through to 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.file, "filename", "rotation", e.getMessage(), e);
			return 0;
		}
	}

	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes a JPEG thumbnail of the image or video at path into dir and returns its path; null
	 * when no thumbnail can be made.
	 */
	public static String buildThumbnailUrl(File dir, FileType type, String path) {
		if (dir == null || StringUtil.isNullOrEmpty(path) || !new File(path).exists()) {
			return null;
		}
		Bitmap thumb = null;
		try {
			if (type == FileType.Video) {
				thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size, without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				// Doubles the sample while both halved sides stay at least 200, so no side is
				// shrunk below THUMB_SIZE. For a 1600x1200 image, the sample goes 1 to 2 to 4 and
				// then stops, since 1200/8 is 150, giving 400x300. If the bounds are unreadable,
				// the size is -1 and the sample stays 1.
				while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
					sample *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				thumb = BitmapFactory.decodeFile(path, options);
				int rotate = readRotation(path);
				if (thumb != null && rotate != 0) {
					thumb = rotateBitmap(rotate, thumb);
				}
			}
			if (thumb == null) {
				return null;
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String name = new File(path).getName();
			int dot = name.lastIndexOf('.');
			// The name is "th_" plus the source name without its extension, so photo.png gives
			// th_photo.jpg. Sources with the same base name write to the same file.
			File out = new File(dir, "th_" + (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			try {
				thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			JXLog.e(JXLog.Module.file, "filename", "thumbnail", e.getMessage(), e);
			return null;
		}
	}
}
