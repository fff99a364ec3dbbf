/*
 * Holds one on-demand show as a mutable, Serializable bean: its ids, type, channel, episode count,
 * description and episode list. Each getter returns exactly what was last stored. Two pairs of
 * alias accessors share a field each: title reads and writes name, and channel id reads and writes
 * channelKey.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An on-demand show: its name (title), ids, channel and episodes.
 */
public class Show implements Serializable {

    private String id;
    private String name;
    private String guid;
    private String type;
    private String channelName;
    private String channelKey;
    /**
     * Kept as text, not a number; nothing in this class parses or checks it against the size of
     * episodes.
     */
    private String totalEpisodes;
    private String description;
    /**
     * Starts as an empty list, so getEpisodes returns non-null until setEpisodes stores null. The
     * getter hands out this list itself, so a caller that adds to it changes this show.
     */
    private List<SiriusXmEpisode> episodes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of getName; setTitle and setName write the same field, so whichever is called last
     * wins.
     */
    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    /**
     * Reads the same field as getChannelKey; setChannelId and setChannelKey overwrite each other.
     */
    public String getChannelId() {
        return channelKey;
    }

    public void setChannelId(String channelId) {
        this.channelKey = channelId;
    }

    public String getTotalEpisodes() {
        return totalEpisodes;
    }

    public void setTotalEpisodes(String totalEpisodes) {
        this.totalEpisodes = totalEpisodes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<SiriusXmEpisode> getEpisodes() {
        return episodes;
    }

    /**
     * Stores the given list as it is, replacing the initial empty one; a null passed here is what
     * getEpisodes returns afterwards.
     */
    public void setEpisodes(List<SiriusXmEpisode> episodes) {
        this.episodes = episodes;
    }
}
