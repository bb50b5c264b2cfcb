/*
 * Drives the BackgroundAudio plugin through the bridge and checks what the MediaPlaybackService it
 * starts then does: the foreground media notification, the system media session, the wake lock,
 * published lyrics, progress and seek handling, artwork and diagnostics. Every call goes through
 * send, which makes the plugin call with ok and then hands the intent the plugin sent to the
 * service through deliver. send returns that service, or null when no service was started. Tests
 * read the service's private state through field and session, and some advance the main looper's
 * clock before the next call so that playing time passes.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.PowerManager;

import io.github.proify.lyricon.lyric.model.RichLyricLine;
import io.github.proify.lyricon.provider.LyriconProvider;
import io.github.proify.lyricon.provider.RemotePlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;

public class BackgroundAudioTest extends AppTest {
    /**
     * The JSON object is left without its closing brace so that start can append more fields
     * before it closes the object.
     */
    private static final String SONG = "{'title':'Song A','artist':'Singer','id':'s1','position':10000,'duration':180000";

    /**
     * For example, start(",'playing':true") sends Song A as playing at position 10000 of 180000.
     */
    private MediaPlaybackService start(String extra) throws Exception {
        return send("start", SONG + extra + "}");
    }

    /** A BackgroundAudio call, then the service receiving what the plugin sent. */
    private MediaPlaybackService send(String method, String options) throws Exception {
        ok("BackgroundAudio", method, options);
        return deliver(MediaPlaybackService.class);
    }

    private Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void startShowsTheMediaNotificationAndUpdateFollowsThePlayingState() throws Exception {
        MediaPlaybackService service = start(",'playing':true");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The media notification is posted under id 2301, the island notification under 2302, and
        // the later checks look them up by these ids.
        assertEquals(2301, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
        // While the song is playing, the middle action is the pause label. After a paused update
        // it becomes the play label.
        assertEquals(Arrays.asList("上一首", "暂停", "下一首"), titles(notification));
        SystemSession session = session(service);
        assertEquals("Song A", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        assertEquals(10000, session.state.getPosition());
        // The wake lock is held only while the song is playing, and the paused update below
        // releases it.
        assertTrue(((PowerManager.WakeLock) field(service, "wakeLock")).isHeld());

        send("update", "{'title':'Song A','playing':false,'position':12000}");
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
        assertEquals("播放", titles(shown(2301)).get(1));
        assertFalse(((PowerManager.WakeLock) field(service, "wakeLock")).isHeld());

        // Five seconds pass while the song is paused. The resume below must still report 12000, so
        // the position does not advance during a pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        send("update", "{'title':'Song A','playing':true,'position':12000}");
        assertEquals("a resume starts from the paused position", 12000, session.state.getPosition());
    }

    /**
     * Returns the notification's action titles in the order the buttons appear.
     */
    private static List<String> titles(Notification notification) {
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = notification.actions[i].title.toString();
        return Arrays.asList(titles);
    }

    /**
     * The lines come out of order, one has an end of 0 and one is blank. After sorting by start
     * and dropping the blank line, each line ends where the next kept line starts: 1000-5000,
     * 5000-9000, then 9000-14000 for the last one.
     */
    private static final String LYRICS = "{'id':'s1','lines':[{'start':5000,'text':'second','translation':'二'},"
        + "{'start':1000,'end':0,'text':'first'},{'start':9000,'text':'third'},{'start':2000,'text':' '}]}";

    private static String lyrics() throws Exception {
        // The lyric document travels as a string under payload, so its single quotes are turned
        // into double quotes first.
        return new JSONObject().put("payload", LYRICS.replace('\'', '"')).toString();
    }

    @Test
    public void lyricsSentBeforeTheForegroundArePublishedAfterStart() throws Exception {
        // Lyrics sent while no service is running start nothing, but they are kept and published
        // once start runs.
        assertNull("lyrics alone start no service", send("lyrics", lyrics()));
        MediaPlaybackService service = start(",'playing':true");

        RemotePlayer player = ((LyriconProvider) field(service, "lyriconProvider")).getPlayer();
        List<RichLyricLine> lines = player.song.lyrics;
        assertEquals(3, lines.size());
        assertEquals("first 1000-5000", lines.get(0).text + " " + lines.get(0).begin + "-" + lines.get(0).end);
        assertEquals("second 5000-9000 二", lines.get(1).text + " " + lines.get(1).begin + "-" + lines.get(1).end
            + " " + lines.get(1).translation);
        // No line follows "third", so it ends 5000 after its start of 9000.
        assertEquals(14000, lines.get(2).end);
        assertTrue(player.playing);
        String lyricInfo = session(service).metadata.getString("lyricInfo");
        // The check matches a literal backslash-n between lines, because that is how the line
        // breaks appear in the lyricInfo text.
        assertTrue(lyricInfo, lyricInfo.contains("[00:01.000]first\\n[00:05.000]second\\n[00:09.000]third"));
    }

    @Test
    public void progressIsClampedOrIgnoredWhenStaleAndSeekIsTakenAsSent() throws Exception {
        MediaPlaybackService service = start(",'playing':true");
        // The song started playing at 10000, so after five seconds the service expects the
        // position to be 15000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // A report of 14000 is behind the expected 15000, so it is raised to 15000 and logged as
        // clamped.
        send("progress", "{'id':'s1','position':14000,'duration':180000}");
        assertEquals(15000L, (long) field(service, "position"));
        // A report of 9000 is further behind, so it is ignored entirely and the position stays at
        // 15000.
        send("progress", "{'id':'s1','position':9000,'duration':180000}");
        assertEquals(15000L, (long) field(service, "position"));
        // A different song id is not checked against the old position, so 300 is taken as it is.
        send("progress", "{'id':'s2','position':300,'duration':200000}");
        assertEquals(300L, (long) field(service, "position"));
        // A seek is taken even though it goes backwards, and its fractional 100.9 is cut down to
        // 100.
        send("seek", "{'id':'s2','position':100.9,'duration':200000}");
        assertEquals(100L, (long) field(service, "position"));
        assertEquals(100L, session(service).state.getPosition());
        String log = String.join("\n", MediaPlaybackService.diagnosticsSnapshot());
        assertTrue(log, log.contains("clamp stale progress 14000 -> 15000"));
        assertTrue(log, log.contains("ignore stale progress 9000 < 15000"));
    }

    @Test
    public void progressBeforeStartStartsNothing() throws Exception {
        // Progress with no running service starts nothing, so deliver has nothing to return.
        assertNull(send("progress", "{'id':'s1','position':1000}"));
    }

    @Test
    public void islandCompatShowsTheCurrentLineAndHidesWhenOff() throws Exception {
        send("lyrics", lyrics());
        start(",'playing':true,'position':5500");
        // A position of 5500 falls inside "second" (5000-9000), so that line becomes the title of
        // island notification 2302.
        send("progress", "{'id':'s1','position':5500,'islandCompat':true}");
        Notification island = shown(2302);
        assertEquals("second", island.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Song A - Singer", island.extras.getString(Notification.EXTRA_TEXT));
        // Turning islandCompat off cancels notification 2302.
        send("progress", "{'id':'s1','position':5600,'islandCompat':false}");
        assertNull(shown(2302));
    }

    @Test
    public void sessionButtonsAndNoisyAudioReachThePageAsMediaActions() throws Exception {
        // listen registers for mediaAction events. events later returns their action values in the
        // order they arrived.
        String listener = listen("BackgroundAudio", "mediaAction");
        MediaPlaybackService service = start(",'playing':true");
        MediaSession.Callback callback = session(service).callback;
        // onPlay is reported as play even though the song is already playing.
        callback.onPlay();
        callback.onSkipToPrevious();
        callback.onSeekTo(90000);
        // Notification buttons fire pending intents aimed at the service, so each one must be
        // delivered before its action reaches the page.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        deliver(MediaPlaybackService.class);
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        deliver(MediaPlaybackService.class);
        // A noisy-audio broadcast while playing is reported as pause. After the song is paused,
        // the second broadcast adds nothing, which is why the list ends with a single pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        send("update", "{'playing':false}");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(Arrays.asList("play", "previous", "seek:90000", "pause", "next", "pause"), events(listener, "action"));
    }

    @Test
    public void artworkIsFetchedThroughARedirectAndShownAndABadSchemeLeavesNoCover() throws Exception {
        // A real PNG from the app's resources, so decoding it yields a bitmap.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        serve("/cover.png", 200, png);
        // The artwork URL is the 302 route, not the image itself, so the cover only arrives if the
        // fetch follows the redirect.
        String old = serve("/old", 302, "/cover.png".getBytes());
        MediaPlaybackService service = start(",'playing':true,'artwork':'" + old + "'");
        ((ExecutorService) field(service, "artworkExecutor")).submit(() -> {}).get();
        // Waiting on an empty task in artworkExecutor lets the fetch run. idle then runs the
        // main-looper work that applies the cover to the session and notification.
        idle();
        assertNotNull(session(service).metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertNotNull(shown(2301).getLargeIcon());

        // A file: artwork URL loads no cover, and the cover from before is removed from the
        // notification.
        send("update", "{'artwork':'file:///sdcard/cover.png'}");
        ((ExecutorService) field(service, "artworkExecutor")).submit(() -> {}).get();
        idle();
        assertNull(shown(2301).getLargeIcon());
    }

    @Test
    public void diagnosticsReturnsTheLogAndStopEndsTheService() throws Exception {
        MediaPlaybackService service = start(",'playing':true");
        send("seek", "{'id':'s1','position':42000,'duration':180000}");
        String entries = ok("BackgroundAudio", "diagnostics", "{}").getJSONArray("entries").toString();
        // Each diagnostics entry reads as the call name, a bar, then its fields.
        assertTrue(entries, entries.contains("seek | position=42000 duration=180000"));
        // The session is captured before stop, so its released flag can still be checked after the
        // service ends.
        SystemSession session = session(service);
        // stop hands no service to deliver, yet it still ends the foreground state, releases the
        // session and releases the wake lock.
        assertNull(send("stop", "{}"));
        assertTrue(session.released);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(((PowerManager.WakeLock) field(service, "wakeLock")).isHeld());
    }
}
