package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A search hit that is a playlist; the playlist once looked up.
 */
public class BeatsPlaylistRef extends BeatsSearchItem {
    private BeatsMood mood;

    public BeatsMood getMood() {
        return mood;
    }

    public void setMood(BeatsMood mood) {
        this.mood = mood;
    }
}
