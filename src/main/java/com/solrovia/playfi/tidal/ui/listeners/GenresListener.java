/*
 * Callback with a single notification that genres have finished loading.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface GenresListener {
    void onGenresLoaded();
}
