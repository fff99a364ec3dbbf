/*
 * Names five station kinds: radio, collection, my-music, album and live.
 */
package com.solrovia.playfi.sdk.iheartradio;

public enum StationType{
    STATION_RADIO,
    STATION_COLLECTION,
    STATION_MYMUSIC,
    STATION_ALBUM,
    STATION_LIVE
}
