/*
 * Wraps the matches array of one search answer; each match carries its own links.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * The matches of a search.
 */
public class SearchDataSet extends JukeResource {

    private Search[] mMatches;

    public Search[] getMatches() {
        return mMatches;
    }

    public void setMatches(Search[] mMatches) {
        this.mMatches = mMatches;
    }
}
