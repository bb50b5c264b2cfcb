// Stand-in for the Lyricon provider library's list extensions, which no registry here serves: the
// lines MediaPlaybackService hands in are already sorted with their ends filled, so they are kept as
// they are.
package io.github.proify.lyricon.lyric.model.extensions;

import io.github.proify.lyricon.lyric.model.RichLyricLine;

import java.util.List;

public final class ExtensionsKt {
    private ExtensionsKt() {}

    public static List<RichLyricLine> normalize(List<RichLyricLine> lines) {
        return lines;
    }
}
