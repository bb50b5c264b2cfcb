package com.renvonor.music.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio files that the app keeps in its own music folders. */
final class LocalAudioFiles {
    private LocalAudioFiles() {}

    /** The audio files directly inside each folder that exists, folder by folder, in name order. */
    static List<File> list(File... folders) {
        List<File> files = new ArrayList<>();
        for (File folder : folders) {
            File[] children = folder == null ? null : folder.listFiles();
            if (children == null) continue;
            Arrays.sort(children);
            for (File child : children) {
                if (child.isFile() && MusicFoldersPlugin.audio(child.getName(), null)) files.add(child);
            }
        }
        return files;
    }
}
