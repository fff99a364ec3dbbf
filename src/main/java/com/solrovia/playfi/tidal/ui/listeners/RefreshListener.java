/*
 * Callback with a single method that asks the implementer to refresh.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface RefreshListener {
    void onRefresh();
}
