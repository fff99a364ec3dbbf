package com.solrovia.playfi.sdk.controller;

/**
 * Why a zone lost its connection.
 */
public enum RequestResult {
    PRIMARY_PLAYFI_DEVICE_LOST,
    WIFI_LOST_OR_ACCESS_POINT_CHANGED
}
