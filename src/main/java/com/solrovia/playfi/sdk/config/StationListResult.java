package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * A list of stations: the user's, a search's or a genre's.
 */
public class StationListResult implements Serializable {

    private PandoraPlaylist[] stations;

    public PandoraPlaylist[] getStations() {
        return stations;
    }

    public void setStations(PandoraPlaylist[] stations) {
        this.stations = stations;
    }
}
