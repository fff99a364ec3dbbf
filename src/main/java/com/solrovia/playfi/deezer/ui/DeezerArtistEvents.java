package com.solrovia.playfi.deezer.ui;

/**
 * Events of the Deezer list screens.
 */
public class DeezerArtistEvents {

    /** A screen that reloads its list when playback or the user's collection changed. */
    public interface Refreshable {
        void refresh();
    }
}
