/*
 * Album tab of the full search results, paging through album matches for the query from the
 * fragment arguments. The first load resolves the "catalog:album-search" link from the root juke.
 * Each later load follows the "next" link of the last album page held in albumData.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.polk.playfi.R;

public class SearchAlbumsFragment extends AlbumListFragment {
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
    protected int getEmptyTextResId() {
        return R.string.No_Albums_Available_For_Your_Search;
    }

    @Override
    protected AlbumDataSet fetchAlbums() throws JukeException {
        // A null albumData means no page has loaded yet. Example: the first call uses the
        // album-search link, and the second call uses page one's "next" link.
        if (albumData == null) {
            /** Load root juke and scrape for links. */
            String apiUrl = JukeLinks.findHref(imageResolver.getRootJuke().getLinks(),
                    imageResolver.getRootJuke().getLinkTemplates(), "catalog:album-search");
            return imageResolver.searchAlbums(searchQuery, apiUrl);
        } else {
            /** Get the next page. */
            String nextUrl = JukeLinks.findHref(albumData.getLinks(), albumData.getLinkTemplates(), "next");
            // The query is sent again with the next-page URL.
            return imageResolver.searchAlbums(searchQuery, nextUrl);
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.search.albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.search.albums_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeSearchAlbumsFragment";
    }
}
