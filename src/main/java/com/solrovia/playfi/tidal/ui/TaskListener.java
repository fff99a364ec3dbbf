/*
 * Declares a single callback, onFinished, which takes no arguments and returns nothing.
 */
package com.solrovia.playfi.tidal.ui;

public interface TaskListener {
    void onFinished();
}
