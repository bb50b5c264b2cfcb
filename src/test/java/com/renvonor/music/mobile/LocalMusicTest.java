/*
 * Exercises LocalMedia scanning, Downloader download and delete, and the audio permission request
 * against the storage faked by StorageTest: a temporary folder served through a documents
 * provider, plus an in-memory MediaStore table. Folders are granted through pick, files are
 * written with file or straight into the app's own music directories, and HTTP content comes from
 * serve. Scan results are compared as sorted "origin:title" strings so their order does not
 * matter.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public class LocalMusicTest extends StorageTest {
    /**
     * Sorting makes the comparison independent of the order in which scan returns tracks.
     */
    private static List<String> titles(JSONArray tracks) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            titles.add(tracks.getJSONObject(i).getString("origin") + ":" + tracks.getJSONObject(i).getString("title"));
        }
        java.util.Collections.sort(titles);
        return titles;
    }

    /**
     * Writes two audio files and a text file into the external Music directory, and c.ogg under
     * the internal files/Music directory. Scan lists a, b and c as downloads and skips notes.txt.
     */
    private void appDownloads() throws Exception {
        File music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        Files.write(new File(music, "b.mp3").toPath(), "bb".getBytes());
        Files.write(new File(music, "a.flac").toPath(), "a".getBytes());
        Files.write(new File(music, "notes.txt").toPath(), "n".getBytes());
        new File(app.getFilesDir(), "Music").mkdirs();
        Files.write(new File(app.getFilesDir(), "Music/c.ogg").toPath(), "c".getBytes());
    }

    @Test
    public void scanListsAppDownloadsManagedDownloadsAndScanFolders() throws Exception {
        appDownloads();
        // With no download folder chosen, d.mp3 goes into the MediaStore table and is listed as a
        // download.
        ok("Downloader", "download", "{'url':'" + serve("/d.mp3", 200, "song".getBytes()) + "','fileName':'d.mp3'}");
        file("music/x.mp3", "x");
        // The zero-byte empty.mp3 and the non-audio z.txt do not appear among the folder tracks.
        file("music/empty.mp3", "");
        file("music/sub/y.m4a", "yy");
        file("music/sub/z.txt", "z");
        file("other/w.wav", "w");
        // music/sub is also inside music, yet y appears only once in the result.
        pick("scan", tree("music/sub"), READ);
        pick("scan", tree("music"), READ);
        pick("scan", tree("other"), READ);
        // Releasing the grant for "other" keeps w.wav out of the list and produces the
        // lost-authorisation error for that folder.
        app.getContentResolver().releasePersistableUriPermission(tree("other"), READ);

        JSONObject scan = ok("LocalMedia", "scan", "{}");
        assertEquals("[download:a, download:b, download:c, download:d, folder:x, folder:y]", titles(scan.getJSONArray("tracks")).toString());
        JSONObject a = scan.getJSONArray("tracks").getJSONObject(0);
        // a.flac is written as a single byte, so it reports flac and size 1.
        assertEquals("flac 1", a.getString("mime").replace("audio/", "") + " " + a.getLong("size"));
        assertTrue(scan.getString("error"), scan.getString("error").startsWith("文件夹授权失效，请重新选择："));
        // granted stays false because READ_MEDIA_AUDIO has not been given in this test.
        assertFalse(scan.getBoolean("granted"));
    }

    @Test
    public void aTooDeepFolderGivesAWarning() throws Exception {
        // The file lies 18 folders below the picked folder, beyond the 16-level limit named in the
        // warning.
        file("deep/a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p/q/r/s.mp3", "s");
        pick("scan", tree("deep"), READ);
        JSONObject scan = ok("LocalMedia", "scan", "{}");
        assertTrue(scan.getString("error"), scan.getString("error").contains("16 层上限"));
    }

    @Test
    public void scanOfAllAddsMediaStoreRowsOnlyWithPermission() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.TITLE, "Store Song");
        row.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        row.put(MediaStore.Audio.Media.SIZE, 100L);
        row.put(MediaStore.Audio.Media.DURATION, 1000L);
        row.put(MediaStore.Audio.AudioColumns.IS_MUSIC, "1");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // Media.insert always sets SIZE to 0, so the stored row is given its size of 100 again
        // directly.
        media.get(1L).put(MediaStore.Audio.Media.SIZE, 100L);
        file("music/x.mp3", "x");
        pick("scan", tree("music"), READ);

        // Without READ_MEDIA_AUDIO, scanning all sources returns no tracks, not even the picked
        // folder's x.mp3.
        assertEquals("[]", titles(ok("LocalMedia", "scan", "{'source':'all'}").getJSONArray("tracks")).toString());
        assertFalse(ok("LocalMedia", "check", "{}").getBoolean("granted"));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        JSONObject scan = ok("LocalMedia", "scan", "{'source':'all'}");
        assertTrue(scan.getBoolean("granted"));
        JSONObject track = scan.getJSONArray("tracks").getJSONObject(0);
        // An artist of MediaStore.UNKNOWN_STRING comes back as the unknown-singer label, and
        // IS_MUSIC "1" comes back as true.
        assertEquals("media:Store Song 未知歌手 true content://media/external/audio/media/1", track.getString("origin") + ":"
            + track.getString("title") + " " + track.getString("artist") + " " + track.getBoolean("isMusic") + " " + track.getString("uri"));
    }

    @Test
    public void downloadSavesIntoTheChosenFolderAndFailuresLeaveNothing() throws Exception {
        new File(disk, "dl").mkdirs();
        // A download folder needs both read and write grants.
        pick("download", tree("dl"), READ | WRITE);
        JSONObject saved = ok("Downloader", "download", "{'url':'" + serve("/s.mp3", 200, "0123".getBytes()) + "','fileName':'s.mp3'}");
        // The four bytes land in dl/s.mp3, and location names the chosen folder.
        assertEquals("s.mp3 4 dl", saved.getString("fileName") + " " + saved.getLong("size") + " " + saved.getString("location"));
        assertEquals("0123", new String(Files.readAllBytes(new File(disk, "dl/s.mp3").toPath()), StandardCharsets.UTF_8));

        rejected("Downloader", "download", "{'url':'" + serve("/gone.mp3", 404, new byte[0]) + "','fileName':'g.mp3'}");
        // This route sends five bytes of a declared stream and then fails, so the download breaks
        // partway through the body.
        server().createContext("/cut.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("short".getBytes());
            exchange.getResponseBody().flush();
            throw new IllegalStateException("connection lost");
        });
        rejected("Downloader", "download", "{'url':'" + serve("/cut.mp3", 0, null) + "','fileName':'cut.mp3'}");
        // Only the successful file is left, so neither the 404 nor the broken download leaves a
        // partial file.
        assertEquals("[s.mp3]", java.util.Arrays.toString(new File(disk, "dl").list()));
        // A download with no url is rejected.
        rejected("Downloader", "download", "{'fileName':'x.mp3'}");
    }

    @Test
    public void downloadIntoTheSharedMusicFolderAndDeleteIt() throws Exception {
        JSONObject saved = ok("Downloader", "download", "{'url':'" + serve("/m.mp3", 200, "abc".getBytes()) + "','fileName':'m.mp3'}");
        // Row 1 of the MediaStore table is the download, placed under Music/CeruMusic/. Its
        // IS_PENDING of 0 shows the row was completed.
        assertEquals("content://media/external/audio/media/1 内部存储 / Music / CeruMusic", saved.getString("path") + " " + saved.getString("location"));
        assertEquals("Music/CeruMusic/ 0", media.get(1L).getAsString(MediaStore.Audio.Media.RELATIVE_PATH) + " "
            + media.get(1L).getAsInteger(MediaStore.Audio.Media.IS_PENDING));

        assertTrue(ok("Downloader", "delete", "{'path':'" + saved.getString("path") + "'}").getBoolean("deleted"));
        assertTrue(media.isEmpty());
        // Once deleted, the URI no longer counts as managed, so a second delete is rejected.
        assertFalse(MusicFoldersPlugin.managedUri(app, Uri.parse(saved.getString("path"))));
        rejected("Downloader", "delete", "{'path':'" + saved.getString("path") + "'}");
    }

    @Test
    public void deleteTakesLegacyFilesOnlyInsideTheAppMusicFolders() throws Exception {
        appDownloads();
        File legacy = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "b.mp3");
        // A file URI inside the app's external Music directory is deleted.
        assertTrue(ok("Downloader", "delete", "{'path':'" + Uri.fromFile(legacy) + "'}").getBoolean("deleted"));
        assertFalse(legacy.exists());
        File outside = file("elsewhere.mp3", "e");
        // A path outside the app's music folders is refused and left on disk.
        rejected("Downloader", "delete", "{'path':'" + outside.getAbsolutePath() + "'}");
        // The ".." resolves to files/x.mp3, outside files/Music, so it is refused even though its
        // text begins inside Music.
        rejected("Downloader", "delete", "{'path':'" + new File(app.getFilesDir(), "Music/../x.mp3").getAbsolutePath() + "'}");
        assertTrue(outside.exists());
    }

    @Test
    public void requestShowsTheSystemDialogOnlyWhileAccessIsMissing() throws Exception {
        // post returns the call id at once. The permission dialog is requested later, so the loop
        // waits until READ_MEDIA_AUDIO is asked for.
        String id = post("LocalMedia", "request", "{}");
        ShadowActivity.PermissionsRequest asked;
        while ((asked = Shadows.shadowOf(activity).getLastRequestedPermission()) == null
            || !asked.requestedPermissions[0].equals(Manifest.permission.READ_MEDIA_AUDIO)) Thread.sleep(2);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(answer(id).getJSONObject("data").getBoolean("granted"));

        // Once the permission is held, request answers granted without waiting for a dialog.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(ok("LocalMedia", "request", "{}").getBoolean("granted"));
        assertTrue(ok("LocalMedia", "check", "{}").getBoolean("granted"));
    }
}
