/*
 * Wraps one page of live stations with an errors array; both arrays start null.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A page of live stations.
 */
public class LiveStationDataSet implements Serializable {
    private static final long serialVersionUID = 156897695127241514L;

    private Error[] mErrors;
    private LiveStation[] mLiveStation;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public void setLiveStation(LiveStation[] liveStation) {
        mLiveStation = liveStation;
    }

    /**
     * Returns the array stored by setLiveStation; note the lowercase s in the getter name.
     */
    public LiveStation[] getLivestations() {
        return mLiveStation;
    }
}
