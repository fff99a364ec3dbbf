/*
 * Points the inherited track list at the rising browse category and supplies its own log tag and
 * the success and failure broadcast action strings it reports with.
 */
package com.solrovia.playfi.tidal.ui.rising;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewTracksFragment;

/**
 * Latest rising tracks.
 */
public class RisingTracksFragment extends WhatsNewTracksFragment {
    @Override
    protected String getLogTag() { return "TidalRisingTracksFragment"; }

    @Override
    protected String getMoreDataAction() { return "com.solrovia.playfi.tidal.rising_tracks_success"; }

    @Override
    protected String shouldShowActionBar() { return "com.solrovia.playfi.tidal.rising_tracks_fail"; }

    @Override
    protected BrowseCategory getTrackCategory() { return BrowseCategory.RISING; }
}
