package com.solrovia.playfi.sdk.siriusxm;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of shows as the on-demand service answers it.
 */
class ShowCategoryResult extends ShowCategory {

    void setCategoryId(String categoryId) {
        this.name = categoryId;
    }

    void setTotalRecords(String totalRecords) {
        this.totalRecords = totalRecords;
    }

    void setShows(List<ShowInfoItem> shows) {
        this.shows = new ArrayList<Show>(shows);
    }
}
