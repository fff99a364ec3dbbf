/*
 * Shows a compact search summary for one query: up to three tracks, playlists, albums and artists,
 * with intents that open a fuller search fragment per category. The query comes from the fragment
 * arguments in onCreate, is kept across state saves under SearchQuery, and is put into the task
 * config through setSearchQuery. fetchPage makes one autocomplete call and trims each returned
 * category into its own result set while recording the full count. The intent builders set an
 * action naming the target search fragment and carry the query as an extra.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Album;
import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.Artist;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.SearchAutoCompleteResultSet;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.tidal.ui.widgets.MultiSectionResultSet;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.polk.playfi.R;

public class SearchResultFragment extends AbsMultiSectionFragment {
    /**
     * Package-private; null until onCreate or restoreResultSet sets it.
     */
    String searchQuery;

    @Override
    protected String getLogTag() {
        return "TidalSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        // Enables menu callbacks, yet onCreateOptionsMenu below adds nothing, so this fragment
        // contributes no menu items.
        setHasOptionsMenu(true);
        searchQuery = getArguments().getString("com.solrovia.playfi.tidal.extra.search_query");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The query is stored under its own fixed key beside the base class's state under key.
        outState.putString("SearchQuery", searchQuery);
        super.saveResultSet(outState, key);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restored before the base class restores its own state.
        searchQuery = savedInstanceState.getString("SearchQuery");
        super.restoreResultSet(savedInstanceState, key);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) v;
        emptyText.setText(R.string.Beats_No_Search_Results);

        return v;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected FragmentType getFragmentType() {
        return FragmentType.TYPE_SEARCH;
    }

    @Override
    protected Intent createGenreSeeAllIntent() {
        Intent data = new Intent();
        // Intent for the track search fragment carrying the current query; every non-null intent
        // here uses this same extra key, which SearchTracksFragment and SearchPlaylistsFragment
        // read in onCreate.
        data.putExtra("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        data.setAction("com.solrovia.playfi.tidal.search_tracks_fragment");
        return data;
    }

    @Override
    protected Intent isTidalFragmentShown() {
        Intent data = new Intent();
        data.putExtra("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        // Intent for the artist search fragment, with the same query extra.
        data.setAction("com.solrovia.playfi.tidal.search_artists_fragment");
        return data;
    }

    @Override
    protected Intent createAlbumSeeAllIntent() {
        Intent data = new Intent();
        data.putExtra("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        data.setAction("com.solrovia.playfi.tidal.search_albums_fragment");
        return data;
    }

    @Override
    protected Intent createEpSinglesSeeAllIntent() {
        // fetchPage builds no EP/singles or appears-on sections for search, and these two builders
        // return null.
        return null;
    }

    @Override
    protected Intent createAppearsOnSeeAllIntent() {
        return null;
    }

    @Override
    protected Intent createPlaylistSeeAllIntent() {
        Intent data = new Intent();
        data.putExtra("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        data.setAction("com.solrovia.playfi.tidal.search_playlists_fragment");
        return data;
    }

    @Override
    protected Object getTaskConfig() {
        // The base config is cast to TidalServiceProvider, so any other type fails here; the query
        // is attached before the config is handed on.
        TidalServiceProvider taskConfig = (TidalServiceProvider) super.getTaskConfig();
        taskConfig.setSearchQuery(searchQuery);
        return taskConfig;
    }

    @Override
    public MultiSectionResultSet fetchPage(TidalService tidalService, int offset, int limit,
                                           Object taskConfig) throws TidalException {

        // taskConfig is treated as the query string here, both in the log text and in the service
        // call.
        AppLog.log(logTag, "About to call searchAutoComplete for : " + taskConfig);
        // One autocomplete call supplies every section; offset and limit go straight to the
        // service.
        SearchAutoCompleteResultSet results = tidalService.autoCompleteSearch((String) taskConfig, offset, limit);
        AppLog.log(logTag, "searchAutoComplete just returned for : " + taskConfig);
        // Stays null when the service returns null, so callers get null rather than an empty set.
        MultiSectionResultSet multiSectionSet = null;
        if (results != null) {
            // Sections are added in a fixed order: tracks, playlists, albums, artists. A category
            // whose array is null is left out, while an empty array still adds an empty section.
            multiSectionSet = new MultiSectionResultSet();

            Track[] results2show = results.getTracks();
            if (results2show != null) {
                Track[] trackResults;
                // Caps the preview at three items. Example: 7 tracks give a 3-element copy with
                // total 7, limit 3 and offset 0; 2 tracks give a 2-element copy with total 2.
                if (results2show.length > 3) {
                    trackResults = new Track[3];
                } else {
                    trackResults = new Track[results2show.length];
                }

                System.arraycopy(results2show, 0, trackResults, 0, trackResults.length);

                TrackResultSet trackSet = new TrackResultSet();
                // Total is the full returned length, not the preview size, so the set records how
                // many were found beyond the three kept.
                trackSet.setTotalNumberOfItems(results2show.length);
                trackSet.setLimit(3);
                trackSet.setOffset(0);
                trackSet.setTracks(trackResults);

                multiSectionSet.addResultSet(trackSet);
            }

            Playlist[] playlists2show = results.getPlaylists();
            // Same three-item cap and full-length total as the track section.
            if (playlists2show != null) {
                Playlist[] playlistResults;
                if (playlists2show.length > 3) {
                    playlistResults = new Playlist[3];
                } else {
                    playlistResults = new Playlist[playlists2show.length];
                }

                System.arraycopy(playlists2show, 0, playlistResults, 0, playlistResults.length);

                PlaylistResultSet playlistSet = new PlaylistResultSet();
                playlistSet.setTotalNumberOfItems(playlists2show.length);
                playlistSet.setLimit(3);
                playlistSet.setOffset(0);
                playlistSet.setPlaylists(playlistResults);

                multiSectionSet.addResultSet(playlistSet);
            }

            Album[] albums2show = results.getAlbums();
            // Albums, and artists below, repeat the same three-item preview pattern.
            if (albums2show != null) {
                Album[] albumResults;
                if (albums2show.length > 3) {
                    albumResults = new Album[3];
                } else {
                    albumResults = new Album[albums2show.length];
                }

                System.arraycopy(albums2show, 0, albumResults, 0, albumResults.length);

                AlbumResultSet albumSet = new AlbumResultSet();
                albumSet.setTotalNumberOfItems(albums2show.length);
                albumSet.setLimit(3);
                albumSet.setOffset(0);
                albumSet.setAlbums(albumResults);

                multiSectionSet.addResultSet(albumSet);
            }

            Artist[] artists2show = results.getArtists();
            if (artists2show != null) {
                Artist[] artistResults;
                if (artists2show.length > 3) {
                    artistResults = new Artist[3];
                } else {
                    artistResults = new Artist[artists2show.length];
                }

                System.arraycopy(artists2show, 0, artistResults, 0, artistResults.length);

                ArtistResultSet artistSet = new ArtistResultSet();
                artistSet.setTotalNumberOfItems(artists2show.length);
                artistSet.setLimit(3);
                artistSet.setOffset(0);
                artistSet.setArtists(artistResults);

                multiSectionSet.addResultSet(artistSet);
            }
        }

        return multiSectionSet;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.search_result_fail";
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
        return "";
    }

    @Override
    protected Drawable getCurrentItem() {
        // Same icon composition as the history fragment: the theme's ab_main_icon resource joined
        // with the small back arrow.
        TypedValue outValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(
                R.attr.ab_main_icon, outValue, true);
        int mainIcon = outValue.resourceId;
        // Back arrow combined with the theme's main icon
        return ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small, mainIcon);
    }
}
