package com.solrovia.playfi.iheartradio.ui;

/**
 * A screen the activity tells to reload what it has cached when it is shown again, or that
 * favourites changed. Each screen takes the calls it needs.
 */
public interface RefreshListener {

    default void refreshIfCached() {
    }

    default void onFavoritesUpdated() {
    }
}
