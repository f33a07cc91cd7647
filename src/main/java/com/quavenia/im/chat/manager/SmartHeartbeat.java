package com.quavenia.im.chat.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Keeps the connection alive while the device sleeps. An alarm wakes the device every INTERVAL,
 * and a ping to the server runs on the executor under a partial wake lock. A ping without answer
 * means the stream is dead, so the connection is closed, and the connection listener reconnects.
 * JXChatManager.stopSmartPing tears it down through the package-private fields.
 */
final class SmartHeartbeat {

    enum State {
        JXRunning, JXStopped
    }

    private static final String ACTION = "com.quavenia.im.chat.HEARTBEAT";
    private static final long INTERVAL = 4 * 60 * 1000L;
    private final String tag = "smart ping";

    boolean initialized = false;
    Context context;
    ExecutorService executor;
    PowerManager.WakeLock wakeLock;
    PendingIntent alarmIntent;
    JXSmartHeartBeatReceiver alarmReceiver;

    private XMPPTCPConnection connection;
    private Future<?> scheduled;
    private volatile State state = State.JXStopped;

    /**
     * Points the heartbeat at the connection. The wake lock, the alarm intent and the receiver are
     * made once; the executor and the receiver again after a stop.
     */
    void init(XMPPTCPConnection connection) {
        this.connection = connection;
        if (context == null) {
            context = JXApplication.getInstance().getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jx:heartbeat");
            wakeLock.setReferenceCounted(false);
            Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        }
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (alarmReceiver == null) {
            alarmReceiver = new JXSmartHeartBeatReceiver(this);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(alarmReceiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(alarmReceiver, new IntentFilter(ACTION));
            }
        }
        initialized = true;
    }

    void start() {
        setState(State.JXRunning);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarmIntent);
        JXLog.d(JXLog.Module.network, tag, "start", "heart beat every " + INTERVAL + " ms");
    }

    void setState(State state) {
        this.state = state;
    }

    void cancelScheduled() {
        if (scheduled != null) {
            scheduled.cancel(true);
            scheduled = null;
        }
    }

    /**
     * Called by the alarm receiver on the main thread.
     */
    void onHeartbeat() {
        if (state != State.JXRunning || executor == null || executor.isShutdown()) {
            return;
        }
        wakeLock.acquire();
        scheduled = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ping();
                } finally {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        });
    }

    private void ping() {
        XMPPTCPConnection conn = connection;
        if (conn == null || !conn.isAuthenticated()) {
            return;
        }
        boolean answered = false;
        try {
            answered = PingManager.getInstanceFor(conn).pingMyServer(false);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.network, tag, "ping", e.getMessage(), e);
        }
        if (!answered && state == State.JXRunning) {
            JXLog.w(JXLog.Module.network, tag, "ping", "server did not answer the ping, close connection");
            conn.disconnect();
        }
    }
}
