package com.solrovia.playfi.qqmusic.ui.widgets;

/**
 * Told which initial letter was picked for the artists list.
 */
public interface AlphabetListener {

    void onAlphabetSelected(String alphabet);
}
