/*
 * Collects one content record's text fields, numeric counters, image list, market and genre arrays
 * and several nested objects into a Serializable bean. Every method is a plain getter, a setter or
 * the toString dump, so nothing here parses, derives or validates a value. Each getter and setter
 * pair reads and writes exactly one field. The counts held beside arrays are set on their own and
 * never checked against the array lengths.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * With no constructor, every field starts at null, 0, 0.0 or false, and setters may be called in
 * any order.
 */
public class Content implements Serializable {
    /**
     * A long, unlike the int ids in ContentGenres and ContentMarket, so values beyond 2147483647
     * fit here but would overflow if narrowed into one of those.
     */
    private long mId;
    /**
     * Kept apart from mRoviImages: setRoviImages does not update it, so a count of 3 can sit
     * beside an array of 5.
     */
    private int mRoviImagecount;
    private String mImagePath;
    private String mName;
    private String mResponseType;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private String mUrl;
    private String mSlug;
    private String mEmail;
    private String mPhone;
    /**
     * Stored and returned as the same array reference, so editing the array after setRoviImages
     * also changes this record and what toString prints.
     */
    private String[] mRoviImages;
    /**
     * A double, so toString prints it through Double.toString: 7.5 as 7.5 and 3 as 3.0.
     */
    private double mScore;
    private String mBand;
    private String mCallLetters;
    private String mLogo;
    private String mFreq;
    /**
     * Held as an int, so a value above 2147483647 cannot be stored. 0 is both the default and a
     * valid value.
     */
    private int mCume;
    /**
     * Held as one String; this class does not split it into parts.
     */
    private String mCountries;
    private ContentStreams mContentStreams;
    /**
     * Defaults to false, so a record whose setter was never called reads as inactive.
     */
    private boolean mbIsActive;
    /**
     * Kept as raw text; nothing here parses it into a date or compares two values.
     */
    private String mModified;
    /**
     * Set independently of mContentMarket: a count of 2 beside a null array is accepted and
     * returned as given.
     */
    private int mContentMarketCount;
    private ContentMarket[] mContentMarket;
    /**
     * Same as the market count: setContentGenres leaves this number unchanged.
     */
    private int mContentGenresCount;
    private ContentGenres[] mContentGenres;
    private String mEsid;
    private Feeds mFeeds;
    private String mFormat;
    private String mProvider;
    private String mRds;
    private String mWebsite;
    /**
     * Nested social, stream, feed and zone objects are held by reference like the arrays, so
     * changes made through another holder of the same object show here.
     */
    private ContentSocial mContentSocial;
    private Adswizz mAdswizz;
    private AdswizzZones mAdswizzZones;
    private String mCallLetterAlias;
    /**
     * mCallLetters, mCallLetterAlias and mCallLetterRoyalty are three separate strings; setting
     * one leaves the others as they were.
     */
    private String mCallLetterRoyalty;

    /**
     * Returns the stored long unchanged. 0 means either never set or set to 0, which this class
     * cannot tell apart.
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getRoviImagecount() {
        return mRoviImagecount;
    }

    public void setRoviImagecount(int roviImagecount) {
        mRoviImagecount = roviImagecount;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String[] getRoviImages() {
        return mRoviImages;
    }

    public void setRoviImages(String[] roviImages) {
        mRoviImages = roviImages;
    }

    public double getScore() {
        return mScore;
    }

    public void setScore(double score) {
        mScore = score;
    }

    public String getBand() {
        return mBand;
    }

    public void setBand(String band) {
        mBand = band;
    }

    public String getCallLetters() {
        return mCallLetters;
    }

    public void setCallLetters(String callLetters) {
        mCallLetters = callLetters;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        mLogo = logo;
    }

    public String getFreq() {
        return mFreq;
    }

    public void setFreq(String freq) {
        mFreq = freq;
    }

    public int getCume() {
        return mCume;
    }

    public void setCume(int cume) {
        mCume = cume;
    }

    public String getCountries() {
        return mCountries;
    }

    public void setCountries(String countries) {
        mCountries = countries;
    }

    public ContentStreams getContentStreams() {
        return mContentStreams;
    }

    public void setContentStreams(ContentStreams contentStreams) {
        mContentStreams = contentStreams;
    }

    /**
     * isIsActive and setIsActive both map to a bean property named isActive, so tools that pair
     * accessors by name treat them as one property.
     */
    public boolean isIsActive() {
        return mbIsActive;
    }

    public void setIsActive(boolean isActive) {
        mbIsActive = isActive;
    }

    public String getModified() {
        return mModified;
    }

    public void setModified(String modified) {
        mModified = modified;
    }

    public int getContentMarketCount() {
        return mContentMarketCount;
    }

    public void setContentMarketCount(int contentMarketCount) {
        mContentMarketCount = contentMarketCount;
    }

    public ContentMarket[] getContentMarket() {
        return mContentMarket;
    }

    /**
     * Keeps the caller's array and its element objects by reference. No sorting by sort index or
     * primary flag is done here.
     */
    public void setContentMarket(ContentMarket[] contentMarket) {
        mContentMarket = contentMarket;
    }

    public int getContentGenresCount() {
        return mContentGenresCount;
    }

    public void setContentGenresCount(int contentGenresCount) {
        mContentGenresCount = contentGenresCount;
    }

    public ContentGenres[] getContentGenres() {
        return mContentGenres;
    }

    public void setContentGenres(ContentGenres[] contentGenres) {
        mContentGenres = contentGenres;
    }

    public String getEsid() {
        return mEsid;
    }

    public void setEsid(String esid) {
        mEsid = esid;
    }

    public Feeds getFeeds() {
        return mFeeds;
    }

    public void setFeeds(Feeds feeds) {
        mFeeds = feeds;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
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

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public ContentSocial getContentSocial() {
        return mContentSocial;
    }

    public void setContentSocial(ContentSocial contentSocial) {
        mContentSocial = contentSocial;
    }

    public Adswizz getAdswizz() {
        return mAdswizz;
    }

    public void setAdswizz(Adswizz adswizz) {
        mAdswizz = adswizz;
    }

    public AdswizzZones getAdswizzZones() {
        return mAdswizzZones;
    }

    public void setAdswizzZones(AdswizzZones adswizzZones) {
        mAdswizzZones = adswizzZones;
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

    @Override
    public String toString() {
        // Prints all fields in declaration order. Arrays go through Arrays.toString, giving [a, b]
        // or null, and nested objects go through their own toString. Strings appear in single
        // quotes, so a null string shows as 'null'.
        return "Content{" +
                "mId=" + mId +
                ", mRoviImagecount=" + mRoviImagecount +
                ", mImagePath='" + mImagePath + '\'' +
                ", mName='" + mName + '\'' +
                ", mResponseType='" + mResponseType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mRoviImages=" + Arrays.toString(mRoviImages) +
                ", mScore=" + mScore +
                ", mBand='" + mBand + '\'' +
                ", mCallLetters='" + mCallLetters + '\'' +
                ", mLogo='" + mLogo + '\'' +
                ", mFreq='" + mFreq + '\'' +
                ", mCume=" + mCume +
                ", mCountries='" + mCountries + '\'' +
                ", mContentStreams=" + mContentStreams +
                ", mbIsActive=" + mbIsActive +
                ", mModified='" + mModified + '\'' +
                ", mContentMarketCount=" + mContentMarketCount +
                ", mContentMarket=" + Arrays.toString(mContentMarket) +
                ", mContentGenresCount=" + mContentGenresCount +
                ", mContentGenres=" + Arrays.toString(mContentGenres) +
                ", mEsid='" + mEsid + '\'' +
                ", mFeeds=" + mFeeds +
                ", mFormat='" + mFormat + '\'' +
                ", mProvider='" + mProvider + '\'' +
                ", mRds='" + mRds + '\'' +
                ", mWebsite='" + mWebsite + '\'' +
                ", mContentSocial=" + mContentSocial +
                ", mAdswizz=" + mAdswizz +
                ", mAdswizzZones=" + mAdswizzZones +
                ", mCallLetterAlias='" + mCallLetterAlias + '\'' +
                ", mCallLetterRoyalty='" + mCallLetterRoyalty + '\'' +
                '}';
    }
}
