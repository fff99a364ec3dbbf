/*
 * Describes one market: a numeric market id, plus a city and its state given as ids, names and an
 * abbreviation. Instances are kept as an array inside LiveStation, and nothing here checks that
 * the city and state strings agree with each other.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A radio market: a city and its state.
 */
public class MarketDataSet implements Serializable {
    private static final long serialVersionUID = 3634117730214985102L;

    /**
     * The market id is a primitive int reading 0 when unset, while the city and state ids are
     * strings reading null.
     */
    private int mMarketId;
    private String mCityId;
    private String mCity;
    private String mStateId;
    private String mStateName;
    private String mStateAbbreviation;

    public int getMarketId() {
        return mMarketId;
    }

    public void setMarketId(int marketId) {
        mMarketId = marketId;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getStateId() {
        return mStateId;
    }

    public void setStateId(String stateId) {
        mStateId = stateId;
    }

    public String getStateName() {
        return mStateName;
    }

    public void setStateName(String stateName) {
        mStateName = stateName;
    }

    public String getStateAbbreviation() {
        return mStateAbbreviation;
    }

    public void setStateAbbreviation(String stateAbbreviation) {
        mStateAbbreviation = stateAbbreviation;
    }
}
