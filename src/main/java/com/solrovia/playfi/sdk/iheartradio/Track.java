/*
 * Holds one track's metadata as mutable fields, each read and written by its own getter and
 * setter, with no validation or derived values anywhere. Fields keep Java defaults (0, 0.0, false,
 * null) until a setter runs, so a partly filled track is normal. Serializable lets whole instances
 * be written and read back with default Java serialization, and toString dumps every field for
 * logging.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class that represents iHeartRadio Track
 */

@SuppressWarnings({"unused"})
public class Track implements Serializable {

    // Fixed so instances serialized earlier still deserialize after compatible field changes;
    // changing this value makes old streams fail with InvalidClassException.
    private static final long    serialVersionUID = 5167877270697740148L;

    // Integer fields start at zero, and no setter rejects negative or zero values, so zero can
    // mean either unset or a real value.
    private int                  mTrackCount;
    private int                  mArtistId;
    private int                  mAlbumId;
    private int                  mTrackId;
    private int                  mTrackDuration;
    private int                  mVolumeNumber;
    private int                  mTrackNumber;
    private int                  mAlbumNrOfVolumes;
    private int                  mPopularity;
    private int                  mSortOrder;
    private int                  mHotness;
    private int                  mFamiliarity;
    private int                  mLyricsId;
    private int                  mExternalTrackId;
    private int                  mSourcesCount;

    // Both scores start at 0.0f and are stored exactly as set, with no rounding or range check.
    private float                mSearchScore;
    private float                mScore;

    // Numeric rank kept apart from the text rank in mRank; nothing in this class derives one from
    // the other, so callers must set each they need.
    private double               mTrackRank;

    // mTitle and mTrackName, like mArtist and mArtistName, are separate fields; setting one never
    // fills the other.
    private String               mTitle;
    private String               mArtist;
    private String               mAlbum;
    private String               mCopyright;
    private String               mVersion;
    private String               mAlbumCalculatedType;
    private String               mImagePath;
    private String               mPreviewPath;
    private String               mLastUpdated;
    private String               mArtistName;
    private String               mRank;

    // set to the player key
    private String               mPlayerKey;
    // Set through setTrackName, which stores the argument as given, null included.
    private String               mTrackName;

    // Flags start false, so a track whose flags were never set reports not stream ready, not
    // explicit, not on demand and voting disabled.
    private boolean              mbStreamReady;
    private boolean              mbExplicitLyrics;
    private boolean              mbModifyArt;
    private boolean              mbIsVotingEnabled;
    private boolean              mbOnDemand;

    // The array and mSourcesCount are independent: setSourcesCount does not look at the array, so
    // the count may differ from its length or be set while the array is null.
    private String[]             mSources;

    // Part of the serialized state; writing a Track whose label is non-null needs RecordLabel to
    // be serializable, otherwise serialization throws NotSerializableException.
    private RecordLabel mRecordLabel;

    // Reads mbIsVotingEnabled, which only setVotingEnabled changes.
    public boolean isVotingEnabled() {
        return mbIsVotingEnabled;
    }

    public void setVotingEnabled(boolean isVotingEnabled) {
        mbIsVotingEnabled = isVotingEnabled;
    }

    public int getTrackCount() {
        return mTrackCount;
    }

    public int getArtistId() {
        return mArtistId;
    }

    public int getAlbumId() {
        return mAlbumId;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public int getTrackDuration() {
        return mTrackDuration;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public int getTrackNumber() {
        return mTrackNumber;
    }

    public int getAlbumNrOfVolumes() {
        return mAlbumNrOfVolumes;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public float getSearchScore() {
        return mSearchScore;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public int getHotness() {
        return mHotness;
    }

    public int getFamiliarity() {
        return mFamiliarity;
    }

    public int getLyricsId() {
        return mLyricsId;
    }

    public float getScore() {
        return mScore;
    }

    public int getExternalTrackId() {
        return mExternalTrackId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getAlbumCalculatedType() {
        return mAlbumCalculatedType;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getPreviewPath() {
        return mPreviewPath;
    }

    public String getLastUpdated() {
        return mLastUpdated;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getRank() {
        return mRank;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public boolean isExplicitLyrics() {
        return mbExplicitLyrics;
    }

    public boolean isModifyArt() {
        return mbModifyArt;
    }

    // Returns the stored count, not the length of the sources array.
    public int getSourcesCount() {
        return mSourcesCount;
    }

    // Returns the stored array itself rather than a copy, so a caller writing into it changes this
    // track and what toString prints.
    public String[] getSources() {
        return mSources;
    }

    // Returns the shared label object; changes made through it are seen by every holder of this
    // track.
    public RecordLabel getRecordLabel() {
        return mRecordLabel;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public void setAlbumCalculatedType(String albumCalculatedType) {
        mAlbumCalculatedType = albumCalculatedType;
    }

    public void setAlbumId(int albumId) {
        mAlbumId = albumId;
    }

    public void setAlbumNrOfVolumes(int albumNrOfVolumes) {
        mAlbumNrOfVolumes = albumNrOfVolumes;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public void setArtistId(int artistId) {
        mArtistId = artistId;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public void setCopyright(String copyright) {
        mCopyright = copyright;
    }

    public void setExplicitLyrics(boolean explicitLyrics) {
        mbExplicitLyrics = explicitLyrics;
    }

    public void setExternalTrackId(int externalTrackId) {
        mExternalTrackId = externalTrackId;
    }

    public void setFamiliarity(int familiarity) {
        mFamiliarity = familiarity;
    }

    public void setHotness(int hotness) {
        mHotness = hotness;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void setLastUpdated(String lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public void setLyricsId(int lyricsId) {
        mLyricsId = lyricsId;
    }

    public void setModifyArt(boolean modifyArt) {
        mbModifyArt = modifyArt;
    }

    public void setPopularity(int popularity) {
        mPopularity = popularity;
    }

    public void setPreviewPath(String previewPath) {
        mPreviewPath = previewPath;
    }

    public void setRank(String rank) {
        mRank = rank;
    }

    // Keeps the caller's reference; null is accepted and prints as null in toString.
    public void setRecordLabel(RecordLabel recordLabel) {
        mRecordLabel = recordLabel;
    }

    public void setScore(float score) {
        mScore = score;
    }

    public void setSearchScore(float searchScore) {
        mSearchScore = searchScore;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    // Stores the caller's array reference without copying, so later edits by the caller show up
    // here; mSourcesCount is left unchanged.
    public void setSources(String[] sources) {
        mSources = sources;
    }

    // Sets the count only; the sources array is not resized or checked.
    public void setSourcesCount(int sourcesCount) {
        mSourcesCount = sourcesCount;
    }

    public void setStreamReady(boolean streamReady) {
        mbStreamReady = streamReady;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTrackCount(int trackCount) {
        mTrackCount = trackCount;
    }

    public void setTrackDuration(int trackDuration) {
        mTrackDuration = trackDuration;
    }

    public void setTrackId(int trackId) {
        mTrackId = trackId;
    }

    public void setTrackNumber(int trackNumber) {
        mTrackNumber = trackNumber;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setVolumeNumber(int volumeNumber) {
        this.mVolumeNumber = volumeNumber;
    }

    // Returns null until setPlayerKey has been called.
    public String getPlayerKey() {
        return mPlayerKey;
    }

    public void setPlayerKey(String playerKey) {
        this.mPlayerKey = playerKey;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public void setTrackName(String ttrackName) {
        this.mTrackName = ttrackName;
    }

    public boolean isOnDemand() {
        return mbOnDemand;
    }

    public void setOnDemand(boolean onDemand) {
        this.mbOnDemand = onDemand;
    }

    // Starts at 0.0 when unset, which cannot be told apart from a rank of zero.
    public double getTrackRank() {
        return mTrackRank;
    }

    public void setTrackRank(double trackRank) {
        this.mTrackRank = trackRank;
    }

    // Lists every field in declaration groups: ints, floats, double, strings, booleans, then
    // sources and label.
    @Override
    public String toString() {
        // Unset strings print inside quotes as 'null', for example mTitle='null'; a null sources
        // array prints as null through Arrays.toString, and mRecordLabel prints through its own
        // toString, or null when unset.
        return "Track{" +
                "mTrackCount=" + mTrackCount +
                ", mArtistId=" + mArtistId +
                ", mAlbumId=" + mAlbumId +
                ", mTrackId=" + mTrackId +
                ", mTrackDuration=" + mTrackDuration +
                ", mVolumeNumber=" + mVolumeNumber +
                ", mTrackNumber=" + mTrackNumber +
                ", mAlbumNrOfVolumes=" + mAlbumNrOfVolumes +
                ", mPopularity=" + mPopularity +
                ", mSortOrder=" + mSortOrder +
                ", mHotness=" + mHotness +
                ", mFamiliarity=" + mFamiliarity +
                ", mLyricsId=" + mLyricsId +
                ", mExternalTrackId=" + mExternalTrackId +
                ", mSourcesCount=" + mSourcesCount +
                ", mSearchScore=" + mSearchScore +
                ", mScore=" + mScore +
                ", mTrackRank=" + mTrackRank +
                ", mTitle='" + mTitle + '\'' +
                ", mArtist='" + mArtist + '\'' +
                ", mAlbum='" + mAlbum + '\'' +
                ", mCopyright='" + mCopyright + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mAlbumCalculatedType='" + mAlbumCalculatedType + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mPreviewPath='" + mPreviewPath + '\'' +
                ", mLastUpdated='" + mLastUpdated + '\'' +
                ", mArtistName='" + mArtistName + '\'' +
                ", mRank='" + mRank + '\'' +
                ", mPlayerKey='" + mPlayerKey + '\'' +
                ", mTrackName='" + mTrackName + '\'' +
                ", mbStreamReady=" + mbStreamReady +
                ", mbExplicitLyrics=" + mbExplicitLyrics +
                ", mbModifyArt=" + mbModifyArt +
                ", mbIsVotingEnabled=" + mbIsVotingEnabled +
                ", mbOnDemand=" + mbOnDemand +
                ", mSources=" + Arrays.toString(mSources) +
                ", mRecordLabel=" + mRecordLabel +
                '}';
    }
}
