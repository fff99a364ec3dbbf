/*
 * Holds one podcast episode read from a tag-to-text map of a directory answer; every field is set
 * once in the constructor and returned unchanged by its getter, null where the tag was absent.
 */
package com.solrovia.playfi.sdk.vtuner;

import java.io.Serializable;
import java.util.Map;

/**
 * A podcast episode (a directory item of type ShowEpisode).
 */
public class PodcastInfo implements Serializable {

    private static final long serialVersionUID = 1170387855797480320L;

    private final String id;
    private final String title;
    private final String info;
    private final String url;
    private final String streamUrl;
    private final String softDecoder;
    private final String description;

    /**
     * Read from one item of a directory answer (its element texts by tag).
     */
    PodcastInfo(Map<String, String> item) {
        // Each value comes straight from the map; nothing is trimmed, parsed or checked.
        id = item.get("ShowEpisodeID");
        title = item.get("ShowEpisodeName");
        // info holds the show's name from the ShowName tag, and softDecoder below holds the
        // ShowMime text.
        info = item.get("ShowName");
        url = item.get("ShowEpisodeURL");
        streamUrl = item.get("ShowEpisodeStreamURL");
        softDecoder = item.get("ShowMime");
        description = item.get("ShowDesc");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getSoftDecoder() {
        return softDecoder;
    }

    public String getDescription() {
        return description;
    }
}
