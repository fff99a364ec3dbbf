package com.solrovia.playfi.kkbox.data;

/**
 * One query of the KKBox search history.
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
