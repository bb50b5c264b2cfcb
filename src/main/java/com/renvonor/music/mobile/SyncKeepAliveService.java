/*
 * Foreground service that keeps the app process alive for WebDAV auto-sync, shown as an ongoing
 * low-priority notification. It holds no work of its own. It creates its notification channel on
 * creation, goes foreground on each start command, and exposes a running flag for the plugin.
 */
package com.renvonor.music.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class SyncKeepAliveService extends Service {
    private static final int NOTIFICATION_ID = 24113;
    private static final String CHANNEL_ID = "ceru-webdav-sync";
    /**
     * Written by lifecycle callbacks and read from plugin threads, so volatile makes the latest
     * value visible.
     */
    private static volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Notification channels exist only from API 26, and a notification there must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "WebDAV 自动同步", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("保持 WebDAV 自动同步进程运行");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings the existing MainActivity forward instead of stacking a
        // new one; FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new NotificationCompat.Builder(this, CHANNEL_ID)
                : new NotificationCompat.Builder(this);
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("WebDAV 自动同步已启用")
                .setContentText("保持应用进程；实际同步仍受系统后台策略与网络状态影响")
                .setContentIntent(pending)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including repeated start calls; START_STICKY asks the system to
        // recreate the service after killing it.
        startForeground(NOTIFICATION_ID, notification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    public static boolean isRunning() {
        return running;
    }
}
