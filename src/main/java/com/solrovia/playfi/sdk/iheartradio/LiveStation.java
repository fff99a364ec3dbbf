/*
 * Describes one live radio station as the service returns it: its name and call letters, band and
 * frequency, counters, countries, stream addresses in several forms, markets, genres and flags.
 * Almost every field has a plain getter and setter that store and return values as given, with
 * nothing checked or derived. Nested markets and genres are arrays of MarketDataSet and Genre,
 * kept by reference.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A live radio station: what it is, where and in what genres, and its streams.
 */
public class LiveStation implements Serializable {
    private static final long serialVersionUID = 468002398403052765L;

    /**
     * Primitive fields such as the id, count, score and flags read as 0, 0.0f or false when never
     * set, so those values cannot be told apart from an unset field.
     */
    private int mId;
    private String mName;
    private String mDescription;
    private String mCallLetters;
    private String mCallLetterAlias;
    private String mCallLetterRoyalty;
    private String mBand;
    private String mFreq;
    /**
     * The count is an int but mCume is a long, so cume values beyond the int range of about 2.1
     * billion still fit.
     */
    private int mCount;
    private long mCume;
    /**
     * Countries are held as one string, not an array; this class does not split or parse it.
     */
    private String mCountries;
    private String mEsid;
    private String mFormat;
    /**
     * Read through isActive but written through setIsActive; any code that pairs accessors by name
     * must use both names as they stand.
     */
    private boolean mActive;
    private String mLogo;
    private String mModified;
    private String mProvider;
    private String mRds;
    /**
     * The response type has a setter but no getter in this class.
     */
    private String mResponseType;
    /**
     * The score has a getter but no setter here, so it stays 0.0f unless filled by means other
     * than this class's methods.
     */
    private float mScore;
    /**
     * Each stream form is its own string, any of which may be null when that form was not set; the
     * class does not pick one.
     */
    private String mFlvStream;
    private String mHlsStream;
    private String mPlsStream;
    private String mSecureRtmpStream;
    private String mShoutcastStream;
    private String mStwStream;
    private String mWebsite;
    /**
     * The markets and genres getters return the stored arrays themselves, so changing an element
     * through one holder changes it for every holder of this station.
     */
    private MarketDataSet[] mMarkets;
    private Genre[] mGenres;
    /**
     * The now-playing address is stored as a plain string and never fetched or checked here.
     */
    private String mNowPlayingUrl;
    /**
     * The scan flag defaults to false until set.
     */
    private boolean mScanEnabled;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCallLetters() {
        return mCallLetters;
    }

    public void setCallLetters(String callLetters) {
        mCallLetters = callLetters;
    }

    public String getCallLetterAlias() {
        return mCallLetterAlias;
    }

    public void setCallLetterAlias(String callLetterAlias) {
        mCallLetterAlias = callLetterAlias;
    }

    public String getCallLetterRoyalty() {
        return mCallLetterRoyalty;
    }

    public void setCallLetterRoyalty(String callLetterRoyalty) {
        mCallLetterRoyalty = callLetterRoyalty;
    }

    public String getBand() {
        return mBand;
    }

    public void setBand(String band) {
        mBand = band;
    }

    public String getFreq() {
        return mFreq;
    }

    public void setFreq(String freq) {
        mFreq = freq;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getCume() {
        return mCume;
    }

    public void setCume(long cume) {
        mCume = cume;
    }

    public String getCountries() {
        return mCountries;
    }

    public void setCountries(String countries) {
        mCountries = countries;
    }

    public String getEsid() {
        return mEsid;
    }

    public void setEsid(String esid) {
        mEsid = esid;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setIsActive(boolean active) {
        mActive = active;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        mLogo = logo;
    }

    public String getModified() {
        return mModified;
    }

    public void setModified(String modified) {
        mModified = modified;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public String getRds() {
        return mRds;
    }

    public void setRds(String rds) {
        mRds = rds;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
    }

    public float getScore() {
        return mScore;
    }

    public String getFlvStream() {
        return mFlvStream;
    }

    public void setFlvStream(String flvStream) {
        mFlvStream = flvStream;
    }

    public String getHlsStream() {
        return mHlsStream;
    }

    public void setHlsStream(String hlsStream) {
        mHlsStream = hlsStream;
    }

    public String getPlsStream() {
        return mPlsStream;
    }

    public void setPlsStream(String plsStream) {
        mPlsStream = plsStream;
    }

    public String getSecureRtmpStream() {
        return mSecureRtmpStream;
    }

    public void setSecureRtmpStream(String secureRtmpStream) {
        mSecureRtmpStream = secureRtmpStream;
    }

    public String getShoutcastStream() {
        return mShoutcastStream;
    }

    public void setShoutcastStream(String shoutcastStream) {
        mShoutcastStream = shoutcastStream;
    }

    public String getStwStream() {
        return mStwStream;
    }

    public void setStwStream(String stwStream) {
        mStwStream = stwStream;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public MarketDataSet[] getMarkets() {
        return mMarkets;
    }

    public void setMarkets(MarketDataSet[] markets) {
        mMarkets = markets;
    }

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] genres) {
        mGenres = genres;
    }

    public String getNowPlayingUrl() {
        return mNowPlayingUrl;
    }

    public void setNowPlayingUrl(String nowPlayingUrl) {
        mNowPlayingUrl = nowPlayingUrl;
    }

    public boolean isScanEnabled() {
        return mScanEnabled;
    }

    public void setScanEnabled(boolean scanEnabled) {
        mScanEnabled = scanEnabled;
    }
}
