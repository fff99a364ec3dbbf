package com.solrovia.playfi.sdk.googleplaymusic;

import android.graphics.Bitmap;

/**
 * The art loaded for a library item (track, album, artist or playlist).
 */
public class GooglePlayArtwork {
    private final Object item;
    private final Bitmap bitmap;

    GooglePlayArtwork(Object item, Bitmap bitmap) {
        this.item = item;
        this.bitmap = bitmap;
    }

    Object getItem() {
        return item;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
