package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * Receives each page of show categories as the manager loads it.
 */
public interface BrowseListener {
    void publishResults(List<ShowCategory> value);
}
