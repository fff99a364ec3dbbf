/*
 * Carries one chunk of a track container with plain getters and setters that do no checks. A
 * caller moves through the container by following these pointers to other chunks, each resolved
 * relative to this chunk's path as TrackPointer describes. A null pointer means there is no chunk
 * in that direction.
 */
package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * One chunk of a track container (playlist, album, station): its title, its tracks, and pointers to
 * the first, next, previous and last chunks (null where there is none).
 */
public class TrackContainerChunkDescription implements Serializable {
    private String mTitle;
    /**
     * Holds this chunk's tracks; the instance count inside counts the whole container, so it can
     * exceed this chunk's array length.
     */
    private TrackInstances mTrackInstances;
    private TrackPointer mFirstTrackPointer;
    private TrackPointer mNextTrackPointer;
    private TrackPointer mPrevTrackPointer;
    private TrackPointer mLastTrackPointer;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public TrackInstances getTrackInstances() {
        return mTrackInstances;
    }

    public void setTrackInstances(TrackInstances trackInstances) {
        this.mTrackInstances = trackInstances;
    }

    public TrackPointer getFirstTrackPointer() {
        return mFirstTrackPointer;
    }

    public void setFirstTrackPointer(TrackPointer pointer) {
        this.mFirstTrackPointer = pointer;
    }

    public TrackPointer getNextTrackPointer() {
        return mNextTrackPointer;
    }

    public void setNextTrackPointer(TrackPointer pointer) {
        this.mNextTrackPointer = pointer;
    }

    public TrackPointer getPrevTrackPointer() {
        return mPrevTrackPointer;
    }

    public TrackPointer getLastTrackPointer() {
        return mLastTrackPointer;
    }

    public void setLastTrackPointer(TrackPointer pointer) {
        this.mLastTrackPointer = pointer;
    }
}
