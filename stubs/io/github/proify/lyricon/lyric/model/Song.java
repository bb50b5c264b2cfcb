// Stand-in for the Lyricon provider library's Song, which no registry here serves: it keeps the song
// MediaPlaybackService publishes and does nothing else.
package io.github.proify.lyricon.lyric.model;

import java.util.List;

public class Song {
    private final String id;
    public final String name;
    public final String artist;
    private final long duration;
    public final Object extra;
    public final List<RichLyricLine> lyrics;

    public Song(String id, String name, String artist, long duration, Object extra, List<RichLyricLine> lyrics) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.duration = duration;
        this.extra = extra;
        this.lyrics = lyrics;
    }

    public String getId() { return id; }

    public long getDuration() { return duration; }
}
