package com.solrovia.playfi.sdk.iheartradio;

/**
 * Enum to handle possible fields for "Recently Played" query
 */
public enum RecentlyPlayedField {
    /**
     * Constant order fixes each ordinal; reordering changes ordinal() values.
     */
    RECENTLY_PLAYED_STATIONS_NAME,
    RECENTLY_PLAYED_STATIONS_LAST_PLAYED;
}
