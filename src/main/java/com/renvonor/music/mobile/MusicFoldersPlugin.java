/*
 * A Capacitor plugin that lets the web layer pick folders with the system tree picker and keeps
 * them in a private SharedPreferences file. It also gives other code static helpers to scan and
 * save music. Scan folders are a string set capped at MAX_SCAN_FOLDERS, and the download folder is
 * a single string. scanFolders merges the two, appendFolder walks each tree to build song entries,
 * and appendManaged adds files this plugin saved. create returns a Target that callers open,
 * write, then finish or abort; finished files are recorded in a "downloads" set whose updates
 * share the class lock.
 */
package com.renvonor.music.mobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "MusicFolders")
public class MusicFoldersPlugin extends Plugin {
  /**
   * Checked only when a new folder is picked; picking a folder already in the set is still allowed
   * at the cap.
   */
  static final int MAX_SCAN_FOLDERS = 20;
  /**
   * Counts every cursor row in one scan, including subfolders and non-audio files, through the
   * shared count array.
   */
  static final int MAX_ENTRIES = 10000;
  /**
   * appendFolder throws once the depth it is called with goes past this value.
   */
  static final int MAX_DEPTH = 16;
  /**
   * RELATIVE_PATH for MediaStore inserts; the trailing slash marks it as a directory.
   */
  static final String PUBLIC_FOLDER = "Music/CeruMusic/";

  /**
   * Holds three keys: "scan" (set of tree URIs), "download" (one tree URI, where empty means the
   * default) and "downloads" (set of saved file URIs).
   */
  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("ceru.music.folders", Context.MODE_PRIVATE);
  }

  /**
   * Appends the download folder after the scan folders so downloads are scanned too, unless it is
   * unset or already one of them.
   */
  static List<Uri> scanFolders(Context c) {
    List<Uri> uris = new ArrayList<>();
    for (String uri : prefs(c).getStringSet("scan", Collections.emptySet())) uris.add(Uri.parse(uri));
    String download = prefs(c).getString("download", "");
    boolean downloadScanned = false;
    // Matches on the URI string form, the same form in which both keys are stored.
    for (Uri uri : uris) if (uri.toString().equals(download)) downloadScanned = true;
    if (!download.isEmpty() && !downloadScanned) uris.add(Uri.parse(download));
    return uris;
  }

  /**
   * Labels a tree URI for display. External storage ids such as "primary:Music/Rock" become the
   * internal-storage label plus " / Music / Rock", and other volumes show their volume id. Any
   * other provider is asked for its display name. Any exception, such as a non-tree URI or a null
   * authority, falls through to the generic label.
   */
  static String folderLabel(Context c, Uri uri) {
    try {
      String documentId = DocumentsContract.getTreeDocumentId(uri);
      if (uri.getAuthority().equals("com.android.externalstorage.documents")) {
        String[] parts = documentId.split(":", 2);
        String root = parts[0].equals("primary") ? "内部存储" : "存储卷 " + parts[0];
        // "primary:" splits into ["primary", ""] and an id without a colon gives one part; both
        // yield the root label alone.
        return root + (parts.length > 1 && !parts[1].isEmpty() ? " / " + parts[1].replace("/", " / ") : "");
      }
      try (Cursor cursor = c.getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(uri, documentId),
        new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
        null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
      }
    } catch (Exception ignored) {}
    return "已选择的文件夹";
  }

  /**
   * Needs an exact URI match with a persisted grant, so a grant on a parent tree does not count.
   * Read is always required, and write only when asked for.
   */
  static boolean hasGrant(Context c, Uri uri, boolean write) {
    for (UriPermission permission : c.getContentResolver().getPersistedUriPermissions()) {
      if (permission.getUri().equals(uri) && permission.isReadPermission() && (!write || permission.isWritePermission()))
        return true;
    }
    return false;
  }

  /**
   * For an empty download setting, the default is reported as available only from Android 10,
   * matching create, which throws below that version.
   */
  @PluginMethod
  public void get(PluginCall call) {
    JSObject result = new JSObject();
    JSArray scans = new JSArray();
    for (String value : prefs(getContext()).getStringSet("scan", Collections.emptySet())) {
      Uri uri = Uri.parse(value);
      JSObject item = new JSObject();
      item.put("uri", value);
      item.put("label", folderLabel(getContext(), uri));
      item.put("available", hasGrant(getContext(), uri, false));
      scans.put(item);
    }

    String download = prefs(getContext()).getString("download", "");
    JSObject downloadObject = new JSObject();
    downloadObject.put("uri", download);
    downloadObject.put("label", download.isEmpty() ?
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "内部存储 / Music / CeruMusic" : "请先选择下载文件夹") :
      folderLabel(getContext(), Uri.parse(download)));
    downloadObject.put("available", download.isEmpty() ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q :
      hasGrant(getContext(), Uri.parse(download), true));
    downloadObject.put("isDefault", download.isEmpty());
    result.put("folders", scans);
    result.put("download", downloadObject);
    call.resolve(result);
  }

  /**
   * Rejects any mode other than scan or download before launching the picker.
   */
  @PluginMethod
  public void pick(PluginCall call) {
    String mode = call.getString("mode", "scan");
    if (!mode.equals("scan") && !mode.equals("download")) {
      call.reject("未知文件夹用途");
      return;
    }

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    // Write access is requested only for the download folder, because the scan folders are only
    // read.
    if (mode.equals("download")) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // EXTRA_INITIAL_URI exists from Android 8, so older versions open the picker at its own
    // default location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String download = prefs(getContext()).getString("download", "");
      if (!download.isEmpty())
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(download));
    }
    // The result is routed by method name to folderPicked, which reads "mode" back from the saved
    // call.
    startActivityForResult(call, intent, "folderPicked");
  }

  @ActivityCallback
  private void folderPicked(PluginCall call, ActivityResult result) {
    // A null call means there is no saved request left to answer, so the result is dropped.
    if (call == null) return;
    Intent data = result.getData();
    // Cancelling resolves with cancelled true rather than rejecting, so the web side can tell it
    // apart from an error.
    if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }

    Uri uri = data.getData();
    boolean download = "download".equals(call.getString("mode"));
    try {
      if (!"content".equals(uri.getScheme())) throw new Exception("请选择系统文件管理器中的文件夹");
      // getTreeDocumentId throws for a URI that is not a tree, which rejects the call through the
      // catch below.
      DocumentsContract.getTreeDocumentId(uri);
      int needed = Intent.FLAG_GRANT_READ_URI_PERMISSION | (download ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
      // Masks the picker's result flags to the bits this mode needs; takePersistableUriPermission
      // accepts only read and write bits.
      int granted = data.getFlags() & needed;
      if ((granted & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 || (download &&
        (granted & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0))
        throw new Exception("该文件夹没有所需的读取/写入授权");
      // Persisting the grant makes it survive restarts; hasGrant checks for exactly this grant
      // later.
      getContext().getContentResolver().takePersistableUriPermission(uri, granted);

      if (download) {
        // commit writes synchronously, so an immediate get or create sees the new folder.
        prefs(getContext()).edit().putString("download", uri.toString()).commit();
      } else {
        // The set returned by getStringSet must not be modified, so it is copied before editing.
        Set<String> scans = new LinkedHashSet<>(prefs(getContext()).getStringSet("scan", Collections.emptySet()));
        // With 20 folders saved, a new folder is rejected, while re-picking one of the 20 passes
        // and add leaves the set unchanged.
        if (scans.size() >= MAX_SCAN_FOLDERS && !scans.contains(uri.toString()))
          throw new Exception("最多选择 " + MAX_SCAN_FOLDERS + " 个扫描文件夹");
        scans.add(uri.toString());
        prefs(getContext()).edit().putStringSet("scan", scans).commit();
      }

      JSObject item = new JSObject();
      item.put("cancelled", false);
      item.put("uri", uri.toString());
      item.put("label", folderLabel(getContext(), uri));
      call.resolve(item);
    } catch (Exception exception) {
      call.reject(exception.getMessage());
    }
  }

  @PluginMethod
  public void removeScanFolder(PluginCall call) {
    // A missing or unknown uri makes remove a no-op, and the call still resolves.
    Set<String> scans = new LinkedHashSet<>(prefs(getContext()).getStringSet("scan", Collections.emptySet()));
    scans.remove(call.getString("uri"));
    prefs(getContext()).edit().putStringSet("scan", scans).commit();
    call.resolve();
  }

  @PluginMethod
  public void resetDownloadFolder(PluginCall call) {
    // With the key removed, create falls back to the shared Music collection on Android 10 and
    // above.
    prefs(getContext()).edit().remove("download").commit();
    call.resolve();
  }

  /**
   * Returns a mutable copy so callers can edit it and write it back.
   */
  private static Set<String> managed(Context c) {
    return new LinkedHashSet<>(prefs(c).getStringSet("downloads", Collections.emptySet()));
  }

  /**
   * Read-modify-write of the "downloads" set; synchronized so concurrent finish and abort calls
   * cannot overwrite each other's changes. A failed commit throws, which makes Target.finish fail.
   */
  static synchronized void remember(Context c, Uri uri) throws Exception {
    Set<String> records = managed(c);
    records.add(uri.toString());
    if (!prefs(c).edit().putStringSet("downloads", records).commit())
      throw new Exception("无法记录下载文件，保存已取消");
  }

  /**
   * Unlike remember, a failed commit here is ignored.
   */
  static synchronized void forget(Context c, Uri uri) {
    Set<String> records = managed(c);
    records.remove(uri.toString());
    prefs(c).edit().putStringSet("downloads", records).commit();
  }

  static boolean managedUri(Context c, Uri uri) {
    return managed(c).contains(uri.toString());
  }

  /**
   * "Song.FLAC" gives "flac", which is looked up in the platform map. A name without a dot, or an
   * extension the map does not know, gives "audio/mpeg".
   */
  static String mime(String name) {
    int separator = name.lastIndexOf('.');
    String type = separator < 0 ? null : MimeTypeMap.getSingleton()
      .getMimeTypeFromExtension(name.substring(separator + 1).toLowerCase(Locale.ROOT));
    return type == null ? "audio/mpeg" : type;
  }

  /**
   * Accepts a file if either its lowercased extension is in the list or its reported MIME type is
   * audio, so "a.MP3" with a null type still counts.
   */
  static boolean audio(String name, String type) {
    return name.toLowerCase(Locale.ROOT)
      .matches(".*\\.(mp3|flac|m4a|aac|ogg|opus|wav|wma|aiff|aif)") ||
      (type != null && type.startsWith("audio/"));
  }

  /**
   * Fills defaults first and then overrides them with embedded tags. The default title strips one
   * 2–5 character alphanumeric extension: "track01.flac" becomes "track01", while "notes.x" stays
   * as it is.
   */
  static JSObject entry(Context c, Uri uri, String id, String name, long size, String type) {
    JSObject item = new JSObject();
    item.put("origin", "folder");
    item.put("id", id);
    item.put("uri", uri.toString());
    item.put("title", name.replaceFirst("\\.[A-Za-z0-9]{2,5}$", ""));
    item.put("artist", "未知歌手");
    item.put("album", "");
    item.put("durationMs", 0L);
    item.put("size", size);
    item.put("mime", type);
    // Tags are applied one at a time, so a non-numeric duration throws only after title, artist
    // and album are set, and those are kept.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(c, uri);
      String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (!TextUtils.isEmpty(title)) item.put("title", title);
      if (!TextUtils.isEmpty(artist)) item.put("artist", artist);
      if (!TextUtils.isEmpty(album)) item.put("album", album);
      if (!TextUtils.isEmpty(duration)) item.put("durationMs", Long.parseLong(duration));
    } catch (Exception ignored) {
    } finally {
      // Release always runs; an error during release is ignored, so the entry is still returned.
      try { retriever.release(); } catch (Exception ignored) {}
    }
    return item;
  }

  /**
   * Lists recorded downloads with a "download:" id prefix. Files that cannot be queried, are
   * missing or report a size of 0 or less are skipped but stay recorded.
   */
  static void appendManaged(Context c, JSArray songs) {
    for (String value : managed(c)) {
      try (Cursor cursor = c.getContentResolver().query(Uri.parse(value),
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
        if (cursor == null || !cursor.moveToFirst() || cursor.getLong(1) <= 0) continue;
        JSObject item = entry(c, Uri.parse(value), "download:" + value, cursor.getString(0),
          cursor.getLong(1), mime(cursor.getString(0)));
        item.put("origin", "download");
        songs.put(item);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Depth-first walk that shares count and seen with its recursive calls. seen holds song URIs and
   * "dir:" folder markers; songs are added to the array that is passed in.
   */
  static void appendFolder(Context c, Uri root, JSArray songs, Set<String> seen,
                           int[] count, int depth, String folder) throws Exception {
    // Checked before querying, so one level too deep fails the whole scan instead of skipping the
    // folder.
    if (depth > MAX_DEPTH || count[0] >= MAX_ENTRIES)
      throw new Exception("文件夹扫描达到 " + MAX_ENTRIES + " 项或 " + MAX_DEPTH + " 层上限，请选择更具体的音乐文件夹");
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(root, folder);
    List<String> childFolders = new ArrayList<>();
    try (Cursor cursor = c.getContentResolver().query(children,
      new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
      if (cursor == null) throw new Exception("无法读取文件夹：" + folderLabel(c, root));
      while (cursor.moveToNext()) {
        // With 10000 rows already counted, the next row makes 10001 and throws.
        if (++count[0] > MAX_ENTRIES) throw new Exception("文件夹扫描达到 " + MAX_ENTRIES + " 项上限，请选择更具体的音乐文件夹");
        String id = cursor.getString(0);
        String name = cursor.getString(1);
        String type = cursor.getString(2);
        // Subfolders are queued and walked after this cursor closes, so the parent cursor is never
        // held open during recursion.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
          childFolders.add(id);
          continue;
        }
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(root, id);
        // seen.add returns false for a URI already listed, so each document URI appears once.
        if (audio(name, type) && cursor.getLong(3) > 0 && seen.add(uri.toString()))
          songs.put(entry(c, uri, "folder:" + uri, name, cursor.getLong(3), mime(name)));
      }
    }
    // Folders are recorded in the same set so a folder is never visited twice.
    for (String child : childFolders) {
      // The marker holds the authority and document id but not the tree, so a folder reached again
      // through another root in the same seen set is skipped.
      if (seen.add("dir:" + root.getAuthority() + ":" + child))
        appendFolder(c, root, songs, seen, count, depth + 1, child);
    }
  }

  /**
   * Writes into the chosen tree when one is set, with no fallback if its write grant is gone. With
   * no tree set, Android 10 and above uses the shared Music collection, and older versions throw.
   */
  static synchronized Target create(Context c, String name) throws Exception {
    String download = prefs(c).getString("download", "");
    if (!download.isEmpty()) {
      Uri tree = Uri.parse(download);
      if (!hasGrant(c, tree, true))
        throw new Exception("下载文件夹授权已失效，请重新选择文件夹；不会改存其他目录");
      Uri document = DocumentsContract.createDocument(c.getContentResolver(),
        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), mime(name), name);
      if (document == null) throw new Exception("无法在选择的文件夹创建歌曲");
      return new Target(c, document, folderLabel(c, tree), false);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
      throw new Exception("请先选择下载文件夹，再下载音乐");
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
    values.put(MediaStore.Audio.Media.MIME_TYPE, mime(name));
    values.put(MediaStore.Audio.Media.RELATIVE_PATH, PUBLIC_FOLDER);
    // IS_PENDING 1 hides the row from other apps until Target.finish sets it back to 0.
    values.put(MediaStore.Audio.Media.IS_PENDING, 1);
    Uri uri = c.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) throw new Exception("无法创建共享音乐文件");
    return new Target(c, uri, "内部存储 / Music / CeruMusic", true);
  }

  /**
   * Tree documents are deleted through DocumentsContract and MediaStore rows through a row delete,
   * which succeeds if at least one row is removed.
   */
  static boolean deleteFile(Context c, Uri uri) throws Exception {
    if (DocumentsContract.isDocumentUri(c, uri))
      return DocumentsContract.deleteDocument(c.getContentResolver(), uri);
    return c.getContentResolver().delete(uri, null, null) > 0;
  }

  /**
   * Accepts a plain path or a file: URI. The canonical path resolves ".." and links, and it must
   * lie strictly inside one of the two app music roots; the appended separator stops "/x/Music2"
   * from matching the root "/x/Music". The file is returned uncanonicalized.
   */
  static File legacyFile(Context c, String path) throws Exception {
    File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
    String target = file.getCanonicalPath();
    // getExternalFilesDir can return null when storage is unavailable, and such a root is skipped.
    for (File root : new File[] {c.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
      new File(c.getFilesDir(), "Music")}) {
      if (root != null && target.startsWith(root.getCanonicalPath() + File.separator)) return file;
    }
    throw new Exception("文件不在应用下载目录中");
  }

  /**
   * One file being saved, created by create, and used as open, then finish on success or abort on
   * failure.
   */
  static final class Target {
    final Context context;
    final Uri uri;
    final String label;
    /**
     * True only for MediaStore rows inserted with IS_PENDING set.
     */
    final boolean pending;

    Target(Context context, Uri uri, String label, boolean pending) {
      this.context = context;
      this.uri = uri;
      this.label = label;
      this.pending = pending;
    }

    OutputStream open() throws Exception {
      // Mode "w" opens the new, empty document for writing.
      OutputStream output = context.getContentResolver().openOutputStream(uri, "w");
      if (output == null) throw new Exception("无法写入下载文件夹");
      return output;
    }

    /**
     * Publishes a pending row, records the URI, then reports the size passed by the caller
     * together with the provider's display name.
     */
    JSObject finish(long size) throws Exception {
      if (pending) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        // Exactly one row must change, otherwise the file counts as unpublished.
        if (context.getContentResolver().update(uri, values, null, null) != 1)
          throw new Exception("无法完成共享音乐文件发布");
      }
      remember(context, uri);
      JSObject item = new JSObject();
      item.put("path", uri.toString());
      item.put("size", size);
      item.put("location", label);
      try (Cursor cursor = context.getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor == null || !cursor.moveToFirst()) throw new Exception("下载文件不存在");
        item.put("fileName", cursor.getString(0));
      }
      return item;
    }

    /**
     * Forgets the URI even if deletion fails, so a failed save is never listed by appendManaged.
     */
    void abort() {
      try { deleteFile(context, uri); } catch (Exception ignored) {}
      forget(context, uri);
    }
  }
}
