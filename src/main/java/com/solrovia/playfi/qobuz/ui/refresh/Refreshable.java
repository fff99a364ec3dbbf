package com.solrovia.playfi.qobuz.ui.refresh;

/**
 * An interface used for fragments that can be refreshed from external sources.
 */

public interface Refreshable {

    /**
     * Method where fragment can implement new behavior for refreshing.
     */
    void refresh();
}
