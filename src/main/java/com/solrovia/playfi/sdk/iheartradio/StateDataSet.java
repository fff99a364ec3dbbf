/*
 * Holds a single array of states, each with its own country; there is no errors field here.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The states with live radio.
 */
public class StateDataSet implements Serializable {
    private static final long serialVersionUID = -390235934921362594L;

    private State[] mStateInfo;

    public State[] getStateInfo() {
        return mStateInfo;
    }

    public void setStateInfo(State[] stateInfo) {
        mStateInfo = stateInfo;
    }
}
