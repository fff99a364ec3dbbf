/*
 * Holds one lineup category's name, which doubles as its key, and its genres. The genres are
 * stored as a list of Channel2, so callers read them as plain channel groups.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of the channel lineup: its name (also its key) and its genres.
 */
public class ChannelCategory implements Serializable {

    private String name;
    private List<Channel2> groups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return name;
    }

    /**
     * Copies the genres into a new list, so later changes to the caller's list don't show here; a
     * null list throws NullPointerException.
     */
    public void setGenres(List<ChannelGenre> genres) {
        this.groups = new ArrayList<Channel2>(genres);
    }

    public List<Channel2> getChannelGroups() {
        return groups;
    }

    /**
     * Returns the same list object as getChannelGroups, not a copy.
     */
    public List<Channel2> getItems() {
        return groups;
    }
}
