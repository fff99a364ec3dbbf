/*
 * Records whether a switch to another station is offered, along with the destination's name and
 * guide id.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * NowPlayingSwitch is a data member of NowPlayingDataSet
 * It will help in checking the switch to different station
 */
public class NowPlayingSwitch implements Serializable {

    /**
     * Keep unchanged so previously serialized copies still deserialize.
     */
    private static final long serialVersionUID = 3657137036797350341L;

    /**
     * Not checked against the destination fields, so it can be true while both stay null.
     */
    private boolean mbCanSwitch;

    private String mDestinationName;

    /**
     * Any string, or null, is stored as given.
     */
    private String mDestinationGuideId;

    public boolean isCanSwitch() {
        return mbCanSwitch;
    }

    public void setCanSwitch(boolean canSwitch) {
        mbCanSwitch = canSwitch;
    }

    public String getDestinationName() {
        return mDestinationName;
    }

    public void setDestinationName(String destinationName) {
        mDestinationName = destinationName;
    }

    public String getDestinationGuideId() {
        return mDestinationGuideId;
    }

    public void setDestinationGuideId(String destinationGuideId) {
        mDestinationGuideId = destinationGuideId;
    }

    @Override
    public String toString() {
        // Destination strings print quoted, and unset ones print as 'null'.
        return "NowPlayingSwitch{" +
                "mbCanSwitch=" + mbCanSwitch +
                ", mDestinationName='" + mDestinationName + '\'' +
                ", mDestinationGuideId='" + mDestinationGuideId + '\'' +
                '}';
    }
}
