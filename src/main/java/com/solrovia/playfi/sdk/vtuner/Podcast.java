package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * A vTuner podcast, a show on demand (a directory item of type ShowOnDemand); its url lists its episodes.
 */
public class Podcast implements Serializable {

    private static final long serialVersionUID = 1724389315117701207L;

    private final String id;
    private final String name;
    private final String title;
    private final String url;
    private final String fallbackUrl;
    private final String bookmarkUrl;
    private final String albumArtUrl;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    Podcast(Map<String, String> item) {
        id = item.get("ShowOnDemandID");
        name = item.get("ShowOnDemandName");
        title = item.get("ShowOnDemandTitle");
        url = item.get("ShowOnDemandURL");
        fallbackUrl = item.get("ShowOnDemandURLBackUp");
        bookmarkUrl = item.get("BookmarkShow");
        albumArtUrl = item.get("Logo");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public String getBookmarkUrl() {
        return bookmarkUrl;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }
}
