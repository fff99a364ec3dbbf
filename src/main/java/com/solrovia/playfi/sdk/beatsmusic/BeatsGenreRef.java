package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A search hit that is a genre; the genre once looked up.
 */
public class BeatsGenreRef extends BeatsSearchItem {
    private BeatsCuration curation;

    public BeatsCuration getCuration() {
        return curation;
    }

    public void setCuration(BeatsCuration curation) {
        this.curation = curation;
    }
}
