package com.solrovia.playfi.sdk.googleplaymusic;

/**
 * Told on the main thread when the art of an item has been loaded.
 */
public interface AlbumArtListener {
    void onArtworkLoaded(GooglePlayArtwork artwork);
}
