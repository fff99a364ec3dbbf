/*
 * Lists albums for the search query given in the fragment arguments, built on AbsAlbumsFragment.
 * onCreate reads the query once. It is then used for the quoted title and for each getArtistAlbums
 * page request, together with the base's offset and limit. The remaining overrides return fixed
 * broadcast actions and a log tag.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.qobuz.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzException;

public class SearchAlbumsFragment extends AbsAlbumsFragment {

    private String searchQuery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		    searchQuery = getArguments().getString("com.solrovia.playfi.qobuz.extra.search_query");
		}
	}

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // Wraps the query in double quotes. Without arguments the query is null, and string
        // concatenation renders it as the text null inside the quotes.
        return "\"" + searchQuery + "\"";
    }

    @Override
    protected AlbumDataSet executeTask(int offset, int limit) throws QobuzException {
        return qobuzManager.getArtistAlbums(searchQuery, offset, limit);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.search.albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.search.albums_failure";
    }

    @Override
    protected String getLogTag() {
        return "SearchAlbumsFragment";
    }
}
