/*
 * Holds one station record as a mutable bean of ints, strings, an Artist array and a float score,
 * with a getter and a setter for each field and no validation. Getters are grouped first and
 * setters after, each a direct field read or write. mArtist and mArtistString are set by separate
 * setters and nothing keeps them consistent; mStationCount is likewise a stored int, not a total
 * derived from other fields. Unset strings and the array read as null and numbers as 0 until their
 * setters run. toString joins every field into one debug string.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Because the class is Serializable, the mArtist array is written along with the other fields; if
 * any of its Artist elements is not Serializable, writing a Station throws
 * NotSerializableException.
 */
public class Station implements Serializable {

    /** Station object's station count*/
    private int mStationCount;

    /** Station object's Id*/
    private int mStationId;

    /** Station object's GlobalRank*/
    private int mGlobalRank;

    /** Station object's Name*/
    private String mName;

    /** Station object's State*/
    private String mState;

    /** Station object's Description*/
    private String mDescription;

    /** Station object's Url*/
    private String mUrl;

    /** Station object's City*/
    private String mCity;

    /** Station object's Frequency*/
    private String mFrequency;

    /** Station object's Band*/
    private String mBand;

    /** Station object's CallLetters*/
    private String mCallLetters;

    /** Station object's Logo*/
    private String mLogo;

    /** Station object's ShareLink*/
    private String mShareLink;

    /** Station object's DartUrl*/
    private String mDartUrl;

    /** Station object's StationType*/
    private String mStationType;

    /** Station object's SubHeading*/
    private String mSubHeading;

    /** Station object's Slug*/
    private String mSlug;

    /** Station object's ImagePath*/
    private String mImagePath;

    /** Station object's ArtistString*/
    private String mArtistString;

    /** Mediarnd Station object's Artist array*/
    private Artist[] mArtist;

    /** Mediarnd Station object's score value*/
    private float mScore;

    /**
     * Instantiates a new {@link Station} object.
     */
    public Station() {
        //do nothing
    }

    /**
     * Returned as stored; it reads 0 unless setStationCount was called, whatever the arrays hold.
     */
    public int getStationCount() {
        return mStationCount;
    }

    /**
     * A separate field from mStationCount; it defaults to 0, so 0 is returned both when no id was
     * set and when 0 was set.
     */
    public int getStationId() {
        return mStationId;
    }

    public int getGlobalRank() {
        return mGlobalRank;
    }

    public String getName() {
        return mName;
    }

    public String getState() {
        return mState;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCity() {
        return mCity;
    }

    public String getFrequency() {
        return mFrequency;
    }

    public String getBand() {
        return mBand;
    }

    public String getCallLetters() {
        return mCallLetters;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public String getDartUrl() {
        return mDartUrl;
    }

    public String getStationType() {
        return mStationType;
    }

    public String getSubHeading() {
        return mSubHeading;
    }

    public String getSlug() {
        return mSlug;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getArtistString() {
        return mArtistString;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this Station's
     * state.
     */
    public Artist[] getArtist() {
        return mArtist;
    }

    /**
     * The parameter shares the field's name, so this.mArtist is needed here; without this. the
     * assignment would write the parameter to itself and the field would stay null.
     */
    public void setArtist(Artist[] mArtist) {
        this.mArtist = mArtist;
    }

    /**
     * Sets only the text form; the mArtist array is left untouched, so the two can disagree.
     */
    public void setArtistString(String artist) {
        this.mArtistString = artist;
    }

    public void setBand(String band) {
        this.mBand = band;
    }

    public void setCallLetters(String callLetters) {
        this.mCallLetters = callLetters;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public void setDartUrl(String dartUrl) {
        this.mDartUrl = dartUrl;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setFrequency(String frequency) {
        this.mFrequency = frequency;
    }

    public void setGlobalRank(int globalRank) {
        this.mGlobalRank = globalRank;
    }

    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setShareLink(String shareLink) {
        this.mShareLink = shareLink;
    }

    public void setSlug(String slug) {
        this.mSlug = slug;
    }

    public void setState(String state) {
        this.mState = state;
    }

    /**
     * No tie to any array length; for example, setting 5 while mArtist holds 2 elements keeps 5.
     */
    public void setStationCount(int stationCount) {
        this.mStationCount = stationCount;
    }

    public void setStationId(int stationId) {
        this.mStationId = stationId;
    }

    public void setStationType(String stationType) {
        this.mStationType = stationType;
    }

    public void setSubHeading(String subHeading) {
        this.mSubHeading = subHeading;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * Reads 0.0f when setScore was never called.
     */
    public float getScore() {
        return mScore;
    }

    public void setScore(float score) {
        this.mScore = score;
    }

    @Override
    public String toString() {
        // Arrays.toString calls each Artist's toString and prints "null" for an unset array;
        // strings are wrapped in single quotes, so an unset name appears as 'null'.
        return "Station{" +
                "mStationCount=" + mStationCount +
                ", mStationId=" + mStationId +
                ", mGlobalRank=" + mGlobalRank +
                ", mName='" + mName + '\'' +
                ", mState='" + mState + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mFrequency='" + mFrequency + '\'' +
                ", mBand='" + mBand + '\'' +
                ", mCallLetters='" + mCallLetters + '\'' +
                ", mLogo='" + mLogo + '\'' +
                ", mShareLink='" + mShareLink + '\'' +
                ", mDartUrl='" + mDartUrl + '\'' +
                ", mStationType='" + mStationType + '\'' +
                ", mSubHeading='" + mSubHeading + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mArtistString='" + mArtistString + '\'' +
                ", mArtist=" + Arrays.toString(mArtist) +
                ", mScore=" + mScore +
                '}';
    }
}
