/*
 * Names six track states: start, played 15, done, skip, station change and replay.
 */
package com.solrovia.playfi.sdk.iheartradio;

public enum TrackStatus {
    TRACK_STATUS_START,
    TRACK_STATUS_PLAYED_15,
    TRACK_STATUS_DONE,
    TRACK_STATUS_SKIP,
    TRACK_STATUS_STATIONCHANGE,
    TRACK_STATUS_REPLAY
}
