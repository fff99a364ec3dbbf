package com.solrovia.playfi.sdk.iheartradio;

/**
 * iHeartRadio callback listener
 */

public interface Callback {

    /**
     * On completion
     */
    public void onComplete();
}
