package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A class that represents Curated Playlist data.
 */
public class CuratedPlaylists extends Playlists implements Serializable {
    /**
     * Primitive fields default to 0 and false, so an unset duration, count, date or flag cannot be
     * told apart from a real zero or false.
     */
    private int mDuration;
    private int mCuratedTracksCount;
    private long mDateCreated;
    private long mLastUpdated;
    private String mType;
    private String mReportingKey;
    private String mSlug;
    private boolean mbWriteable;
    private boolean mbDeletable;
    private boolean mbRenameable;
    private boolean mbFollowable;
    private boolean mbFollowed;
    private boolean mbCurated;
    private boolean mbShareable;
    /**
     * The array and mCuratedTracksCount are set separately and never checked against each other.
     * getTrackIds stops at whichever of the two is smaller.
     */
    private CuratedTracks[] mCuratedTracks;
    /**
     * In this package the plain name Error means the package's own Error class, not
     * java.lang.Error. A same-package type wins over the implicit java.lang import.
     */
    private Error mError;

    /**
     * Retrieve the length of this curated playlist.
     *
     * @return - The length of this curated playlist.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Set the duration of this curated playlist.
     *
     * @param duration - The duration of this curated playlist.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Retrieve the number of tracks in this curated playlist.
     *
     * @return - The number of tracks in this curated playlist
     */
    public int getCuratedTracksCount() {
        return mCuratedTracksCount;
    }

    /**
     * Set the number of tracks in this curated playlist.
     *
     * @param curatedTracksCount - The number of tracks in this curated playlist.
     */
    public void setCuratedTracksCount(int curatedTracksCount) {
        mCuratedTracksCount = curatedTracksCount;
    }

    /**
     * Retrieves the date this curated playlist was created.
     *
     * @return - The date this curated playlist was created.
     */
    public long getDateCreated() {
        return mDateCreated;
    }

    /**
     * Set the date this curated playlist was created.
     *
     * @param dateCreated - The date this curated playlist was created.
     */
    public void setDateCreated(long dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * Retrieve the date this curated playlist was last updated.
     *
     * @return - The date this curated playlist was last updated.
     */
    public long getLastUpdated() {
        return mLastUpdated;
    }

    /**
     * Set the date this curated playlist was last updated.
     *
     * @param lastUpdated - The date this curated playlist was last updated.
     */
    public void setLastUpdated(long lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    /**
     * Retrieve the type of this curated playlist.
     *
     * @return - The type of this curated playlist.
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type of this curated playlist.
     *
     * @param type - The type of this curated playlist.
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Retrieve the reporting key of this curated playlist.
     *
     * @return - The reporting key of this curated playlist.
     */
    public String getReportingKey() {
        return mReportingKey;
    }

    /**
     * Set the reporting key of this curated playlist.
     *
     * @param reportingKey - The reporting key of this curated playlist.
     */
    public void setReportingKey(String reportingKey) {
        mReportingKey = reportingKey;
    }

    /**
     * Retrieve the slug of this curated playlist.
     *
     * @return - The slug of this curated playlist.
     */
    public String getSlug() {
        return mSlug;
    }

    /**
     * Set the slug of this curated playlist.
     *
     * @param slug - The slug of this curated playlist.
     */
    public void setSlug(String slug) {
        mSlug = slug;
    }

    /**
     * Returns whether this curated playlist is writable.
     *
     * @return - True if this curated playlist is writable, and false if otherwise.
     */
    public boolean isWriteable() {
        return mbWriteable;
    }

    /**
     * Set whether this curated playlist is writable or not.
     *
     * @param writeable - True if this curated playlist is writable, and false if otherwise.
     */
    public void setWriteable(boolean writeable) {
        mbWriteable = writeable;
    }

    /**
     * Returns whether this curated playlist is deletable.
     *
     * @return - True if this curated playlist is deletable, and false if otherwise.
     */
    public boolean isDeletable() {
        return mbDeletable;
    }

    /**
     * Set whether this curated playlist is deletable or not.
     *
     * @param deletable - True if this curated playlist is deleteable, and false if otherwise.
     */
    public void setDeletable(boolean deletable) {
        mbDeletable = deletable;
    }

    /**
     * Returns whether this curated playlist is renameable.
     *
     * @return - True if this curated playlist is renameable, and false if otherwise.
     */
    public boolean isRenameable() {
        return mbRenameable;
    }

    /**
     * Set whether this curated playlist is renameable or not.
     *
     * @param renameable - True if this curated playlist is renameable, and false if otherwise.
     */
    public void setRenameable(boolean renameable) {
        mbRenameable = renameable;
    }

    /**
     * Returns whether this curated playlist is followable.
     *
     * @return - True if this curated playlist is followable, and false if otherwise.
     */
    public boolean isFollowable() {
        return mbFollowable;
    }

    /**
     * Set whether this curated playlist is followable.
     *
     * @param followable - True if this curated playlist is followable, and false if otherwise.
     */
    public void setFollowable(boolean followable) {
        mbFollowable = followable;
    }

    /**
     * Returns whether this curated playlist is followed.
     *
     * @return - True if this curated playlist is followed, and false if otherwise.
     */
    public boolean isFollowed() {
        return mbFollowed;
    }

    /**
     * Set whether this curated playlist is followed.
     *
     * @param followed - True if this curated playlist is followed, and false if otherwise.
     */
    public void setFollowed(boolean followed) {
        mbFollowed = followed;
    }

    /**
     * Returns whether this curated playlist is curated.
     *
     * @return - True if this curated playlist is curated, and false if otherwise.
     */
    public boolean isCurated() {
        return mbCurated;
    }

    /**
     * Set whether this curated playlist is curated.
     *
     * @param curated - True if this curated playlist is curated, and false if otherwise.
     */
    public void setCurated(boolean curated) {
        mbCurated = curated;
    }

    /**
     * Returns whether this curated playlist is shareable.
     *
     * @return - True if this curated playlist is shareable, and false if otherwise.
     */
    public boolean isShareable() {
        return mbShareable;
    }

    /**
     * Set whether this curated playlist is shareable.
     *
     * @param shareable - True if this curated playlist is shareable, and false if otherwise.
     */
    public void setShareable(boolean shareable) {
        mbShareable = shareable;
    }

    /**
     * Retrieve the list of curated tracks in this curated playlist.
     *
     * @return - The list of curated tracks in this curated playlist.
     */
    public CuratedTracks[] getCuratedTracks() {
        // The array is handed out as is, with no copy, so changes a caller makes to its elements
        // show up in this playlist.
        return mCuratedTracks;
    }

    /**
     * Set the list of curated tracks in this curated playlist.
     *
     * @param curatedTracks - The list of curated tracks in this curated playlist.
     */
    public void setCuratedTracks(CuratedTracks[] curatedTracks) {
        mCuratedTracks = curatedTracks;
    }

    /**
     * Retrieve the error associated with this curated playlist.
     *
     * @return - The error associated with this curated playlist.
     */
    public Error getError() {
        return mError;
    }

    /**
     * Set the error associated with this curated playlist.
     *
     * @param error - The error associated with this curated playlist.
     */
    public void setError(Error error) {
        mError = error;
    }

    /**
     * Returns a list of track IDs contained within this curated playlist.
     *
     * @return - A list of track IDs contained within this curated playlist.
     */
    public long[] getTrackIds() {
        long[] trackIds = null;
        // A negative count returns null. A count of 0 returns an empty array.
        if(mCuratedTracksCount > -1) {
            trackIds = new long[mCuratedTracksCount];
            // With no tracks array the result still has mCuratedTracksCount entries, all 0. For
            // example, a count of 3 with null tracks gives [0, 0, 0].
            if(mCuratedTracks != null) {
                // The loop stops at the count or the array length, whichever is smaller; missing
                // or null tracks leave 0. Entries past the count are left out: a count of
                // 2 over tracks with ids 7, 8 and 9 gives [7, 8].
                for(int i = 0; i < mCuratedTracksCount && i < mCuratedTracks.length; i++) {
                    if(mCuratedTracks[i] != null) {
                        trackIds[i] = mCuratedTracks[i].getTrackId();
                    }
                }
            }
        }
        return trackIds;
    }

    @Override
    public String toString() {
        super.toString();
        // Tracks print through Arrays.toString, so each track's own toString appears. A null array
        // prints as null.
        return "CuratedPlaylists{" +
                "mDuration=" + mDuration +
                ", mCuratedTracksCount=" + mCuratedTracksCount +
                ", mDateCreated=" + mDateCreated +
                ", mLastUpdated=" + mLastUpdated +
                ", mType='" + mType + '\'' +
                ", mReportingKey='" + mReportingKey + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mbWriteable=" + mbWriteable +
                ", mbDeletable=" + mbDeletable +
                ", mbRenameable=" + mbRenameable +
                ", mbFollowable=" + mbFollowable +
                ", mbFollowed=" + mbFollowed +
                ", mbCurated=" + mbCurated +
                ", mbShareable=" + mbShareable +
                ", mCuratedTracks=" + Arrays.toString(mCuratedTracks) +
                ", mError=" + mError +
                '}';
    }
}
