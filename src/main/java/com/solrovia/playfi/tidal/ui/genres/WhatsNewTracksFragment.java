/*
 * Lists the featured tracks of one genre taken from its arguments. getTaskConfig packs the genre
 * and the FEATURED category into a Bundle and sets it as the task data. fetchTracks expects that
 * Bundle as its data argument and unpacks it to run the request, so the two methods must agree on
 * the Bundle keys.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;

public class WhatsNewTracksFragment extends AbsTracksFragment {
	
	/* --- Instance Variables --- */
	private Genre genre;
	
	
	/* --- Framework Callbacks --- */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This key comes from the fragment arguments and is different from the two keys used in
		// the task Bundle below.
		genre = (Genre) getArguments().getSerializable("com.solrovia.playfi.tidal.extra.genre_object");
	}
	
	
	/* --- AbsTracksFragment --- */	
	/**
	 *  Loads the tracks of the genre and browse category stored in the given bundle.
	 */
    @Override
    public TrackResultSet fetchTracks(TidalService tidalManager, int limit, int offset,
									  Object data) throws TidalException {
        // The cast requires data to be a Bundle, which is how getTaskConfig builds it.
        Bundle extras = (Bundle) data;
        Genre genre = (Genre) extras.getSerializable("com.solrovia.playfi.tidal.ui.whatsnew.extra.genre");
        BrowseCategory type = (BrowseCategory) extras.getSerializable("com.solrovia.playfi.tidal.ui.whatsnew.extra.type");

        // Without a genre, the method returns null rather than making a request.
        if(genre != null) {
            return tidalManager.getTracksByType(genre.getPath(), type, limit, offset);
        } else {
            return null;
        }
    }

    @Override
    protected String getLogTag() {
        return "TidalWhatsNewTracksFragment";
    }

    @Override
    protected String getMoreDataAction() {
        // The genre path is part of the action, so each genre gets its own broadcasts. For
        // example, path "jazz" gives "com.solrovia.playfi.tidal.whats_jazz_tracks_success".
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.whats_" + genre.getPath() + "_tracks_fail";
    }

    protected BrowseCategory getTrackCategory() {
        return BrowseCategory.FEATURED;
    }

    @Override
    protected Object getTaskConfig() {
        // Assumes the base config is a TidalServiceProvider; any other type throws
        // ClassCastException.
        TidalServiceProvider taskServiceProviderConfig = (TidalServiceProvider) super.getTaskConfig();

        Bundle extras = new Bundle();
        // These keys must match the two read in fetchTracks. genre is whatever onCreate read, and
        // it may be null.
        extras.putSerializable("com.solrovia.playfi.tidal.ui.whatsnew.extra.genre", genre);
        extras.putSerializable("com.solrovia.playfi.tidal.ui.whatsnew.extra.type", getTrackCategory());

        taskServiceProviderConfig.setData(extras);
        return taskServiceProviderConfig;
    }

    @Override
    protected CharSequence getTitle() {
        return genre.getName();
    }
}
