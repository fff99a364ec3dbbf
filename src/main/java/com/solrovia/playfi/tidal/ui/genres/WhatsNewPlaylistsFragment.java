/*
 * Lists the featured playlists of one genre, read from its arguments in onCreate. The genre path
 * chooses the playlists fetched and names the success and failure broadcasts, and the genre name
 * is the title.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.widgets.TidalPlaylistListBase;

public class WhatsNewPlaylistsFragment extends TidalPlaylistListBase {
	
	/* --- Instance Variables --- */
	private Genre genre;
	
	
	/* --- Framework Callbacks --- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PlaylistSlidingTabFragment sets this key. The action, fetch and title methods
        // dereference genre, so they rely on this line having run.
        genre = (Genre) getArguments().getSerializable("com.solrovia.playfi.tidal.extra.genre_object");
    }
	
	
	/* --- TidalPlaylistListBase --- */
	@Override
	protected String getLogTag() {
		return "TidalWhatsNewPlaylistsFragment";
	}

    @Override
    protected String getMoreDataAction() {
        // The genre path is part of the action, so each genre tab gets its own broadcasts. For
        // example, path "pop" gives "com.solrovia.playfi.tidal.whats_pop_playlists_success".
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Failure action, built from the genre path in the same way as the success one.
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_playlists_fail";
    }

    protected BrowseCategory getPlaylistCategory() {
        return BrowseCategory.FEATURED;
    }
	
	@Override
	protected PlaylistResultSet fetchPage(int limit, int offset) throws TidalException {
		// Limit and offset pass through unchanged, and the category is always FEATURED.
		return tidalApi.getPlaylistsForType(genre.getPath(), getPlaylistCategory(), limit, offset);
	}

    @Override
    protected CharSequence getTitle() {
        return genre.getName();
    }
}
