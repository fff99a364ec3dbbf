/*
 * Shows one search query's playlist results through PlaylistListFragment. onCreate reads the query
 * from the fragment arguments, and the overrides use it for the title and the paged fetch, along
 * with the context menu and the broadcast action names.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.qobuz.ui.widgets.PlaylistListFragment;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

public class SearchPlaylistsFragment extends PlaylistListFragment{

    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // Stays null when the fragment has no arguments; executeTask and getTitle read this
            // value later.
            searchQuery = getArguments().getString("com.solrovia.playfi.qobuz.extra.search_query");
        }
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.qobuz_playlist_menu;
    }

    @Override
    protected CharSequence getTitle() {
        return "\"" + searchQuery + "\"";
    }

    @Override
    protected PlaylistDataSet executeTask(int offset, int limit) throws QobuzException {
        // Each page is fetched from qobuzManager with the stored query; for example, offset 20 and
        // limit 20 cover items 20 through 39.
        return qobuzManager.getPlaylistTracks(searchQuery,offset,limit);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.search.playlist_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.search.playlist_failure";
    }

    @Override
    protected String getLogTag() {
        return "SearchPlaylistsFragment";
    }
}
