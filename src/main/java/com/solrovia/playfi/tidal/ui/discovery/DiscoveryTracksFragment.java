/*
 * Shows tracks from the DISCOVERY browse category, reusing the What's New tracks list with its own
 * log tag and action strings.
 */
package com.solrovia.playfi.tidal.ui.discovery;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewTracksFragment;

public class DiscoveryTracksFragment extends WhatsNewTracksFragment {

    @Override
    protected String getLogTag() {
        return "TidalDiscoveryTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.discovery_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.discovery_tracks_fail";
    }

    /**
     * The superclass is given DISCOVERY as the category to browse for tracks.
     */
    @Override
    protected BrowseCategory getTrackCategory() {
        return BrowseCategory.DISCOVERY;
    }
}
