/*
 * Declares one no-argument method for a listener to run on completion.
 */
package com.solrovia.playfi.juke.ui.callbacks;

public interface CompleteCallback {

    void onComplete();
}
