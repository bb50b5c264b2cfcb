/*
 * Checks the cache server end to end over real HTTP against the loopback upstream: a fetch then
 * cache hits, byte ranges, trimming of the least recently served files, and failed fetches.
 * requests counts upstream hits, so an unchanged count shows an answer came from the cache.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class AudioCacheTest extends AppTest {
    /**
     * Ten bytes whose offsets equal the digits, so range bodies can be read off directly.
     */
    private static final byte[] SONG = "0123456789".getBytes(StandardCharsets.US_ASCII);

    /** Status, content type and body of a GET through the cache server, as the player makes it. */
    private static String get(int port, String token, String url, String range) throws Exception {
        // The upstream URL is form-encoded into the query, as the player sends it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?token=" + token
            + "&url=" + URLEncoder.encode(url, "UTF-8")).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Answers of 400 and above come from the error stream, which may be null.
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (input != null) input.transferTo(body);
        }
        // Gives status, content type and body, e.g. 200 audio/mpeg 0123456789; a missing content
        // type prints null.
        return status + " " + connection.getContentType() + " " + body.toString("US-ASCII");
    }

    @Test
    public void startServesAudioFromTheUpstreamThenFromTheCacheAndSizeAndClearFollow() throws Exception {
        JSONObject started = ok("AudioCache", "start", "{}");
        int port = started.getInt("port");
        String token = started.getString("token");
        assertEquals(port, ok("AudioCache", "start", "{}").getInt("port"));
        String url = serve("/a/song.mp3", 200, SONG);

        assertEquals("200 audio/mpeg 0123456789", get(port, token, url, null));
        assertEquals(1, requests.size());
        assertEquals("200 audio/mpeg 0123456789", get(port, token, url, null));
        // Still one upstream request after the second GET.
        assertEquals("served from the cache", 1, requests.size());
        assertEquals(10, ok("AudioCache", "size", "{}").getLong("bytes"));
        // clear answers with the size left afterwards.
        assertEquals(0, ok("AudioCache", "clear", "{}").getLong("bytes"));
        assertEquals(0, ok("AudioCache", "size", "{}").getLong("bytes"));
        // A same-length altered token is refused with 403.
        assertTrue(get(port, token.substring(1) + "0", url, null).startsWith("403"));
    }

    @Test
    public void rangesAreServedAsPartialContent() throws Exception {
        AudioCacheServer server = new AudioCacheServer(app, new File(app.getCacheDir(), "ranges"), 1000);
        int port = server.start();
        String url = serve("/song.flac", 200, SONG);
        // bytes=2-5 gives offsets 2 to 5, bytes=7- runs to the end, and bytes=10- starts past
        // offset 9 and gets 416 with no content type or body.
        assertEquals("206 audio/flac 2345", get(port, server.token(), url, "bytes=2-5"));
        assertEquals("206 audio/flac 789", get(port, server.token(), url, "bytes=7-"));
        assertEquals("416 null ", get(port, server.token(), url, "bytes=10-"));
    }

    @Test
    public void leastRecentlyServedFilesAreTrimmedToTheLimit() throws Exception {
        File dir = new File(app.getCacheDir(), "trim");
        AudioCacheServer server = new AudioCacheServer(app, dir, 25);
        int port = server.start();
        // Each song is 10 bytes against a limit of 25, so two fit.
        String a = serve("/a.mp3", 200, SONG), b = serve("/b.mp3", 200, SONG), c = serve("/c.mp3", 200, SONG);
        // Serving a again before c leaves b least recently served when c pushes the total to 30;
        // the pauses keep modification times apart.
        for (String url : new String[] {a, b, a, c}) {
            get(port, server.token(), url, null);
            Thread.sleep(20);
        }
        assertEquals(20, server.size());
        get(port, server.token(), a, null);
        get(port, server.token(), c, null);
        assertEquals("a and c still cached", 3, requests.size());
        get(port, server.token(), b, null);
        // b was evicted, so it is fetched again.
        assertEquals("b was dropped", 4, requests.size());
    }

    @Test
    public void aFailedFetchAnswers502AndLeavesNoFile() throws Exception {
        File dir = new File(app.getCacheDir(), "failed");
        AudioCacheServer server = new AudioCacheServer(app, dir, 1000);
        int port = server.start();
        // A 404 upstream and a file: URL both fail inside the fetch and get 502.
        assertTrue(get(port, server.token(), serve("/missing.mp3", 404, new byte[0]), null).startsWith("502"));
        assertTrue(get(port, server.token(), "file:///etc/hosts", null).startsWith("502"));
        // Size 0 shows no .part file remained.
        assertEquals("no partial file", 0, server.size());
    }
}
