package com.solrovia.playfi.sdk.controller;

import java.util.List;

/**
 * Listener of the rear channel setups the controller knows.
 */
public interface DeviceListener {

    void onSetupsAdded(List<RearInfo> setups);

    void onSetupsUpdated(List<RearInfo> setups);

    void onSetupsRemoved(List<RearInfo> setups);

    /**
     * Called with the whole list of setups whenever it changed.
     */
    void onSetupsChanged(List<RearInfo> setups);
}
