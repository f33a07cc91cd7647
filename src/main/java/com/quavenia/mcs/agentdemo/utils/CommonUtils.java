package com.quavenia.mcs.agentdemo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenia.im.util.NetworkUtil;
import com.quavenia.mcs.agent.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: toasts, dates, images, network and version checks.
 */
public class CommonUtils {

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*[^<>]*>");

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * Shows the text in the app's toast view. Callers on other threads (SDK callbacks) are posted
     * to the main thread, where toasts must be made.
     */
    public static void showToast(Context context, final String text) {
        final Context appContext = context.getApplicationContext();
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
                View view = View.inflate(appContext, R.layout.layout_toast_tips, null);
                ((TextView) view.findViewById(R.id.tv_toast)).setText(text);
                toast.setView(view);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * File path of a file: or content: uri (a gallery pick), or null.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * The src of every img tag in the html, in order.
     */
    public static List<String> getImgStr(String htmlStr) {
        List<String> pics = new ArrayList<String>();
        if (htmlStr != null) {
            Matcher matcher = IMG_SRC.matcher(htmlStr);
            while (matcher.find()) {
                pics.add(matcher.group(1));
            }
        }
        return pics;
    }

    public static boolean isHtmlText(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * Divisor that fits width x height into reqWidth x reqHeight: the larger of the two
     * rounded ratios, 1 when the image already fits.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    /**
     * "just now", "N minutes ago", the time today, "yesterday HH:mm", or the date.
     */
    public static String readableTimeDifferenceFull(Context context, long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < 60 * 1000L) {
            return context.getString(R.string.just_now);
        }
        if (diff < 60 * 60 * 1000L) {
            int minutes = (int) (diff / (60 * 1000L));
            return minutes == 1 ? context.getString(R.string.minute_ago) : context.getString(R.string.minutes_ago, minutes);
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        String hm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        if (time >= today.getTimeInMillis()) {
            return hm;
        }
        if (time >= today.getTimeInMillis() - 24 * 60 * 60 * 1000L) {
            return context.getString(R.string.yesterday) + " " + hm;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Formats without a zone shift (UTC): callers pass a time already moved to local wall-clock.
     */
    public static String format(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(time));
    }

    public static boolean NetworkIsActive(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Compares dotted versions part by part as numbers: negative if version1 is older, 0 if equal,
     * positive if newer. A part that is not a number throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");
        for (int i = 0; i < Math.max(v1.length, v2.length); i++) {
            int a = i < v1.length ? Integer.parseInt(v1[i].trim()) : 0;
            int b = i < v2.length ? Integer.parseInt(v2[i].trim()) : 0;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    public static boolean isBlank(String str) {
        return TextUtils.isEmpty(str) || str.trim().length() == 0;
    }
}
