/*
 * Pairs a browse's page with its BrowseResult outcome; both start null and are set separately, so
 * either can be null when read.
 */
package com.solrovia.playfi.sdk.dlna;

import java.io.Serializable;

/**
 * A browse's answer: the page it returned and the outcome.
 */
public class BrowseContentSuperSet implements Serializable {

    private BrowseResponse browseResponse;
    /**
     * Holds a BrowseResult of any kind, SUCCESS included, not only failures.
     */
    private BrowseResult responseError;

    public BrowseResponse getBrowseResponse() {
        return browseResponse;
    }

    public void setBrowseResponse(BrowseResponse browseResponse) {
        this.browseResponse = browseResponse;
    }

    public BrowseResult getResponseError() {
        return responseError;
    }

    public void setResponseError(BrowseResult responseError) {
        this.responseError = responseError;
    }
}
