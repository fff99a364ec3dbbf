/*
 * Lists artists that match the search query passed in the fragment arguments, built on
 * ArtistListFragment. onCreate reads the query. Each page request to session.getArtistList uses it
 * with the base's offset and limit, and getTitle shows it in double quotes. Other overrides enable
 * the up arrow, return true from getPageChangeListener, and supply fixed broadcast actions and a
 * log tag.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.qobuz.ui.widgets.ArtistListFragment;
import com.solrovia.playfi.sdk.qobuz.ArtistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzException;

/**
 * This class is a {@link ArtistListFragment} which is responsible for displaying
 * the artists found for the user's search query.
 */
public class SearchArtistsFragment extends ArtistListFragment {
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are optional; without them the query stays null and is passed on as null.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.qobuz.extra.search_query");
        }
    }

    @Override
    protected ArtistDataSet executeTask(int offset, int limit) throws QobuzException {
        return session.getArtistList(searchQuery, offset, limit);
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
        return "\"" + searchQuery + "\"";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.search.artists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.search.artists_failure";
    }

    @Override
    protected String getLogTag() {
        return "SearchArtistsFragment";
    }
}
