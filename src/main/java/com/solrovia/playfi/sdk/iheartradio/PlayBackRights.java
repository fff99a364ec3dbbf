/*
 * Holds one boolean, read by isOnDemand and written by setOnDemand, which is false until set;
 * toString prints it.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class PlayBackRights implements Serializable{
    private boolean mbOnDemand;

    public boolean isOnDemand() {
        return mbOnDemand;
    }

    public void setOnDemand(boolean mbOnDemand) {
        this.mbOnDemand = mbOnDemand;
    }

    @Override
    public String toString() {
        return "PlayBackRights{" +
                "mbOnDemand=" + mbOnDemand +
                '}';
    }
}
