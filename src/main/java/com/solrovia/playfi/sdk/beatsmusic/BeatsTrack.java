package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A search hit that is a track.
 */
public class BeatsTrack extends BeatsSearchItem {
}
