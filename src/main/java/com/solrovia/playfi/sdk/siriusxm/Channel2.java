package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of channel entries (a genre of the lineup, or the user's presets).
 */
public class Channel2 implements Serializable {

    protected List<ChannelEntry> entries = new ArrayList<>();
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ChannelEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<ChannelEntry> entries) {
        this.entries = entries;
    }
}
