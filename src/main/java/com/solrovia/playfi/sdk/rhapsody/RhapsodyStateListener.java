/*
 * No-argument callback that RhapsodyService.setListener passes to the core.
 */
package com.solrovia.playfi.sdk.rhapsody;

public interface RhapsodyStateListener {
    void onStateChanged();
}
