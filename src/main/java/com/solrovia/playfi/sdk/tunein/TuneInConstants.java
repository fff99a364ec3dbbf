package com.solrovia.playfi.sdk.tunein;

public class TuneInConstants {

    /**
     * TuneInController.browse passes this value on to fetchCommon.
     */
    public enum SectionType { BROWSE, BROWSE_RECENTS, MORE, PROFILE }

    public enum PlayableType{ PLAYABLE, }

    /**
     * NTP servers used for time synchronization (comma separated in playfi.tunein.ntp; empty: none,
     * the local clock is used).
     */
    static final String[] NTP_SERVERS = System.getProperty("playfi.tunein.ntp",
            "2.android.pool.ntp.org,0.us.pool.ntp.org,1.north-america.pool.ntp.org").isEmpty() ? new String[0]
            : System.getProperty("playfi.tunein.ntp",
            "2.android.pool.ntp.org,0.us.pool.ntp.org,1.north-america.pool.ntp.org").split(",");
}
