/*
 * Holds the title and subtitle of an answer's heading, with a toString for logging.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * The title and subtitle heading a browse, profile or now-playing answer.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 3293568395102626736L;

    private String mTitle;
    private String mSubtitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    /**
     * Prints both fields raw, so a missing one shows as null, e.g. Header{mTitle=Jazz,
     * mSubtitle=null}.
     */
    @Override
    public String toString() {
        return "Header{" +
                "mTitle=" + mTitle +
                ", mSubtitle=" + mSubtitle +
                '}';
    }
}
