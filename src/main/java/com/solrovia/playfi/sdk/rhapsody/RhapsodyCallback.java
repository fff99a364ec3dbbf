package com.solrovia.playfi.sdk.rhapsody;

/**
 * Told when the Rhapsody session is reset (log out), so the screens drop what they hold.
 */
public interface RhapsodyCallback {
    void onRhapsodyReset();
}
