/*
 * Artist tab of the full search results, paging through artist matches for the query from the
 * fragment arguments. The first load resolves the "catalog:artist-search" link from the root juke.
 * Each later load uses the "next" link of the artist page already in artistData, and both cases
 * end in one searchArtists call.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.ArtistListFragment;
import com.solrovia.playfi.sdk.juke.ArtistDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.polk.playfi.R;

public class SearchArtistsFragment extends ArtistListFragment {
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Same argument key that FullSearchResultsFragment fills for every page.
            searchQuery = getArguments().getString("com.solrovia.playfi.juke.extra.search_query");
        }
    }

    @Override
    protected ArtistDataSet fetchArtists() throws JukeException {
        String apiUrl;

        // A null artistData means nothing has been loaded yet, so the search link comes from the
        // root juke.
        if (artistData == null) {
            /** Load root juke and scrape for links. */
            apiUrl = JukeLinks.findHref(jukeManager.getRootJuke().getLinks(),
                    jukeManager.getRootJuke().getLinkTemplates(), "catalog:artist-search");
        } else {
            /** Get link to next page before downloading further items. */
            apiUrl = JukeLinks.findHref(artistData.getLinks(), artistData.getLinkTemplates(), "next");
        }

        // One call serves both cases. Only the URL differs between the first page and later pages,
        // and the query is sent each time.
        return jukeManager.searchArtists(searchQuery, apiUrl);
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.No_Artists_Available_For_Your_Search;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.search.artist_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.search.artist_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeSearchArtistsFragment";
    }
}
