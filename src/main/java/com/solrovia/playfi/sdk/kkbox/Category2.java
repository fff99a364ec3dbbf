package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A category of KKBox channels.
 */
public class Category2 implements Serializable {
    private final String id;
    private final String name;
    private final String channelIds;

    Category2(String id, String name, String channelIds) {
        this.id = id;
        this.name = name;
        this.channelIds = channelIds;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The ids of the category's channels, comma separated. */
    public String getChannelIds() {
        return channelIds;
    }
}
