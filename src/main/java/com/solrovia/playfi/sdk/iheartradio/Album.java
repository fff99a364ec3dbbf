/*
 * Holds album data as a mutable Serializable bean: each field is written only by its own setter
 * and read back by its getter, with no validation, derivation or cross-field checks, so every
 * value stays exactly as the caller supplied it. Primitive fields start at 0 or false and
 * reference fields at null until a setter runs. The tracks array and the record label are the only
 * nested objects, and toString flattens every field into one diagnostic string. Setters can be
 * called in any order, and the filled instance can be read later, possibly after Java
 * serialization.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure. Adding,
 * removing or retyping a field changes it, and instances serialized before such a change then fail
 * to deserialize with InvalidClassException. Serializing an Album also writes mTracks and
 * mRecordLabelRestValue, so Track and RecordLabel must themselves be serializable, or writeObject
 * throws NotSerializableException.
 */
public class Album implements Serializable {
    /**
     * Read by getDuration and written by setDuration, which sit with the hand-documented accessors
     * near the end of the class rather than with the other setters.
     */
    private int mDuration;
    private int mAlbumCount;
    private int mArtistId;
    private int mAlbumId;
    private int mFileSize;
    private int mPopularity;
    /**
     * mNumberOfTracks, mPartialNrOfTracks, mTotalSongs and the length of mTracks are stored
     * independently, and no setter updates or checks the others. For example, setTracks with a
     * 12-element array leaves getNumberOfTracks and getTotalSongs at whatever they were, 0 by
     * default.
     */
    private int mNumberOfTracks;
    private int mNumberOfVolumes;
    private int mGenreId;
    private int mPopularityThisWeek;
    private int mPartialNrOfTracks;
    private int mTrackBundleDuration;
    private int mTotalSongs;
    /**
     * The two scores differ in precision: mSearchScore is a float and mScore a double, each
     * exposed with its own type. A double score from a caller must be cast before setSearchScore
     * and keeps only float precision there.
     */
    private float mSearchScore;
    private double mScore;
    /**
     * The release date is held as a long while mSalesStartDate is a String; the class never parses
     * or converts between them.
     */
    private long mReleaseDate;
    private String mTitle;
    private String mArtist;
    private String mCurrencyCode;
    private String mVersion;
    private String mImagePath;
    private String mSalesStartDate;
    private String mCopyright;
    private String mCalculatedType;
    private String mTrackBundleType;
    private String mSmallAlbumCover;
    private String mMediumAlbumCover;
    private String mLargeAlbumCover;
    private String mGenre;
    private String mRank;
    private String mImage;
    /**
     * The boolean flags default to false, so on an album whose setters were never called,
     * isAllowStreaming, isRightsAllowed, isTrackOnly, isStreamReady and isExplicitLyrics all
     * return false.
     */
    private boolean mbAllowStreaming;
    private boolean mbRightsAllowed;
    private boolean mbTrackOnly;
    private boolean mbStreamReady;
    private boolean mbExplicitLyrics;

    /**
     * Stored and returned by reference: setTracks keeps the caller's array, and getTracks hands
     * back that same array. Replacing an element through either side therefore changes what this
     * album holds. Null is accepted and is also the default.
     */
    private Track[] mTracks;
    private RecordLabel mRecordLabelRestValue;

    public int getAlbumCount() {
        return mAlbumCount;
    }

    public int getArtistId() {
        return mArtistId;
    }

    public int getAlbumId() {
        return mAlbumId;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public int getPopularity() {
        return mPopularity;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public int getNumberOfVolumes() {
        return mNumberOfVolumes;
    }

    public int getGenreId() {
        return mGenreId;
    }

    public int getPopularityThisWeek() {
        return mPopularityThisWeek;
    }

    public int getPartialNrOfTracks() {
        return mPartialNrOfTracks;
    }

    public int getTrackBundleDuration() {
        return mTrackBundleDuration;
    }

    public float getSearchScore() {
        return mSearchScore;
    }

    public double getScore() {
        return mScore;
    }

    public long getReleaseDate() {
        return mReleaseDate;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getSalesStartDate() {
        return mSalesStartDate;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getCalculatedType() {
        return mCalculatedType;
    }

    public String getTrackBundleType() {
        return mTrackBundleType;
    }

    public String getSmallAlbumCover() {
        return mSmallAlbumCover;
    }

    public String getMediumAlbumCover() {
        return mMediumAlbumCover;
    }

    public String getLargeAlbumCover() {
        return mLargeAlbumCover;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getRank() {
        return mRank;
    }

    public boolean isAllowStreaming() {
        return mbAllowStreaming;
    }

    public boolean isRightsAllowed() {
        return mbRightsAllowed;
    }

    public boolean isTrackOnly() {
        return mbTrackOnly;
    }

    public boolean isStreamReady() {
        return mbStreamReady;
    }

    public boolean isExplicitLyrics() {
        return mbExplicitLyrics;
    }

    public RecordLabel getRecordLabelRestValue() {
        return mRecordLabelRestValue;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * The parameter has the same name as the field and shadows it, so the this. qualifier is what
     * makes the assignment reach the field. Without it, the parameter would be assigned to itself
     * and the field would stay unchanged. The same holds for each following setter that names its
     * parameter after its field.
     */
    public void setAlbumCount(int mAlbumCount) {
        this.mAlbumCount = mAlbumCount;
    }

    public void setAlbumId(int mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    public void setAllowStreaming(boolean mbAllowStreaming) {
        this.mbAllowStreaming = mbAllowStreaming;
    }

    public void setArtist(String mArtist) {
        this.mArtist = mArtist;
    }

    public void setArtistId(int mArtistId) {
        this.mArtistId = mArtistId;
    }

    public void setCalculatedType(String mCalculatedType) {
        this.mCalculatedType = mCalculatedType;
    }

    public void setCopyright(String mCopyright) {
        this.mCopyright = mCopyright;
    }

    public void setCurrencyCode(String mCurrencyCode) {
        this.mCurrencyCode = mCurrencyCode;
    }

    public void setExplicitLyrics(boolean mbExplicitLyrics) {
        this.mbExplicitLyrics = mbExplicitLyrics;
    }

    public void setFileSize(int mFileSize) {
        this.mFileSize = mFileSize;
    }

    public void setGenre(String mGenre) {
        this.mGenre = mGenre;
    }

    public void setGenreId(int mGenreId) {
        this.mGenreId = mGenreId;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public void setLargeAlbumCover(String mLargeAlbumCover) {
        this.mLargeAlbumCover = mLargeAlbumCover;
    }

    public void setMediumAlbumCover(String mMediumAlbumCover) {
        this.mMediumAlbumCover = mMediumAlbumCover;
    }

    public void setNumberOfTracks(int mNumberOfTracks) {
        this.mNumberOfTracks = mNumberOfTracks;
    }

    public void setNumberOfVolumes(int mNumberOfVolumes) {
        this.mNumberOfVolumes = mNumberOfVolumes;
    }

    public void setPartialNrOfTracks(int mPartialNrOfTracks) {
        this.mPartialNrOfTracks = mPartialNrOfTracks;
    }

    public void setPopularity(int mPopularity) {
        this.mPopularity = mPopularity;
    }

    public void setPopularityThisWeek(int mPopularityThisWeek) {
        this.mPopularityThisWeek = mPopularityThisWeek;
    }

    public void setRank(String mRank) {
        this.mRank = mRank;
    }

    /**
     * Keeps the given RecordLabel reference as is, including null; getRecordLabelRestValue returns
     * that same object.
     */
    public void setRecordLabelRestValue(RecordLabel mRecordLabelRestValue) {
        this.mRecordLabelRestValue = mRecordLabelRestValue;
    }

    public void setReleaseDate(long mReleaseDate) {
        this.mReleaseDate = mReleaseDate;
    }

    public void setRightsAllowed(boolean mbRightsAllowed) {
        this.mbRightsAllowed = mbRightsAllowed;
    }

    public void setSalesStartDate(String mSalesStartDate) {
        this.mSalesStartDate = mSalesStartDate;
    }

    public void setScore(double mScore) {
        this.mScore = mScore;
    }

    public void setSearchScore(float mSearchScore) {
        this.mSearchScore = mSearchScore;
    }

    public void setSmallAlbumCover(String mSmallAlbumCover) {
        this.mSmallAlbumCover = mSmallAlbumCover;
    }

    public void setStreamReady(boolean mbStreamReady) {
        this.mbStreamReady = mbStreamReady;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setTrackBundleDuration(int mTrackBundleDuration) {
        this.mTrackBundleDuration = mTrackBundleDuration;
    }

    public void setTrackBundleType(String mTrackBundleType) {
        this.mTrackBundleType = mTrackBundleType;
    }

    public void setTrackOnly(boolean mbTrackOnly) {
        this.mbTrackOnly = mbTrackOnly;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * Gets the duration of the album
     *
     * @return duration of the album
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Gets the total number of songs on the album
     *
     * @return total number of songs on the album
     */
    public int getTotalSongs() {
        return mTotalSongs;
    }

    /**
     * Sets the total number of songs on the album
     *
     * @param totalSongs total number of songs on the album
     */
    public void setTotalSongs(int totalSongs) {
        mTotalSongs = totalSongs;
    }

    /**
     * Gets the url of the image of the album
     *
     * @return url of the image
     */
    public String getImage() {
        return mImage;
    }

    /**
     * Sets the string representation of the url of the image of the album
     *
     * @param image url of the image of the album
     */
    public void setImage(String image) {
        // mImage is separate from mImagePath and from the small, medium and large cover fields;
        // setting one never fills the others, so a caller reading getImage sees null unless
        // setImage itself was called.
        mImage = image;
    }

    /**
     * Gets the array of tracks that are on the album
     *
     * @return array of tracks on the album
     */
    public Track[] getTracks() {
        return mTracks;
    }

    /**
     * Sets the array of tracks that are on the album
     *
     * @param tracks array of tracks on the album
     */
    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    @Override
    public String toString() {
        // Builds one string from every field by concatenation, so a null String appears as 'null'
        // inside quotes, for example mTitle='null'. mTracks is concatenated directly, so the
        // output shows the array's type and identity hash, not the tracks, and no Track toString
        // is called. mRecordLabelRestValue prints through its own toString, or as null when unset.
        return "Album{" +
                "mDuration=" + mDuration +
                ", mAlbumCount=" + mAlbumCount +
                ", mArtistId=" + mArtistId +
                ", mAlbumId=" + mAlbumId +
                ", mFileSize=" + mFileSize +
                ", mPopularity=" + mPopularity +
                ", mNumberOfTracks=" + mNumberOfTracks +
                ", mNumberOfVolumes=" + mNumberOfVolumes +
                ", mGenreId=" + mGenreId +
                ", mPopularityThisWeek=" + mPopularityThisWeek +
                ", mPartialNrOfTracks=" + mPartialNrOfTracks +
                ", mTrackBundleDuration=" + mTrackBundleDuration +
                ", mTotalSongs=" + mTotalSongs +
                ", mSearchScore=" + mSearchScore +
                ", mScore=" + mScore +
                ", mReleaseDate=" + mReleaseDate +
                ", mTitle='" + mTitle + '\'' +
                ", mArtist='" + mArtist + '\'' +
                ", mCurrencyCode='" + mCurrencyCode + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mSalesStartDate='" + mSalesStartDate + '\'' +
                ", mCopyright='" + mCopyright + '\'' +
                ", mCalculatedType='" + mCalculatedType + '\'' +
                ", mTrackBundleType='" + mTrackBundleType + '\'' +
                ", mSmallAlbumCover='" + mSmallAlbumCover + '\'' +
                ", mMediumAlbumCover='" + mMediumAlbumCover + '\'' +
                ", mLargeAlbumCover='" + mLargeAlbumCover + '\'' +
                ", mGenre='" + mGenre + '\'' +
                ", mRank='" + mRank + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mbAllowStreaming=" + mbAllowStreaming +
                ", mbRightsAllowed=" + mbRightsAllowed +
                ", mbTrackOnly=" + mbTrackOnly +
                ", mbStreamReady=" + mbStreamReady +
                ", mbExplicitLyrics=" + mbExplicitLyrics +
                ", mTracks=" + mTracks +
                ", mRecordLabelRestValue=" + mRecordLabelRestValue +
                '}';
    }

}
