/*
 * Two playlist ordering keys, by name or by date, passed to playlist queries.
 */
package com.solrovia.playfi.sdk.tidal;

public enum SearchOrder {
    NAME, DATE,
}
