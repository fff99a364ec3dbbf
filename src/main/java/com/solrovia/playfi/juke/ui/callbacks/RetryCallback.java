/*
 * Declares one no-argument method for a listener to run when a retry is requested.
 */
package com.solrovia.playfi.juke.ui.callbacks;

public interface RetryCallback {

    void onRetry();
}
