package com.solrovia.playfi.sdk.siriusxm;

import java.util.List;

/**
 * Receives each page of shows as the manager loads it (description null for a loaded page).
 */
public interface PlayerListener {
    void publishResults(List<Show> value, String description);
}
