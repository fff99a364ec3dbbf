/*
 * Drives the multi-section What's New screen, gathering playlists, albums and tracks for one genre
 * into a single result. onCreate picks the featured genre whose path is "new", getTaskConfig hands
 * that path to the background task as its data, and fetchPage takes it back as searchState and
 * runs three requests with it. The album, track and playlist sections get see-all intents, while
 * the appears-on and EP/singles hooks return none.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.MultiSectionSearchFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.tidal.ui.widgets.MultiSectionResultSet;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.polk.playfi.R;

public class WhatsNewFragment extends MultiSectionSearchFragment {
    /* --- Instance Variables --- */
    protected Genre genre;


    /* --- Framework Callbacks --- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFeatured may return null; in that case genre stays null and getTaskConfig later sends
        // an empty path.
        GenreResultSet genreResultSet = tidalManager.getFeatured();
        if (genreResultSet == null) {
            return;
        }
        for (Genre genre : genreResultSet.getGenres()) {
            // The comparison ignores case, so "New" or "NEW" also match, and the first match wins.
            if (genre.getPath().equalsIgnoreCase("new")) {
                this.genre = genre;
                break;
            }
        }
    }

    /* --- MultiSectionSearchFragment --- */
    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    protected String getLogTag() {
        return "TidalWhatsNewFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.whats_new_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.whats_new_fail";
    }

    protected BrowseCategory getContentType() {
        return BrowseCategory.FEATURED;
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
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Tidal_Whats_New);
    }

    @Override
    protected AbsMultiSectionFragment.FragmentType getFragmentType() {
        return AbsMultiSectionFragment.FragmentType.TYPE_WHATS_NEW;
    }

    /**
     * These two hooks return no intent, unlike the album, track and playlist see-all methods
     * below.
     */
    @Override
    protected Intent createAppearsOnSeeAllIntent() {
        return null;
    }

    @Override
    protected Intent createEpSinglesSeeAllIntent() {
        return null;
    }

    @Override
    protected Intent isTidalFragmentShown() {
        return null;
    }

    @Override
    protected Intent createAlbumSeeAllIntent() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.tidal.whats_new_albums_fragment");
        return intent;
    }

    @Override
    protected Intent createGenreSeeAllIntent() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.tidal.whats_new_tracks_fragment");
        return intent;
    }

    @Override
    protected Intent createPlaylistSeeAllIntent() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.tidal.whats_new_playlists_fragment");
        return intent;
    }

    @Override
    protected Object getTaskConfig() {
        // The cast assumes the base config is a TidalServiceProvider; any other type throws
        // ClassCastException.
        TidalServiceProvider taskConfig = (TidalServiceProvider) super.getTaskConfig();
        // When no "new" genre was found, the data is the empty string, never null.
        taskConfig.setData((genre != null) ? genre.getPath() : "");
        return taskConfig;
    }

    @Override
    public MultiSectionResultSet fetchPage(TidalService tidal, int limit, int offset, Object searchState) throws TidalException {
        BrowseCategory contentType = getContentType();
        String name = (String) searchState;

        PlaylistResultSet playlistResultSet = tidal.getPlaylistsForType(name, contentType, limit, offset);
        AlbumResultSet albumResultSet = tidal.getAlbumsForType(name, contentType, limit, offset);
        TrackResultSet trackResultSet = tidal.getTracksByType(name, contentType, limit, offset);

        MultiSectionResultSet multiSectionResultSet = new MultiSectionResultSet();
        multiSectionResultSet.setPlaylists(playlistResultSet);
        multiSectionResultSet.setAlbums(albumResultSet);
        multiSectionResultSet.setTracks(trackResultSet);

        return multiSectionResultSet;
    }
}
