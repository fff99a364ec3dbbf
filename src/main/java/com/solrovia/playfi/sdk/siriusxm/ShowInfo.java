/*
 * Holds the show of a channel's running program. Its setters are package-private, so only code in
 * this package fills it, while its public getters expose it elsewhere.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The show of a channel's running program, with its current episode.
 */
public class ShowInfo implements Serializable {

    private String description;
    private EpisodeInfo episode;
    private String showId;
    private String title;

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setEpisode(EpisodeInfo episode) {
        this.episode = episode;
    }

    /**
     * Returns the episode stored by setEpisode; no separate image is held.
     */
    public EpisodeInfo getImage() {
        return episode;
    }

    public String getId() {
        return showId;
    }

    /**
     * Same value as getId: both return showId.
     */
    public String getGuid() {
        return showId;
    }

    void setShowId(String showId) {
        this.showId = showId;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }
}
