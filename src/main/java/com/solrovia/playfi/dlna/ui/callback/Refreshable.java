package com.solrovia.playfi.dlna.ui.callback;

/**
 * Callback for a request to be refreshed.
 */
public interface Refreshable {

    /**
     * Refreshes the implementing component.
     */
    public void refresh();
}
