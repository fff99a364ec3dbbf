/*
 * Maps each iHeartRadio 'played from' source to the integer that getCode returns. The top-level
 * types come first, with codes 101 to 501 plus 798. After them come sub-types for live radio,
 * custom radio, custom talk and playlist collections.
 */
package com.solrovia.playfi.sdk.iheartradio;

/**
 * Class used for creating iHeartRadio 'played from' types codes.
 */
public enum PlayedFromType {
    PLAYED_FROM_TYPE_TRACK(101),
    PLAYED_FROM_TYPE_PREMIUM(201),
    PLAYED_FROM_TYPE_LIVE_RADIO(301),
    PLAYED_FROM_TYPE_CUSTOM_RADIO_ANON(401),
    PLAYED_FROM_TYPE_CUSTOM_TALK(501),
    PLAYED_FROM_TYPE_PLAYLIST_COLLECTION(798),

    // Live Radio sub types
    PLAYED_FROM_LR_LOCAL_RADIO(325),
    PLAYED_FROM_LR_TALK(326),
    PLAYED_FROM_LR_GENRE(327),
    PLAYED_FROM_LR_CITIES(328),
    /**
     * Within each sub-type group, the last two digits mark the source: 50 for search all, 71 for
     * you, 80 for skip, 98 for favourite stations and 99 for recent stations, as in 350, 371, 398
     * and 399 here.
     */
    PLAYED_FROM_LR_SEARCH_ALL(350),
    PLAYED_FROM_LR_SEARCH_LR(351),
    PLAYED_FROM_LR_SCAN(365),
    PLAYED_FROM_LR_FOR_YOU(371),
    PLAYED_FROM_LR_MY_STATION_FAV(398),
    PLAYED_FROM_LR_MY_STATION_RECENT(399),

    // Custom Radio sub types
    PLAYED_FROM_CR_SEARCH_ALL(150),
    PLAYED_FROM_CR_SEARCH_ARTIST(152),
    PLAYED_FROM_CR_SEARCH_SONG(153),
    PLAYED_FROM_CR_FOR_YOU(171),
    PLAYED_FROM_CR_SKIP(180),
    PLAYED_FROM_CR_MY_STATION_FAV(198),
    PLAYED_FROM_CR_MY_STATION_RECENT(199),

    // Custom Talk sub types
    PLAYED_FROM_CT_SEARCH_ALL(550),
    PLAYED_FROM_CT_SEARCH_SHOW(554),
    PLAYED_FROM_CT_FOR_YOU(571),
    PLAYED_FROM_CT_SKIP(580),
    PLAYED_FROM_CT_MY_STATION_FAV(598),
    PLAYED_FROM_CT_MY_STATION_RECENT(599),

    // Playlist Collection sub types
    PLAYED_FROM_PL_SEARCH_ALL(750),
    PLAYED_FROM_PL_SEARCH_PLAYLIST(7249),
    PLAYED_FROM_PL_FOR_YOU(771),
    PLAYED_FROM_PL_SKIP(780),
    PLAYED_FROM_PL_MY_STATION_FAV(798),
    PLAYED_FROM_PL_MY_STATION_RECENT(799);


    private int code;

    PlayedFromType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
