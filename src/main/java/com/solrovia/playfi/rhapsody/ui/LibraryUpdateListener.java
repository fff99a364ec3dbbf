package com.solrovia.playfi.rhapsody.ui;

/**
 * View objects that implement this interface can be notified of changes to user library
 */
public interface LibraryUpdateListener {
    /**
     * Called after the user library changes. Each implementation decides whether it needs to
     * reload.
     */
    void onLibraryUpdated();
}
