package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * Channels handed to the channel screens, and the cut-by-cut metadata of what a channel or an
 * episode plays.
 */
public class ChannelMetadata implements Serializable {

    private Channel[] channels;
    protected transient HistoryInfo history;

    public Channel[] getChannels() {
        return channels;
    }

    public void setChannels(Channel[] channels) {
        this.channels = channels;
    }

    public HistoryInfo getChannelData() {
        return history;
    }
}
