package com.solrovia.playfi.sdk.vtuner;

/**
 * Callback registered through {@link VtunerFacade#registerCallback(Callback)}
 */
public interface Callback {

    /**
     * Takes no arguments, so completion carries no result or error.
     */
    void onComplete();
}
