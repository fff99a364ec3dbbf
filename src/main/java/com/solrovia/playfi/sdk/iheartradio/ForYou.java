/*
 * Holds one recommendation or station entry as plain mutable state: counts and ids, display labels
 * and images, one stream URL per format, station details such as call letters, band and social
 * links, genre and based-on arrays, and a nested custom-radio object. Nothing is computed. Each
 * field is written by its own setter and read back by its getter. With no constructor, unset
 * fields stay null, zero or false. Because the class is Serializable, every object it references
 * must be Serializable too when an instance is serialized, as Genre is.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; changing its
 * fields or non-private methods changes that value, and copies serialized before the change then
 * fail to read back with InvalidClassException.
 */
public class ForYou implements Serializable{
    /**
     * A plain stored number; no method here ties it to the length of any of the arrays below.
     */
    private int mCount;
    /**
     * Held as a long, while mCId further down is an int with its own accessors; neither is ever
     * copied into the other.
     */
    private long mContentId;
    private String mLabel;
    private String mSubLabel;
    private String mImagePath;
    private String mSubType;
    private String mType;
    private String mSimilarArtistsName;
    private String mBand;
    private String mCallLetters;
    private String mLogo;
    private String mFreq;
    private String mContentLink;
    private String mPlaylistId;
    private String mReportingKey;
    private long mOwnerId;
    /**
     * The stream fields from here to mSecureShoutcastStream are independent, so any subset may be
     * null. Code picking a stream has to check each one it wants rather than assume another is
     * set.
     */
    private String mSecureRtmpStream;
    private String mShoutcastStream;
    private String mHlsStream;
    private String mPlsStream;
    private String mSecurePlsStream;
    private String mStwStream;
    private String mSecureHlsStream;
    private String mFlvStream;
    private String mSecureShoutcastStream;
    /**
     * The array reference is stored as passed. mBasedOnCount on the next line is a separate number
     * that setBasedOn does not touch, so the two only agree if both setters are called.
     */
    private BasedOn[] mBasedOn;
    private int mBasedOnCount;

    /**
     * The content fields from here to mRoviImages, and the station fields after them, follow the
     * same rule as those above: one setter per field and no cross-filling.
     */
    private int mCId;
    private String mName;
    private String mResponseType;
    private String mDescription;
    private String mSlug;
    private int mScore;
    private Genre[] mGenres;
    private String mContentImagePath;
    /**
     * Like mBasedOnCount, this is kept apart from the array it counts, and setRoviImages leaves it
     * unchanged.
     */
    private int mRoviImageCount;
    /**
     * The C-style brackets after the name declare the same String[] type as the other array
     * fields.
     */
    private String mRoviImages[];

    private String mEsid;
    private String mSiteId;
    private String mFeed;
    private String mFormat;
    private String mProvider;
    private String mRds;
    private String mWebsite;
    private String mTwitter;
    private String mFacebook;
    private String mInstagram;
    /**
     * Read by isActive and written by setIsActive. It is false until set.
     */
    private boolean mbIsActive;
    /**
     * Kept as the raw String it was given. No date parsing happens here.
     */
    private String mModified;

    /**
     * Left out of toString, so it never shows in the debug string.
     */
    private boolean mbIsRecentlyPlayed;

    /**
     * Also left out of toString; for serialization its class must be Serializable like the arrays'
     * element types.
     */
    private CustomRadioInfo mCustomRadioInfo;

    public boolean isActive() {
        return mbIsActive;
    }

    public void setIsActive(boolean bActive) {
        mbIsActive = bActive;
    }

    public String getEsid() {
        return mEsid;
    }

    public void setEsid(String esid) {
        mEsid = esid;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public void setFacebook(String facebook) {
        mFacebook = facebook;
    }

    public String getFeed() {
        return mFeed;
    }

    public void setFeed(String feed) {
        mFeed = feed;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's genres too.
     */
    public Genre[] getGenres() {
        return mGenres;
    }

    /**
     * The setter for mGenres is named setGenreInfo, not setGenres, so searching by the getter name
     * will not find it.
     */
    public void setGenreInfo(Genre[] genreInfo) {
        mGenres = genreInfo;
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

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        mTwitter = twitter;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    /**
     * The lowercase c in getcId and setcId is part of the names callers use. These read and write
     * mCId, not mContentId.
     */
    public int getcId() {
        return mCId;
    }

    public void setcId(int cId) {
        mCId = cId;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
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

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    /**
     * The matching getter, getSimilarArtistsName, sits further down beside getBand.
     */
    public void setSimilarArtistsName(String similarArtistsName) {
        mSimilarArtistsName = similarArtistsName;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getContentId() {
        return mContentId;
    }

    public void setContentId(long contentId) {
        mContentId = contentId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getSubLabel() {
        return mSubLabel;
    }

    public void setSubLabel(String subLabel) {
        mSubLabel = subLabel;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getSimilarArtistsName() {
        return mSimilarArtistsName;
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

    public String getFreq() {
        return mFreq;
    }

    public void setFreq(String freq) {
        mFreq = freq;
    }

    public String getHlsStream() {
        return mHlsStream;
    }

    /**
     * This and the next three stream setters use underscored names (setHls_stream, setPls_stream,
     * setShoutcast_stream, setSecure_rtmp_stream), while their getters are camel case. Renaming
     * either side means updating every caller.
     */
    public void setHls_stream(String hls_stream) {
        mHlsStream = hls_stream;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        mLogo = logo;
    }

    public String getPlsStream() {
        return mPlsStream;
    }

    public void setPls_stream(String pls_stream) {
        this.mPlsStream = pls_stream;
    }

    public String getShoutcastStream() {
        return mShoutcastStream;
    }

    public void setShoutcast_stream(String shoutcast_stream) {
        this.mShoutcastStream = shoutcast_stream;
    }

    public String getSecureRtmpStream() {
        return mSecureRtmpStream;
    }

    public void setSecure_rtmp_stream(String secure_rtmp_stream) {
        this.mSecureRtmpStream = secure_rtmp_stream;
    }

    public BasedOn[] getBasedOn() {
        return mBasedOn;
    }

    /**
     * Replaces only the array reference. Call setBasedOnCount as well if the count has to match.
     */
    public void setBasedOn(BasedOn[] basedOn) {
        mBasedOn = basedOn;
    }

    public int getBasedOnCount() {
        return mBasedOnCount;
    }

    public void setBasedOnCount(int basedCount) {
        mBasedOnCount = basedCount;
    }

    public String getContentImagePath() {
        return mContentImagePath;
    }

    public void setContentImagePath(String contentImagePath) {
        mContentImagePath = contentImagePath;
    }

    public String getSecureShoutcastStream() {
        return mSecureShoutcastStream;
    }

    /**
     * Unlike the four underscored setters above, this one is camel case, as are the later secure
     * and FLV stream setters.
     */
    public void setSecureShoutcastStream(String strings) {
        mSecureShoutcastStream = strings;
    }

    public String[] getRoviImages() {
        return mRoviImages;
    }

    /**
     * Stores the caller's array without copying, so later edits to that array show up here.
     * mRoviImageCount is unaffected.
     */
    public void setRoviImages(String[] roviImages) {
        mRoviImages = roviImages;
    }

    public int getRoviImageCount() {
        return mRoviImageCount;
    }

    public void setRoviImageCount(int roviImageCount) {
        mRoviImageCount = roviImageCount;
    }

    public String getContentLink() {
        return mContentLink;
    }

    public void setContentLink(String contentLink) {
        mContentLink = contentLink;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(String playlistId) {
        mPlaylistId = playlistId;
    }

    public String getReportingKey() {
        return mReportingKey;
    }

    public void setReportingKey(String reportingKey) {
        mReportingKey = reportingKey;
    }

    public long getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(long ownerId) {
        mOwnerId = ownerId;
    }

    public String getSecurePlsStream() {
        return mSecurePlsStream;
    }

    public void setSecurePlsStream(String securePlsStream) {
        mSecurePlsStream = securePlsStream;
    }

    public String getStwStream() {
        return mStwStream;
    }

    public void setStwStream(String stwStream) {
        mStwStream = stwStream;
    }

    public String getSecureHlsStream() {
        return mSecureHlsStream;
    }

    public void setSecureHlsStream(String secureHlsStream) {
        mSecureHlsStream = secureHlsStream;
    }

    public String getFlvStream() {
        return mFlvStream;
    }

    public void setFlvStream(String flvStream) {
        mFlvStream = flvStream;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public void setInstagram(String instagram) {
        mInstagram = instagram;
    }

    public boolean isRecentlyPlayed() {
        return mbIsRecentlyPlayed;
    }

    /**
     * Only this setter and isRecentlyPlayed use this flag; toString ignores it.
     */
    public void setIsRecentlyPlayed(boolean bIsRecentlyPlayed) {
        mbIsRecentlyPlayed = bIsRecentlyPlayed;
    }

    public CustomRadioInfo getCustomRadioInfo() {
        return mCustomRadioInfo;
    }

    /**
     * Stored by reference, so the nested object is shared with the caller.
     */
    public void setCustomRadioInfo(CustomRadioInfo customRadioInfo) {
        mCustomRadioInfo = customRadioInfo;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, but numbers and booleans are not. A null
        // String prints as 'null', the same as the literal text "null". Arrays go through
        // Arrays.toString, which prints null for a null array and otherwise each element's
        // toString. For example, mLabel "Rock" and a null mGenres give mLabel='Rock' and
        // mGenres=null. mbIsRecentlyPlayed and mCustomRadioInfo are not printed.
        return "ForYou{" +
                "mCount=" + mCount +
                ", mContentId=" + mContentId +
                ", mLabel='" + mLabel + '\'' +
                ", mSubLabel='" + mSubLabel + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mSubType='" + mSubType + '\'' +
                ", mType='" + mType + '\'' +
                ", mSimilarArtistsName='" + mSimilarArtistsName + '\'' +
                ", mBand='" + mBand + '\'' +
                ", mCallLetters='" + mCallLetters + '\'' +
                ", mLogo='" + mLogo + '\'' +
                ", mFreq='" + mFreq + '\'' +
                ", mContentLink='" + mContentLink + '\'' +
                ", mPlaylistId='" + mPlaylistId + '\'' +
                ", mReportingKey='" + mReportingKey + '\'' +
                ", mOwnerId=" + mOwnerId +
                ", mSecureRtmpStream='" + mSecureRtmpStream + '\'' +
                ", mShoutcastStream='" + mShoutcastStream + '\'' +
                ", mHlsStream='" + mHlsStream + '\'' +
                ", mPlsStream='" + mPlsStream + '\'' +
                ", mSecurePlsStream='" + mSecurePlsStream + '\'' +
                ", mStwStream='" + mStwStream + '\'' +
                ", mSecureHlsStream='" + mSecureHlsStream + '\'' +
                ", mFlvStream='" + mFlvStream + '\'' +
                ", mSecureShoutcastStream='" + mSecureShoutcastStream + '\'' +
                ", mCId=" + mCId +
                ", mName='" + mName + '\'' +
                ", mResponseType='" + mResponseType + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mScore=" + mScore +
                ", mbIsActive=" + mbIsActive +
                ", mModified='" + mModified + '\'' +
                ", mEsid='" + mEsid + '\'' +
                ", mSiteId='" + mSiteId + '\'' +
                ", mFeed='" + mFeed + '\'' +
                ", mFormat='" + mFormat + '\'' +
                ", mProvider='" + mProvider + '\'' +
                ", mRds='" + mRds + '\'' +
                ", mWebsite='" + mWebsite + '\'' +
                ", mTwitter='" + mTwitter + '\'' +
                ", mFacebook='" + mFacebook + '\'' +
                ", mInstagram='" + mInstagram + '\'' +
                ", mGenres=" + Arrays.toString(mGenres) +
                ", mBasedOn=" + Arrays.toString(mBasedOn) +
                ", mBasedOnCount=" + mBasedOnCount +
                ", mContentImagePath='" + mContentImagePath + '\'' +
                ", mRoviImageCount=" + mRoviImageCount +
                ", mRoviImages=" + Arrays.toString(mRoviImages) +
                '}';
    }
}
