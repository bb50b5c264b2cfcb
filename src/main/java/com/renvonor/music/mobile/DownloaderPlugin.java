/*
 * Gives the page two operations for songs it saved. download checks its arguments on the calling
 * thread, then on one background thread fetches the URL through NetworkSafety.open and streams the
 * body into a target from MusicFoldersPlugin.create, finishing it with the byte count or aborting
 * it on failure. delete removes either a recorded content URI or a legacy path through
 * MusicFoldersPlugin.
 */
package com.renvonor.music.mobile;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Saves songs into the download folder that MusicFolders chose, or the shared Music folder. */
@CapacitorPlugin(name = "Downloader")
public class DownloaderPlugin extends Plugin {
    /**
     * One thread, so downloads run one at a time in the order they were asked for.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ceru-download");
        thread.setDaemon(true);
        return thread;
    });

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");
        if (url == null || url.isEmpty() || fileName == null || fileName.isEmpty()) {
            call.reject("缺少下载地址或文件名");
            return;
        }
        worker.execute(() -> {
            MusicFoldersPlugin.Target target = null;
            HttpURLConnection connection = null;
            try {
                // The connection is opened, and its 2xx status confirmed, before the target is
                // created, so a refused or failed fetch leaves no file behind.
                connection = NetworkSafety.open(getContext(), url);
                target = MusicFoldersPlugin.create(getContext(), fileName);
                long size = 0;
                try (InputStream input = connection.getInputStream(); OutputStream output = target.open()) {
                    byte[] buffer = new byte[16 * 1024];
                    // size counts every byte written and is handed to finish, whose result is the
                    // call's answer.
                    for (int read; (read = input.read(buffer)) != -1; size += read) output.write(buffer, 0, read);
                }
                call.resolve(target.finish(size));
            } catch (Exception error) {
                // Only a target that was created is aborted; the rejection carries the exception's
                // message, which may be null.
                if (target != null) target.abort();
                call.reject("下载失败: " + error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** Deletes a file this app downloaded: a recorded content URI, or a path in the app's music folders. */
    @PluginMethod
    public void delete(PluginCall call) {
        String path = call.getString("path", "");
        try {
            Uri uri = Uri.parse(path);
            boolean deleted;
            // A content URI is deleted only if the app recorded it, and is forgotten even when the
            // delete failed; anything else, an empty path included, takes the legacy-folder
            // branch.
            if ("content".equals(uri.getScheme())) {
                if (!MusicFoldersPlugin.managedUri(getContext(), uri)) throw new Exception("不是本应用下载的文件");
                deleted = MusicFoldersPlugin.deleteFile(getContext(), uri);
                MusicFoldersPlugin.forget(getContext(), uri);
            } else {
                deleted = MusicFoldersPlugin.legacyFile(getContext(), path).delete();
            }
            call.resolve(new JSObject().put("deleted", deleted));
        } catch (Exception error) {
            call.reject("删除失败: " + error.getMessage());
        }
    }
}
