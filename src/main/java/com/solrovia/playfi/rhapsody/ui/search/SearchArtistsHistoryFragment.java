/*
 * Artists history page: it gives SearchHistoryFragment a log tag, its own success and failure
 * broadcast actions, and search type 0.
 */
package com.solrovia.playfi.rhapsody.ui.search;

/**
 * An extension of {@link SearchHistoryFragment} for the artists search history tab.
 */
public class SearchArtistsHistoryFragment extends SearchHistoryFragment {
    @Override
    protected String getLogTag() {
        return "RhapsodySearchArtistsHistoryFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.artists_search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.artists_search_history_fail";
    }

    @Override
    protected int getSearchType() {
        // 0 matches this page's tab index in SearchHistoryFragment2.getPages.
        return 0;
    }
}
