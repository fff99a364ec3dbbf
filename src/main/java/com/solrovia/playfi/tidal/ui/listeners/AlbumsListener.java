/*
 * Callback with a single notification that albums have finished loading.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface AlbumsListener {
    void onAlbumsLoaded();
}
