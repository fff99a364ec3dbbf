/*
 * Serializable holder for one station entry: an int id, four descriptive strings and a nested
 * PopularStreamContent holding stream addresses. Fields start as 0 or null and change only through
 * the setters. toString prints every field, including the nested object's own text.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape. Adding or
 * removing fields makes older serialized copies unreadable.
 */
public class PopularOnStations implements Serializable
{
    private int mStationId;
    private String mStationName;
    private String mDescription;
    private String mImage;
    private String mCallLetters;
    /**
     * Serializing this object also serializes the nested one, which works because
     * PopularStreamContent is Serializable as well.
     */
    private PopularStreamContent mPopularStreamContent;

    public int getStationId()
    {
        return mStationId;
    }

    public void setStationId(int aStationId)
    {
        this.mStationId = aStationId;
    }

    public String getStationName()
    {
        return mStationName;
    }

    public void setStationName(String aStationName)
    {
        this.mStationName = aStationName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String aDescription)
    {
        this.mDescription = aDescription;
    }

    public String getImage()
    {
        return mImage;
    }

    public void setImage(String aImage)
    {
        this.mImage = aImage;
    }

    public String getCallLetters()
    {
        return mCallLetters;
    }

    public void setCallLetters(String aCallLetters)
    {
        this.mCallLetters = aCallLetters;
    }

    public PopularStreamContent getPopularStreamContent()
    {
        return mPopularStreamContent;
    }

    public void setPopularStreamContent(PopularStreamContent aPopularStreamContent)
    {
        this.mPopularStreamContent = aPopularStreamContent;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("PopularOnStations{");
        sb.append("mStationId=").append(mStationId);
        sb.append(", mStationName='").append(mStationName).append('\'');
        sb.append(", mDescription='").append(mDescription).append('\'');
        sb.append(", mImage='").append(mImage).append('\'');
        sb.append(", mCallLetters='").append(mCallLetters).append('\'');
        // The nested object is appended through its own toString, or as null when it isn't set.
        sb.append(", mPopularStreamContent=").append(mPopularStreamContent);
        sb.append('}');
        return sb.toString();
    }
}
