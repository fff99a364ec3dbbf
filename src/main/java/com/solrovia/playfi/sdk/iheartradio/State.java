/*
 * Describes one state by string id, name and abbreviation, and nests the Country it belongs to.
 * StateDataSet keeps an array of these, so a list of states also carries each state's country.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A state and its country.
 */
public class State implements Serializable {
    private static final long serialVersionUID = -2970514741088474721L;

    private String mStateId;
    private String mStateName;
    private String mStateAbbreviation;
    /**
     * Held by reference; the getter returns the same Country object that was set.
     */
    private Country mCountry;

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

    public Country getCountry() {
        return mCountry;
    }

    public void setCountry(Country country) {
        mCountry = country;
    }
}
