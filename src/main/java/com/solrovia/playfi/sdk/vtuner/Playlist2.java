package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * The link back to the enclosing directory (a directory item of type Previous); first in a list.
 */
public class Playlist2 implements Serializable {

    private static final long serialVersionUID = -165004863763099290L;

    private final String url;
    private final String fallbackUrl;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    Playlist2(Map<String, String> item) {
        url = item.get("UrlPrevious");
        fallbackUrl = item.get("UrlPreviousBackUp");
    }

    public String getUrl() {
        return url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }
}
