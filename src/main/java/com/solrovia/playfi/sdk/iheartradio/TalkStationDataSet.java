/*
 * Wraps one answer holding an errors array and an array of talk stations; both start null and the
 * getters return the stored arrays themselves.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Talk stations (podcasts) and their episodes.
 */
public class TalkStationDataSet implements Serializable {
    private static final long serialVersionUID = -283173826656020989L;

    private Error[] mErrors;
    private TalkStation[] mTalkStations;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public TalkStation[] getTalkStations() {
        return mTalkStations;
    }

    public void setTalkStations(TalkStation[] talkStations) {
        mTalkStations = talkStations;
    }
}
