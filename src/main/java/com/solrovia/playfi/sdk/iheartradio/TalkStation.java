/*
 * Holds the details of one talk station plus a table of per-episode ratings. Most members are
 * plain accessor pairs; voteOnEpisode and getEpisodeVotingStatus are the only methods with logic,
 * and they write and read the mVotedEpisodes map keyed by episode id. These ratings are separate
 * from the thumb-up and thumb-down id arrays and their counts, which change only through their own
 * setters.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

@SuppressWarnings("unused")
public class TalkStation implements Serializable {

    private boolean mbIsFavorite;
    private int mTalkStationCount;
    private int mSeedShow;
    private int mPlayCount;
    private long mLastPlayedDate;
    private long mRegisteredDate;
    private String mName;
    private String mTalkStationId;
    private Episode[] mEpisodes;
    /**
     * Episode ids here are ints while the keys of the vote map are longs, and the two are never
     * checked against each other.
     */
    private int[] mThumbDownEpisodes;
    private int[] mThumbUpEpisodes;

    /**
     * Set apart from the arrays above, so each count may differ from its array's length.
     */
    private int mThumbDownEpisodesCount;
    private int mThumbUpEpisodesCount;
    private int mStartEpisodeId;

    /**
     * Created when the object is built, so the vote methods never meet a null map; it holds one
     * entry per episode id.
     */
    private HashMap<Long, ThumbsRating> mVotedEpisodes = new HashMap<>();

    public int[] getThumbDownEpisodes() {
        return mThumbDownEpisodes;
    }

    public void setThumbDownEpisodes(int[] mThumbDownEpisodes) {
        this.mThumbDownEpisodes = mThumbDownEpisodes;
    }

    public int[] getThumbUpEpisodes() {
        return mThumbUpEpisodes;
    }

    public void setThumbUpEpisodes(int[] mThumbUpEpisodes) {
        this.mThumbUpEpisodes = mThumbUpEpisodes;
    }

    public int getThumbDownEpisodesCount() {
        return mThumbDownEpisodesCount;
    }

    public void setThumbDownEpisodesCount(int mThumbDownEpisodesCount) {
        this.mThumbDownEpisodesCount = mThumbDownEpisodesCount;
    }

    public int getThumbUpEpisodesCount() {
        return mThumbUpEpisodesCount;
    }

    public void setThumbUpEpisodesCount(int mThumbUpEpisodesCount) {
        this.mThumbUpEpisodesCount = mThumbUpEpisodesCount;
    }

    public Episode[] getEpisodes() {
        return mEpisodes;
    }

    /**
     * The singular setter name pairs with getEpisodes, and the array reference is stored as given.
     */
    public void setEpisode(Episode[] mEpisodes) {
        this.mEpisodes = mEpisodes;
    }

    public boolean isFavorite() {
        return mbIsFavorite;
    }

    public void setFavorite(boolean mbIsFavorite) {
        this.mbIsFavorite = mbIsFavorite;
    }

    public long getLastPlayedDate() {
        return mLastPlayedDate;
    }

    public void setLastPlayedDate(long mLastPlayedDate) {
        this.mLastPlayedDate = mLastPlayedDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getPlayCount() {
        return mPlayCount;
    }

    public void setPlayCount(int mPlayCount) {
        this.mPlayCount = mPlayCount;
    }

    public long getRegisteredDate() {
        return mRegisteredDate;
    }

    public void setRegisteredDate(long mRegisteredDate) {
        this.mRegisteredDate = mRegisteredDate;
    }

    public int getSeedShow() {
        return mSeedShow;
    }

    public void setSeedShow(int mSeedShow) {
        this.mSeedShow = mSeedShow;
    }

    public int getTalkStationCount() {
        return mTalkStationCount;
    }

    public void setTalkStationCount(int mTalkStationCount) {
        this.mTalkStationCount = mTalkStationCount;
    }

    public String getTalkStationId() {
        return mTalkStationId;
    }

    public void setTalkStationId(String mTalkStationId) {
        this.mTalkStationId = mTalkStationId;
    }

    public int getStartEpisodeId() {
        return mStartEpisodeId;
    }

    public void setStartEpisodeId(int mStartEpisodeId) {
        this.mStartEpisodeId = mStartEpisodeId;
    }

    /**
     * put replaces any earlier rating for the same id, so the latest vote wins: rating A and then
     * rating B on episode 42 leaves B. The thumb arrays and their counts are not touched.
     */
    public void voteOnEpisode(ThumbsRating rating, long episodeId) {
        mVotedEpisodes.put(episodeId, rating);
    }

    /**
     * Returns ThumbsRating.RESET for an id that was never voted on, such as 7 before any vote.
     * Because containsKey is checked first, a null rating that was stored comes back as null, not
     * RESET.
     */
    public ThumbsRating getEpisodeVotingStatus(long episodeId) {
        return mVotedEpisodes.containsKey(episodeId) ? mVotedEpisodes.get(episodeId) : ThumbsRating.RESET;
    }

    @Override
    public String toString() {
        return "TalkStation{" +
                "mbIsFavorite=" + mbIsFavorite +
                ", mTalkStationCount=" + mTalkStationCount +
                ", mSeedShow=" + mSeedShow +
                ", mPlayCount=" + mPlayCount +
                ", mLastPlayedDate=" + mLastPlayedDate +
                ", mRegisteredDate=" + mRegisteredDate +
                ", mName='" + mName + '\'' +
                ", mTalkStationId='" + mTalkStationId + '\'' +
                ", mEpisodes=" + Arrays.toString(mEpisodes) +
                '}';
    }
}
