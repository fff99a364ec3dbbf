/*
 * Lists artists matching a search query read from the fragment arguments in onCreate. The
 * inherited results list asks fetchArtists for each page by offset and page size, and the call is
 * passed to the TIDAL service's artist search with the stored query. The query also serves as the
 * title, next to this screen's log tag, its success and failure broadcast actions and its up
 * navigation.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.widgets.ArtistResultsFragment;

public class SearchArtistsResultFragment extends ArtistResultsFragment {
    /*****************************************************************************************************************

     * Member variables
     *
    ******************************************************************************************************************/

    private String query;

    /*****************************************************************************************************************

     * Initialization
     *
    ******************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Fetch query from extras.
        query = getArguments().getString("com.solrovia.playfi.tidal.extra.search_query");
    }

    @Override
    protected String getLogTag() {
        return "TidalSearchArtistsResultFragment";
    }

    /*****************************************************************************************************************

     * Overridden and implemented methods
     *
    ******************************************************************************************************************/

    @Override
    protected ArtistResultSet fetchArtists(int offset, int pageSize) throws TidalException {
        // Paging values come unchanged from the base class; only the query is added here.
        return tidalService.searchArtists(query, offset, pageSize);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.search_artists_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.search_artists_success";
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
        return query;
    }
}
