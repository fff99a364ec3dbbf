/*
 * Carries one saved search's term and type as a serializable pair of strings; neither setter
 * rejects null.
 */
package com.solrovia.playfi.sdk.juke;

import java.io.Serializable;

/**
 * A search of the search history.
 */
public class JukeSearchTerm implements Serializable {

    private String mSearchTerm;

    /**
     * Free text; nothing here limits it to a fixed set of values.
     */
    private String mSearchType;

    public String getSearchTerm() {
        return mSearchTerm;
    }

    public void setSearchTerm(String mSearchTerm) {
        this.mSearchTerm = mSearchTerm;
    }

    public String getSearchType() {
        return mSearchType;
    }

    public void setSearchType(String mSearchType) {
        this.mSearchType = mSearchType;
    }
}
