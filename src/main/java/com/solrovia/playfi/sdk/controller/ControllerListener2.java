package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the controller's events.
 */
public interface ControllerListener2 {

    /**
     * Called when the controller reports an event.
     *
     * @param event the event
     * @param message the text that goes with it (device id, device name ...), or null
     * @param zone the zone the event concerns
     */
    void onControllerEvent(ControllerEvent event, String message, SpeakerEnums.ZoneLayout zone);
}
