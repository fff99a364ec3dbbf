package com.solrovia.playfi.rhapsody.ui.search;

/**
 * An interface for a refreshable fragment.
 */

interface Refreshable {
    /**
     * Reloads the contents. SearchHistoryFragment implements it by reloading its list view.
     */
    void refresh();
}
