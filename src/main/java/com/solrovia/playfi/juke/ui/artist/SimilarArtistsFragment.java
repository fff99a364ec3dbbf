/*
 * Similar-artists page of the artist screen: it reads the artist's links from its arguments and
 * fetches related artists page by page. It starts from the "catalog:similar-artists" link and then
 * follows the "next" link of the loaded artistData.
 */
package com.solrovia.playfi.juke.ui.artist;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.playlist.ArtistListFragment;
import com.solrovia.playfi.sdk.juke.ArtistDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;

public class SimilarArtistsFragment extends ArtistListFragment {

    /**
     * Artist links from the arguments, used only for the first page.
     */
    private Link[] artistUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artistUrls = (Link[]) getArguments().getSerializable("com.solrovia.playfi.juke.extra.artist_url");
    }

    @Override
    protected ArtistDataSet fetchArtists() throws JukeException {
        ArtistDataSet data;

        // A null artistData means nothing is loaded yet; otherwise the next page comes from its
        // "next" link, so after page one the second call reads "next" from it.
        if (artistData == null) {
            String url = JukeLinks.findHref(artistUrls, null, "catalog:similar-artists");
            data = JukeService.getInstance().getRelatedArtists(url);
        } else {
            String url = JukeLinks.findHref(artistData.getLinks(), null, "next");
            data = JukeService.getInstance().getRelatedArtists(url);
        }

        return data;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.similar_artist_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // A fixed action string, separate from the one getMoreDataAction returns.
        return "com.solrovia.playfi.juke.similar_artist_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeSimilarArtistsFragment";
    }
}
