package com.solrovia.playfi.rhapsody.ui;

/**
 * Builds the URL of a Rhapsody image (album, artist, track, genre or playlist art) in a size.
 * The image server's address is the setting playfi.rhapsody.images (default the public one).
 */
public final class ArtUrlHelper {

    public enum ImageType {
        TYPE_ALBUM("albums"), TYPE_ARTIST("artists"), TYPE_TRACK("tracks"), TYPE_GENRE("genres"), TYPE_PLAYLIST("playlists");

        private final String path;

        ImageType(String path) {
            this.path = path;
        }
    }

    public enum ImageSize {
        SIZE_SMALL("170x170"), SIZE_MEDIUM("356x237"), SIZE_LARGE("633x422");

        private final String dimensions;

        ImageSize(String dimensions) {
            this.dimensions = dimensions;
        }
    }

    private ArtUrlHelper() {
    }

    public static String getArtUrl(String id, ImageType type, ImageSize size) {
        return System.getProperty("playfi.rhapsody.images", "https://direct.rhapsody.com/imageserver/v2/")
                + type.path + "/" + id + "/images/" + size.dimensions + ".jpg";
    }
}
