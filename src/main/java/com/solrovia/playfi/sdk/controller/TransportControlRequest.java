package com.solrovia.playfi.sdk.controller;

/**
 * Transport control requests a speaker sends to the controller.
 */
public enum TransportControlRequest {
    TRANSPORT_CONTROL_PLAY_REQUEST,
    TRANSPORT_CONTROL_PAUSE_REQUEST,
    TRANSPORT_CONTROL_NEXT_REQUEST,
    TRANSPORT_CONTROL_PREVIOUS_REQUEST,
    TRANSPORT_CONTROL_SHUFFLE_TOGGLE_REQUEST,
    TRANSPORT_CONTROL_REPEAT_TOGGLE_REQUEST;

    /**
     * The request named by the value field of a request message, or null when it names none.
     */
    static TransportControlRequest fromString(String value) {
        if (value != null) {
            for (TransportControlRequest request : values()) {
                if (request.name().equals(value.trim())) {
                    return request;
                }
            }
        }
        return null;
    }
}
