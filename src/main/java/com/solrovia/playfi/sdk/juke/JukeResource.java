package com.solrovia.playfi.sdk.juke;

import java.io.Serializable;

/**
 * What every Juke resource has: its links, link templates and the ETag of its answer.
 */
public abstract class JukeResource implements Serializable {

    private Link[] mLinks;

    private Link[] mLinkTemplates;

    private String mETag;

    public Link[] getLinks() {
        return mLinks;
    }

    public void setLinks(Link[] mLinks) {
        this.mLinks = mLinks;
    }

    public Link[] getLinkTemplates() {
        return mLinkTemplates;
    }

    public void setLinkTemplates(Link[] mLinkTemplates) {
        this.mLinkTemplates = mLinkTemplates;
    }

    public String getETag() {
        return mETag;
    }

    public void setETag(String mETag) {
        this.mETag = mETag;
    }
}
