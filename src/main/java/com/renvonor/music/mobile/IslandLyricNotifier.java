/*
 * Keeps one silent, low-importance notification under a fixed id, with the current lyric line as
 * its title and the track, artwork and progress below it. Each update rebuilds and reposts it,
 * replacing the previous one, and hide cancels it. Tapping it brings MainActivity to the front.
 */
package com.renvonor.music.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Island compatibility: the current lyric line in a silent notification of its own, apart from the
 * media notification, for system surfaces that only show a notification's title.
 */
final class IslandLyricNotifier {
    /**
     * A fixed id makes each update replace the same notification and tells hide what to cancel.
     */
    private static final int NOTIFICATION_ID = 2302;
    private static final String CHANNEL_ID = "ceru_music_island_lyric";
    private final Context context;
    private final NotificationManager manager;

    IslandLyricNotifier(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
        // Channels exist only from Android O; creating an existing channel again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "歌词", NotificationManager.IMPORTANCE_LOW));
        }
    }

    void update(String line, String title, String artist, Bitmap artwork, boolean playing, long position, long duration) {
        // Without a NotificationManager, update and hide do nothing.
        if (manager == null) return;
        Intent open = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Ongoing only while playing, so a paused one can be swiped away. Progress example:
        // position 30000, duration 120000 gives 250; a zero duration skips the bar and the
        // division.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(line)
                .setContentText(artist.isEmpty() ? title : title + " - " + artist)
                .setLargeIcon(artwork)
                .setContentIntent(PendingIntent.getActivity(context, 2, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(playing)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // Progress on a 0..1000 scale, as the media notification shows it.
        if (duration > 0L) builder.setProgress(1000, (int) Math.max(0L, Math.min(1000L, position * 1000L / duration)), false);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    void hide() {
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
