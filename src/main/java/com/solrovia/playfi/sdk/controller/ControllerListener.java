package com.solrovia.playfi.sdk.controller;

/**
 * Listener of the service groups (see {@link SpeakerGroup}).
 */
public interface ControllerListener {

    /**
     * Called when the service groups of a service have changed.
     *
     * @param serviceType the service whose groups changed
     */
    void onServiceGroupChanged(SpeakerGroup.ServiceType serviceType);
}
