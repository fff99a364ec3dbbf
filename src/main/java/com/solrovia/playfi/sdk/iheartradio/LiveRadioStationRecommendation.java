package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The stations recommended after a live station (ids).
 */
public class LiveRadioStationRecommendation implements Serializable {
    private static final long serialVersionUID = -1985984868207389591L;

    private Integer[] mLiveRadioStationRecs;

    public Integer[] getLiveRadioStationRecs() {
        return mLiveRadioStationRecs;
    }
}
