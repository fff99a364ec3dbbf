package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A shelf of on-demand shows: a category or a channel, named by its id, with its shows.
 */
public class ShowCategory implements Serializable {

    protected String name;
    protected String totalRecords;
    protected List<Show> shows = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Show> getShows() {
        return shows;
    }

    public int getShowCount() {
        return shows.size();
    }
}
