package com.solrovia.playfi.sdk.controller;

/**
 * Both callbacks must be implemented; the interface declares no default methods.
 */
@Deprecated
public interface ControllerListener3 {

    /**
     * Delivers a message from the PlayFi Controller.
     *
     * @param message the message.
     */
    void onMessage(String message);

    /**
     * Notifies of an error.
     *
     * @param error the Throwable error object with details
     */
    void onError(Throwable error);

}
