package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;

/**
 * A search kept in the local search history: the query the user typed and the form it was sent in.
 */
public class DeezerSearchHistoryItem implements Serializable {
    private final long itemId;
    private final String query;
    private final String title;

    public DeezerSearchHistoryItem(long itemId, String query, String title) {
        this.itemId = itemId;
        this.query = query;
        this.title = title;
    }

    public long getItemId() {
        return itemId;
    }

    public String getQuery() {
        return query;
    }

    public String getTitle() {
        return title;
    }
}
