/*
 * Points the inherited album list at the rising browse category and gives it its own log tag plus
 * the success and failure broadcast action strings it reports with; loading and display stay in
 * the superclass.
 */
package com.solrovia.playfi.tidal.ui.rising;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewAlbumsFragment;

/**
 * Latest rising albums.
 */
public class RisingAlbumsFragment extends WhatsNewAlbumsFragment
{
    @Override
    protected String getLogTag() { return "TidalRisingAlbumsFragment"; }

    @Override
    protected String getMoreDataAction() { return "com.solrovia.playfi.tidal.rising_albums_success"; }

    /**
     * Returns the failure broadcast action string, the counterpart of the success action above.
     */
    @Override
    protected String shouldShowActionBar() { return "com.solrovia.playfi.tidal.rising_albums_fail"; }

    @Override
    protected BrowseCategory getAlbumCategory() { return BrowseCategory.RISING; }
}
