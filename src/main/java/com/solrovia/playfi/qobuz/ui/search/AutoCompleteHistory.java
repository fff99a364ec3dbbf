package com.solrovia.playfi.qobuz.ui.search;

import com.solrovia.playfi.sdk.qobuz.AutoComplete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's previous searches as shown by the search history, latest first, at most a given
 * number of them.
 */
public class AutoCompleteHistory implements Serializable {

    private final int maxItems;
    private List<AutoComplete> items = new ArrayList<>();

    public AutoCompleteHistory(int maxItems) {
        this.maxItems = maxItems;
    }

    public List<AutoComplete> getItems() {
        return items;
    }

    public void setItems(List<AutoComplete> items) {
        this.items = new ArrayList<>(items.subList(0, Math.min(maxItems, items.size())));
    }

    /** Puts a search first; an equal earlier one is dropped, and the oldest beyond the limit. */
    public void addQuery(String query) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (query.equalsIgnoreCase(items.get(i).getLabel())) {
                items.remove(i);
            }
        }
        items.add(0, new AutoComplete(query));
        while (items.size() > maxItems) {
            items.remove(items.size() - 1);
        }
    }
}
