/*
 * Charts playlists screen: it loads a page of playlists from the service at the requested offset
 * and names its own success and failure actions and log tag. List building, paging and menus come
 * from BasePlaylistsFragment.
 */
package com.solrovia.playfi.deezer.ui.playlist;

import com.solrovia.playfi.sdk.deezer.PlaylistDataSet;

/**
 * Fragment for displaying charts playlists.
 */
public class ChartsPlaylistsFragment extends BasePlaylistsFragment {

    @Override
    protected PlaylistDataSet loadMyPlaylists(int offset) {
        return deezerManager.getPlaylistDataSet(offset);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.charts_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.charts_playlists_fail";
    }

    @Override
    protected String getLogTag() {
        return "DeezerChartsPlaylistsFragment";
    }
}
