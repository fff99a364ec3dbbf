/*
 * An immutable id and name pair. getId and getChannelId return the same field, and only code in
 * this package can construct one.
 */
package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A KKBox channel (music station) or playlist.
 */
public class Channel implements Serializable {
    private final String id;
    private final String name;

    Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getChannelId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
