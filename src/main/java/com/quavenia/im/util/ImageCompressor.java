/*
 * Downsamples and re-encodes large images as JPEG, writing them to a temp file in the media file
 * directory. compressImage returns the new path, or the input path when nothing was written.
 * decodeSampledBitmap first reads only the bounds, then picks a sample size, decodes the image and
 * applies any stored rotation.
 */
package com.quavenia.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavenia.im.util.log.JXLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCompressor {

	/**
	 * 按大小压缩图片
	 */
	public static String compressImage(String filepath) {
		File file = new File(filepath);
		// 200*1*1024 is 204800 bytes; missing or smaller files are returned unchanged.
		if(file.exists()&&file.length()>=200*1*1024){
			try {
				String timeSuffix = ".jpg";
				// Needs MediaDirectories.initDirs to have run. A null fileDir makes createTempFile
				// use the default temp directory.
				File moreCompressFile = File.createTempFile("image", timeSuffix,MediaDirectories.getInstance().fileDir);
				Bitmap bitmap = decodeSampledBitmap(filepath);
				if (bitmap == null) {
					moreCompressFile.delete();
					return filepath;
				}
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Encodes at JPEG quality 70 into memory before writing the file.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
				FileOutputStream out = null;
				String realPath = moreCompressFile.getAbsolutePath();
				try {
					File fo = new File(realPath);
					if (fo.exists())
						fo.delete();
					fo.createNewFile();
					out = new FileOutputStream(fo);
					out.write(os.toByteArray());
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// On a write error the original path is returned, and the created temp file
					// stays on disk.
					return filepath;
				} finally {
					if (out != null) {
						try {
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				filepath = moreCompressFile.getAbsolutePath();
			} catch (IOException e) {
				JXLog.e(JXLog.Module.file, "imgutil", "compress", "filepath="+filepath);
				JXLog.e(JXLog.Module.file, "imgutil", "compress", e.getMessage(), e);
			}
		}
		return filepath;

	}

	private static Bitmap decodeSampledBitmap(String filePath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
		// The names are swapped: imgWidth holds the height and is compared with 720, while
		// imgHeight holds the width and is compared with 480.
		int imgWidth = options.outHeight;
		int imgHeight = options.outWidth;
		int destH = 720;
		int destW = 480;
		int ratio = 1;
		// Example: a 3000-high, 2000-wide image gives round(3000/720)=4 and round(2000/480)=4. The
		// smaller of the two is kept, so inSampleSize is 4.
		if (imgWidth > destH || imgHeight > destW) {
			int ratioW = Math.round(imgHeight / ((float) destW));
			ratio = Math.round(imgWidth / ((float) destH));
			if (ratio >= ratioW)
				ratio = ratioW;
		}
		options.inSampleSize = ratio;
		options.inJustDecodeBounds = false;
		bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(filePath, options);
			// The rotation is read from the file and applied to the decoded bitmap; the unrotated
			// copy is recycled.
			int rotate = FileNameUtil.readRotation(filePath);
			if (bmp != null && rotate != 0) {
				Bitmap old = bmp;
				bmp = FileNameUtil.rotateBitmap(rotate, old);
				old.recycle();
				old = null;
			}
		} catch (OutOfMemoryError e) {
			JXLog.e(JXLog.Module.file, "imgutil", "compress", "filepath="+filePath);
			JXLog.e(JXLog.Module.file, "imgutil", "compress", e.getMessage(), e);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

}
