/*
 * Holds the state list and the city list of a location load together in one Serializable object,
 * so both can be passed on as a unit.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import com.solrovia.playfi.sdk.iheartradio.CitiesDataSet;
import com.solrovia.playfi.sdk.iheartradio.StateDataSet;

import java.io.Serializable;

/**
 * The states and cities Browse by Location lists, as its load passes them on.
 */
public class LocationResults implements Serializable {
    /**
     * An explicit serial version, so serialized copies don't rely on one computed from the class.
     */
    private static final long serialVersionUID = 2516374193310428867L;

    /**
     * Both fields are null until set, and both types must be Serializable for this object to be
     * written.
     */
    private StateDataSet stateDataSet;
    private CitiesDataSet citiesDataSet;

    public StateDataSet getStateDataSet() {
        return stateDataSet;
    }

    public void setStateDataSet(StateDataSet stateDataSet) {
        this.stateDataSet = stateDataSet;
    }

    public void setCitiesDataSet(CitiesDataSet citiesDataSet) {
        this.citiesDataSet = citiesDataSet;
    }
}
