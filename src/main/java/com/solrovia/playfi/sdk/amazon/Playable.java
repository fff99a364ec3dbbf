package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * Something that can be played: a track (with its definition) or a container or station, reached
 * through its pointers relative to its browse path.
 */
public class Playable implements Serializable {
    private TrackPointer mShuffleTrackPointer;
    private TrackPointer mNaturalTrackPointer;
    private String mBrowsePath;
    private TrackDefinition mTrackDefinition;
    private String mSelf;

    public TrackPointer getShuffleTrackPointer() {
        return mShuffleTrackPointer;
    }

    public TrackPointer getNaturalTrackPointer() {
        return mNaturalTrackPointer;
    }

    public void setNaturalTrackPointer(TrackPointer pointer) {
        this.mNaturalTrackPointer = pointer;
    }

    public String getBrowsePath() {
        return mBrowsePath;
    }

    public void setBrowsePath(String browsePath) {
        this.mBrowsePath = browsePath;
    }

    public TrackDefinition getTrackDefinition() {
        return mTrackDefinition;
    }

    public void setTrackDefinition(TrackDefinition trackDefinition) {
        this.mTrackDefinition = trackDefinition;
    }

    /** The playable's own address. */
    public String getSelf() {
        return mSelf;
    }

    public void setSelf(String self) {
        this.mSelf = self;
    }
}
