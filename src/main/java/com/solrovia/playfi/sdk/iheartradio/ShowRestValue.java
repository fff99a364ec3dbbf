package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds one talk show or talk theme entry. SearchSuperSet uses this type for both its talk show
 * and talk theme arrays, and each entry can carry its own errors and episodes.
 */
public class ShowRestValue implements Serializable {

    /** Show object's show count*/
    private int mShowRestValueCount;

    /** Show object's Id*/
    private int mId;

    /** Show object's Duration*/
    private int mDuration;

    /** Show object's GlobalRank*/
    private int mGlobalRank;

    /** Show object's score value*/
    private float mScore;

    /** Show object's Title*/
    private String mTitle;

    /** Show object's Subtitle*/
    private String mSubtitle;

    /** Show object's Description*/
    private String mDescription;

    /** Show object's url*/
    private String mUrl;

    /** Show object's ImagePath*/
    private String mImagePath;

    /** Show object's Slug*/
    private String mSlug;

    /** Show object's email*/
    private String mEmail;

    /** Show object's Phone*/
    private String mPhone;

    /** Show object's ImageUrl*/
    private String mImageUrl;

    /** Show object's Name*/
    private String mName;

    /**
     * Error object array.
     */
    private Error[] mErrors;

    /**
     * Episode object array.
     */
    private Episode[] mEpisodes;

    /**
     * Instantiates a new {@link ShowRestValue} object.
     */
    public ShowRestValue() {
        //do nothing
    }

    /**
     * @return {@link String} description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return {@link int} duration
     */
    public int getDuration() {
        // Stored as given; no unit conversion is done here.
        return mDuration;
    }

    /**
     * @param duration.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * @return {@link String} email
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email.
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * @return {@link Episode} []
     */
    public Episode[] getEpisodes() {
        // Returned as held, not copied; null until setEpisode is called.
        return mEpisodes;
    }

    /**
     * @param episodes.
     */
    public void setEpisode(Episode[] episodes) {
        // Named setEpisode, so JavaBeans introspection does not pair it with getEpisodes; callers
        // must use this exact name.
        this.mEpisodes = episodes;
    }

    /**
     * @return {@link Error} []
     */
    public Error[] getErrors() {
        return mErrors;
    }

    /**
     * @param errors.
     */
    public void setErrors(Error[] errors) {
        this.mErrors = errors;
    }

    /**
     * @return {@link int} globalRank
     */
    public int getGlobalRank() {
        return mGlobalRank;
    }

    /**
     * @param globalRank.
     */
    public void setGlobalRank(int globalRank) {
        mGlobalRank = globalRank;
    }

    /**
     * @return {@link int} Id
     */
    public int getId() {
        // 0 on a new object, so 0 cannot be told apart from an unset id.
        return mId;
    }

    /**
     * @param id.
     */
    public void setId(int id) {
        this.mId = id;
    }

    /**
     * @return {@link String} imagePath
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * @param imagePath.
     */
    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * @return {@link String} phone
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * @param phone.
     */
    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * @return {@link float} score
     */
    public float getScore() {
        // 0.0 on a new object until set.
        return mScore;
    }

    /**
     * @param score.
     */
    public void setScore(float score) {
        mScore = score;
    }

    /**
     * @return {@link int} show count
     */
    public int getShowRestValueCount() {
        // A count stored on the object itself, not the length of any array held here.
        return mShowRestValueCount;
    }

    /**
     * @param restValueCount.
     */
    public void setShowRestValueCount(int restValueCount) {
        mShowRestValueCount = restValueCount;
    }

    /**
     * @return {@link String} slug
     */
    public String getSlug() {
        return mSlug;
    }

    /**
     * @param slug.
     */
    public void setSlug(String slug) {
        mSlug = slug;
    }

    /**
     * @return {@link String} subtitle
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * @param subtitle.
     */
    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    /**
     * @return {@link String} title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return {@link String} url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @param url.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * @return {@link String} image url
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * @param imageUrl.
     */
    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * @return {@link String} name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name.
     */
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        // Prints every field including email and phone; errors and episodes go through
        // Arrays.toString, which prints "null" for unset arrays.
        return "ShowRestValue{" +
                "mShowRestValueCount=" + mShowRestValueCount +
                ", mId=" + mId +
                ", mDuration=" + mDuration +
                ", mGlobalRank=" + mGlobalRank +
                ", mScore=" + mScore +
                ", mTitle='" + mTitle + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mName='" + mName + '\'' +
                ", mErrors=" + Arrays.toString(mErrors) +
                ", mEpisodes=" + Arrays.toString(mEpisodes) +
                '}';
    }
}
