/*
 * Shows the featured albums of one genre, which it takes from its arguments in onCreate. The
 * genre's path keys both the album request and the success and failure broadcast actions, and the
 * genre's name is the title.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.widgets.AbsAlbumsFragment;

public class WhatsNewAlbumsFragment extends AbsAlbumsFragment {
	/* --- Instance Variables --- */
	private Genre genre;
	
	
	/* --- Framework Callbacks --- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlbumSlidingTabFragment puts the genre under this key. The action, load and title
        // methods all dereference genre, so they depend on this line having run first.
        genre = (Genre) getArguments().getSerializable("com.solrovia.playfi.tidal.extra.genre_object");
    }
	
	
	/* --- AbsAlbumsFragment --- */
	@Override
	protected String getLogTag() {
		return "TidalWhatsNewAlbumsFragment";
	}

    @Override
    protected String getMoreDataAction() {
        // The genre path is part of the action, so each genre tab gets its own broadcasts. For
        // example, path "rock" gives "com.solrovia.playfi.tidal.whats_rock_albums_success".
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Failure action, built from the genre path in the same way as the success action above.
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_albums_fail";
    }
    
    protected BrowseCategory getAlbumCategory() {
        return BrowseCategory.FEATURED;
    }
	
	@Override
	protected AlbumResultSet loadAlbums(int limit, int offset) throws TidalException {
		// Passes limit and offset through unchanged and always uses the FEATURED category for this
		// genre's path.
		return tidalManager.getAlbumsForType(genre.getPath(), getAlbumCategory(), limit, offset);
	}

	@Override
    protected CharSequence getTitle() {
        return genre.getName();
    }
}
