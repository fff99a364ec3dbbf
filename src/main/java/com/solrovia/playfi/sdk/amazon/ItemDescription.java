package com.solrovia.playfi.sdk.amazon;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * Structure containing the metadata for an item of a browse list (or of a chunk).
 */
public class ItemDescription implements Serializable {
    //Label of the item.
    private String mItemLabel;

    //Navigation node summary of the item.
    private NavigationNodeSummary mNavigationNodeSummary;

    //Playable description of the item.
    private Playable mPlayable;

    //Image information of the item.
    private ImageInfo mImageInfo;

    //Image URL of the item.
    private String mImageUrl;

    //Subtitle of the item.
    private String mSubTitle;

    //Artist details of the item.
    private Artist mArtist;

    //Indicates if the item should be displayed de-emphasized in the list view.
    private boolean mbDeEmphasize;

    public String getItemLabel() {
        return mItemLabel;
    }

    public void setItemLabel(String mItemLabel) {
        this.mItemLabel = mItemLabel;
    }

    public NavigationNodeSummary getNavigationNodeSummary() {
        return mNavigationNodeSummary;
    }

    public void setNavigationNodeSummary(NavigationNodeSummary mNavigationNodeSummary) {
        this.mNavigationNodeSummary = mNavigationNodeSummary;
    }

    public Playable getPlayable() {
        return mPlayable;
    }

    public void setPlayable(Playable mPlayable) {
        this.mPlayable = mPlayable;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public void setImageInfo(ImageInfo mImageInfo) {
        this.mImageInfo = mImageInfo;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String mSubTitle) {
        this.mSubTitle = mSubTitle;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist mArtist) {
        this.mArtist = mArtist;
    }

    /**
     * False unless set. The is-prefix follows the bean form for a boolean property.
     */
    public boolean isDeEmphasize() {
        return mbDeEmphasize;
    }

    public void setDeEmphasize(boolean mbDeEmphasize) {
        this.mbDeEmphasize = mbDeEmphasize;
    }

    /**
     * Function to get artist name from Description
     *
     * @return artist name, otherwise, return Empty String
     */
    public String getArtistName() {
        // Returns the name only when an Artist is present and StringUtils.isNotEmpty accepts its name. Otherwise it
        // returns the empty string, so callers never get null from here.
        if(mArtist != null && StringUtils.isNotEmpty(mArtist.getArtistName())){
            return mArtist.getArtistName();
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Every nested object is expanded through its own toString, so the output grows with the
        // playable, image and artist detail.
        return "ItemDescription{" +
                "mItemLabel='" + mItemLabel + '\'' +
                ", mNavigationNodeSummary=" + mNavigationNodeSummary +
                ", mPlayable=" + mPlayable +
                ", mImageInfo=" + mImageInfo +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mSubTitle='" + mSubTitle + '\'' +
                ", mArtist=" + mArtist +
                ", mbDeEmphasize=" + mbDeEmphasize +
                '}';
    }
}
