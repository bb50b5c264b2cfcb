// Stand-in for the Lyricon provider library's remote player, which no registry here serves: it keeps
// the last song, state and position MediaPlaybackService sends and does nothing else.
package io.github.proify.lyricon.provider;

import io.github.proify.lyricon.lyric.model.Song;

public class RemotePlayer {
    public Song song;
    public boolean playing;
    public long position;
    public long lastSeek = -1;
    public boolean displayTranslation;
    public boolean displayRoma;
    public int positionUpdateInterval;

    public void setSong(Song song) { this.song = song; }

    public void setPlaybackState(boolean playing) { this.playing = playing; }

    public void setPosition(long position) { this.position = position; }

    public void seekTo(long position) { lastSeek = position; }

    public void setDisplayTranslation(boolean display) { displayTranslation = display; }

    public void setDisplayRoma(boolean display) { displayRoma = display; }

    public void setPositionUpdateInterval(int interval) { positionUpdateInterval = interval; }
}
