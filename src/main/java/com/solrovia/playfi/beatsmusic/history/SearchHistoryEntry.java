/*
 * Holds the text of one past search, as the history store reads it back.
 */
package com.solrovia.playfi.beatsmusic.history;

/**
 * One past Beats search.
 */
public class SearchHistoryEntry {
    private final String query;

    public SearchHistoryEntry(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
