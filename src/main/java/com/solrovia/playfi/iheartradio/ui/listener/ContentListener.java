/*
 * Callbacks that report content was loaded, cleared, or needs refreshing.
 */
package com.solrovia.playfi.iheartradio.ui.listener;

public interface ContentListener {
    public void onContentLoaded();

    public void onRefreshRequested();

    public void onContentCleared();
}
