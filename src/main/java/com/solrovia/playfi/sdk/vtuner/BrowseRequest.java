package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * A vTuner directory (a directory item of type Dir): its key and category name the folder ("Favorites", "Location" ...).
 */
public class BrowseRequest implements Serializable {

    private static final long serialVersionUID = 1865791363642928246L;

    private final String key;
    private final String title;
    private final String category;
    private final String url;
    private final String fallbackUrl;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    BrowseRequest(Map<String, String> item) {
        key = item.get("DirKey");
        title = item.get("Title");
        category = item.get("DirCategory");
        url = item.get("UrlDir");
        fallbackUrl = item.get("UrlDirBackUp");
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }
}
