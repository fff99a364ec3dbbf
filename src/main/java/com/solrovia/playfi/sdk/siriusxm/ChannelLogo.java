package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * One logo image of a channel.
 */
public class ChannelLogo implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
