/*
 * A serializable record of sharing data: a url, a text and three permission flags, one general and
 * two tied to particular social networks, accessed through plain getters and setters.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Share implements Serializable {
    private static final long serialVersionUID = -4241802466936921922L;

    /**
     * The url and text are kept separately; nothing here joins them into one message.
     */
    private String mShareUrl;
    private String mShareText;
    /**
     * The three flags are independent and default to false; nothing here makes the per-network
     * flags depend on mbCanShare, so callers must check each flag they rely on.
     */
    private boolean mbCanShare;
    private boolean mbCanShareOnFacebook;
    private boolean mbCanShareOnTwitter;

    public String getShareUrl() {
        return mShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        mShareUrl = shareUrl;
    }

    public String getShareText() {
        return mShareText;
    }

    public void setShareText(String shareText) {
        mShareText = shareText;
    }

    public boolean isCanShare() {
        return mbCanShare;
    }

    public void setCanShare(boolean canShare) {
        mbCanShare = canShare;
    }

    public boolean isCanShareOnFacebook() {
        return mbCanShareOnFacebook;
    }

    public void setCanShareOnFacebook(boolean canShareOnFacebook) {
        mbCanShareOnFacebook = canShareOnFacebook;
    }

    public boolean isCanShareOnTwitter() {
        return mbCanShareOnTwitter;
    }

    public void setCanShareOnTwitter(boolean canShareOnTwitter) {
        mbCanShareOnTwitter = canShareOnTwitter;
    }

    @Override
    public String toString() {
        return "Share{" +
                "mShareUrl='" + mShareUrl + '\'' +
                ", mShareText='" + mShareText + '\'' +
                ", mbCanShare=" + mbCanShare +
                ", mbCanShareOnFacebook=" + mbCanShareOnFacebook +
                ", mbCanShareOnTwitter=" + mbCanShareOnTwitter +
                '}';
    }
}
