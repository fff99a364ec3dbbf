/*
 * Gives the shared album list its chart-specific hooks: pages come from deezerManager's chart
 * albums, rows use the Deezer album menu, and the list is tied to a pair of action strings ending
 * in success and fail.
 */
package com.solrovia.playfi.deezer.ui.charts;

import com.solrovia.playfi.deezer.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.polk.playfi.R;

public class ChartAlbumsFragment extends AbsAlbumsFragment {

    @Override
    protected String getLogTag() {
        return "DeezerChartAlbumsFragment";
    }

    @Override
    protected AlbumDataSet2 fetchAlbumPage(int page) {
        // The page number is passed through unchanged; when pages are requested is decided by
        // AbsAlbumsFragment.
        return deezerManager.getChartAlbums(page);
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.deezer_album_menu;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.charts_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.charts_albums_fail";
    }
}
