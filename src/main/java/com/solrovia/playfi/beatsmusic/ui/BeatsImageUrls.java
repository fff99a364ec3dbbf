package com.solrovia.playfi.beatsmusic.ui;

/**
 * Builds the URL of a Beats image (album, artist, track, genre, curator or playlist art): the
 * list-sized art, or the large art shown behind a screen's header. The image server's address is
 * the setting playfi.beats.images (default the public API).
 */
public final class BeatsImageUrls {

    public enum ArtType {
        TYPE_ALBUM("albums"), TYPE_ARTIST("artists"), TYPE_TRACK("tracks"), TYPE_GENRE("genres"),
        TYPE_CURATOR("curators"), TYPE_PLAYLIST("playlists");

        private final String path;

        ArtType(String path) {
            this.path = path;
        }
    }

    private BeatsImageUrls() {
    }

    public static String getImageUrl(String id, ArtType type) {
        return url(id, type, "medium");
    }

    public static String getBackgroundArtUrl(String id, ArtType type) {
        return url(id, type, "large");
    }

    private static String url(String id, ArtType type, String size) {
        return System.getProperty("playfi.beats.images", "https://partner.api.beatsmusic.com/v1/api/")
                + type.path + "/" + id + "/images/default?size=" + size;
    }
}
