/*
 * Wraps a channel's show metadata list. Only package code can set it, and screens reach it via
 * ChannelMetadata.getChannelData.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * The shows of a channel's metadata.
 */
public class HistoryInfo {

    private List<ShowMetadata> shows;

    public List<ShowMetadata> getShows() {
        return shows;
    }

    void setShows(List<ShowMetadata> shows) {
        this.shows = shows;
    }
}
