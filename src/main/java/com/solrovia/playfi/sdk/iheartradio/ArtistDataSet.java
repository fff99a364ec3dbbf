/*
 * Bundles error entries, arrays of artists, related artists, tracks, albums and popular-on-station
 * entries, three int counts and a flag into one Serializable bean. Each field is written only by
 * its own setter and read only by its own getter, so callers may fill it in any order. Only
 * toString reads every field at once.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * With no constructor, arrays and objects start as null, ints as 0 and the flag as false until
 * set. No setter checks its argument, so a null array is stored as given.
 */
public class ArtistDataSet implements Serializable {
    private Error[] mErrors;
    /**
     * Held apart from mErrors: nothing here copies mErrors[0] into it, so the two can differ or
     * one can be null while the other is set.
     */
    private Error mFirstError;
    private Artist[] mArtists;
    private Artist[] mRelatedToArtist;
    private Track[] mTracks;
    private Album[] mAlbums;
    private PopularOnStations[] mPopularOnStations;
    /**
     * Not derived from mArtists: setting the array leaves this count unchanged, so a total of 40
     * can sit beside an array of 10 entries.
     */
    private int mTotalArtists;
    private int mDuration;
    private int mPopularStationsCount;
    private boolean mbHasBio;

    public Artist[] getArtists() {
        return mArtists;
    }

    /**
     * Stores the caller's array reference itself, so later writes to that array show through
     * getArtists and toString.
     */
    public void setArtists(Artist[] Artists) {
        mArtists = Artists;
    }

    public Error getFirstError() {
        return mFirstError;
    }

    public void setFirstError(Error firstError) {
        mFirstError = firstError;
    }

    public int getTotalArtists() {
        return mTotalArtists;
    }

    public void setTotalArtists(int totalArtists) {
        mTotalArtists = totalArtists;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getPopularStationsCount() {
        return mPopularStationsCount;
    }

    public void setPopularStationsCount(int popularStationsCount) {
        mPopularStationsCount = popularStationsCount;
    }

    public boolean isHasBio() {
        return mbHasBio;
    }

    public void setHasBio(boolean hasBio) {
        mbHasBio = hasBio;
    }

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public Artist[] getRelatedToArtist() {
        return mRelatedToArtist;
    }

    public void setRelatedToArtist(Artist[] relatedToArtist) {
        mRelatedToArtist = relatedToArtist;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        mAlbums = albums;
    }

    public PopularOnStations[] getPopularOnStations() {
        return mPopularOnStations;
    }

    public void setPopularOnStations(PopularOnStations[] popularOnStations) {
        mPopularOnStations = popularOnStations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as null and a filled one as [a, b], with each
        // element shown through its own toString.
        return "ArtistDataSet{" +
                "mErrors=" + Arrays.toString(mErrors) +
                ", mFirstError=" + mFirstError +
                ", mArtists=" + Arrays.toString(mArtists) +
                ", mRelatedToArtist=" + Arrays.toString(mRelatedToArtist) +
                ", mTracks=" + Arrays.toString(mTracks) +
                ", mAlbums=" + Arrays.toString(mAlbums) +
                ", mPopularOnStations=" + Arrays.toString(mPopularOnStations) +
                ", mTotalArtists=" + mTotalArtists +
                ", mDuration=" + mDuration +
                ", mPopularStationsCount=" + mPopularStationsCount +
                ", mbHasBio=" + mbHasBio +
                '}';
    }
}
