/*
 * Holds one keyword entry as mutable state: an int id and count, a content type and content id,
 * one URL each for Android, iPhone and the web, and a name, description and image URL. Each field
 * is written by its setter and read by its getter. There is no constructor and no validation, so
 * unset fields stay null or zero.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class Keywords implements Serializable {
    private int mId;
    private int mKeywordsCount;
    private String mContentType;
    /**
     * Held as a String here, whereas ForYou keeps its content id as a long, so comparing the two
     * needs a conversion.
     */
    private String mContentId;
    private String mAndroidUrl;
    private String mIphoneUrl;
    private String mWebUrl;
    private String mName;
    private String mDescription;
    private String mImageUrl;

    public int getKeywordsCount() {
        return mKeywordsCount;
    }

    /**
     * Each setter's parameter has the same name as its field, so the this. prefix is what writes
     * the field. Without it, the parameter would just be assigned to itself and the field would
     * never change.
     */
    public void setKeywordsCount(int mKeywordsCount) {
        this.mKeywordsCount = mKeywordsCount;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String mContentType) {
        this.mContentType = mContentType;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String mContentId) {
        this.mContentId = mContentId;
    }

    public String getAndroidUrl() {
        return mAndroidUrl;
    }

    public void setAndroidUrl(String mAndroidUrl) {
        this.mAndroidUrl = mAndroidUrl;
    }

    public String getIphoneUrl() {
        return mIphoneUrl;
    }

    public void setIphoneUrl(String mIphoneUrl) {
        this.mIphoneUrl = mIphoneUrl;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setWebUrl(String mWebUrl) {
        this.mWebUrl = mWebUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    @Override
    public String toString() {
        // Each String is quoted, so a null prints as 'null'; the two ints print bare.
        return "Keywords{" +
                "mId=" + mId +
                ", mKeywordsCount=" + mKeywordsCount +
                ", mContentType='" + mContentType + '\'' +
                ", mContentId='" + mContentId + '\'' +
                ", mAndroidUrl='" + mAndroidUrl + '\'' +
                ", mIphoneUrl='" + mIphoneUrl + '\'' +
                ", mWebUrl='" + mWebUrl + '\'' +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                '}';
    }
}
