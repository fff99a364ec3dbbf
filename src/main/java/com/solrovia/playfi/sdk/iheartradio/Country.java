/*
 * Holds a country's id, name and abbreviation, each a string that starts null and is set and read
 * through plain accessors with no checks. Being Serializable lets it travel inside a State, which
 * keeps one as its country.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A country.
 */
public class Country implements Serializable {
    private static final long serialVersionUID = -73590449004213393L;

    private String mCountryId;
    private String mName;
    private String mAbbreviation;

    public String getCountryId() {
        return mCountryId;
    }

    public void setCountryId(String countryId) {
        mCountryId = countryId;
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
}
