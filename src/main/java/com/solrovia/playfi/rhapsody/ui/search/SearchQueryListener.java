package com.solrovia.playfi.rhapsody.ui.search;

/**
 * A search results tab that shows the results of the query typed.
 */
public interface SearchQueryListener {
    void setSearchQuery(String searchQuery);
}
