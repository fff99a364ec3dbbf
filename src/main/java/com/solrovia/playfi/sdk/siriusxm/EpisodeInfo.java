/*
 * Serializable holder of a channel program's current episode. The setters are package-private for
 * the parser, and the public getters serve the screens.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The current episode of a channel's program.
 */
public class EpisodeInfo implements Serializable {

    private String description;
    private String episodeId;
    /**
     * A primitive long, so it reads 0 when never set.
     */
    private long duration;
    private String timeRange;
    private String title;
    private String imageUrl;
    private String thumbnailUrl;

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * Returns the episode id, not the title; the title stored by setTitle has no getter here.
     */
    public String getName() {
        return episodeId;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the image URL; both URL getters are package-private, unlike the other getters.
     */
    String getUrl() {
        return imageUrl;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
