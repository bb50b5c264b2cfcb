/*
 * Exposes a Capacitor plugin that checks and requests audio read permission and builds a list of
 * local tracks for the web layer. A scan runs on a background executor and appends to one JSArray
 * in order: files in the app's own Music folders, then entries from
 * MusicFoldersPlugin.appendManaged, then either user-picked folder trees or, when the source is
 * "all" and permission is held, the MediaStore audio table. Each track is a JSObject with id,
 * origin, uri, title, artist, album, durationMs, size and mime. Scan problems come back as an
 * error string on a resolved result, and scanNow never rejects.
 */
package com.renvonor.music.mobile;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "LocalMedia",
    permissions = {
        @Permission(alias = "audio33", strings = { Manifest.permission.READ_MEDIA_AUDIO }),
        @Permission(alias = "audioLegacy", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class LocalMediaPlugin extends Plugin {
    // A single daemon thread runs scans one after another in submission order. This keeps disk and
    // provider I/O off the plugin call thread and does not hold the process open on exit.
    private final ExecutorService scanner = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ceru-local-scan");
        thread.setDaemon(true);
        return thread;
    });

    // Android 13 (API 33) reads audio through READ_MEDIA_AUDIO rather than storage permission, so
    // the alias checked must match the running SDK; request uses the same split.
    private boolean granted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? getPermissionState("audio33") == PermissionState.GRANTED
            : getPermissionState("audioLegacy") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void check(PluginCall call) {
        JSObject response = new JSObject();
        response.put("granted", granted());
        call.resolve(response);
    }

    // Resolves at once when permission is already granted, so no system dialog appears. Otherwise
    // Capacitor shows the prompt and later calls the method named "permissionCallback", which
    // reads the state again.
    @PluginMethod
    public void request(PluginCall call) {
        if (granted()) {
            JSObject response = new JSObject();
            response.put("granted", true);
            call.resolve(response);
            return;
        }
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "audio33" : "audioLegacy";
        requestPermissionForAlias(alias, call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // The result reflects the state after the dialog, so a denial resolves with granted false
        // instead of rejecting.
        if (call == null) return;
        JSObject response = new JSObject();
        response.put("granted", granted());
        call.resolve(response);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        // The call is resolved later from the scanner thread, and a scan queued while another runs
        // waits for it to finish.
        scanner.execute(() -> scanNow(call));
    }

    private void scanNow(PluginCall call) {
        JSArray tracks = new JSArray();
        appendAppDownloads(tracks);
        MusicFoldersPlugin.appendManaged(getContext(), tracks);
        // Each folder's warning is joined with "；" so that one failing folder does not stop the
        // others. The seen set and seq are shared by every appendFolder call across all trees; seq
        // is an array so the callee can advance a single counter.
        StringBuilder warnings = new StringBuilder();
        HashSet<String> seen = new HashSet<>();
        int[] seq = { 0 };
        String requestedSource = call.getString("source");
        // Folder trees are walked for any source other than "all", including an absent one, since
        // null never equals "all". For "all" the loop body never runs, and the MediaStore query
        // below supplies the list.
        for (Uri folder : !"all".equals(requestedSource) ? MusicFoldersPlugin.scanFolders(getContext()) : Collections.<Uri>emptyList()) {
            try {
                if (!MusicFoldersPlugin.hasGrant(getContext(), folder, false)) {
                    // A folder whose persisted grant has lapsed is reported with its label and
                    // skipped, instead of failing the whole scan.
                    throw new Exception("文件夹授权失效，请重新选择：" + MusicFoldersPlugin.folderLabel(getContext(), folder));
                }
                // The tree's own folder is recorded too, so nested trees are walked once.
                if (seen.add("dir:" + folder.getAuthority() + ":" + DocumentsContract.getTreeDocumentId(folder)))
                    MusicFoldersPlugin.appendFolder(
                        getContext(), folder, tracks, seen, seq, 0, DocumentsContract.getTreeDocumentId(folder)
                    );
            } catch (Exception exception) {
                if (warnings.length() > 0) warnings.append("；");
                warnings.append(exception.getMessage());
            }
        }
        // Non-"all" sources return here with download and folder tracks. For "all" without
        // permission, the media table is skipped and granted false tells the caller to ask for it.
        if (!"all".equals(requestedSource) || !granted()) {
            JSObject response = new JSObject();
            response.put("tracks", tracks);
            response.put("granted", granted());
            if (warnings.length() > 0) response.put("error", warnings.toString());
            call.resolve(response);
            return;
        }
        if (!granted()) {
            JSObject partial = new JSObject();
            partial.put("tracks", tracks);
            partial.put("granted", false);
            call.resolve(partial);
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // These columns are read with getColumnIndexOrThrow below, so every row must provide them.
        String[] baseProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
        };
        // Extra flag and path columns are added by SDK level: RELATIVE_PATH from API 29 and
        // IS_RECORDING from API 31. Rows read them through getColumnIndex, so a missing column
        // yields -1 and is skipped.
        List<String> optional = new ArrayList<>(Arrays.asList(baseProjection));
        optional.add(MediaStore.Audio.AudioColumns.IS_MUSIC);
        optional.add(MediaStore.Audio.AudioColumns.IS_RINGTONE);
        optional.add(MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        optional.add(MediaStore.Audio.AudioColumns.IS_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            optional.add(MediaStore.MediaColumns.RELATIVE_PATH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) optional.add(MediaStore.Audio.AudioColumns.IS_RECORDING);
        Cursor cursor = null;
        try {
            try {
                // Only rows with a positive size are returned, ordered by title ascending.
                cursor = resolver.query(
                    collection,
                    optional.toArray(new String[0]),
                    MediaStore.Audio.Media.SIZE + ">0",
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC"
                );
            } catch (Exception firstQueryError) {
                // Retry with the base columns only when the provider rejects an optional column.
                String message = String.valueOf(firstQueryError.getMessage()).toLowerCase(Locale.ROOT);
                // Errors whose message does not mention "column" are rethrown to the generic catch
                // below. A null message becomes "null" through String.valueOf, which also fails
                // this test.
                if (!message.contains("column")) throw firstQueryError;
                cursor = resolver.query(
                    collection,
                    baseProjection,
                    MediaStore.Audio.Media.SIZE + ">0",
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC"
                );
            }
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String title = cursor.getString(titleColumn);
                    String artist = cursor.getString(artistColumn);
                    String album = cursor.getString(albumColumn);
                    long duration = cursor.getLong(durationColumn);
                    long size = cursor.getLong(sizeColumn);
                    String mime = cursor.getString(mimeColumn);
                    // Blank titles, and blank or MediaStore "<unknown>" artists, get fixed display
                    // labels; album and mime fall back to "" and audio/mpeg further down.
                    if (TextUtils.isEmpty(title)) title = "未命名曲目";
                    if (TextUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist)) artist = "未知歌手";

                    JSObject track = new JSObject();
                    // The id is the MediaStore row id as text, which audioUri turns back into the
                    // same content URI written to "uri" below.
                    track.put("id", String.valueOf(id));
                    track.put("origin", "media");
                    putFlag(cursor, track, MediaStore.Audio.AudioColumns.IS_MUSIC, "isMusic");
                    putFlag(cursor, track, MediaStore.Audio.AudioColumns.IS_RECORDING, "isRecording");
                    // Ringtone, notification and alarm flags are folded into one isTone boolean.
                    // isMusic and isRecording are only set when their column exists and is
                    // non-null.
                    boolean tone = flag(cursor, MediaStore.Audio.AudioColumns.IS_RINGTONE)
                        || flag(cursor, MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
                        || flag(cursor, MediaStore.Audio.AudioColumns.IS_ALARM);
                    track.put("isTone", tone);
                    int relativePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                    if (relativePathColumn >= 0) track.put("relativePath", cursor.getString(relativePathColumn));
                    track.put("uri", ContentUris.withAppendedId(collection, id).toString());
                    track.put("title", title);
                    track.put("artist", artist);
                    track.put("album", album == null ? "" : album);
                    track.put("durationMs", duration);
                    track.put("size", size);
                    track.put("mime", mime == null ? "audio/mpeg" : mime);
                    tracks.put(track);
                }
            }
            JSObject response = new JSObject();
            response.put("tracks", tracks);
            response.put("granted", true);
            if (warnings.length() > 0) response.put("error", warnings.toString());
            call.resolve(response);
        } catch (SecurityException error) {
            JSObject partial = new JSObject();
            partial.put("tracks", tracks);
            partial.put("granted", false);
            partial.put("error", "系统媒体库读取权限已被撤回；应用下载仍可使用");
            call.resolve(partial);
        } catch (Exception error) {
            JSObject partial = new JSObject();
            partial.put("tracks", tracks);
            partial.put("granted", true);
            partial.put("error", "媒体库扫描失败: " + error.getMessage());
            call.resolve(partial);
        } finally {
            // Runs on every path out of the try; cursor stays null if both queries fail.
            if (cursor != null) cursor.close();
        }
    }

    // Covers the app-specific external Music folder and an internal files/Music folder. Each file
    // starts with defaults taken from its name, which embedded tags may then replace.
    private void appendAppDownloads(JSArray tracks) {
        for (File file : LocalAudioFiles.list(
            getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC),
            new File(getContext().getFilesDir(), "Music")
        )) {
            JSObject track = new JSObject();
            String uri = Uri.fromFile(file).toString();
            String file_name = file.getName();
            int ext_pos = file_name.lastIndexOf('.');
            // The "app:" prefix keeps these ids apart from numeric MediaStore ids, which audioUri
            // parses as numbers.
            track.put("id", "app:" + uri);
            track.put("origin", "download");
            track.put("uri", uri);
            // For "song.FLAC" the title is "song" and the extension is "flac". A name like ".mp3"
            // has ext_pos 0, so the title keeps the whole name while the extension is still "mp3".
            // A name with no dot gives an empty extension and the audio/mpeg fallback.
            track.put("title", ext_pos > 0 ? file_name.substring(0, ext_pos) : file_name);
            track.put("artist", "未知歌手");
            track.put("album", "");
            track.put("durationMs", 0L);
            track.put("size", file.length());
            String extension = ext_pos >= 0 ? file_name.substring(ext_pos + 1).toLowerCase(Locale.ROOT) : "";
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            track.put("mime", mime != null ? mime : "audio/mpeg");
            // Tag reading is best effort. An unreadable file, or a duration that fails
            // Long.parseLong, leaves the defaults plus any fields already overwritten, and the
            // retriever is released either way.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(title)) track.put("title", title);
                if (!TextUtils.isEmpty(artist)) track.put("artist", artist);
                if (!TextUtils.isEmpty(album)) track.put("album", album);
                if (!TextUtils.isEmpty(duration)) track.put("durationMs", Long.parseLong(duration));
            } catch (Exception ignored) {
            } finally {
                try { retriever.release(); } catch (Exception ignored) {}
            }
            tracks.put(track);
        }
    }

    // Returns true only when the column is in the cursor and its text is exactly "1"; an absent
    // column or a null value counts as false.
    private static boolean flag(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && "1".equals(cursor.getString(index));
    }

    // Unlike flag, leaves the field out entirely when the column is absent or null, so the web
    // side can tell "unknown" from false.
    private static void putFlag(Cursor cursor, JSObject target, String column, String field) {
        int index = cursor.getColumnIndex(column);
        if (index >= 0 && cursor.getString(index) != null) {
            target.put(field, "1".equals(cursor.getString(index)));
        }
    }

    // Rebuilds the content URI for a media-origin track id. A non-numeric id, such as an "app:"
    // one, makes Long.parseLong throw NumberFormatException.
    static Uri audioUri(String id) {
        return ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)
        );
    }
}
