package com.solrovia.playfi.tidal.db;

/**
 * One query of a user's TIDAL search history.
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
