/*
 * Albums history page: it gives SearchHistoryFragment a log tag, its own success and failure
 * broadcast actions, and search type 1.
 */
package com.solrovia.playfi.rhapsody.ui.search;

/**
 * An extension of {@link SearchHistoryFragment} for the albums search history tab.
 */
public class SearchAlbumsHistoryFragment extends SearchHistoryFragment {
    @Override
    protected String getLogTag() {
        return "RhapsodySearchAlbumsHistoryFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.albums_search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.albums_search_history_fail";
    }

    @Override
    protected int getSearchType() {
        // 1 matches this page's tab index in SearchHistoryFragment2.getPages.
        return 1;
    }
}
