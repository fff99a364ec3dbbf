/*
 * Lists artists similar to one artist, page by page: onCreate reads the artist id and name from
 * the arguments, fetchArtistPage asks deezerManager for similar artists starting at the given
 * index, and the name fills the title. The remaining overrides give the base class a fixed log tag
 * and success and failure action names.
 */
package com.solrovia.playfi.deezer.ui.artist;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsArtistsFragment;
import com.solrovia.playfi.sdk.deezer.ArtistDataSet2;
import com.polk.playfi.R;

public class SimilarArtistFragment extends AbsArtistsFragment {

    private long artistId;

    private String artistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // With no arguments or no id extra, artistId stays 0 and is still used for fetches.
            artistId = args.getLong("com.solrovia.playfi.deezer.extra.artist_id", 0);
            artistName = args.getString("com.solrovia.playfi.deezer.extra.artist_name");
        }
    }

    @Override
    protected CharSequence getTitle() {
        // With no name argument, String.format writes the text "null" into the title.
        return String.format(getString(R.string.Artists_Similar_To), artistName);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected ArtistDataSet2 fetchArtistPage(int nextIndex) {
        return deezerManager.getSimilarArtists(artistId, nextIndex);
    }

    @Override
    protected String getLogTag() {
        return "DeezerSimilarArtistFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.similar_artist_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.similar_artist_load_fail";
    }

}
