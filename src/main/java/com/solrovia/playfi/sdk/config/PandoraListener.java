package com.solrovia.playfi.sdk.config;

/**
 * Told when the Pandora session's state was reset.
 */
public interface PandoraListener {
    void onUpdate();
}
