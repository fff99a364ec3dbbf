/*
 * Immutable holder of one query; only code in this package can construct it.
 */
package com.solrovia.playfi.vtuner.history;

/**
 * One past search: its query.
 */
public class SearchHistoryEntry {
    private final String query;

    SearchHistoryEntry(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
