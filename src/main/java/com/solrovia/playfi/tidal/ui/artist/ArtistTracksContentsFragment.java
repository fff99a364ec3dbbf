/*
 * Lists an artist's top tracks, page by page. onCreate reads the artist id and name from the
 * arguments. getTaskConfig stores the id as the loader's extra parameter, and the
 * AbsTracksFragment loader task then calls fetchTracks with it for each page. The artist name
 * serves as the title.
 */
package com.solrovia.playfi.tidal.ui.artist;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.search.SearchTracksBaseFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

/**
 * Contains tracks from a given Artist.
 */

public class ArtistTracksContentsFragment extends SearchTracksBaseFragment {

    /** The artist id.*/
    private long artistId;

    /** The artist name, used as the title.*/
    private String artistName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argumentsBundle = getArguments();
        // These keys match the extras that ArtistContentsFragment puts into its tracks see-all
        // intent.
        artistId = argumentsBundle.getLong("com.solrovia.playfi.tidal.extra.artist_id");
        artistName = argumentsBundle.getString("com.solrovia.playfi.tidal.extra.artist_name");
    }

    @Override
    protected String getLogTag() {
        return "TidalArtistsTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.artist_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.artist_tracks_fail";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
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
    public TrackResultSet fetchTracks(TidalService service, int limit, int offset, Object extraParam) throws TidalException {
        // extraParam must be the boxed Long set by getTaskConfig; any other type makes this cast
        // throw. limit and offset select the page of top tracks.
        long id = (long) extraParam;
        return service.getTopTracksForArtist(id, limit, offset);
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // The generic tracks loader task from AbsTracksFragment runs the load and ends up calling
        // fetchTracks.
        return AbsTracksFragment.AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskConfig() {
        TidalServiceProvider config = (TidalServiceProvider) super.getTaskConfig();
        // The id set here comes back as extraParam in fetchTracks.
        config.setExtraParam(artistId);
        return config;
    }


}
