package com.solrovia.playfi.sdk.siriusxm;

/**
 * Constants of the SiriusXM API and its playback reporting.
 */
public class ApiConstants {

    /** Where a cut's remaining time lies against the playhead. */
    public enum RemainingState {
        REMAINING_TIME_IN_RANGE,
        REMAINING_TIME_IS_NEGATIVE,
        REMAINING_TIME_IS_POSITIVE
    }

    /** LIVE plays at the live point; NON_LIVE behind it. */
    public enum StreamType {
        LIVE,
        NON_LIVE
    }

    /** The configuration environments: production, or pre-production (bypass testing). */
    public enum HeaderKey {
        CONFIG_PROD("config_1"),
        CONFIG_PPROD("config_2");

        private final String value;

        HeaderKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The login steps reported to a LoginCallback. */
    public enum AuthProgress {
        Checking_Credentials,
        Performing_Initial_Authentication,
        Performing_Complete_Authentication,
        Performing_Registration_Authentication,
        Starting_SiriusXM
    }

    public enum PlaybackStage {
        START,
        STOP
    }

    public enum AuthStep {
        INITIATE,
        COMPLETE
    }

    public enum PlaybackAction {
        PLAY
    }

    public enum ShowQueryType {
        FEATURED_SHOW,
        FEATURED_SHOW_NOW_PLAYING,
        SHOWS_BY_CATEGORY,
        SHOWS_BY_CHANNEL
    }

    public enum PlayedStatus {
        NEVER_PLAYED,
        PARTIALLY_PLAYED,
        FULLY_PLAYED
    }

    public enum PresetAction {
        ADD_USER_PRESETS,
        DELETE_USER_PRESETS
    }
}
