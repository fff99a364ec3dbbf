package com.solrovia.playfi.rhapsody.data;

/**
 * One past search: its text and its kind (0 artists, 1 albums, 2 tracks).
 */
public class RhapsodySearchHistoryEntry {
    private final String query;
    private final int searchType;

    public RhapsodySearchHistoryEntry(String query, int searchType) {
        this.query = query;
        this.searchType = searchType;
    }

    public String getQuery() {
        return query;
    }

    public int getSearchType() {
        return searchType;
    }
}
