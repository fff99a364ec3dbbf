package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * One choice offered with a server error: its label, its action ("post": post to the URI, "www":
 * open the URI) and whether playback resumes after it.
 */
public class ErrorOption implements Serializable {
    private String mLabel;
    private String mAction;
    private String mUri;
    private boolean mbResume;

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    public boolean getResume() {
        return mbResume;
    }
}
