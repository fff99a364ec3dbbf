/*
 * Wraps one saved query; getTrackName and toString both return it unchanged.
 */
package com.solrovia.playfi.googleplaymusic;

/**
 * One earlier search of the library.
 */
public class SearchHistoryItem {
    private final String query;

    SearchHistoryItem(String query) {
        this.query = query;
    }

    public String getTrackName() {
        return query;
    }

    @Override
    public String toString() {
        return query;
    }
}
