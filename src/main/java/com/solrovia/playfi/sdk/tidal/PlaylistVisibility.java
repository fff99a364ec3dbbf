package com.solrovia.playfi.sdk.tidal;

/**
 * The playlist visibility sort
 */

public enum PlaylistVisibility {
    /**
     * Sent as an ordinal (ALL 0, PUBLIC 1, PRIVATE 2), so keep this order.
     */
    ALL,
    PUBLIC,
    PRIVATE;
}
