/*
 * Declares one no-argument callback, reloadIfStale, for implementers to provide.
 */
package com.solrovia.playfi.deezer.ui;

public interface Refreshable {
    void reloadIfStale();
}
