/*
 * Supplies the album chart to the inherited album list. The first load asks imageResolver for
 * albums by the catalog chart identifier, and each later load follows the "next" link of the page
 * already held in albumData. It also fixes the shuffle flag, the two action strings and the log
 * tag that the parent reads.
 */
package com.solrovia.playfi.juke.ui.charts;

import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;

/**
 * Fragment used for displaying a paged list of the top chart Albums
 */
public class AlbumChartTabFragment extends AlbumListFragment {

    /**
     * @inheritDoc
     */
    @Override
    protected boolean shouldShowShuffle() {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.charts.albums_fail";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.charts.albums_success";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected AlbumDataSet fetchAlbums() throws JukeException {
        AlbumDataSet results;
        // A null albumData means no page has loaded yet. Once a page is stored there, each call
        // fetches the following page instead of restarting the chart.
        if (albumData == null) {
            results = imageResolver.getArtistAlbums("catalog:album-chart");
        } else {
            // Follow the "next" link of the previously loaded page
            String nextUrl = JukeLinks.findHref(albumData.getLinks(), null, "next");
            results = imageResolver.getAlbumDetails(nextUrl);
        }
        return results;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getLogTag() {
        return "JukeChartsAlbumTabFragment";
    }
}
