/*
 * Declares one no-argument method for a listener to run on cancellation.
 */
package com.solrovia.playfi.juke.ui.callbacks;

public interface CancelCallback {

    void onCancel();
}
