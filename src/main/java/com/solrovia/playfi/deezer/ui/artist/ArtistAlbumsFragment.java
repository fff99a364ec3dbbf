/*
 * Lists one artist's albums page by page: onCreate reads the artist id from the arguments and each
 * fetchAlbumPage call asks deezerManager for that artist's albums starting at the given index. The
 * other overrides hand the base class fixed values: the title, the success and failure action
 * names and the album context menu.
 */
package com.solrovia.playfi.deezer.ui.artist;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.polk.playfi.R;

public class ArtistAlbumsFragment extends AbsAlbumsFragment {

    private long artistId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // With no arguments, or no id extra, artistId stays 0 and fetches still use that 0.
            artistId = args.getLong("com.solrovia.playfi.deezer.extra.artist_id", 0);
        }
    }

    @Override
    protected AlbumDataSet2 fetchAlbumPage(int nextIndex) {
        return deezerManager.getArtistAlbums(artistId, nextIndex);
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected String getLogTag() {
        return "DeezerArtistAlbumsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.artist_albums_load_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.artist_albums_load_fail";
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.deezer_album_menu;
    }

}
