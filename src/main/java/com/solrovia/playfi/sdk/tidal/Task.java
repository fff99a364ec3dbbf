package com.solrovia.playfi.sdk.tidal;

/**
 * A task that can be run
 */

public interface Task {
    /**
     * Takes no arguments and returns nothing; any result must go through the implementing object.
     */
    void run();
}
