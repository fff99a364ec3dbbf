package com.solrovia.playfi.tunein.callback;

/**
 * Callback notified when a {@link com.solrovia.playfi.tunein.loader.StationLoadTask} has finished.
 */
public interface TaskCompleteListener {

    /**
     * Called once on the main thread, after the result broadcast, whether the load succeeded or
     * failed.
     */
    void onComplete();
}
