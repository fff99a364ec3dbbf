package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * The search entry of the top level (a directory item of type Search): the URLs a search query is added to.
 */
public class SearchUrls implements Serializable {

    private static final long serialVersionUID = -1822584823659154194L;

    private final String url;
    private final String fallbackUrl;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    SearchUrls(Map<String, String> item) {
        url = item.get("SearchURL");
        fallbackUrl = item.get("SearchURLBackUp");
    }

    public String getUrl() {
        return url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }
}
