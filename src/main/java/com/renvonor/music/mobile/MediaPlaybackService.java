/*
 * Mirrors playback state that the app sends in as Intents (title, artist, artwork URL, playing
 * flag, position, duration, lyrics JSON) into a MediaSession, an ongoing media notification, a
 * Lyricon provider and an IslandLyricNotifier; it plays no audio itself. onStartCommand dispatches
 * on the action, and position is kept as a base value plus the elapsedRealtime it was set at, so
 * currentPosition() can project it forward while playing. Two self-reposting main-thread Runnables
 * refresh the session state every second and push lyric position every 41 ms. User input from the
 * session, notification buttons and audio-becoming-noisy broadcasts goes back through the static
 * ActionListener as event strings. Progress, seek and lyrics intents are only acted on once a
 * start, update or transport action has put the service in the foreground.
 */
package com.renvonor.music.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import io.github.proify.lyricon.lyric.model.LyricWord;
import io.github.proify.lyricon.lyric.model.RichLyricLine;
import io.github.proify.lyricon.lyric.model.Song;
import io.github.proify.lyricon.lyric.model.extensions.ExtensionsKt;
import io.github.proify.lyricon.provider.LyriconFactory;
import io.github.proify.lyricon.provider.LyriconProvider;
import io.github.proify.lyricon.provider.ProviderInfo;
import io.github.proify.lyricon.provider.RemotePlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started, unbound service: onBind returns null, so callers reach it only through startService
 * Intents carrying the ACTION_ strings below and through the static listener.
 */
public class MediaPlaybackService extends Service {
    /**
     * Actions read by onStartCommand; START, UPDATE, TOGGLE, PREVIOUS and NEXT are the ones that
     * call startAsForeground, while PROGRESS, SEEK and LYRICS stop the service if it is not
     * already in the foreground.
     */
    public static final String ACTION_START = "com.renvonor.music.mobile.action.START";
    public static final String ACTION_UPDATE = "com.renvonor.music.mobile.action.UPDATE";
    public static final String ACTION_PROGRESS = "com.renvonor.music.mobile.action.PROGRESS";
    public static final String ACTION_LYRICS = "com.renvonor.music.mobile.action.LYRICS";
    public static final String ACTION_SEEK = "com.renvonor.music.mobile.action.SEEK";
    public static final String ACTION_STOP = "com.renvonor.music.mobile.action.STOP";
    public static final String ACTION_TOGGLE = "com.renvonor.music.mobile.action.TOGGLE";
    public static final String ACTION_PREVIOUS = "com.renvonor.music.mobile.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.renvonor.music.mobile.action.NEXT";

    /**
     * Receives the event strings "play", "pause", "next", "previous", "stop" and "seek:<ms>";
     * emit() drops events while no listener is set.
     */
    public interface ActionListener {
        void onAction(String action);
    }

    /**
     * Static cover cache keyed by the trimmed URL and capped at 8 MiB of bitmap bytes as counted
     * by sizeOf; a 1024x1024 ARGB_8888 cover is 4 MiB, so at most two covers of that size fit at
     * once.
     */
    private static final LruCache<String, Bitmap> ARTWORK_CACHE =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Counting bytes instead of entries makes the 8 MiB constructor argument a
                    // memory budget.
                    return value.getByteCount();
                }
            };
    /**
     * Sent as the User-Agent header on every artwork request in downloadArtwork, including each
     * redirect hop.
     */
    private static final String ARTWORK_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String CHANNEL_ID = "ceru_music_playback";
    private static final int NOTIFICATION_ID = 2301;
    /**
     * Period of lyricTicker and the interval handed to the Lyricon player; 41 ms is roughly 24
     * position updates per second.
     */
    private static final long LYRICON_TICK_MS = 41L;
    /**
     * Used in two ways: a reported position less than this far behind the projection is clamped to
     * the projection while a larger gap is ignored, and a jump of at least this size between
     * Lyricon pushes is sent as a seek.
     */
    private static final long LYRICON_SEEK_JUMP_MS = 2000L;
    /**
     * Upper bound in pixels for each side after decodeArtwork's power-of-two subsampling.
     */
    private static final int MAX_ARTWORK_SIZE = 1024;
    /**
     * A download whose body passes this many bytes is abandoned and yields no artwork.
     */
    private static final int MAX_ARTWORK_BYTES = 16 * 1024 * 1024;
    /**
     * Ring buffer of the latest MAX_DIAGNOSTICS entries, shared by every service instance and read
     * through diagnosticsSnapshot.
     */
    private static final int MAX_DIAGNOSTICS = 300;
    private static final ArrayDeque<String> DIAGNOSTICS = new ArrayDeque<>();
    private static final Object DIAGNOSTICS_LOCK = new Object();
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside DIAGNOSTICS_LOCK together
     * with the deque.
     */
    private static final SimpleDateFormat DIAGNOSTICS_TIME =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /**
     * Appends one "time | category | message" entry, then drops the oldest entries until at most
     * MAX_DIAGNOSTICS remain, so the buffer never grows past 300.
     */
    private static void recordDiagnostic(String category, String message) {
        synchronized (DIAGNOSTICS_LOCK) {
            DIAGNOSTICS.addLast(DIAGNOSTICS_TIME.format(new Date()) + " | " + category + " | " + message);
            while (DIAGNOSTICS.size() > MAX_DIAGNOSTICS) {
                DIAGNOSTICS.removeFirst();
            }
        }
    }

    /**
     * Returns a copy, oldest entry first, so callers can read it without holding the lock or
     * seeing later changes.
     */
    public static String[] diagnosticsSnapshot() {
        synchronized (DIAGNOSTICS_LOCK) {
            return DIAGNOSTICS.toArray(new String[0]);
        }
    }

    /**
     * Runs both tickers and carries downloaded artwork back to the main thread before it is
     * applied.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so artwork downloads run one at a time in the order they were queued.
     */
    private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static so a listener registered through setActionListener stays in place across service
     * instances; this class never clears it.
     */
    private static ActionListener actionListener;
    private Bitmap artwork;
    /**
     * URL of the cover currently wanted; loadingArtworkUrl is the URL being downloaded, used to
     * avoid queueing the same download twice and to discard results that arrive after the wanted
     * URL changed.
     */
    private String artworkUrl = "";
    private String loadingArtworkUrl = "";
    private LyriconProvider lyriconProvider;
    /**
     * Last playing flag sent to Lyricon; null means unknown and makes the next push resend it.
     */
    private Boolean lyriconPlaying;
    /**
     * Last position sent to Lyricon in ms; -1 means nothing was sent, which skips the seek-jump
     * check on the next push.
     */
    private long lyriconPosition = -1;
    /**
     * One lyric line with start and end in ms, its text, a translation that is empty when
     * translations are off, and optional word timings.
     */
    private static final class LyricLineData {
        final long start;
        final long end;
        final String text;
        final String translation;
        final List<LyricWord> words;

        LyricLineData(long start, long end, String text, String translation) {
            this(start, end, text, translation, null);
        }

        LyricLineData(long start, long end, String text, String translation, List<LyricWord> words) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.translation = translation;
            // Null becomes an empty list so countWords, lyricLines consumers and
            // publishLyriconSong can call size() or isEmpty() without null checks.
            this.words = words == null ? Collections.emptyList() : words;
        }
    }

    /**
     * After applyLyrics this is sorted by start and every entry has end greater than start;
     * lyricAt depends on the ordering.
     */
    private final List<LyricLineData> lyricLines = new ArrayList<>();
    private String title = "澜音";
    private String artist = "";
    private String album = "";
    private String mediaId = "";
    private boolean lyricsEnabled = true;
    private boolean lyricsTranslation = true;
    private boolean islandCompat = false;
    private IslandLyricNotifier islandNotifier;
    /**
     * Last line passed to islandNotifier; lyricTicker compares against it so the notifier and
     * notification are refreshed only when the text changes.
     */
    private String islandLine = "";
    /**
     * JSON text attached to the session metadata under "lyricInfo"; null when there are no lyrics
     * or buildColorOsLyric gave up.
     */
    private String colorOsLyric;
    /**
     * Incremented each time lyrics arrive with a new non-empty id, and written into colorOsLyric
     * as "sessionGeneration".
     */
    private long lyricGeneration = 0L;

    private boolean playing = false;
    private boolean pauseOnNoisy = true;
    private boolean foregroundStarted = false;
    // Lyrics that arrived before the service was in the foreground; kept across service instances.
    private static String pendingLyrics;
    /**
     * Position in ms as of positionBaseRealtime; setPosition writes both together so
     * currentPosition can extrapolate from the pair.
     */
    private long position = 0L;
    private long positionBaseRealtime = 0L;
    private long duration = 0L;
    /**
     * Last "id" extra seen on an intent; a different non-empty id marks a song switch and lets the
     * reported position through without the stale-progress checks.
     */
    private String songKey = "";
    /**
     * Realtime of the last position diagnostic, used to log at most one every 5 seconds outside
     * forced pushes.
     */
    private long lastLyriconDiagnosticAt = 0L;

    /**
     * Only forwards "pause" when the pauseOnNoisy setting is on and playback is running; playing
     * itself is left as is until an intent reports the new state.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                    && pauseOnNoisy
                    && playing) {
                emit("pause");
            }
        }
    };

    /**
     * Republishes PlaybackState once a second while playing and stops rescheduling itself as soon
     * as playing is false; it is only posted by updateTicker, which removes pending copies first,
     * so one chain runs at a time.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            updatePlaybackState();
            mainHandler.postDelayed(this, 1000L);
        }
    };

    private final Runnable lyricTicker = new Runnable() {
        @Override
        public void run() {
            // The chain ends when playback pauses, lyrics are disabled or there are no lines;
            // updateTicker or publishLyriconSong starts it again.
            if (!playing || !lyricsEnabled || lyricLines.isEmpty()) return;
            pushLyriconState(false);
            if (islandCompat) {
                final String line = lyricAt(currentPosition());
                // Comparing text keeps the notification from being rebuilt on every 41 ms tick; it
                // is rebuilt only when the displayed line changes.
                if (!line.equals(islandLine)) {
                    islandLine = line;
                    if (islandNotifier != null) {
                        islandNotifier.update(line, title, artist, artwork, playing,
                                currentPosition(), duration);
                        recordDiagnostic("island", "line→" + line);
                    }
                    refreshNotification();
                }
            }
            mainHandler.postDelayed(this, LYRICON_TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on Android 8 and
        // later.
        createChannel();
        islandNotifier = new IslandLyricNotifier(this);
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CeruMusic:Playback");
            // Not reference counted, so a single release drops the lock however many times acquire
            // ran; updateWakeLock relies on isHeld instead.
            wakeLock.setReferenceCounted(false);
        }

        mediaSession = new MediaSession(this, "CeruMusic");
        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        mediaSession.setSessionActivity(contentIntent());
        // Callbacks only translate controller input into events; the session state changes when
        // the app reports back through an intent.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { emit("play"); }
            @Override public void onPause() { emit("pause"); }
            @Override public void onSkipToNext() { emit("next"); }
            @Override public void onSkipToPrevious() { emit("previous"); }
            // The requested position goes out in ms, for example "seek:90000" for 1:30.
            @Override public void onSeekTo(long position) { emit("seek:" + position); }
            @Override public void onStop() { emit("stop"); }
        });
        mediaSession.setActive(true);
        // Registered for the lifetime of this instance and unregistered in onDestroy.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a system restart of this sticky service; it is handled as
        // UPDATE, which skips the extras block and goes straight to startAsForeground with the
        // current field values.
        final String action = intent != null ? intent.getAction() : ACTION_UPDATE;
        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            return START_NOT_STICKY;
        }

        if (ACTION_PROGRESS.equals(action)) {
            // An instance that was never promoted ends here, so a progress report alone never
            // starts a foreground session.
            if (!foregroundStarted) { stopSelf(); return START_NOT_STICKY; }
            if (intent != null) {
                // Reconciles reported with projected position: with predicted 60000, a report of
                // 59200 is within 2000 ms and is clamped to 60000 so the position never steps
                // back, while 50000 is more than 2000 ms behind and is ignored; reports at or
                // ahead of the projection, or while paused, are taken as is.
                final long reported = intent.getLongExtra("position", position);
                final long predicted = currentPosition();
                // A new song id takes the reported position unconditionally, since the new track's
                // position has no relation to the old projection.
                if (takeSongKey(intent)) {
                    setPosition(reported);
                    recordDiagnostic("progress", "song switched, reset to " + reported);
                } else if (playing && reported < predicted) {
                    if (reported > predicted - LYRICON_SEEK_JUMP_MS) {
                        recordDiagnostic("progress", "clamp stale progress "
                                + reported + " -> " + predicted);
                        setPosition(predicted);
                    } else {
                        final String reason = "ignore stale progress " + reported + " < "
                                + predicted;
                        Log.d("CeruLyrics", reason);
                        recordDiagnostic("progress", reason);
                    }
                } else {
                    setPosition(reported);
                }
                if (intent.hasExtra("duration")) {
                    duration = intent.getLongExtra("duration", duration);
                }
                // Resetting islandLine makes the next tick or refreshIsland send the line even if
                // its text has not changed.
                if (intent.hasExtra("islandCompat")) {
                    final boolean compat = intent.getBooleanExtra("islandCompat", islandCompat);
                    if (compat != islandCompat) {
                        islandCompat = compat;
                        islandLine = "";
                        recordDiagnostic("island", "compat " + (compat ? "on" : "off"));
                        refreshIsland();
                    }
                }
            }
            updatePlaybackState();
            return START_STICKY;
        }

        if (ACTION_SEEK.equals(action)) {
            if (!foregroundStarted) { stopSelf(); return START_NOT_STICKY; }
            if (intent != null) {
                // Unlike progress, a seek position is accepted as sent, and the tickers are
                // re-armed so the lyric chain restarts from the new point.
                if (intent.hasExtra("position")) {
                    setPosition(intent.getLongExtra("position", position));
                }
                if (intent.hasExtra("duration")) {
                    duration = intent.getLongExtra("duration", duration);
                }
                // The result is unused here; the call records the id so a following progress
                // report for the same song is not treated as a switch.
                takeSongKey(intent);
            }
            recordDiagnostic("seek", "position=" + position + " duration=" + duration);
            updatePlaybackState();
            updateTicker();
            return START_STICKY;
        }

        if (ACTION_LYRICS.equals(action)) {
            // Lyrics that arrive before foreground are parked in the static pendingLyrics and
            // applied right after the next startAsForeground; a later lyrics intent overwrites an
            // earlier one.
            final String lyricsJson = intent != null ? intent.getStringExtra("lyrics") : null;
            if (!foregroundStarted) {
                pendingLyrics = lyricsJson;
                stopSelf();
                return START_NOT_STICKY;
            }
            applyLyrics(lyricsJson);
            return START_STICKY;
        }

        // Metadata path shared by START, UPDATE, the transport actions and any other action;
        // extras that are absent keep their current values.
        if (intent != null) {
            if (intent.hasExtra("title")) title = intent.getStringExtra("title");
            if (intent.hasExtra("artist")) artist = intent.getStringExtra("artist");
            if (intent.hasExtra("duration")) duration = intent.getLongExtra("duration", duration);
            if (intent.hasExtra("artwork")) {
                updateArtwork(intent.getStringExtra("artwork"));
            }
            pauseOnNoisy = intent.getBooleanExtra("pauseOnNoisy", pauseOnNoisy);
            final boolean compat = intent.getBooleanExtra("islandCompat", islandCompat);
            if (compat != islandCompat) {
                islandCompat = compat;
                islandLine = "";
                recordDiagnostic("island", "compat " + (compat ? "on" : "off"));
                refreshIsland();
            }
            // playing is updated before the reported and predicted positions are read, so
            // currentPosition() below already uses the new flag. A paused position holds as of
            // now, so its clock restarts first and a resume does not project the paused time.
            if (!playing) positionBaseRealtime = SystemClock.elapsedRealtime();
            playing = intent.getBooleanExtra("playing", playing);
            // A missing position extra defaults to the projection, so it ends up rebasing to about
            // the current projection.
            final long reported = intent.getLongExtra("position", currentPosition());
            final long predicted = currentPosition();
            final boolean songChanged = takeSongKey(intent);
            // START, a new song, a paused state or a forward report all take the reported value;
            // only a report behind the projection while playing goes to the clamp-or-ignore checks
            // below.
            if (ACTION_START.equals(action) || songChanged || !playing || reported >= predicted) {
                setPosition(reported);
            } else if (reported > predicted - LYRICON_SEEK_JUMP_MS) {
                recordDiagnostic("progress", "clamp stale update " + reported
                        + " -> " + predicted);
                setPosition(predicted);
            } else {
                final String reason = "ignore stale update " + reported + " < " + predicted;
                Log.d("CeruLyrics", reason);
                recordDiagnostic("progress", reason);
            }
        }

        // Notification buttons arrive here; TOGGLE picks "pause" or "play" from the playing flag
        // as it stands after the extras above.
        if (ACTION_TOGGLE.equals(action)) {
            emit(playing ? "pause" : "play");
        } else if (ACTION_PREVIOUS.equals(action)) {
            emit("previous");
        } else if (ACTION_NEXT.equals(action)) {
            emit("next");
        }

        if (ACTION_START.equals(action) || ACTION_UPDATE.equals(action)
                || ACTION_TOGGLE.equals(action) || ACTION_PREVIOUS.equals(action)
                || ACTION_NEXT.equals(action)) {
            // Promotion has to come before the deferred lyrics, because refreshNotification inside
            // applyLyrics does nothing until foregroundStarted is true.
            startAsForeground();
            if (pendingLyrics != null) {
                final String deferredLyrics = pendingLyrics;
                pendingLyrics = null;
                applyLyrics(deferredLyrics);
            }
            updateSession();
            updateWakeLock();
            updateTicker();
        }
        return START_STICKY;
    }

    /**
     * Clamps to zero and, once duration is known, to duration, then restarts the projection clock;
     * with duration 180000, 200000 becomes 180000 and -50 becomes 0.
     */
    private void setPosition(long value) {
        position = Math.max(0L, value);
        if (duration > 0L) {
            position = Math.min(position, duration);
        }
        positionBaseRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns true only for a non-empty id that differs from the stored one; a missing or empty id
     * leaves songKey untouched and returns false.
     */
    private boolean takeSongKey(Intent intent) {
        final String incoming = intent != null ? intent.getStringExtra("id") : null;
        if (incoming == null || incoming.isEmpty() || incoming.equals(songKey)) {
            return false;
        }
        songKey = incoming;
        return true;
    }

    /**
     * While paused the stored position is returned as is; while playing, a position of 30000 set
     * at realtime 1000000 reads 32500 at realtime 1002500, capped at duration when duration is
     * known.
     */
    private long currentPosition() {
        if (!playing) return position;
        final long advanced = Math.max(0L, SystemClock.elapsedRealtime() - positionBaseRealtime);
        final long projected = position + advanced;
        return duration > 0L ? Math.min(projected, duration) : projected;
    }

    /**
     * Linear scan over lines sorted by start that returns the text of the last line starting at or
     * before time and stops at the first later start; with starts 0, 5000 and 9000, time 7000
     * gives the second line and a time before the first start gives "". end is not consulted, so a
     * line stays until the next one starts.
     */
    private String lyricAt(long time) {
        String line = "";
        for (int i = 0; i < lyricLines.size(); i++) {
            final LyricLineData candidate = lyricLines.get(i);
            if (candidate.start <= time) line = candidate.text; else break;
        }
        return line != null ? line : "";
    }

    /**
     * Hides the notifier when compat mode is off; otherwise sends the current line straight away
     * instead of waiting for lyricTicker.
     */
    private void refreshIsland() {
        if (islandNotifier == null) return;
        if (!islandCompat) {
            islandNotifier.hide();
            return;
        }
        islandLine = lyricAt(currentPosition());
        islandNotifier.update(islandLine, title, artist, artwork, playing,
                currentPosition(), duration);
    }

    /**
     * Removing both Runnables first keeps a single chain of each; post without delay runs the
     * first tick on the next loop turn.
     */
    private void updateTicker() {
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.removeCallbacks(lyricTicker);
        if (!playing) return;
        mainHandler.post(progressTicker);
        if (lyricsEnabled && !lyricLines.isEmpty()) mainHandler.post(lyricTicker);
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent; CLEAR_TOP and SINGLE_TOP
     * bring an existing MainActivity to the front.
     */
    private PendingIntent contentIntent() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On Android 10 and later the media-playback foreground type is declared; calling this again
     * replaces the notification under the same id.
     */
    private void startAsForeground() {
        final Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
    }

    /**
     * Creating a channel with an existing id has no further effect, so running this in every
     * onCreate is harmless; IMPORTANCE_LOW keeps updates silent.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "音乐播放",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Each button needs its own request code (11, 12, 13) so the three PendingIntents are not
     * merged into one.
     */
    private PendingIntent serviceIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode,
                new Intent(this, MediaPlaybackService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilt from the current fields on every call, so whatever changed since the last post is
     * shown after refreshNotification or startAsForeground.
     */
    private Notification buildNotification() {
        final android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(this, CHANNEL_ID)
                : new android.app.Notification.Builder(this);

        builder
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(contentIntent())
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(new android.app.Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_media_previous),
                        "上一首", serviceIntent(ACTION_PREVIOUS, 11)).build())
                .addAction(new android.app.Notification.Action.Builder(
                        Icon.createWithResource(this,
                                playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play),
                        playing ? "暂停" : "播放", serviceIntent(ACTION_TOGGLE, 12)).build())
                .addAction(new android.app.Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_media_next),
                        "下一首", serviceIntent(ACTION_NEXT, 13)).build())
                .setStyle(new android.app.Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        if (artwork != null) {
            builder.setLargeIcon(artwork);
        }
        // setShortCriticalText exists only from API 36; the catch keeps a failing call from
        // stopping the notification build.
        if (islandCompat && lyricsEnabled && playing && Build.VERSION.SDK_INT >= 36) {
            try {
                final String line = lyricAt(currentPosition());
                if (!line.isEmpty()) {
                    builder.getClass().getMethod("setShortCriticalText", String.class).invoke(builder, line);
                }
            } catch (Throwable ignored) {
            }
        }
        // Progress is scaled to 0..1000: 45000 ms of 180000 gives 250, and the result is clamped
        // to that range.
        if (duration > 0L) {
            final int progress = Math.max(0, (int) Math.min(1000L, Math.round(currentPosition() * 1000D / duration)));
            builder.setProgress(1000, progress, false);
        } else {
            builder.setProgress(0, 0, false);
        }
        return builder.build();
    }

    /**
     * Does nothing before promotion, so an instance that was never promoted posts no notification;
     * the shared NOTIFICATION_ID makes each call replace the previous one.
     */
    private void refreshNotification() {
        if (!foregroundStarted) return;
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Replaces the whole lyric state: lines and colorOsLyric are cleared first, so on null or
     * empty input Lyricon is cleared and session and notification are republished with no lyrics,
     * while lyricsEnabled and lyricsTranslation keep their previous values.
     */
    private void applyLyrics(String json) {
        lyricLines.clear();
        colorOsLyric = null;
        if (json == null || json.isEmpty()) {
            clearLyriconSong();
            updateMetadata();
            updatePlaybackState();
            refreshNotification();
            return;
        }

        try {
            final JSONObject object = new JSONObject(json);
            lyricsEnabled = object.optBoolean("enabled", true);
            lyricsTranslation = object.optBoolean("translation", true);
            final String nextMediaId = object.optString("id", "");
            // A changed non-empty id bumps lyricGeneration; an empty or missing id keeps the
            // current mediaId.
            if (!nextMediaId.isEmpty() && !nextMediaId.equals(mediaId)) {
                recordDiagnostic("lyrics", "id drift " + mediaId + " -> " + nextMediaId);
                lyricGeneration++;
                mediaId = nextMediaId;
            }
            title = object.optString("title", title);
            artist = object.optString("artist", artist);
            // album falls back to "" when absent, unlike title and artist, which keep their
            // previous values.
            album = object.optString("album", "");
            final long nextDuration = object.optLong("duration", duration);
            // Only a positive duration replaces the known one; zero or a negative value is
            // ignored.
            if (nextDuration > 0L) duration = nextDuration;
            final JSONArray lines = object.optJSONArray("lines");
            if (lines != null) {
                final List<LyricLineData> parsed = new ArrayList<>(lines.length());
                for (int i = 0; i < lines.length(); i++) {
                    final JSONObject line = lines.optJSONObject(i);
                    if (line == null) continue;
                    final String text = line.optString("text", "").trim();
                    if (text.isEmpty()) continue;
                    // Negative starts are raised to 0; an end of 0 or less than start is filled in
                    // by the second pass below.
                    final long start = Math.max(0L, line.optLong("start", 0L));
                    final long parsedEnd = line.optLong("end", 0L);
                    // With translations off the text is dropped here, so every later consumer sees
                    // an empty translation.
                    final String translation = lyricsTranslation ? line.optString("translation", "") : "";
                    parsed.add(new LyricLineData(start, parsedEnd,
                            text, translation,
                            parseWords(line.optJSONArray("words"), start)));
                }
                // Collections.sort is stable, so lines sharing a start keep their input order.
                Collections.sort(parsed, (a, b) -> Long.compare(a.start, b.start));
                // Fills missing ends: lines at 1000 and 4000 without ends and a last one at 9000
                // without an end become 1000..4000, 4000..9000 and 9000..14000; a line whose next
                // line starts at the same time also gets the 5000 ms default.
                for (int i = 0; i < parsed.size(); i++) {
                    final LyricLineData line = parsed.get(i);
                    long end = line.end;
                    if (end <= line.start && i + 1 < parsed.size()) {
                        end = parsed.get(i + 1).start;
                    }
                    if (end <= line.start) {
                        end = line.start + 5000L;
                    }
                    lyricLines.add(new LyricLineData(
                            line.start,
                            end,
                            line.text,
                            line.translation,
                            line.words
                    ));
                }
                Log.d("CeruLyrics", "timeline " + lyricLines.size()
                        + " lines, " + (lyricLines.isEmpty() ? 0L : lyricLines.get(0).start)
                        + ".." + (lyricLines.isEmpty() ? 0L : lyricLines.get(lyricLines.size() - 1).end));
                recordDiagnostic("lyrics", "song=" + mediaId
                        + " lines=" + lyricLines.size()
                        + " words=" + countWords()
                        + " first=" + (lyricLines.isEmpty() ? 0L : lyricLines.get(0).start)
                        + " last=" + (lyricLines.isEmpty() ? 0L : lyricLines.get(lyricLines.size() - 1).end)
                        + " enabled=" + lyricsEnabled);
            }
        } catch (Exception e) {
            recordDiagnostic("lyrics", "parse failed: " + e);
        }
        // colorOsLyric is only built when Lyricon publishing applies, so disabled lyrics leave it
        // null and updateMetadata attaches nothing.
        if (lyricsEnabled && !lyricLines.isEmpty()) {
            publishLyriconSong();
            colorOsLyric = buildColorOsLyric();
        } else {
            recordDiagnostic("lyrics", "cleared: enabled=" + lyricsEnabled
                    + " lines=" + lyricLines.size());
            clearLyriconSong();
        }
        // Every consumer is refreshed in turn: metadata, playback state (which also pushes
        // Lyricon), notification and island.
        updateMetadata();
        updatePlaybackState();
        refreshNotification();
        refreshIsland();
    }

    /**
     * Creates and registers the provider once; on failure it stays null, so the next
     * publishLyriconSong tries again.
     */
    private void ensureLyricon() {
        if (lyriconProvider != null) return;
        try {
            final ProviderInfo info = new ProviderInfo(
                    getPackageName(), getPackageName(), null, null, null
            );
            final LyriconProvider provider = LyriconFactory.INSTANCE.createProvider(
                    this, info, null, "com.android.systemui"
            );
            provider.setAutoSync(true);
            provider.register();
            lyriconProvider = provider;
            recordDiagnostic("lyricon", "provider ready");
        } catch (Throwable e) {
            lyriconProvider = null;
            recordDiagnostic("lyricon", "provider unavailable: " + e);
        }
    }

    /**
     * Returns null, meaning no word timings, for a missing array or fewer than two usable words;
     * word starts are raised to the line start, and words without a later end are fixed after
     * sorting, so words at 1000, 1300 and 1600 with no ends become 1000..1300, 1300..1600 and
     * 1600..2100.
     */
    private static List<LyricWord> parseWords(JSONArray source, long fallbackStart) {
        if (source == null || source.length() == 0) return null;
        final List<LyricWord> words = new ArrayList<>(source.length());
        for (int i = 0; i < source.length(); i++) {
            final JSONObject object = source.optJSONObject(i);
            if (object == null) continue;
            final String text = object.optString("text", "");
            if (text.isEmpty()) continue;
            final long start = Math.max(fallbackStart, object.optLong("start", fallbackStart));
            final long end = object.optLong("end", 0L);
            final LyricWord word = new LyricWord(
                    start,
                    end > start ? end : start,
                    end > start ? end - start : 0L,
                    text,
                    null
            );
            words.add(word);
        }
        if (words.size() < 2) return null;
        Collections.sort(words, (a, b) -> Long.compare(a.getBegin(), b.getBegin()));
        for (int i = 0; i < words.size(); i++) {
            final LyricWord word = words.get(i);
            if (word.getEnd() <= word.getBegin()) {
                final LyricWord next = i + 1 < words.size() ? words.get(i + 1) : null;
                // If the next word starts at the same time, the 500 ms default is used instead, so
                // no word keeps a zero length.
                final long end = next != null && next.getBegin() > word.getBegin()
                        ? next.getBegin()
                        : word.getBegin() + 500L;
                word.setEnd(end);
                word.setDuration(Math.max(0L, end - word.getBegin()));
            }
        }
        return words;
    }

    /**
     * Counts word timings across all lines; used only in diagnostic messages.
     */
    private int countWords() {
        int total = 0;
        for (LyricLineData line : lyricLines) {
            total += line.words.size();
        }
        return total;
    }

    /**
     * Converts lines to RichLyricLine with a duration of at least 1 ms and nulls in place of empty
     * word lists and translations, sends the song to the Lyricon player, then forces a full state
     * push and restarts lyricTicker when playing.
     */
    private void publishLyriconSong() {
        if (!lyricsEnabled || lyricLines.isEmpty()) {
            clearLyriconSong();
            return;
        }
        ensureLyricon();
        if (lyriconProvider == null) {
            recordDiagnostic("lyricon", "skip publish: no provider");
            return;
        }
        try {
            final List<RichLyricLine> richLines = new ArrayList<>(lyricLines.size());
            for (LyricLineData line : lyricLines) {
                richLines.add(new RichLyricLine(
                        line.start,
                        line.end,
                        Math.max(1L, line.end - line.start),
                        false,
                        null,
                        line.text,
                        line.words.isEmpty() ? null : line.words,
                        null,
                        null,
                        line.translation.isEmpty() ? null : line.translation,
                        null,
                        null
                ));
            }
            final Song song = new Song(
                    mediaId.isEmpty() ? title + "-" + artist : mediaId,
                    title,
                    artist,
                    duration,
                    null,
                    ExtensionsKt.normalize(richLines)
            );
            final RemotePlayer player = lyriconProvider.getPlayer();
            player.setDisplayTranslation(lyricsTranslation);
            player.setDisplayRoma(false);
            player.setSong(song);
            recordDiagnostic("lyricon", "setSong lines=" + richLines.size()
                    + " words=" + countWords()
                    + " id=" + song.getId()
                    + " mediaId=" + mediaId
                    + " duration=" + song.getDuration());
            try {
                player.setPositionUpdateInterval((int) LYRICON_TICK_MS);
            } catch (Throwable ignored) {
            }
            // Resetting the tracked state makes the forced push below resend both playback state
            // and position as if nothing had been sent.
            lyriconPlaying = null;
            lyriconPosition = -1;
            pushLyriconState(true);
            mainHandler.removeCallbacks(lyricTicker);
            if (playing) mainHandler.post(lyricTicker);
        } catch (Throwable e) {
            recordDiagnostic("lyricon", "publish failed: " + e);
        }
    }

    /**
     * Resets tracking and stops lyricTicker even when no provider exists; the provider stays
     * registered, unlike in destroyLyricon.
     */
    private void clearLyriconSong() {
        lyriconPlaying = null;
        lyriconPosition = -1;
        lastLyriconDiagnosticAt = 0L;
        recordDiagnostic("lyricon", "clear song");
        mainHandler.removeCallbacks(lyricTicker);
        if (lyriconProvider == null) return;
        try {
            lyriconProvider.getPlayer().setPlaybackState(false);
        } catch (Throwable ignored) {
        }
        try {
            lyriconProvider.getPlayer().setSong(null);
        } catch (Throwable ignored) {
        }
    }

    private void updateLyriconPlayback() {
        pushLyriconState(false);
    }

    /**
     * Sends the playback flag when forced or changed, then the position; a change of 2000 ms or
     * more since the last push, for example 30000 to 45000, is also sent as seekTo, while normal
     * ticks differ by about 41 ms and only call setPosition.
     */
    private void pushLyriconState(boolean force) {
        if (lyriconProvider == null || lyricLines.isEmpty()) return;
        try {
            final RemotePlayer player = lyriconProvider.getPlayer();
            final long livePosition = currentPosition();
            final long nowRealtime = SystemClock.elapsedRealtime();
            // Position diagnostics are limited to one every 5 seconds unless the push is forced.
            if (force || nowRealtime - lastLyriconDiagnosticAt >= 5000L) {
                lastLyriconDiagnosticAt = nowRealtime;
                recordDiagnostic("position", "pos=" + livePosition + " playing=" + playing
                        + " lines=" + lyricLines.size());
            }
            if (force || lyriconPlaying == null || lyriconPlaying != playing) {
                lyriconPlaying = playing;
                try {
                    player.setPlaybackState(playing);
                } catch (Throwable ignored) {
                }
            }
            if (lyriconPosition >= 0 && Math.abs(livePosition - lyriconPosition) >= LYRICON_SEEK_JUMP_MS) {
                try {
                    player.seekTo(livePosition);
                } catch (Throwable ignored) {
                }
            }
            player.setPosition(livePosition);
            lyriconPosition = livePosition;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike clearLyriconSong this also destroys the provider and drops the reference, so the next
     * publish builds a new one through ensureLyricon.
     */
    private void destroyLyricon() {
        lyriconPlaying = null;
        lyriconPosition = -1;
        mainHandler.removeCallbacks(lyricTicker);
        if (lyriconProvider == null) return;
        try {
            lyriconProvider.getPlayer().setSong(null);
        } catch (Throwable ignored) {
        }
        try {
            lyriconProvider.destroy();
        } catch (Throwable ignored) {
        }
        lyriconProvider = null;
    }

    /**
     * Builds "[mm:ss.fff]text" lines for all lyrics, with a parallel block for lines that have
     * translations, and wraps them in JSON with song details; returns null when the JSON passes
     * 131072 characters or building fails.
     */
    private String buildColorOsLyric() {
        try {
            final StringBuilder lyric = new StringBuilder();
            final StringBuilder translation = new StringBuilder();
            for (LyricLineData line : lyricLines) {
                lyric.append('[').append(timestamp(line.start)).append(']')
                        .append(singleLine(line.text)).append('\n');
                if (!line.translation.isEmpty()) {
                    translation.append('[').append(timestamp(line.start)).append(']')
                            .append(singleLine(line.translation)).append('\n');
                }
            }
            final JSONObject object = new JSONObject()
                    .put("songName", title)
                    .put("artist", artist)
                    .put("songId", mediaId)
                    .put("lyricType", 0)
                    .put("lyric", lyric.toString())
                    .put("noLyric", lyricLines.isEmpty())
                    .put("provider", getPackageName())
                    .put("sessionGeneration", lyricGeneration);
            if (translation.length() > 0) {
                object.put("translationLyric", translation.toString());
            }
            final String json = object.toString();
            return json.length() <= 128 * 1024 ? json : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 83456 ms becomes "01:23.456"; minutes do not wrap at an hour, so 3600000 gives "60:00.000".
     */
    private static String timestamp(long millis) {
        final long minute = millis / 60000L;
        final long second = (millis / 1000L) % 60L;
        final long fraction = millis % 1000L;
        return String.format(Locale.ROOT, "%02d:%02d.%03d", minute, second, fraction);
    }

    /**
     * Line breaks inside a lyric would start an untimed line in the text built above, so CR and LF
     * become spaces.
     */
    private static String singleLine(String text) {
        return text == null ? "" : text.replace('\r', ' ').replace('\n', ' ');
    }

    private void updateSession() {
        updateMetadata();
        updatePlaybackState();
    }

    /**
     * The lyric JSON goes under the non-standard key "lyricInfo" only while lyrics are enabled;
     * the cover is set under three keys so controllers that read any of them show it.
     */
    private void updateMetadata() {
        if (mediaSession == null) return;
        final MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        if (lyricsEnabled && colorOsLyric != null) {
            builder.putString("lyricInfo", colorOsLyric);
        }
        if (artwork != null) {
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
            builder.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
            builder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
        }
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Publishes a snapshot of the projected position with speed 1 while playing, which lets
     * controllers extrapolate; each call also pushes state to Lyricon.
     */
    private void updatePlaybackState() {
        if (mediaSession == null) return;
        final long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SEEK_TO
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_STOP;
        final PlaybackState state = new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        currentPosition(), playing ? 1f : 0f)
                .build();
        mediaSession.setPlaybackState(state);
        updateLyriconPlayback();
    }

    /**
     * The same URL does nothing, an empty one clears the cover, a cached one applies at once;
     * otherwise the old cover is cleared and one download is queued, and its result is cached and
     * applied on the main thread only if the URL is still wanted.
     */
    private void updateArtwork(String nextArtwork) {
        final String normalized = nextArtwork == null ? "" : nextArtwork.trim();
        if (normalized.equals(artworkUrl)) {
            return;
        }
        artworkUrl = normalized;
        if (normalized.isEmpty()) {
            artwork = null;
            refreshNotification();
            return;
        }

        final Bitmap cached = ARTWORK_CACHE.get(normalized);
        if (cached != null) {
            artwork = cached;
            updateSession();
            refreshNotification();
            return;
        }

        // The previous song's cover is removed while the new one loads so the two are never shown
        // together.
        artwork = null;
        refreshNotification();
        if (normalized.equals(loadingArtworkUrl)) {
            return;
        }
        loadingArtworkUrl = normalized;
        artworkExecutor.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = downloadArtwork(normalized);
            } catch (Exception ignored) {
            }
            if (loaded == null) {
                // Clearing the in-flight marker on failure lets a later request for the same URL
                // try again.
                if (normalized.equals(loadingArtworkUrl)) {
                    loadingArtworkUrl = "";
                }
                return;
            }
            // Cached even if the wanted URL changed meanwhile, so switching back to it is served
            // from memory.
            ARTWORK_CACHE.put(normalized, loaded);
            final Bitmap ready = loaded;
            mainHandler.post(() -> {
                if (normalized.equals(loadingArtworkUrl)) {
                    loadingArtworkUrl = "";
                }
                if (!normalized.equals(artworkUrl)) {
                    return;
                }
                artwork = ready;
                updateSession();
                refreshNotification();
            });
        });
    }

    /**
     * Follows redirects by hand, passing every hop's URL to NetworkSafety.validate before
     * connecting, reads at most MAX_ARTWORK_BYTES and decodes the result; every failure path
     * returns null.
     */
    private Bitmap downloadArtwork(String value) throws Exception {
        String current = value;
        for (int redirect = 0; redirect <= 5; redirect++) {
            final URL url = new URL(current);
            NetworkSafety.validate(this, url);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", ARTWORK_USER_AGENT);
            connection.setRequestProperty("Accept", "image/*,*/*;q=0.8");
            try {
                final int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307
                        || status == 308) {
                    final String nextLocation = connection.getHeaderField("Location");
                    connection.disconnect();
                    // The sixth request (redirect == 5) still answering with a redirect gives up,
                    // so at most five redirects are followed.
                    if (nextLocation == null || nextLocation.isEmpty() || redirect == 5) {
                        return null;
                    }
                    // Resolving against the current URL turns a relative Location such as
                    // "/img/a.jpg" into an absolute one.
                    current = new URL(url, nextLocation).toString();
                    continue;
                }
                if (status < 200 || status >= 300) return null;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[16 * 1024];
                    int read;
                    int total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The limit is checked before writing, so the buffer never holds more than
                        // 16 MiB.
                        if (total > MAX_ARTWORK_BYTES) return null;
                        output.write(buffer, 0, read);
                    }
                    return decodeArtwork(output.toByteArray());
                }
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads only the dimensions first, then doubles the sample size until both sides fit; a
     * 3000x2000 image goes 1, 2, 4 and decodes at about 750x500.
     */
    private static Bitmap decodeArtwork(byte[] imageBytes) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
        // Undecodable data reports no dimensions and yields null without a full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > MAX_ARTWORK_SIZE
                || bounds.outHeight / sampleSize > MAX_ARTWORK_SIZE) {
            sampleSize *= 2;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * Holds the partial wake lock exactly while playing; acquire is called without a timeout, so
     * release depends on a later non-playing update, stopPlayback or onDestroy.
     */
    private void updateWakeLock() {
        if (wakeLock == null) return;
        if (playing) {
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Clearing playing first makes the tickers stop and lets updateWakeLock release; the session
     * is released and nulled, so later updateMetadata and updatePlaybackState calls return early.
     */
    private void stopPlayback() {
        playing = false;
        mainHandler.removeCallbacks(progressTicker);
        destroyLyricon();
        updateWakeLock();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        foregroundStarted = false;
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!playing) stopPlayback();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Calls the listener synchronously on the caller's thread, which is the main thread for
     * session callbacks, the noisy receiver and onStartCommand.
     */
    private void emit(String event) {
        if (actionListener != null) {
            actionListener.onAction(event);
        }
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(progressTicker);
        if (islandNotifier != null) islandNotifier.hide();
        destroyLyricon();
        artworkExecutor.shutdownNow();
        try {
            unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces the shared listener for every instance; passing null stops event delivery.
     */
    public static void setActionListener(ActionListener listener) {
        actionListener = listener;
    }
}
