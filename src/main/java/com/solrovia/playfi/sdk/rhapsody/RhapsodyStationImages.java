package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * A station's art in its sizes.
 */
public class RhapsodyStationImages implements Serializable {
    private String medium;

    public String getMedium() {
        return medium;
    }
}
