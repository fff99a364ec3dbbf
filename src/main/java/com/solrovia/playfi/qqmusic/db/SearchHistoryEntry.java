package com.solrovia.playfi.qqmusic.db;

/**
 * One query of the QQ Music search history.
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
