package com.solrovia.playfi.iheartradio.ui;

/**
 * The kinds of station the For You and My Stations lists show; a station's type text is one of
 * these names.
 */
public enum StationType {
    ARTIST,
    MOOD,
    TALKSHOW,
    TRACK,
    LIVE,
    COLLECTION
}
