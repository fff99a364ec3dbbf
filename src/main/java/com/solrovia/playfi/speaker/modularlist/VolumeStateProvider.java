package com.solrovia.playfi.speaker.modularlist;

/**
 * Tells the list whether a row shows the playback indicator, and whether that indicator shows
 * playing or paused.
 */
public interface VolumeStateProvider {
    boolean canHandleItemClick(SpeakerItem item, int position);

    boolean isMusicServiceEnabled();
}
