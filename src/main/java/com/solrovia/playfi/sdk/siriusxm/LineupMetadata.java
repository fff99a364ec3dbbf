package com.solrovia.playfi.sdk.siriusxm;

/**
 * When the channel lineup was last changed.
 */
class LineupMetadata {

    private String lastModified;

    void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
