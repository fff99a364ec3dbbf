/*
 * Tracks history page: it gives SearchHistoryFragment a log tag, its own success and failure
 * broadcast actions, and search type 2.
 */
package com.solrovia.playfi.rhapsody.ui.search;

/**
 * An extension of {@link SearchHistoryFragment} for the tracks search history tab.
 */
public class SearchTracksHistoryFragment extends SearchHistoryFragment {
    @Override
    protected String getLogTag() {
        return "RhapsodySearchTracksHistoryFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.tracks_search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.tracks_search_history_fail";
    }
    @Override
    protected int getSearchType() {
        // 2 matches this page's tab index in SearchHistoryFragment2.getPages.
        return 2;
    }
}
