/*
 * Shows albums from the DISCOVERY browse category, reusing the What's New albums list with its own
 * log tag and action strings.
 */
package com.solrovia.playfi.tidal.ui.discovery;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewAlbumsFragment;

public class DiscoveryAlbumsFragment extends WhatsNewAlbumsFragment {

    @Override
    protected String getLogTag() {
        return "TidalDiscoveryAlbumsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.discovery_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.discovery_albums_fail";
    }

    /**
     * The superclass is given DISCOVERY as the category to browse.
     */
    @Override
    protected BrowseCategory getAlbumCategory() {
        return BrowseCategory.DISCOVERY;
    }
}
