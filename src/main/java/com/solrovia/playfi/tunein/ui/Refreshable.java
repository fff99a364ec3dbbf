package com.solrovia.playfi.tunein.ui;

/**
 * Defines functionality for objects that may be refreshed as a result of changes elsewhere in the app.
 */
public interface Refreshable {

    /**
     * In TuneInBrowseFragment this redraws the menu and reloads a favorites list.
     */
    void refresh();
}
