/*
 * Holds a channel array and a count. setCount and setTotal write the same field, and getTotal and
 * getTotalCount both read it.
 */
package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A list of {@link Channel} objects and their total count.
 */
public class ChannelResultSet implements Serializable {
    private Channel[] channels;
    /**
     * Set independently of the array, so it need not equal channels.length; defaults to 0.
     */
    private int total;

    void setItems(Channel[] channels) {
        this.channels = channels;
    }

    void setCount(int count) {
        this.total = count;
    }

    public Channel[] getChannels() {
        return channels;
    }

    public void setChannels(Channel[] channels) {
        this.channels = channels;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotalCount() {
        return total;
    }
}
