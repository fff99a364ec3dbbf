/*
 * Serializable pair of arrays handed to the screens, one of show categories and one of shows. Both
 * start null and are stored and returned without copying.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * Shows or show categories handed to the screens.
 */
public class ResultSet implements Serializable {

    private ShowCategory[] showCategories;
    private Show[] shows;

    public ShowCategory[] getShowCategories() {
        return showCategories;
    }

    public void setShowCategories(ShowCategory[] showCategories) {
        this.showCategories = showCategories;
    }

    public Show[] getShows() {
        return shows;
    }

    public void setShows(Show[] shows) {
        this.shows = shows;
    }
}
