/*
 * Holds the guide id and title of the secondary now-playing entry, stored as given, with a
 * toString for logging.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * The secondary now-playing line: the episode or song being played.
 */
public class Secondary implements Serializable {

    private static final long serialVersionUID = 2907794057007584361L;

    private String mGuideId;
    private String mTitle;

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Unset fields print as null, e.g. Secondary{mGuideId=null, mTitle=null} for a fresh object.
     */
    @Override
    public String toString() {
        return "Secondary{" +
                "mGuideId=" + mGuideId +
                ", mTitle=" + mTitle +
                '}';
    }
}
