// Stand-in for the Lyricon provider library's RichLyricLine, which no registry here serves: it keeps
// the line MediaPlaybackService builds and does nothing else. The arguments that the service passes
// as constants keep their position and carry no meaning here.
package io.github.proify.lyricon.lyric.model;

import java.util.List;

public class RichLyricLine {
    public final long begin;
    public final long end;
    public final long duration;
    public final String text;
    public final List<LyricWord> words;
    public final String translation;

    public RichLyricLine(long begin, long end, long duration, boolean flag, Object extra1, String text,
                         List<LyricWord> words, Object extra2, Object extra3, String translation,
                         Object extra4, Object extra5) {
        this.begin = begin;
        this.end = end;
        this.duration = duration;
        this.text = text;
        this.words = words;
        this.translation = translation;
    }
}
