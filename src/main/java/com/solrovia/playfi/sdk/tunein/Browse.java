/*
 * Carries the data needed to browse into an item: a can-browse flag plus a URL, guide id, item
 * token and destination URL, each stored exactly as given.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * Browse
 * <p>
 * Class defines the supported browse items.
 */
public class Browse implements Serializable {
    private static final long serialVersionUID = 3461420305388824129L;

    /**
     * Defaults to false, so a Browse built without calling setCanBrowse reports the item as not
     * browsable.
     */
    private boolean mbCanBrowse;
    /**
     * These string fields start null, and no accessor validates or trims them, so callers must
     * check for null or empty values before use.
     */
    private String mUrl;
    private String mGuideId;
    private String mItemToken;
    private String mDestinationUrl;

    public boolean isCanBrowse() {
        return mbCanBrowse;
    }

    public void setCanBrowse(boolean canBrowse) {
        this.mbCanBrowse = canBrowse;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    public String getItemToken() {
        return mItemToken;
    }

    public void setItemToken(String itemToken) {
        this.mItemToken = itemToken;
    }

    public String getDestinationUrl() {
        return mDestinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        this.mDestinationUrl = destinationUrl;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes, and unset ones show as 'null'.
        return "Browse{" +
                "mbCanBrowse=" + mbCanBrowse +
                ", mUrl='" + mUrl + '\'' +
                ", mGuideId='" + mGuideId + '\'' +
                ", mItemToken='" + mItemToken + '\'' +
                ", mDestinationUrl='" + mDestinationUrl + '\'' +
                '}';
    }
}
