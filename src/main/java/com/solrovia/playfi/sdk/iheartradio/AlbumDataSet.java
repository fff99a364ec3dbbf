package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Result container for errors, totals, albums, tracks and one artist. The totals are stored
 * separately from the arrays, so mTotalTracks need not equal mTracks.length and mTotalBundles need
 * not equal mTrackBundles.length.
 */
public class AlbumDataSet implements Serializable {
    private Error[] mErrors;
    private int mDuration;
    private int mTotalTracks;
    private int mTotalBundles;
    private int mTotalArtists;
    private int mTotalStations;
    private int mTotalFeaturedStations;
    private Album[] mTrackBundles;
    /**
     * Despite the plural name, this holds a single Artist, which getArtists returns unchanged.
     */
    private Artist mArtists;
    private Track[] mTracks;
    /**
     * Spelling suggestions, stations and featured stations are each kept as one string and are not
     * parsed into lists.
     */
    private String mSpellingSuggestions;
    private String mStations;
    private String mFeaturedStations;

    public Error[] getErrors() {
        return mErrors;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getTotalTracks() {
        return mTotalTracks;
    }

    public int getTotalBundles() {
        return mTotalBundles;
    }

    public int getTotalArtists() {
        return mTotalArtists;
    }

    public int getTotalStations() {
        return mTotalStations;
    }

    public int getTotalFeaturedStations() {
        return mTotalFeaturedStations;
    }

    public Album[] getTrackBundles() {
        return mTrackBundles;
    }

    public Artist getArtists() {
        return mArtists;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    /**
     * Gets the String of the spelling suggestions
     *
     * @return String of spelling suggestions
     */
    public String getSpellingSuggestions() {
        return mSpellingSuggestions;
    }

    /**
     * Gets the String of the stations
     *
     * @return String representation of the stations
     */
    public String getStations() {
        return mStations;
    }

    /**
     * Gets the String of the featured stations
     * @return String representation of the featured stations
     */
    public String getFeaturedStations() {
        return mFeaturedStations;
    }

    // setters
    public void setAlbum(Album[] album) {
        // This setter fills mTrackBundles; the matching getter is getTrackBundles.
        mTrackBundles = album;
    }

    public void setArtists(Artist artists) {
        mArtists = artists;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    /**
     * Saves the String of the featured stations
     *
     * @param stations String of the featured stations
     */
    public void setFeaturedStations(String stations) {
        mFeaturedStations = stations;
    }

    /**
     * Saves the String of the spelling suggestions
     *
     * @param suggestions String of the spelling suggestions
     */
    public void setSpellingSuggestions(String suggestions) {
        mSpellingSuggestions = suggestions;
    }

    /**
     * Saves the String of the stations
     *
     * @param stations String of the stations
     */
    public void setStations(String stations) {
        mStations = stations;
    }

    public void setTotalArtists(int totalArtists) {
        mTotalArtists = totalArtists;
    }

    public void setTotalBundles(int totalBundles) {
        mTotalBundles = totalBundles;
    }

    public void setTotalFeaturedStations(int totalFeaturedStations) {
        mTotalFeaturedStations = totalFeaturedStations;
    }

    public void setTotalStations(int totalStations) {
        mTotalStations = totalStations;
    }

    public void setTotalTracks(int totalTracks) {
        mTotalTracks = totalTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each array's elements, or "null" when the array was never set.
        return "AlbumDataSet{" +
                "mErrors=" + Arrays.toString(mErrors) +
                ", mDuration=" + mDuration +
                ", mTotalTracks=" + mTotalTracks +
                ", mTotalBundles=" + mTotalBundles +
                ", mTotalArtists=" + mTotalArtists +
                ", mTotalStations=" + mTotalStations +
                ", mTotalFeaturedStations=" + mTotalFeaturedStations +
                ", mTrackBundles=" + Arrays.toString(mTrackBundles) +
                ", mArtists=" + mArtists +
                ", mTracks=" + Arrays.toString(mTracks) +
                ", mSpellingSuggestions='" + mSpellingSuggestions + '\'' +
                ", mStations='" + mStations + '\'' +
                ", mFeaturedStations='" + mFeaturedStations + '\'' +
                '}';
    }

}
