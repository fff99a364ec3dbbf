/*
 * Lists album image sizes; NAME is the only constant.
 */
package com.solrovia.playfi.sdk.tidal;

public enum AlbumImageSize {
    NAME
}
