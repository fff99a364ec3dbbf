package com.solrovia.playfi.sdk.tidal;

/**
 * Default constants for various results
 */
public class Defaults {

    // the number of items to fetch per request
    public static int DEFAULT_LIMIT = 20; // default item per request

}
