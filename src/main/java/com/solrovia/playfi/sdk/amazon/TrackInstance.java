package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * One entry of a track chunk: the track, where its playback events are reported, and the pointer
 * to the same entry in the other (shuffled or natural) order.
 */
public class TrackInstance implements Serializable {
    private TrackDefinition mTrackDefinition;
    private String mPlaybackEventCollector;
    private TrackPointer mShuffleToggledTrackPointer;

    public TrackDefinition getTrackDefinition() {
        return mTrackDefinition;
    }

    public void setTrackDefinition(TrackDefinition trackDefinition) {
        this.mTrackDefinition = trackDefinition;
    }

    public String getPlaybackEventCollector() {
        return mPlaybackEventCollector;
    }

    public void setPlaybackEventCollector(String playbackEventCollector) {
        this.mPlaybackEventCollector = playbackEventCollector;
    }

    public TrackPointer getShuffleToggledTrackPointer() {
        return mShuffleToggledTrackPointer;
    }

    @Override
    public String toString() {
        return "TrackInstance{mTrackDefinition=" + mTrackDefinition + ", mPlaybackEventCollector='" + mPlaybackEventCollector
                + "', mShuffleToggledTrackPointer=" + mShuffleToggledTrackPointer + '}';
    }
}
