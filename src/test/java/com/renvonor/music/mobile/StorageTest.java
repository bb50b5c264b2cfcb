/*
 * Sets up fake device storage for the folder, scan and download tests. Before each test it makes a
 * fresh temporary directory as disk, clears the media table, and registers Documents under DOCS
 * and Media under MediaStore's authority. Both providers read the static disk and media fields, so
 * files written with file and rows placed in media are what the plugins see through the content
 * resolver. pick completes a MusicFolders pick by answering the tree picker the plugin opens, with
 * tree URIs built by tree.
 */
package com.renvonor.music.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's storage for the folder, scan and download jobs: a documents provider over a real
 * folder (the system file manager), a MediaStore audio table, and the folder picker's answer.
 */
public abstract class StorageTest extends AppTest {
    static final String DOCS = "com.renvonor.test.documents";
    static File disk;
    /**
     * Keyed by row id. The TreeMap lists rows in id order when the whole table is queried.
     */
    static final Map<Long, ContentValues> media = new TreeMap<>();

    @Before
    public void installStorage() throws IOException {
        // Each test gets a new directory, so files from earlier tests are not seen.
        disk = java.nio.file.Files.createTempDirectory("documents").toFile();
        media.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        info.name = Documents.class.getName();
        info.packageName = app.getPackageName();
        Robolectric.buildContentProvider(Documents.class).create(info);
        // Registered with the package manager under the documents-provider intent filter, so code
        // that looks up document providers through the package manager finds it, not only the
        // content resolver.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
            new ComponentName(app, Documents.class), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    /**
     * id is the path below disk, the same form Documents uses for document ids. Missing parent
     * folders are created.
     */
    static File file(String id, String content) throws IOException {
        File file = new File(disk, id);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * The tree's document id is the relative path, so tree("music") names the folder disk/music.
     */
    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(DOCS, id);
    }

    /** MusicFolders.pick answered by the system picker with data and the grant flags it gave. */
    protected JSONObject pick(String mode, Uri data, int flags) throws Exception {
        String id = post("MusicFolders", "pick", "{'mode':'" + mode + "'}");
        ShadowActivity.IntentForResult started;
        // The plugin starts the picker some time after the call is posted, so this polls. Any
        // other started activity is taken off the queue and skipped.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) == null
            || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) Thread.sleep(2);
        Intent picker = started.intent;
        // Null data answers as a cancelled picker with no result intent. Otherwise the chosen URI
        // is returned with the given grant flags.
        Intent result = data == null ? null : new Intent().setData(data).addFlags(flags);
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return answer(id);
    }

    static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION;
    static final int WRITE = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * The system file manager's documents provider, answering the calls DocumentsContract makes:
     * documents are the files below disk, ids their relative paths.
     */
    public static class Documents extends ContentProvider {
        /**
         * Used when a query passes no projection.
         */
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A child-listing URI ends in "children" and lists the folder's entries sorted by
            // name. Any other URI describes just the one document.
            if (!"children".equals(uri.getLastPathSegment())) {
                row(cursor, id);
                return cursor;
            }
            String[] names = new File(disk, id).list();
            Arrays.sort(names);
            for (String name : names) row(cursor, id + "/" + name);
            return cursor;
        }

        /**
         * Folders report the directory MIME type. Files are audio/mpeg when
         * MusicFoldersPlugin.audio accepts their name and text/plain otherwise. Size is the file's
         * length.
         */
        private static void row(MatrixCursor cursor, String id) {
            File file = new File(disk, id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                    : MusicFoldersPlugin.audio(file.getName(), null) ? "audio/mpeg" : "text/plain")
                .add(Document.COLUMN_SIZE, file.length());
        }

        /**
         * Answers the createDocument and deleteDocument calls DocumentsContract makes.
         * createDocument only makes the parent folders and returns the child URI: the file itself
         * appears when openFile first opens it, because of MODE_CREATE.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // The new document's id is the parent id plus the display name, with no renaming
                // when that name already exists.
                String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                new File(disk, child).getParentFile().mkdirs();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child));
            } else if (method.equals("android:deleteDocument")) {
                // A failed delete throws, so the caller sees the delete fail.
                if (!new File(disk, id).delete()) throw new IllegalStateException("no document " + id);
            }
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // MODE_CREATE is always added, so opening a new document for writing creates its file.
            return ParcelFileDescriptor.open(new File(disk, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /**
         * Nothing in these tests reaches these operations through this provider, so they do
         * nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** MediaStore's audio table: rows in media, each row's bytes in a file named by its id. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids are the table size plus one, so the first insert is row 1. SIZE is always reset
            // to 0, whatever the caller gave.
            long id = media.size() + 1;
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Audio.Media._ID, id);
            row.put(MediaStore.Audio.Media.SIZE, 0L);
            media.put(id, row);
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Returns -1 when the last path segment is not a number, such as for the table URI itself.
         */
        private static long id(Uri uri) {
            return uri.getLastPathSegment().matches("\\d+") ? Long.parseLong(uri.getLastPathSegment()) : -1;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = media.get(id(uri));
            if (row == null) return 0;
            row.putAll(values);
            // After every update, SIZE is recomputed from the row's media-<id> file, so it matches
            // the bytes written through openFile.
            row.put(MediaStore.Audio.Media.SIZE, new File(disk, "media-" + id(uri)).length());
            return 1;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return media.remove(id(uri)) == null ? 0 : 1;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> rows = new ArrayList<>();
            // The table URI returns every row in id order. An item URI returns that row, or
            // nothing when the id is absent.
            if (id(uri) < 0) rows.addAll(media.values());
            else if (media.containsKey(id(uri))) rows.add(media.get(id(uri)));
            for (ContentValues row : rows) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                // Values are copied in projection order, and a column the row lacks is added as
                // null.
                for (String column : projection) builder.add(column, row.get(column));
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return "audio/mpeg"; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only ids present in the table can be opened. Each row's bytes live in
            // disk/media-<id>, which is created on first open.
            if (!media.containsKey(id(uri))) throw new FileNotFoundException(uri.toString());
            File file = new File(disk, "media-" + id(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }
    }
}
