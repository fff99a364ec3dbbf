/*
 * A single-method callback that LibraryManager.registerCallback passes to the shared core.
 */
package com.solrovia.playfi.sdk.playback;

public interface UpdateListener {
    void onChanged();
}
