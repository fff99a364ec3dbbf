package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * One page of a list: the items and the offset of the first.
 */
public class RhapsodyStationResultSet implements Serializable {
    private int offset;
    private RhapsodyStation[] stations = new RhapsodyStation[0];

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public RhapsodyStation[] getStations() {
        return stations;
    }

    public void setStations(RhapsodyStation[] stations) {
        this.stations = stations;
    }
}
