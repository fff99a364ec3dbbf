/*
 * A mutable bean holding one playlist's data: a track count, two arrays of Link, identifier and
 * text fields, timestamps and an entity tag kept as strings, and an array of Track. Every setter
 * stores exactly what it is given and every getter returns the stored value, except getName, which
 * unescapes HTML entities on the way out.
 */
package com.solrovia.playfi.sdk.juke;

import java.io.Serializable;
import java.util.Arrays;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Java serialization writes the arrays along with the rest, so a non-null mLinks, mLinkTemplates
 * or mTracks needs elements whose classes are also serializable, or writing fails with
 * NotSerializableException.
 */
public class Playlist implements Serializable {

    /**
     * Kept apart from mTracks: neither setter updates the other, so this count need not equal
     * mTracks.length.
     */
    private int mNumberOfTracks;

    /**
     * Arrays are held by reference: setLinks keeps the caller's array and getLinks returns that
     * same array, so element changes on either side show up here.
     */
    private Link[] mLinks;

    private Link[] mLinkTemplates;

    private String mPlaylistId;

    private String mName;

    private String mDescription;

    private String mVisibility;

    /**
     * Held as plain strings with no parsing or checks, so any text, including null, is accepted.
     */
    private String mCreatedAt;

    private String mLastModified;

    private String mETag;

    private Track[] mTracks;

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public void setNumberOfTracks(int mNumberOfTracks) {
        this.mNumberOfTracks = mNumberOfTracks;
    }

    public Link[] getLinks() {
        return mLinks;
    }

    public void setLinks(Link[] mLinks) {
        this.mLinks = mLinks;
    }

    public Link[] getLinkTemplates() {
        return mLinkTemplates;
    }

    public void setLinkTemplates(Link[] mLinkTemplates) {
        this.mLinkTemplates = mLinkTemplates;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(String mPlaylistId) {
        this.mPlaylistId = mPlaylistId;
    }

    public String getName() {
        // Unlike the other getters, this returns the stored name passed through StringEscapeUtils.unescapeHtml4, so it
        // may differ from the value given to setName. toString prints the raw field.
        return StringEscapeUtils.unescapeHtml4(mName);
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

    public String getVisibility() {
        return mVisibility;
    }

    public void setVisibility(String mVisibility) {
        this.mVisibility = mVisibility;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setLastModified(String mLastModified) {
        this.mLastModified = mLastModified;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] mTracks) {
        this.mTracks = mTracks;
    }

    public String getETag() {
        return mETag;
    }

    public void setETag(String mETag) {
        this.mETag = mETag;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array and calls toString on each element, so
        // the Link and Track output comes from those classes.
        return "Playlist{" +
                "mNumberOfTracks=" + mNumberOfTracks +
                ", mLinks=" + Arrays.toString(mLinks) +
                ", mLinkTemplates=" + Arrays.toString(mLinkTemplates) +
                ", mPlaylistId='" + mPlaylistId + '\'' +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mVisibility='" + mVisibility + '\'' +
                ", mCreatedAt='" + mCreatedAt + '\'' +
                ", mLastModified='" + mLastModified + '\'' +
                ", mETag='" + mETag + '\'' +
                ", mTracks=" + Arrays.toString(mTracks) +
                '}';
    }
}
