package com.solrovia.playfi.sdk.controller;

/**
 * States of the controller.
 */
public class PlayFiStates {

    public enum DiscoveryState {
        SEARCHING_FOR_PLAYFI_DEVICES_STATE,
        PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE,
        ATTEMPTING_TO_PAIR_STATE,
        PAIRED_NOT_STREAMING_STATE,
        PAIRED_CURRENTLY_STREAMING_STATE,
        PAIRED_STREAMING_PAUSED_STATE,
        ZONE_NOT_PAIRED
    }

    public enum VolumeMode {
        MAXIMUM
    }

    /**
     * How the zone volume is spread over its speakers; null unless a mode has been set.
     */
    public static volatile VolumeMode volumeMode;
}
