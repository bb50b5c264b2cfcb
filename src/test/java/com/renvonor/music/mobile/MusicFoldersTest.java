/*
 * Tests the MusicFolders plugin: listing the scan folders and the download folder, picking them
 * through the system folder picker answered by StorageTest.pick, removing and resetting them, and
 * rejecting picks the folder list cannot keep, including a limit of 20 scan folders.
 */
package com.renvonor.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class MusicFoldersTest extends StorageTest {
    /**
     * Summarises a get result as the scan-folder count followed by the download folder's label,
     * available and isDefault values.
     */
    private static String folders(JSONObject got) throws Exception {
        JSONObject download = got.getJSONObject("download");
        return got.getJSONArray("folders").length() + " " + download.getString("label") + " "
            + download.getBoolean("available") + " " + download.getBoolean("isDefault");
    }

    @Test
    public void pickedFoldersAreListedUntilRemovedOrReset() throws Exception {
        // With nothing picked, there are no scan folders and the download folder is the shared
        // default.
        assertEquals("0 内部存储 / Music / CeruMusic true true", folders(ok("MusicFolders", "get", "{}")));
        new File(disk, "music").mkdirs();
        new File(disk, "dl").mkdirs();
        JSONObject picked = pick("scan", tree("music"), READ);
        // A picked folder is labelled by its document id, and its tree URI is returned as given.
        assertEquals("music " + tree("music"), picked.getJSONObject("data").getString("label") + " "
            + picked.getJSONObject("data").getString("uri"));
        assertTrue(pick("download", tree("dl"), READ | WRITE).getBoolean("success"));

        JSONObject got = ok("MusicFolders", "get", "{}");
        // Picking dl replaces the default download folder, so isDefault turns false.
        assertEquals("1 dl true false", folders(got));
        assertEquals("music true", got.getJSONArray("folders").getJSONObject(0).getString("label") + " "
            + got.getJSONArray("folders").getJSONObject(0).getBoolean("available"));
        ok("MusicFolders", "removeScanFolder", "{'uri':'" + tree("music") + "'}");
        ok("MusicFolders", "resetDownloadFolder", "{}");
        assertEquals("0 内部存储 / Music / CeruMusic true true", folders(ok("MusicFolders", "get", "{}")));
    }

    @Test
    public void pickRejectsWhatTheFolderListCannotKeep() throws Exception {
        // A picker closed without data is reported as cancelled, not as an error.
        assertTrue(pick("scan", null, 0).getJSONObject("data").getBoolean("cancelled"));
        // A plain document URI is refused because it is not a tree.
        assertFalse(pick("scan", DocumentsContract.buildDocumentUri(DOCS, "music"), READ).getBoolean("success"));
        assertEquals("请选择系统文件管理器中的文件夹",
            pick("scan", Uri.parse("file:///sdcard/Music"), READ).getJSONObject("error").getString("message"));
        // A download folder picked with only the read grant is refused.
        assertEquals("该文件夹没有所需的读取/写入授权",
            pick("download", tree("dl"), READ).getJSONObject("error").getString("message"));
        assertEquals("未知文件夹用途", rejected("MusicFolders", "pick", "{'mode':'other'}"));
        // Twenty scan folders fit, and the twenty-first distinct folder is refused.
        for (int i = 0; i < 20; i++) assertTrue(pick("scan", tree("f" + i), READ).getBoolean("success"));
        assertEquals("最多选择 20 个扫描文件夹", pick("scan", tree("f20"), READ).getJSONObject("error").getString("message"));
        // Picking f3 again still succeeds at the limit because that folder is already in the list.
        assertTrue(pick("scan", tree("f3"), READ).getBoolean("success"));
    }
}
