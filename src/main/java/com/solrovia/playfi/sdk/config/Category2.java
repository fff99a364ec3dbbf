/*
 * An immutable pair of a category name and its stations, built by PandoraApi.fetchCategories. The
 * stations array is stored and returned as given, so the caller shares it.
 */
package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * A genre category: its name and its genre stations.
 */
public class Category2 implements Serializable {

    private final String name;
    private final PandoraPlaylist[] stations;

    public Category2(String name, PandoraPlaylist[] stations) {
        this.name = name;
        this.stations = stations;
    }

    public String getName() {
        return name;
    }

    public PandoraPlaylist[] getStations() {
        return stations;
    }
}
