package com.solrovia.playfi.deezer.ui.search;

import com.solrovia.playfi.sdk.deezer.DeezerSearchHistoryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The searches shown in the search history, newest first, at most maxItems of them.
 */
public class SearchHistory implements Serializable {
    private final int maxItems;
    private ArrayList<DeezerSearchHistoryItem> items = new ArrayList<>();

    public SearchHistory(int maxItems) {
        this.maxItems = maxItems;
    }

    public ArrayList<DeezerSearchHistoryItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DeezerSearchHistoryItem> items) {
        this.items = items;
    }

    /** Puts the query first, once; the oldest beyond maxItems drop off. */
    public void addQuery(String query) {
        for (Iterator<DeezerSearchHistoryItem> it = items.iterator(); it.hasNext(); ) {
            if (query.equals(it.next().getQuery())) {
                it.remove();
            }
        }
        items.add(0, new DeezerSearchHistoryItem(0, query, null));
        while (items.size() > maxItems) {
            items.remove(items.size() - 1);
        }
    }
}
