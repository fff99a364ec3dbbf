/*
 * City record of string id, display name, abbreviation and its State, each null until its setter
 * runs. The State is held by reference, so changes made to that object show through getStateInfo.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A city with live radio and the state it is in.
 */
public class City implements Serializable {
    private static final long serialVersionUID = -3534414814102693224L;

    private String mCityId;
    private String mName;
    private String mAbbreviation;
    private State mStateInfo;

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        mAbbreviation = abbreviation;
    }

    public State getStateInfo() {
        return mStateInfo;
    }

    public void setStateInfo(State stateInfo) {
        mStateInfo = stateInfo;
    }
}
