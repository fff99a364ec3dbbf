/*
 * Groups the enum types shared by the speaker classes. SpeakerInfo maps announce strings onto
 * NetworkType, StereoChannel and DeviceRole, and derives PairingState from its own fields.
 */
package com.solrovia.playfi.sdk.controller;

/**
 * A class that contains enums related to speakers. 
 *
 */
public class SpeakerEnums
{
    public enum ErrorType
    {
        NO_ERROR,
        NO_INTERNET_CONNECTION,
        PLAYFI_PLAYBACK_ERROR
    }

    @Deprecated public enum SpeakerModel
    {
        SOLROVIA,
        WREN,
        DTS,
        POLK_OMNI,
        DEFINITIVE,
        MARTIN_LOGAN,
        PARADIGM,
        ANTHEM,
        MCINTOSH,
        KLIPSCH,
        DISH,
        ONKYO,
        PIONEER,
        INTEGRA,
        THIEL,
        SONUS_FABER,
        ROTEL,
        ARCAM,
        ACE,
        SOLROVIA_TEST,
        UNKNOWN
    }

    @Deprecated public enum NetworkType
    {
        WIRED,
        WIRELESS_2_4_G,
        WIRELESS_5_G,
        OTHER_NETWORK_TYPE;


        /**
         * This field lives on the enum constant itself, so one setDetails call is seen by every
         * holder of that constant, whichever speaker it came from.
         */
        private String details;

        public String getDetails()
        {
            return details;
        }

        public void setDetails(String networkDetailsString)
        {
            details = networkDetailsString;
        }
    }

    public enum DeviceRole
    {
        SPEAKER,
        RECEIVER;
    }

    public enum PairingState
    {
        AVAILABLE_TO_PAIR_OR_LINK,
        LINKED_TO_OTHER_DEVICE,
        PAIRED_TO_OTHER_DEVICE,
        CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE,
        CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE,
        AUXILIARY_INPUT_IS_CONNECTED_TO_SPEAKER
    }

    /**
     * SpeakerInfo picks STEREO_LEFT for the exact setting "l", STEREO_RIGHT for "r", and STEREO
     * for anything else.
     */
    public enum StereoChannel
    {
        STEREO,
        STEREO_LEFT,
        STEREO_RIGHT
    }

    public enum ZoneLayout
    {
        ZONE_0,
        ZONE_1,
        ZONE_2,
        ZONE_3,
        REDISTRIBUTION_ZONE,
        REAR_CHANNEL_ZONE
    }
}
