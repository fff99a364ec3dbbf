package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * The on-demand channels to ask for shows: their keys (names) and guids (ids), in the same order.
 */
class CategoryQuery {

    List<String> names;
    List<String> ids;

    void setNames(List<String> names) {
        this.names = names;
    }

    void setIds(List<String> ids) {
        this.ids = ids;
    }
}
