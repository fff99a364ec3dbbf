package com.solrovia.playfi.sdk.qobuz;

/**
 * Values the Qobuz SDK takes for its list, search, sort and report parameters, and the time
 * servers of the streaming reports.
 */
public final class QobuzConstants {

    /**
     * Time servers asked for the time stamp of a streaming report. The setting "playfi.qobuz.ntp"
     * (comma separated, empty for none: then the device time is used) replaces them.
     */
    static final String[] NTP_SERVERS = servers(System.getProperty("playfi.qobuz.ntp", "0.pool.ntp.org,1.pool.ntp.org"));

    private QobuzConstants() {
    }

    private static String[] servers(String list) {
        return list.trim().isEmpty() ? new String[0] : list.split(",");
    }

    /** The featured album lists of Discover. */
    public enum FeaturedAlbumType {
        FEATURED_ALBUM_NEW_RELEASES(0), FEATURED_ALBUM_BEST_SELLERS(1), FEATURED_ALBUM_EDITOR_PICKS(2),
        FEATURED_ALBUM_MOST_STREAMED(3), FEATURED_ALBUM_PRESS_AWARDS(4);

        private final int value;

        FeaturedAlbumType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The featured playlist lists. */
    public enum PlaylistType {
        FEATURED_PLAYLIST_EDITOR_PICKS(0);

        private final int value;

        PlaylistType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a catalog search looks for. */
    public enum CatalogSearchType {
        SEARCH_CATALOG_ALL(0);

        private final int value;

        CatalogSearchType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The user's favourite lists. */
    public enum QobuzListType {
        USER_FAVORITES_ALBUMS(0), USER_FAVORITES_ARTISTS(1), USER_FAVORITES_TRACKS(2);

        private final int value;

        QobuzListType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a playlist request returns besides the playlist itself. */
    public enum PlaylistQueryType {
        EXTRA_TRACKS(0);

        private final int value;

        PlaylistQueryType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Order of the user's playlists. */
    public enum SortOrder {
        ORDER_ASCENDING(0);

        private final int value;

        SortOrder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The user's purchases: albums or tracks. */
    public enum PurchaseType {
        ALBUMS(0), TRACKS(1);

        private final int value;

        PurchaseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Start or end of a track's streaming. */
    public enum ReportEventType {
        START(0), END(1);

        private final int value;

        ReportEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Why a file URL is asked for. */
    public enum ReportIntent {
        INTENT_STREAMING(0);

        private final int value;

        ReportIntent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
