/*
 * Wraps one answer holding an errors array and an array of live radio stations, each of which
 * carries its own tracks array. Both arrays start null and are handed back as the same references
 * that were set.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Live radio stations with their recent tracks.
 */
public class LiveRadioDataSet implements Serializable {
    private static final long serialVersionUID = 1381964886384069112L;

    private Error[] mErrors;
    private LiveRadioStation[] mLiveRadioStations;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public LiveRadioStation[] getLiveRadioStations() {
        return mLiveRadioStations;
    }

    public void setLiveRadioStations(LiveRadioStation[] liveRadioStations) {
        mLiveRadioStations = liveRadioStations;
    }
}
