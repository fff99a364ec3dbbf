package com.solrovia.playfi.rhapsody.ui.search;

/**
 * A search screen whose result tabs follow the tab picked (tracks, artists, albums).
 */
public interface SearchPageCallback {
    void setCurrentTab(int position);
}
