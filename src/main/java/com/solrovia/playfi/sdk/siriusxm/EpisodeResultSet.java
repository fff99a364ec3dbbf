/*
 * Serializable bundle of browse or library results: categories as an array, episodes and shows as
 * lists, each stored and returned by reference.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.List;

/**
 * Episodes with their shows and categories (a browse result, or the saved library).
 */
public class EpisodeResultSet implements Serializable {

    /**
     * Nothing initialises these three fields, so any of them is null until its setter runs.
     */
    private ShowCategory[] categories;
    private List<SiriusXmEpisode> episodes;
    private List<Show> shows;

    public ShowCategory[] getCategories() {
        return categories;
    }

    public void setCategories(ShowCategory[] categories) {
        this.categories = categories;
    }

    public List<SiriusXmEpisode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<SiriusXmEpisode> episodes) {
        this.episodes = episodes;
    }

    public List<Show> getShows() {
        return shows;
    }

    public void setShows(List<Show> shows) {
        this.shows = shows;
    }
}
