/*
 * Callback for selecting every item or clearing the current selection.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface SelectionListener {
    void onSelectAll();
    void onClearSelection();
}
