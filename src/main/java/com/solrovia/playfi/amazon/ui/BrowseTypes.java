package com.solrovia.playfi.amazon.ui;

/**
 * Kinds of Amazon browse screens.
 */
public final class BrowseTypes {

    private BrowseTypes() {
    }

    /** A node lists items; a playlist also plays as a whole and shows its header. */
    public enum BrowseType {
        NODE,
        PLAYLIST
    }
}
