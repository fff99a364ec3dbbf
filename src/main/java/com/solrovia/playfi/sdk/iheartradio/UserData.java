package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;
import org.apache.commons.lang3.StringUtils;

/**
 * UserData class
 */

public class UserData implements Serializable {

    /**
     * getTrackIds treats -1 as no count and otherwise sizes its result by this value. Any other
     * negative value makes it throw NegativeArraySizeException.
     */
    private int             mTrackCount;

    /**
     * These long fields, including the created and updated values, read 0 until set.
     */
    private long            mDuration;
    private long            mDateCreated;
    private long            mLastUpdated;
    private long            mPrepopulated;

    private boolean         mbWriteable;
    private boolean         mbDeletable;
    private boolean         mbRenameable;
    private boolean         mbFollowable;
    private boolean         mbFollowed;
    private boolean         mbCurated;
    private boolean         mbSharedable;

    private String          mId;
    private String          mUserId;
    private String          mName;
    private String          mType;
    private String          mReportingKey;
    private String          mSlug;

    /**
     * getTrackIds reads entry i for every i below both mTrackCount and this array's length, so
     * those entries must be non-null. Serializing UserData writes this array and mTrackUrls as well.
     */
    private TracksInfo[]         mTracksInfo;
    /**
     * This is the only source for getImageUrl. While it is null, that method returns null.
     */
    private TrackUrls       mTrackUrls;

    /**
     * Default constructor
     */
    public UserData () {

    }

    /**
     * Get the id
     * @return The id
     */
    public String getId() {

        return mId;
    }
    /**
     * Set the id
     * @param id The id
     */
    public void setId(String id) {

        mId = id;
    }
    /**
     * Get the user id
     * @return The user id
     */
    public String getUserId() {

        return mUserId;
    }
    /**
     * Set the user id
     * @param userId The user id
     */
    public void setUserId(String userId) {

        mUserId = userId;
    }
    /**
     * Get the name
     * @return The name
     */
    public String getName() {

        return mName;
    }
    /**
     * Set the name
     * @param name The name
     */
    public void setName(String name) {

        mName = name;
    }
    /**
     * Get the type
     * @return The type
     */
    public String getType() {

        return mType;
    }
    /**
     * Set the type
     * @param type The type
     */
    public void setType(String type) {

        mType = type;
    }
    /**
     * Get the reporting key
     * @return The reporting key
     */
    public String getReportingKey() {

        return mReportingKey;
    }
    /**
     * Set the reporting key
     * @param reportingKey The reporting key
     */
    public void setReportingKey(String reportingKey) {

        mReportingKey = reportingKey;
    }
    /**
     * Get the slug
     * @return The slug
     */
    public String getSlug() {

        return mSlug;
    }
    /**
     * Set the slug
     * @param slug The slug
     */
    public void setSlug(String slug) {

        mSlug = slug;
    }
    /**
     * Get the duration
     * @return The duration
     */
    public long getDuration() {

        return mDuration;
    }
    /**
     * Set the duration
     * @param duration The duration
     */
    public void setDuration(long duration) {

        mDuration = duration;
    }
    /**
     * Get the date created
     * @return The date created
     */
    public long getDateCreated() {

        return mDateCreated;
    }
    /**
     * Set the date created
     * @param dateCreated The date created
     */
    public void setDateCreated(long dateCreated) {

        mDateCreated = dateCreated;
    }
    /**
     * Get the last updated
     * @return The last updated
     */
    public long getLastUpdated() {

        return mLastUpdated;
    }
    /**
     * Set the last updated
     * @param lastUpdated The last updated
     */
    public void setLastUpdated(long lastUpdated) {

        mLastUpdated = lastUpdated;
    }
    /**
     * Get the prepopulated
     * @return The prepopulated
     */
    public long getPrepopulated() {

        return mPrepopulated;
    }
    /**
     * Set the prepopulated
     * @param prepopulated The prepopulated
     */
    public void setPrepopulated(long prepopulated) {

        mPrepopulated = prepopulated;
    }
    /**
     * Get the track count
     * @return The track count
     */
    public int getTrackCount() {

        return mTrackCount;
    }
    /**
     * Set the track count
     * @param trackCount The track count
     */
    public void setTrackCount(int trackCount) {

        mTrackCount = trackCount;
    }
    /**
     * Is data writable
     * @return true data is writable
     */
    public boolean isWriteable() {

        return mbWriteable;
    }
    /**
     * Set the data writable
     * @param writeable The data is writable
     */
    public void setWriteable(boolean writeable) {

        mbWriteable = writeable;
    }
    /**
     * Is data deletable
     * @return true data is deletable
     */
    public boolean isDeletable() {

        return mbDeletable;
    }
    /**
     * Set the data is deletable
     * @param deletable The data is deletable
     */
    public void setDeletable(boolean deletable) {

        mbDeletable = deletable;
    }
    /**
     * Is data renameable
     * @return true data is renameable
     */
    public boolean isRenameable() {

        return mbRenameable;
    }
    /**
     * Set the data is renameable
     * @param renameable The data is renameable
     */
    public void setRenameable(boolean renameable) {

        mbRenameable = renameable;
    }
    /**
     * Is data followable
     * @return true data is followable
     */
    public boolean isFollowable() {

        return mbFollowable;
    }
    /**
     * Set the data is followable
     * @param followable The data is followable
     */
    public void setFollowable(boolean followable) {

        mbFollowable = followable;
    }
    /**
     * Is data followed
     * @return true data is followed
     */
    public boolean isFollowed() {

        return mbFollowed;
    }
    /**
     * Set the data is followed
     * @param followed The data is followed
     */
    public void setFollowed(boolean followed) {

        this.mbFollowed = followed;
    }
    /**
     * Is data curated
     * @return true data is curated
     */
    public boolean isCurated() {

        return mbCurated;
    }
    /**
     * Set the data is curated
     * @param curated The data is curated
     */
    public void setCurated(boolean curated) {

        mbCurated = curated;
    }
    /**
     * Is data sharable
     * @return true data is sharable
     */
    public boolean isSharedable() {

        return mbSharedable;
    }
    /**
     * Set the data is sharable
     * @param sharedable The data is sharable
     */
    public void setSharedable(boolean sharedable) {

        mbSharedable = sharedable;
    }
    /**
     * Get the tracks info array
     * @return The tracks info array
     */
    public TracksInfo[] getTracksInfo() {

        return mTracksInfo;
    }
    /**
     * Set the tracks info array
     * @param tracksInfo The tracks info array
     */
    public void setTracksInfo(TracksInfo[] tracksInfo) {

        mTracksInfo = tracksInfo;
    }
    /**
     * Get the track urls
     * @return The track urls
     */
    public TrackUrls getTrackUrls() {

        return mTrackUrls;
    }

    /**
     * Returns the image url only when mTrackUrls is set and StringUtils.isNotEmpty accepts its image value.
     * Otherwise it returns null, never the rejected value.
     */
    public String getImageUrl() {
        return (mTrackUrls != null && StringUtils.isNotEmpty(mTrackUrls.getImage())) ? mTrackUrls.getImage() : null;
    }

    /**
     * Returns mTrackCount ids widened to long. A count of -1 gives an empty array. A null
     * mTracksInfo gives mTrackCount zeros, e.g. count 3 gives [0, 0, 0]. Otherwise it gives the
     * ids of the first mTrackCount entries, e.g. ids 7 and 9 with count 2 give [7, 9].
     */
    public long[] getTrackIds() {
        // This default covers the -1 count, so the result is never null.
        long[] trackIds = new long[0];
        if (mTrackCount != -1) {
            trackIds = new long[mTrackCount];
            // When mTracksInfo is null, the array keeps Java's default zeros instead of reading
            // entries.
            if (mTracksInfo != null) {
                // The loop is bounded by both mTrackCount and mTracksInfo.length. Entries past the
                // count are ignored, and with fewer entries than the count the remaining ids stay
                // zero.
                for (int i = 0; i < Math.min(mTrackCount, mTracksInfo.length); i++) {
                    // Widens the int id to long with the same value, e.g. 123 becomes 123L.
                    trackIds[i] = Integer.valueOf(mTracksInfo[i].getTrackId()).longValue();
                }
            }
        }
        return trackIds;
    }
    /**
     * Set the track urls
     * @param trackUrls The track urls
     */
    public void setTrackUrls(TrackUrls trackUrls) {

        // Replaces the object read by getImageUrl. The caller's TrackUrls is kept itself, not
        // copied.
        mTrackUrls = trackUrls;
    }

    @Override
    public String toString() {
        // Nested TracksInfo entries and TrackUrls print through their own toString, and nulls
        // print as null.
        return "UserData{" +
                "mId='" + mId + '\'' +
                ", mUserId='" + mUserId + '\'' +
                ", mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mReportingKey='" + mReportingKey + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mDuration=" + mDuration +
                ", mDateCreated=" + mDateCreated +
                ", mLastUpdated=" + mLastUpdated +
                ", mPrepopulated=" + mPrepopulated +
                ", mTrackCount=" + mTrackCount +
                ", mbWriteable=" + mbWriteable +
                ", mbDeletable=" + mbDeletable +
                ", mbRenameable=" + mbRenameable +
                ", mbFollowable=" + mbFollowable +
                ", mbFollowed=" + mbFollowed +
                ", mbCurated=" + mbCurated +
                ", mbSharedable=" + mbSharedable +
                ", mTracksInfo=" + Arrays.toString(mTracksInfo) +
                ", mTrackUrls=" + mTrackUrls +
                '}';
    }
}
