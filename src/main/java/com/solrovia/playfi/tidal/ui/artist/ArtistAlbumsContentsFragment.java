/*
 * Lists one artist's albums of a single kind, one page at a time. onCreate reads the artist id,
 * name and album filter from the fragment arguments, and loadAlbums then uses them for every page.
 * The keys read here are the same ones that ArtistContentsFragment puts into its album see-all
 * intents.
 */
package com.solrovia.playfi.tidal.ui.artist;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.AlbumSort;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.search.SearchMenuFragment;

public class ArtistAlbumsContentsFragment extends SearchMenuFragment {

    /** The Artist id. */
    private long artistId;

    /** The artist name, used as the title.*/
    private String artistName;

    /** The type of albums (albums, singles and eps, compilations).*/
    private AlbumSort filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argumentsBundle = getArguments();
        artistId = argumentsBundle.getLong("com.solrovia.playfi.tidal.extra.artist_id");
        artistName = argumentsBundle.getString("com.solrovia.playfi.tidal.extra.artist_name");
        // The filter comes back through getSerializable as an AlbumSort. A missing key yields
        // null, and that null is what loadAlbums then passes on.
        filter = (AlbumSort) argumentsBundle.getSerializable("com.solrovia.playfi.tidal.extra.artist_filter_url");
    }

    @Override
    protected String getLogTag() {
        return "TidalArtistsTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.artist_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.artist_albums_fail";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected AlbumResultSet loadAlbums(int limit, int offset) throws TidalException {
        // The caller's limit and offset are passed straight through, so each call fetches one
        // window of this artist's albums for the stored filter. For example, limit 20 with offset
        // 40 asks for the 41st to 60th album.
        return tidalManager.getAlbumsByArtist(artistId, filter, limit, offset);
    }
}
