package com.solrovia.playfi.sdk.vtuner;

/**
 * Holder of the station status enumerations
 */
public class StationStatus {

    /**
     * An enumeration for determining whether a station is able to be played or not
     */
    public enum Playability {

        /**
         * PLAYABLE is the only value defined.
         */
        PLAYABLE
    }
}
