/*
 * Posts new-message notifications under one fixed id, so each post replaces the one before, and
 * runs a short vibration. The NotificationManager is fetched on the first post and kept in a
 * static field that cancelAllNotifty also reads, so a cancel before any post does nothing.
 */
package com.quavenia.mcs.agentdemo.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;

/**
 * New-message notifications (one notification id, replaced by each new message) and vibration.
 */
public class NotificationUtils {

    private static final int NOTIFY_ID = 0x1001;
    private static final String CHANNEL_ID = "message";
    /**
     * Set only by showIncomingMessageNotify, and null until the first post.
     */
    private static NotificationManager notificationManager;

    /**
     * Posts the message's text (or the generic ticker for media) as a notification that opens the
     * home screen.
     */
    public static void showIncomingMessageNotify(Context context, JXMessage message) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26 on; the channel is made once, together with the manager.
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.new_message_notification), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        String ticker = context.getString(R.string.imcoming_message_ticker_text);
        // Messages that are not text show the ticker text as their content.
        String content = message instanceof TextMessage ? ((TextMessage) message).getContent() : ticker;
        Intent intent = new Intent(context, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and the same intent each time make every post reuse one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.new_message_notification))
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is the same each time, so only the newest message stays in the shade.
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    public static void cancelAllNotifty() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 200 milliseconds; a missing vibrator service is skipped.
            vibrator.vibrate(200);
        }
    }
}
