/*
 * Holds one market entry in a Serializable bean: int ids for country, city and state, text names
 * for the same places, a sort position and two flags. Each accessor reads or writes its own field
 * only, so ids and names are not tied together.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class ContentMarket implements Serializable {
    private int mSortIndex;
    private int mCountryId;
    private int mCityId;
    private int mStateId;
    private String mName;
    /**
     * Unlike the int city, state and country ids, the market id is a String. It can hold any text
     * and keeps leading zeros, and reading it as a number needs a parse that throws
     * NumberFormatException on non-digits.
     */
    private String mMarketId;
    private String mCity;
    private String mStateAbbreviation;
    private String mCountry;
    /**
     * Both flags default to false. Nothing here keeps only one market marked primary across an
     * array of entries.
     */
    private boolean mbPrimary;
    private boolean mbOrigin;

    public int getSortIndex() {
        return mSortIndex;
    }

    public void setSortIndex(int sortIndex) {
        mSortIndex = sortIndex;
    }

    public int getCountryId() {
        return mCountryId;
    }

    public void setCountryId(int countryId) {
        mCountryId = countryId;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setCityId(int cityId) {
        mCityId = cityId;
    }

    public int getStateId() {
        return mStateId;
    }

    public void setStateId(int stateId) {
        mStateId = stateId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMarketId() {
        return mMarketId;
    }

    public void setMarketId(String marketId) {
        mMarketId = marketId;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getStateAbbreviation() {
        return mStateAbbreviation;
    }

    public void setStateAbbreviation(String stateAbbreviation) {
        mStateAbbreviation = stateAbbreviation;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public boolean isPrimary() {
        return mbPrimary;
    }

    public void setPrimary(boolean primary) {
        mbPrimary = primary;
    }

    public boolean isOrigin() {
        return mbOrigin;
    }

    public void setOrigin(boolean origin) {
        mbOrigin = origin;
    }

    @Override
    public String toString() {
        // The two flags are labelled mPrimary and mOrigin in the output rather than mbPrimary and
        // mbOrigin, so a search of the text for the field names finds nothing.
        return "ContentMarket{" +
                "mSortIndex=" + mSortIndex +
                ", mCountryId=" + mCountryId +
                ", mCityId=" + mCityId +
                ", mStateId=" + mStateId +
                ", mName='" + mName + '\'' +
                ", mMarketId='" + mMarketId + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mStateAbbreviation='" + mStateAbbreviation + '\'' +
                ", mCountry='" + mCountry + '\'' +
                ", mPrimary=" + mbPrimary +
                ", mOrigin=" + mbOrigin +
                '}';
    }
}
