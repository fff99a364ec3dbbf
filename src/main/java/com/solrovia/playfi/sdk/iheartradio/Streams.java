/*
 * Carries the descriptive record of one stream as serializable state: 24 text fields plus a genre
 * array and a market data set. Each is written by a setter and read by a getter, with no parsing,
 * no validation and no default other than null. No field is computed from another, so callers may
 * fill the fields in any order, and any field left unset stays null. toString gathers every field
 * into one line for logging.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Silences unused-member warnings, since the class itself calls none of its own accessors.
 */
@SuppressWarnings("unused")
public class Streams implements Serializable {

    /**
     * Fields are declared in the same order that toString prints them, which keeps a log line easy
     * to match against these declarations.
     */
    private String mAdSplit;
    private String mStreamId;
    private String mStreamName;
    private String mStreamDescription;
    private String mStreamFrequency;
    private String mStreamBand;
    private String mStreamCallLetters;
    private String mStreamCity;
    private String mStreamState;
    private String mStreamCountry;
    private String mStreamStationSite;
    private String mPrimaryGenreId;
    private String mPrimaryGenre;
    private String mEsid;
    private String mFormat;
    private String mSiteId;
    private String mMarketId;
    private String mMarketName;
    private String mLargeLogo;
    private String mStreamLogo;
    private String mStreamUrl;
    private String mStreamShareLink;
    private String mStreamDartUrl;
    /**
     * Held as text rather than a boolean, like the frequency and the ids, so any numeric or
     * boolean meaning has to be parsed by the reader.
     */
    private String mStreamIsTalk;
    /**
     * Reached through getGenreInfo and setGenreInfo, not through accessors named after the field.
     * The array reference is stored and returned as is, so a change made to it by either side is
     * shared.
     */
    private Genre[] mGenre;
    /**
     * Reached through getMarketList and setMarketList, even though it holds a single MarketDataSet
     * rather than a list type.
     */
    private MarketDataSet mMarketDataSet;

    /**
     * Getters are grouped in alphabetical order ahead of the setters instead of being paired by
     * field. Each returns its field untouched, or null if it was never set.
     */
    public String getAdSplit() {
        return mAdSplit;
    }

    public String getEsid() {
        return mEsid;
    }

    public String getFormat() {
        return mFormat;
    }

    public Genre[] getGenreInfo() {
        return mGenre;
    }

    public String getLargeLogo() {
        return mLargeLogo;
    }

    public String getMarketId() {
        return mMarketId;
    }

    public MarketDataSet getMarketList() {
        return mMarketDataSet;
    }

    public String getMarketName() {
        return mMarketName;
    }

    public String getPrimaryGenre() {
        return mPrimaryGenre;
    }

    public String getPrimaryGenreId() {
        return mPrimaryGenreId;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getStreamBand() {
        return mStreamBand;
    }

    public String getStreamCallLetters() {
        return mStreamCallLetters;
    }

    public String getStreamCity() {
        return mStreamCity;
    }

    public String getStreamCountry() {
        return mStreamCountry;
    }

    public String getStreamDartUrl() {
        return mStreamDartUrl;
    }

    public String getStreamDescription() {
        return mStreamDescription;
    }

    public String getStreamFrequency() {
        return mStreamFrequency;
    }

    public String getStreamId() {
        return mStreamId;
    }

    /**
     * Returns the raw text; this class never turns it into a boolean, so each caller decides how
     * to read it.
     */
    public String getStreamIsTalk() {
        return mStreamIsTalk;
    }

    public String getStreamLogo() {
        return mStreamLogo;
    }

    public String getStreamName() {
        return mStreamName;
    }

    public String getStreamShareLink() {
        return mStreamShareLink;
    }

    public String getStreamState() {
        return mStreamState;
    }

    public String getStreamStationSite() {
        return mStreamStationSite;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    /**
     * Setters follow the same alphabetical order and assign without trimming, copying or null
     * checks, so a later call simply replaces the earlier value.
     */
    public void setAdSplit(String mAdSplit) {
        this.mAdSplit = mAdSplit;
    }

    public void setEsid(String mEsid) {
        this.mEsid = mEsid;
    }

    public void setFormat(String mFormat) {
        this.mFormat = mFormat;
    }

    public void setGenreInfo(Genre[] mGenre) {
        this.mGenre = mGenre;
    }

    public void setLargeLogo(String mLargeLogo) {
        this.mLargeLogo = mLargeLogo;
    }

    public void setMarketId(String mMarketId) {
        this.mMarketId = mMarketId;
    }

    public void setMarketList(MarketDataSet mMarketDataSet) {
        this.mMarketDataSet = mMarketDataSet;
    }

    public void setMarketName(String mMarketName) {
        this.mMarketName = mMarketName;
    }

    public void setPrimaryGenre(String mPrimaryGenre) {
        this.mPrimaryGenre = mPrimaryGenre;
    }

    public void setPrimaryGenreId(String mPrimaryGenreId) {
        this.mPrimaryGenreId = mPrimaryGenreId;
    }

    public void setSiteId(String mSiteId) {
        this.mSiteId = mSiteId;
    }

    public void setStreamBand(String mStreamBand) {
        this.mStreamBand = mStreamBand;
    }

    public void setStreamCallLetters(String mStreamCallLetters) {
        this.mStreamCallLetters = mStreamCallLetters;
    }

    public void setStreamCity(String mStreamCity) {
        this.mStreamCity = mStreamCity;
    }

    public void setStreamCountry(String mStreamCountry) {
        this.mStreamCountry = mStreamCountry;
    }

    public void setStreamDartUrl(String mStreamDartUrl) {
        this.mStreamDartUrl = mStreamDartUrl;
    }

    public void setStreamDescription(String mStreamDescription) {
        this.mStreamDescription = mStreamDescription;
    }

    public void setStreamFrequency(String mStreamFrequency) {
        this.mStreamFrequency = mStreamFrequency;
    }

    public void setStreamId(String mStreamId) {
        this.mStreamId = mStreamId;
    }

    public void setStreamIsTalk(String mStreamIsTalk) {
        this.mStreamIsTalk = mStreamIsTalk;
    }

    public void setStreamLogo(String mStreamLogo) {
        this.mStreamLogo = mStreamLogo;
    }

    public void setStreamName(String mStreamName) {
        this.mStreamName = mStreamName;
    }

    public void setStreamShareLink(String mStreamShareLink) {
        this.mStreamShareLink = mStreamShareLink;
    }

    public void setStreamState(String mStreamState) {
        this.mStreamState = mStreamState;
    }

    public void setStreamStationSite(String mStreamStationSite) {
        this.mStreamStationSite = mStreamStationSite;
    }

    public void setStreamUrl(String mStreamUrl) {
        this.mStreamUrl = mStreamUrl;
    }

    @Override
    public String toString() {
        return "Stream{" +
                "mAdSplit='" + mAdSplit + '\'' +
                ", mStreamId='" + mStreamId + '\'' +
                ", mStreamName='" + mStreamName + '\'' +
                ", mStreamDescription='" + mStreamDescription + '\'' +
                ", mStreamFrequency='" + mStreamFrequency + '\'' +
                ", mStreamBand='" + mStreamBand + '\'' +
                ", mStreamCallLetters='" + mStreamCallLetters + '\'' +
                ", mStreamCity='" + mStreamCity + '\'' +
                ", mStreamState='" + mStreamState + '\'' +
                ", mStreamCountry='" + mStreamCountry + '\'' +
                ", mStreamStationSite='" + mStreamStationSite + '\'' +
                ", mPrimaryGenreId='" + mPrimaryGenreId + '\'' +
                ", mPrimaryGenre='" + mPrimaryGenre + '\'' +
                ", mEsid='" + mEsid + '\'' +
                ", mFormat='" + mFormat + '\'' +
                ", mSiteId='" + mSiteId + '\'' +
                ", mMarketId='" + mMarketId + '\'' +
                ", mMarketName='" + mMarketName + '\'' +
                ", mLargeLogo='" + mLargeLogo + '\'' +
                ", mStreamLogo='" + mStreamLogo + '\'' +
                ", mStreamUrl='" + mStreamUrl + '\'' +
                ", mStreamShareLink='" + mStreamShareLink + '\'' +
                ", mStreamDartUrl='" + mStreamDartUrl + '\'' +
                ", mStreamIsTalk='" + mStreamIsTalk + '\'' +
                ", mGenre=" + Arrays.toString(mGenre) +
                ", mMarketDataSet=" + mMarketDataSet +
                '}';
    }
}
