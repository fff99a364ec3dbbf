/*
 * Wraps the array of cities; null until setCities, and stored and returned as given, not copied.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The cities with live radio.
 */
public class CitiesDataSet implements Serializable {
    private static final long serialVersionUID = 3545087261848767119L;

    private City[] mCities;

    public City[] getCities() {
        return mCities;
    }

    public void setCities(City[] cities) {
        mCities = cities;
    }
}
