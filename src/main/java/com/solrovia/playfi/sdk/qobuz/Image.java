package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The cover art of an album, playlist or artist: one address per size.
 */
public class Image implements Serializable {

    /** The sizes the art comes in. */
    public enum ImageSize {
        SMALL, MEDIUM, LARGE
    }

    private final String small;
    private final String medium;
    private final String large;

    public Image(String small, String medium, String large) {
        this.small = small;
        this.medium = medium;
        this.large = large;
    }

    /** The address of the art in the given size. */
    public String getUrl(ImageSize size) {
        return size == ImageSize.SMALL ? small : size == ImageSize.MEDIUM ? medium : large;
    }
}
