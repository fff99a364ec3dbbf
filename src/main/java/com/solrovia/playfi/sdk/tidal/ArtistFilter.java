/*
 * Lists artist filters; NAME is the only constant.
 */
package com.solrovia.playfi.sdk.tidal;

public enum ArtistFilter {
    NAME
}
