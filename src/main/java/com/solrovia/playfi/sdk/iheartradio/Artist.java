/*
 * Holds artist data as a mutable Serializable bean whose setters store values unchecked and whose
 * getters return them unchanged, alongside arrays of Track and Album objects. Fields default to 0,
 * 0.0 or null until set. toString expands each array element by element, so printing an artist
 * also prints the full toString of every Album in mTrackBundles.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * With no serialVersionUID declared, the serial version is computed from the class shape, so any
 * field change breaks deserialization of older data. Serializing an Artist also serializes every
 * Track and Album held in its arrays.
 */
public class Artist implements Serializable {
    private int mArtistCount;
    private int mArtistId;
    private int mTotalTracks;
    private int mTotalBundles;
    private int mVariety;
    /**
     * mRoviImagesCount is stored separately from mRoviImages. setRoviImages does not update it, so
     * the count and the array length can differ.
     */
    private int mRoviImagesCount;
    private float mScore;
    private String mArtistName;
    private String mInfo;
    private String mLink;
    private String mArtistBio;
    /**
     * Two rank fields coexist: mRank is a String and artistRank a long, each with its own
     * accessors, and neither is derived from the other.
     */
    private String mRank;
    private String mFormats;
    private String mFormat;
    private String mImage;
    private String[] mRoviImages;

    /**
     * Both arrays are stored and returned by reference, so changes made to an element through a
     * getter's result show up in this artist.
     */
    private Track[] mTracks;
    private Album[] mTrackBundles;
    private long artistRank;

    public int getArtistCount() {
        return mArtistCount;
    }

    public int getArtistId() {
        return mArtistId;
    }

    public float getScore() {
        return mScore;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getInfo() {
        return mInfo;
    }

    public String getLink() {
        return mLink;
    }

    public String getArtistBio() {
        return mArtistBio;
    }

    public String getRank() {
        return mRank;
    }

    public String[] getRoviImages() {
        return mRoviImages;
    }

    public String getFormats() {
        return mFormats;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getTotalTracks() {
        return mTotalTracks;
    }

    public int getTotalBundles() {
        return mTotalBundles;
    }

    public void setArtistBio(String mArtistBio) {
        this.mArtistBio = mArtistBio;
    }

    public void setArtistCount(int mArtistCount) {
        this.mArtistCount = mArtistCount;
    }

    public void setArtistId(int mArtistId) {
        this.mArtistId = mArtistId;
    }

    public void setArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public void setFormat(String mFormat) {
        this.mFormat = mFormat;
    }

    public void setFormats(String mFormats) {
        this.mFormats = mFormats;
    }

    public void setInfo(String mInfo) {
        this.mInfo = mInfo;
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    public void setRank(String mRank) {
        this.mRank = mRank;
    }

    public void setRoviImages(String[] mRoviImages) {
        this.mRoviImages = mRoviImages;
    }

    public void setScore(float mScore) {
        this.mScore = mScore;
    }

    public void setTotalBundles(int mTotalBundles) {
        this.mTotalBundles = mTotalBundles;
    }

    public void setTotalTracks(int mTotalTracks) {
        this.mTotalTracks = mTotalTracks;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] mTracks) {
        this.mTracks = mTracks;
    }

    public Album[] getTrackBundles() {
        return mTrackBundles;
    }

    public void setTrackBundles(Album[] mTrackBundles) {
        this.mTrackBundles = mTrackBundles;
    }

    /**
     * Gets the string representation of the artist image url
     *
     * @return string representation of the artist image url
     */
    public String getImage() {
        return mImage;
    }

    /**
     * Sets the string representation of the artist image url
     *
     * @param image string representation of the artist image url
     */
    public void setImage(String image) {
        mImage = image;
    }

    public int getRoviImagesCount() {
        return mRoviImagesCount;
    }

    public void setRoviImagesCount(int roviImagesCount) {
        mRoviImagesCount = roviImagesCount;
    }
    public long getArtistRank() {
        return artistRank;
    }

    public void setArtistRank(long artistRank) {
        this.artistRank = artistRank;
    }

    public int getVariety() {
        return mVariety;
    }

    public void setVariety(int variety) {
        mVariety = variety;
    }
    @Override
    public String toString() {
        // Arrays.toString yields null for a null array, so an unset mTracks prints as
        // mTracks=null. mVariety is an int but is wrapped in quotes, giving mVariety='3' for a
        // variety of 3. The order differs from the field declarations: mImage, mRoviImagesCount
        // and artistRank come last.
        return "Artist{" +
                "mArtistCount=" + mArtistCount +
                ", mArtistId=" + mArtistId +
                ", mTotalTracks=" + mTotalTracks +
                ", mTotalBundles=" + mTotalBundles +
                ", mScore=" + mScore +
                ", mArtistName='" + mArtistName + '\'' +
                ", mInfo='" + mInfo + '\'' +
                ", mLink='" + mLink + '\'' +
                ", mArtistBio='" + mArtistBio + '\'' +
                ", mVariety='" + mVariety + '\'' +
                ", mRank='" + mRank + '\'' +
                ", mRoviImages=" + Arrays.toString(mRoviImages) +
                ", mFormats='" + mFormats + '\'' +
                ", mFormat='" + mFormat + '\'' +
                ", mTracks=" + Arrays.toString(mTracks) +
                ", mTrackBundles=" + Arrays.toString(mTrackBundles) +
                ", mImage='" + mImage + '\'' +
                ", mRoviImagesCount=" + mRoviImagesCount +
                ", artistRank=" + artistRank +
                '}';
    }

}
