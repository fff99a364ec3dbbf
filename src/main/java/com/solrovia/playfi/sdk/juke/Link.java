package com.solrovia.playfi.sdk.juke;

import java.io.Serializable;

/**
 * A link of a Juke resource: its relation and address (an address template among the link
 * templates).
 */
public class Link implements Serializable {

    private String mHref;

    private String mRel;

    public String getHref() {
        return mHref;
    }

    public void setHref(String mHref) {
        this.mHref = mHref;
    }

    public String getRel() {
        return mRel;
    }

    public void setRel(String mRel) {
        this.mRel = mRel;
    }

    @Override
    public String toString() {
        return "Link{mRel='" + mRel + "', mHref='" + mHref + "'}";
    }
}
