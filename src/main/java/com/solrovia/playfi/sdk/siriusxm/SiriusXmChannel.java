/*
 * Serializable holder for one channel's listing: title, id, summary, a timestamp, an image URL and
 * the Channel2 it came from. Title, id and image URL have getters, while summary, timestamp and
 * source can be set but are not read back by any method in this class.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

public class SiriusXmChannel implements Serializable {

    private String title;
    private String id;
    private String summary;
    private long timestamp;
    private String imageUrl;
    private Channel2 source;

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String channelId) {
        this.id = channelId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The guide the channel was listed under. */
    public void setSource(Channel2 source) {
        this.source = source;
    }
}
