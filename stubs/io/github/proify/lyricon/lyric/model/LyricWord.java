// Stand-in for the Lyricon provider library's LyricWord, which no registry here serves: it keeps what
// MediaPlaybackService gives it and does nothing else.
package io.github.proify.lyricon.lyric.model;

public class LyricWord {
    private final long begin;
    private long end;
    private long duration;
    public final String text;
    public final Object extra;

    public LyricWord(long begin, long end, long duration, String text, Object extra) {
        this.begin = begin;
        this.end = end;
        this.duration = duration;
        this.text = text;
        this.extra = extra;
    }

    public long getBegin() { return begin; }

    public long getEnd() { return end; }

    public void setEnd(long end) { this.end = end; }

    public void setDuration(long duration) { this.duration = duration; }
}
