package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A class that represents Custom Radio Info data.
 */
public class CustomRadioInfo implements Serializable {
    /**
     * Counts are stored as given and never derived. Setting mThumpsUp does not change
     * mThumpsUpCount, and setting mContent does not change mContentCount, or the other way round.
     * No serialVersionUID is declared, so changing the field list changes the computed one.
     */
    private int     mDuration;
    private int     mThumpsDownCount;
    private int     mThumpsUpCount;
    private int     mPlayCount;
    private int     mContentCount;
    private int     mSeedArtistId;
    private int     mArtistSeed;
    private int     mNowPlayingSeed;
    private int     mTrackSeed;
    private int     mFeaturedStationId;
    private String  mName;
    private String  mId;
    private String  mVariety;
    private String  mStationType;
    private String  mArtistName;
    /**
     * These arrays keep whatever was last set. The per-track votes read by getTrackVotingStatus
     * live in mVotedTracks, which can hold votes these arrays do not.
     */
    private long[]  mThumpsUp;
    private long[]  mThumpsDown;
    private long    mLastPlayedDate;
    private long    mRegisteredDate;
    private long    mLastModifiedDate;
    private boolean mbFavorite;
    private Content[] mContent;
    private Error[]   mErrors;
    private String  mSlug;
    private String  mLink;
    private String  mDeviceLink;
    private String  mImagePath;
    private String  mDescription;
    private String  mPlaylistId;
    private String  mOwnerId;
    private long    mSeedProfileId;
    private int     mSeedShowId;
    private CollectionUrl mCollectionUrl;
    /**
     * Track id to vote. It is filled by setThumpsUp, setThumpsDown and voteOnTrack, and it is the
     * only source for getTrackVotingStatus.
     */
    private HashMap<Long, ThumbsRating> mVotedTracks;
    private String  mSimilarArtistsName;
    private PlaylistRequest mStartStreamReason;


    public CustomRadioInfo() {
        // The map is created here so voteOnTrack and getTrackVotingStatus always find a map after
        // construction.
        mVotedTracks = new HashMap<>();
    }

    /**
     * Retrieve the length of this playlist.
     *
     * @return - The length of this playlist.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Set the length of this playlist.
     *
     * @param duration - The length of this playlist.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Retrieve the thumps down count for this playlist.
     *
     * @return - The thumps down count for this playlist.
     */
    public int getThumpsDownCount() {
        return mThumpsDownCount;
    }

    /**
     * Set the thumps down count for this playlist.
     *
     * @param thumpsDownCount - The thumps down count for this playlist.
     */
    public void setThumpsDownCount(int thumpsDownCount) {
        mThumpsDownCount = thumpsDownCount;
    }

    /**
     * Retrieve the thumps up count for this playlist.
     *
     * @return - The thumps up count for this playlist.
     */
    public int getThumpsUpCount() {
        return mThumpsUpCount;
    }

    /**
     * Set the thumps up count for this playlist.
     *
     * @param thumpsUpCount - The thumps up count for this playlist.
     */
    public void setThumpsUpCount(int thumpsUpCount) {
        mThumpsUpCount = thumpsUpCount;
    }

    /**
     * Retrieve the play count for this playlist.
     *
     * @return - The play count for this playlist.
     */
    public int getPlayCount() {
        return mPlayCount;
    }

    /**
     * Set the play count for this playlist.
     *
     * @param playCount - The play count for this playlist.
     */
    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }

    /**
     * Retrieve the content count for this playlist.
     *
     * @return - The content count for this playlist.
     */
    public int getContentCount() {
        return mContentCount;
    }

    /**
     * Set the content count for this playlist.
     *
     * @param contentCount - The content count for this playlist.
     */
    public void setContentCount(int contentCount) {
        mContentCount = contentCount;
    }

    /**
     * Retrieve the artist seed Id for this playlist.
     *
     * @return - The artist seed Id for this playlist.
     */
    public int getSeedArtistId() {
        return mSeedArtistId;
    }

    /**
     * Set the artist seed Id for this playlist.
     *
     * @param seedArtistId - The artist seed Id for this playlist.
     */
    public void setSeedArtistId(int seedArtistId) {
        mSeedArtistId = seedArtistId;
    }

    /**
     * Retrieve the name of this playlist.
     *
     * @return - The name of this playlist.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of this playlist.
     *
     * @param name - The name of this playlist.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Retrieve the Id of this playlist.
     *
     * @return - The Id of this playlist.
     */
    public String getId() {
        return mId;
    }

    /**
     * Set the Id of this playlist.
     *
     * @param id - The Id of this playlist.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Retrieve the variety of this playlist.
     *
     * @return - The variety of this playlist.
     */
    public String getVariety() {
        return mVariety;
    }

    /**
     * Set the variety of this playlist.
     *
     * @param variety - the variety of this playlist.
     */
    public void setVariety(String variety) {
        mVariety = variety;
    }

    /**
     * Retrieve the station type of this playlist.
     *
     * @return - The station type of this playlist.
     */
    public String getStationType() {
        return mStationType;
    }

    /**
     * Set the station type of the playlist.
     *
     * @param stationType - The station type of the playlist.
     */
    public void setStationType(String stationType) {
        mStationType = stationType;
    }

    /**
     * Retrieve the artist name of this playlist.
     *
     * @return - The artist name of this playlist.
     */
    public String getArtistName() {
        return mArtistName;
    }

    /**
     * Set the artist name of this playlist.
     *
     * @param artistName - The artist name of this playlist.
     */
    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    /**
     * Retrieve a list of thumps up track Ids for this playlist.
     *
     * @return - A list of thumps up track Ids for this playlist.
     */
    public long[] getThumpsUp() {
        return mThumpsUp;
    }

    /**
     * Set a list of thumps up track Ids for this playlist.
     *
     * @param thumpsUp - A list of thumps up track Ids for this playlist.
     */
    public void setThumpsUp(long[] thumpsUp) {
        mThumpsUp = thumpsUp;
        // Votes are merged in, never cleared. Tracks from an earlier call stay in the map even
        // when the new array leaves them out. A null array sets the field to null and leaves the
        // map as it was.
        if (mVotedTracks != null && thumpsUp != null) {
            // A track in both lists keeps whichever setter ran last. For example, setThumpsUp([5])
            // then setThumpsDown([5]) leaves track 5 as THUMBS_DOWN while 5 is still in mThumpsUp.
            // A duplicate id within one array only rewrites the same entry.
            for (long trackId : thumpsUp) {
                mVotedTracks.put(trackId, ThumbsRating.THUMBS_UP);
            }
        }
    }

    /**
     * Retrieve a list of thumps down track Ids for this playlist.
     *
     * @return - A list of thumps down track Ids for this playlist.
     */
    public long[] getThumpsDown() {
        return mThumpsDown;
    }

    /**
     * Set a list of thumps down track Ids for this playlist.
     *
     * @param thumpsDown - A list of thumps down track Ids for this playlist.
     */
    public void setThumpsDown(long[] thumpsDown) {
        mThumpsDown = thumpsDown;
        if (mVotedTracks != null && thumpsDown != null) {
            // Same merge as setThumpsUp. This call overwrites any THUMBS_UP already held for the
            // same ids.
            for (long trackId : thumpsDown) {
                mVotedTracks.put(trackId, ThumbsRating.THUMBS_DOWN);
            }
        }
    }

    /**
     * Retrieve the last played date of this playlist.
     *
     * @return - The last played date of this playlist.
     */
    public long getLastPlayedDate() {
        return mLastPlayedDate;
    }

    /**
     * Set the last played date of this playlist.
     *
     * @param lastPlayedDate - The last played date of this playlist.
     */
    public void setLastPlayedDate(long lastPlayedDate) {
        mLastPlayedDate = lastPlayedDate;
    }

    /**
     * Retrieve the registered date of this playlist.
     *
     * @return - The registered date of this playlist.
     */
    public long getRegisteredDate() {
        return mRegisteredDate;
    }

    /**
     * Set the registered date of this playlist.
     *
     * @param registeredDate - The registered date of this playlist.
     */
    public void setRegisteredDate(long registeredDate) {
        mRegisteredDate = registeredDate;
    }

    /**
     * Retrieve the last modified date of this playlist.
     *
     * @return - The last modified date of this playlist.
     */
    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * Set the last modified date of this playlist.
     *
     * @param lastModifiedDate - The last modified date of this playlist.
     */
    public void setLastModifiedDate(long lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    /**
     * Check if this playlist is a favorite or not.
     *
     * @return - True if this playlist is a favorite, and false if not.
     */
    public boolean isFavorite() {
        return mbFavorite;
    }

    /**
     * Set this playlist as a favorite or not.
     *
     * @param favorite - True if this playlist is a favorite, and false if not.
     */
    public void setFavorite(boolean favorite) {
        mbFavorite = favorite;
    }

    /**
     * Retrieve a list of content for this playlist.
     *
     * @return - A list of content for this playlist.
     */
    public Content[] getContent() {
        return mContent;
    }

    /**
     * Set a list of content for this playlist.
     *
     * @param content - A list of content for this playlist.
     */
    public void setContent(Content[] content) {
        mContent = content;
    }

    /**
     * Retrieve a list of Errors associated with this Custom Radio Info.
     *
     * @return - A list of Errors associated with this Custom Radio Info.
     */
    public Error[] getErrors() {
        return mErrors;
    }

    /**
     * Set a list of Errors associated with this Custom Radio Info.
     *
     * @param errors - A list of Errors associated with this Custom Radio Info.
     */
    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    /**
     * Retrieve the similar artist name associated with this Custom Radio Info.
     *
     * @return - The similar artist name associated with this Custom Radio Info.
     */
    public String getSimilarArtistsName() {
        return mSimilarArtistsName;
    }

    /**
     * Set the similar artist name associated with this Custom Radio Info.
     *
     * @param similarArtistsName - The similar artist name associated with this Custom Radio Info.
     */
    public void setSimilarArtistsName(String similarArtistsName) {
        mSimilarArtistsName = similarArtistsName;
    }

    /**
     * Retrieve the slug associated with this Custom Radio Info.
     *
     * @return - The slug associated with this Custom Radio Info.
     */
    public String getSlug() {
        return mSlug;
    }

    /**
     * Set the slug associated with this Custom Radio Info.
     *
     * @param slug - The slug associated with this Custom Radio Info.
     */
    public void setSlug(String slug) {
        mSlug = slug;
    }

    /**
     * Retrieve the link associated with this Custom Radio Info.
     *
     * @return - The link associated with this Custom Radio Info.
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Set the link associated with this Custom Radio Info.
     *
     * @param link - The link associated with this Custom Radio Info.
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * Retrieve the device link associated with this Custom Radio Info.
     *
     * @return - The device link associated with this Custom Radio Info.
     */
    public String getDeviceLink() {
        return mDeviceLink;
    }

    /**
     * Set the device link associated with this Custom Radio Info.
     *
     * @param deviceLink - The device link associated with this Custom Radio Info.
     */
    public void setDeviceLink(String deviceLink) {
        mDeviceLink = deviceLink;
    }

    /**
     * Retrieve the image path associated with this Custom Radio Info.
     *
     * @return - The image path associated with this Custom Radio Info.
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Set the image path associated with this Custom Radio Info.
     *
     * @param imagePath - The image path associated with this Custom Radio Info.
     */
    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * Retrieve the description associated with this Custom Radio Info.
     *
     * @return - The description associated with this Custom Radio Info.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description associated with this Custom Radio Info.
     *
     * @param description - The description associated with this Custom Radio Info.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Retrieve the playlist Id associated with this Custom Radio Info.
     *
     * @return - The playlist Id associated with this Custom Radio Info.
     */
    public String getPlaylistId() {
        return mPlaylistId;
    }

    /**
     * Set the playlist Id associated with this Custom Radio Info.
     *
     * @param playlistId - The playlist Id associated with this Custom Radio Info.
     */
    public void setPlaylistId(String playlistId) {
        mPlaylistId = playlistId;
    }

    /**
     * Retrieve the owner Id associated with this Custom Radio Info.
     *
     * @return - The owner Id associated with this Custom Radio Info.
     */
    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * Set the owner Id associated with this Custom Radio Info.
     *
     * @param geOwnerId - The owner Id associated with this Custom Radio Info.
     */
    public void setOwnerId(String geOwnerId) {
        mOwnerId = geOwnerId;
    }

    /**
     * Retrieve the profile Id associated with this Custom Radio Info.
     *
     * @return - The profile Id associated with this Custom Radio Info.
     */
    public long getSeedProfileId() {
        return mSeedProfileId;
    }

    /**
     * Set the profile Id associated with this Custom Radio Info.
     *
     * @param profileId - The profile Id associated with this Custom Radio Info.
     */
    public void setSeedProfileId(long profileId) {
        mSeedProfileId = profileId;
    }

    /**
     * Retrieve the show Id associated with this Custom Radio Info.
     *
     * @return - The show Id associated with this Custom Radio Info.
     */
    public int getSeedShowId() {
        return mSeedShowId;
    }

    /**
     * Set the show Id associated with this Custom Radio Info.
     *
     * @param seedShowId - The show Id associated with this Custom Radio Info.
     */
    public void setSeedShowId(int seedShowId) {
        mSeedShowId = seedShowId;
    }

    /**
     * Retrieve the collection URL associated with this Custom Radio Info.
     *
     * @return - The collection URL associated with this Custom Radio Info.
     */
    public CollectionUrl getCollectionUrl() {
        return mCollectionUrl;
    }

    /**
     * Set the collection URL associated with this Custom Radio Info.
     *
     * @param collectionUrl - The collection URL associated with this Custom Radio Info.
     */
    public void setCollectionUrl(CollectionUrl collectionUrl) {
        mCollectionUrl = collectionUrl;
    }

    /**
     * Retrieve the artist seed Id associated with this Custom Radio Info.
     *
     * @return - The artist seed Id associated with this Custom Radio Info.
     */
    public int getArtistSeed() {
        return mArtistSeed;
    }

    /**
     * Set the artist seed Id associated with this Custom Radio Info.
     *
     * @param artistSeed - The artist seed Id associated with this Custom Radio Info.
     */
    public void setArtistSeed(int artistSeed) {
        mArtistSeed = artistSeed;
    }

    /**
     * Retrieve the track seed associated with this Custom Radio Info.
     *
     * @return - The track seed associated with this Custom Radio Info.
     */
    public int getTrackSeed() {
        return mTrackSeed;
    }

    /**
     * Set the track seed associated with this Custom Radio Info.
     *
     * @param trackSeed - The track seed associated with this Custom Radio Info.
     */
    public void setTrackSeed(int trackSeed) {
        mTrackSeed = trackSeed;
    }

    /**
     * Retrieve the now playing seed Id associated with this Custom Radio Info.
     *
     * @return - The now playing seed Id associated with this Custom Radio Info.
     */
    public int getNowPlayingSeed() {
        return mNowPlayingSeed;
    }

    /**
     * Set the now playing seed Id associated with this Custom Radio Info.
     *
     * @param nowPlayingSeed - The now playing seed Id associated with this Custom Radio Info.
     */
    public void setNowPlayingSeed(int nowPlayingSeed) {
        mNowPlayingSeed = nowPlayingSeed;
    }

    /**
     * Retrieve the featured station Id associated with this Custom Radio Info.
     *
     * @return - The featured station Id associated with this Custom Radio Info.
     */
    public int getFeaturedStationId() {
        return mFeaturedStationId;
    }

    /**
     * Set the featured station Id associated with this Custom Radio Info.
     *
     * @param featuredStationId - The featured station Id associated with this Custom Radio Info.
     */
    public void setFeaturedStationId(int featuredStationId) {
        mFeaturedStationId = featuredStationId;
    }

    /**
     * Retrieve the start stream reason associated with this Custom Radio Info.
     *
     * @return - The start stream reason associated with this Custom Radio Info.
     */
    public PlaylistRequest getStartStreamReason() {
        return mStartStreamReason;
    }

    /**
     * Set the start stream reason associated with this Custom Radio Info.
     *
     * @param startStreamReason - The start stream reason associated with this Custom Radio Info.
     */
    public void setStartStreamReason(PlaylistRequest startStreamReason) {
        mStartStreamReason = startStreamReason;
    }

    /**
     * Vote on a track in this Custom Radio Info.
     *
     * @param ratings - A thumps rating enum representing the vote.
     * @param trackId - The Id of the track to vote on.
     */
    public void voteOnTrack(ThumbsRating ratings, long trackId) {
        // Replaces any earlier vote for the track, including one set through setThumpsUp or
        // setThumpsDown. The thumbs arrays and counts are not updated to match.
        mVotedTracks.put(trackId, ratings);
    }

    /**
     * Retrieve the track voting status of a track in this Custom Radio Info.
     *
     * @param trackId - The Id of the track to look up.
     * @return - The track voting status of a track in this Custom Radio Info, or RESET if it has no vote.
     */
    public ThumbsRating getTrackVotingStatus(long trackId) {
        // containsKey is checked first so a track with no vote gives RESET rather than null. A
        // null rating stored through voteOnTrack still counts as present and comes back as null.
        return mVotedTracks.containsKey(trackId) ? mVotedTracks.get(trackId) : ThumbsRating.RESET;
    }

    /**
     * Retrieve the image URL of the collection URL associated with this Custom Radio Info.
     *
     * @return - The image URL, or an empty string if there is no collection URL.
     */
    public String getImageUrl() {
        // Returns an empty string, not null, when there is no collection URL. Otherwise it returns
        // whatever the collection URL's image holds, which this method does not check.
        return mCollectionUrl != null ? mCollectionUrl.getImage() : "";
    }

    @Override
    public String toString() {
        // The voted-track map and mSimilarArtistsName are not printed, so two objects that differ
        // only there print the same.
        return "CustomRadioInfo{" +
                "mDuration=" + mDuration +
                ", mThumpsDownCount=" + mThumpsDownCount +
                ", mThumpsUpCount=" + mThumpsUpCount +
                ", mPlayCount=" + mPlayCount +
                ", mContentCount=" + mContentCount +
                ", mSeedArtistId=" + mSeedArtistId +
                ", mArtistSeed=" + mArtistSeed +
                ", mNowPlayingSeed=" + mNowPlayingSeed +
                ", mTrackSeed=" + mTrackSeed +
                ", mFeaturedStationId=" + mFeaturedStationId +
                ", mStartStreamReason=" + mStartStreamReason +
                ", mName='" + mName + '\'' +
                ", mId='" + mId + '\'' +
                ", mVariety='" + mVariety + '\'' +
                ", mStationType='" + mStationType + '\'' +
                ", mArtistName='" + mArtistName + '\'' +
                ", mThumpsUp=" + Arrays.toString(mThumpsUp) +
                ", mThumpsDown=" + Arrays.toString(mThumpsDown) +
                ", mLastPlayedDate=" + mLastPlayedDate +
                ", mRegisteredDate=" + mRegisteredDate +
                ", mLastModifiedDate=" + mLastModifiedDate +
                ", mbFavorite=" + mbFavorite +
                ", mContent=" + Arrays.toString(mContent) +
                ", mErrors=" + Arrays.toString(mErrors) +
                ", mSlug='" + mSlug + '\'' +
                ", mLink='" + mLink + '\'' +
                ", mDeviceLink='" + mDeviceLink + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mPlaylistId='" + mPlaylistId + '\'' +
                ", mOwnerId='" + mOwnerId + '\'' +
                ", mSeedProfileId=" + mSeedProfileId +
                ", mSeedShowId=" + mSeedShowId +
                ", mCollectionUrl=" + mCollectionUrl +
                '}';
    }
}
