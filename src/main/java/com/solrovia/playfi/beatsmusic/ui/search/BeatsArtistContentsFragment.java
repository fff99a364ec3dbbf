/*
 * Shows one artist's albums and songs in pages of 20, fetching both through service. The search
 * menu can be switched off with an argument flag. Paging results are reported with the global
 * artist success and fail actions, and opening an album uses the album contents action.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.beatsmusic.ui.library.UserLibArtistContentsFragment;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.AlbumPage;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistService;
import com.polk.playfi.R;

public class BeatsArtistContentsFragment extends UserLibArtistContentsFragment {
    private static final int pageSize = 20;

    private boolean searchDisabled;

    @Override
    protected String getLogTag() {
        return "BeatsArtistContentsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // getBoolean returns false when the key is absent, so search stays enabled unless the
        // caller sets the flag.
        searchDisabled = args.getBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled");
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected AlbumPage getAlbumPage(String artistId, int offset, int limit) {
        // offset and limit are passed through unchanged to service.getArtistAlbums.
        return service.getArtistAlbums(artistId, offset, limit);
    }

    @Override
    protected BeatsPlaylistService getSongPage(String artistId, int offset, int limit) {
        return service.getArtistSongs(artistId, offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.global_artist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.global_artist_success";
    }

    @Override
    protected boolean isSearchEnabled() {
        return !searchDisabled;
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.beatsmusic.album_contents_fragment";
    }

    @Override
    protected int getAlbumOffset(Album2 album) {
        // Uses the album's total track count as its offset value.
        return album.getTotalTracks();
    }

    @Override
    protected int getOptionsMenuId() {
        // Returns -1 instead of a menu resource when search is disabled, which matches
        // isSearchEnabled returning false.
        return searchDisabled?-1: R.menu.generic_collapse_search_menu;
    }

}
