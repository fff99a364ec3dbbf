/*
 * Holds at most capacity queries. addResult ignores any past the limit. setResults replaces the
 * list, keeping only the first capacity queries given.
 */
package com.solrovia.playfi.vtuner.ui.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The search history as its screen shows it: at most a given number of past queries.
 */
public class SearchResultSet implements Serializable {
    private static final long serialVersionUID = -2274190383521750145L;

    private final int capacity;
    private final ArrayList<String> results = new ArrayList<>();

    public SearchResultSet(int capacity) {
        this.capacity = capacity;
    }

    public List<String> getResults() {
        return results;
    }

    public void setResults(List<String> queries) {
        results.clear();
        for (String query : queries) {
            addResult(query);
        }
    }

    public void addResult(String result) {
        // Example: with capacity 3, setResults of five queries keeps the first three. A capacity
        // of 0 or less keeps none.
        if (results.size() < capacity) {
            results.add(result);
        }
    }
}
