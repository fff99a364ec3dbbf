/*
 * Shows an artist page: a header with the artist's name and image, followed by sections of top
 * tracks, albums, EPs and singles, and compilations. onCreate copies the genre and artist fields
 * out of the arguments. getTaskConfig hands the artist id to the loader as the extra parameter,
 * and fetchPage unpacks it again. The first fetch fills all four sections, while a loading-more
 * fetch asks only for further top tracks. The see-all intents carry the artist fields onward to
 * the tracks or albums screens, and the options menu adds play and favorite actions.
 */
package com.solrovia.playfi.tidal.ui.artist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.AlbumSort;
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.actions.MenuFavoriteManager;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.tidal.ui.widgets.MultiSectionResultSet;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.polk.playfi.R;

/**
 * Content specific to a Tidal artist
 */
public class ArtistContentsFragment extends WhatsNewFragment {
    /**
     * These fields are read once in onCreate. When the key is absent, getLong gives 0 and
     * getString gives null.
     */
    private long artistId;
    private String artistName;
    private String artistImageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argumentsBundle = getArguments();
        // genre is not declared here, so it belongs to the superclass. It is set from the
        // arguments together with the artist fields.
        genre = (Genre) argumentsBundle.getSerializable("com.solrovia.playfi.tidal.extra.genre_object");
        artistId = argumentsBundle.getLong("com.solrovia.playfi.tidal.extra.artist_id");
        artistName = argumentsBundle.getString("com.solrovia.playfi.tidal.extra.artist_name");
        artistImageUrl = argumentsBundle.getString("com.solrovia.playfi.tidal.extra.artist_image_url");
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal_ArtistContents;
    }

    @Override
    protected String getLogTag() {
        return "TidalArtistContentFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.artist_content_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.artist_content_fail";
    }

    @Override
    protected BrowseCategory getContentType() {
        return BrowseCategory.GENRES;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected boolean hasHeaderActions() {
        return false;
    }

    @Override
    protected String getHeaderText1() {
        return artistName;
    }

    @Override
    protected String getOffscreenLimit() {
        return artistImageUrl;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return artistImageUrl;
    }

    @Override
    protected CharSequence getTitle() {
        // The title is empty; the artist name is supplied as header text by getHeaderText1
        // instead.
        return "";
    }

    @Override
    protected AbsMultiSectionFragment.FragmentType getFragmentType() {
        return AbsMultiSectionFragment.FragmentType.TYPE_ARTIST;
    }

    /**
     * The action names the tracks contents fragment. The artist id and name go under the same keys
     * that ArtistTracksContentsFragment reads in onCreate.
     */
    @Override
    protected Intent createGenreSeeAllIntent(){
        Intent retVal = new Intent();
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
        retVal.setAction("com.solrovia.playfi.tidal.artist__tracks_contents_fragment");
        return retVal;
    }

    /**
     * The three album see-all intents differ only in the AlbumSort put under the filter key:
     * ALBUMS here, then EPS_AND_SINGLES and COMPILATIONS. ArtistAlbumsContentsFragment reads that
     * key back with getSerializable.
     */
    @Override
    protected Intent createAlbumSeeAllIntent(){
        Intent retVal = new Intent();
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_filter_url", AlbumSort.ALBUMS);
        retVal.setAction("com.solrovia.playfi.tidal.artist_albums_contents_fragment");
        return retVal;
    }

    @Override
    protected Intent createEpSinglesSeeAllIntent(){
        Intent retVal = new Intent();
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_filter_url", AlbumSort.EPS_AND_SINGLES);
        retVal.setAction("com.solrovia.playfi.tidal.artist_albums_contents_fragment");
        return retVal;
    }

    @Override
    protected Intent createAppearsOnSeeAllIntent(){
        Intent retVal = new Intent();
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
        retVal.putExtra("com.solrovia.playfi.tidal.extra.artist_filter_url", AlbumSort.COMPILATIONS);
        retVal.setAction("com.solrovia.playfi.tidal.artist_albums_contents_fragment");
        return retVal;
    }

    /**
     * extraParam is whatever getTaskConfig set. That is either a Bundle, when loading more, or the
     * boxed artist id.
     */
    @Override
    public MultiSectionResultSet fetchPage(TidalService service, int limit, int offset, Object extraParam) throws TidalException {
        long artistId;
        // A Bundle whose id key holds a non-zero value supplies the id. In every other case
        // extraParam is unboxed as a Long.
        if(extraParam instanceof Bundle && ((Bundle) extraParam).getLong("com.solrovia.playfi.tidal.extra.artist_id", 0)!=0){
            artistId = ((Bundle) extraParam).getLong("com.solrovia.playfi.tidal.extra.artist_id", 0);
        }else{
            artistId = (long) extraParam;
        }
        MultiSectionResultSet resultSet = new MultiSectionResultSet();
        // loadingMore is read here, when the fetch runs, not when the config was built.
        if(loadingMore){
            // For loading more, just get top hits.
            TrackResultSet trackResultSet = service.getTopTracksForArtist(artistId, limit, offset);
            resultSet.setTrackResults(trackResultSet);
        }else{
            // The first load makes four service calls with the same limit and offset. For example,
            // limit 10 with offset 0 gives up to 10 items per section. A TidalException from any
            // of the calls propagates, and no partial result set is returned.
            TrackResultSet trackResultSet = service.getTopTracksForArtist(artistId, limit, offset);
            AlbumResultSet albumResultSet = service.getAlbumsByArtist(artistId, AlbumSort.ALBUMS, limit, offset);
            AlbumResultSet epssinglesResultSet = service.getAlbumsByArtist(artistId, AlbumSort.EPS_AND_SINGLES, limit, offset);
            AlbumResultSet compilationsResultSet = service.getAlbumsByArtist(artistId, AlbumSort.COMPILATIONS, limit, offset);
            resultSet.setTrackResults(trackResultSet);
            resultSet.setAlbumResults(albumResultSet);
            resultSet.setEpSingleResults(epssinglesResultSet);
            resultSet.setCompilationResults(compilationsResultSet);
        }
        return resultSet;
    }

    @Override
    protected Object getTaskConfig() {
        // The superclass config is reused and its extra parameter is set to the artist id. When
        // loading more, that id is replaced by a Bundle that also carries the incremental flag,
        // and fetchPage reads the id back under the same key.
        TidalServiceProvider config = (TidalServiceProvider) super.getTaskConfig();
        config.setExtraParam(artistId);
        if(loadingMore){
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_incremental_execution", loadingMore);
            bundle.putLong("com.solrovia.playfi.tidal.extra.artist_id", artistId);
            config.setExtraParam(bundle);
        }
        return config;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.tidal_search_favorite_menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null if the inflated menu has no favorite item, and then the favorite
        // setup is skipped.
        MenuItem favMenuItem = menu.findItem(R.id.addToFavorite);
        if (favMenuItem != null) {
            // The item is disabled before mediaActions gets it, together with the artist id as
            // a string.
            favMenuItem.setEnabled(false);
            mediaActions.addFavorite(String.valueOf(artistId), favMenuItem, MenuFavoriteManager.ItemType.ARTIST, getActivity());
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Start playback from the first section holding tracks
            case R.id.action_play:
                // Nothing plays unless the loaded result set has a non-null track list. The loop
                // then starts the first list item whose payload is a TrackItem, from position 0,
                // and stops there.
                if (resultSet != null && resultSet.getTrackResults() != null && resultSet.getTrackResults().getTracks() != null) {
                    for (int i = 0; i < getItemCount(); i++) {
                        // A section of tracks can be played.
                        if (getItem(i).getPayload() instanceof TrackItem) {
                            startTrack(0,getItem(i));
                            break;
                        }
                    }
                }
                break;

            case R.id.addToFavorite:
                // Toggling needs an id other than -1 and a name taken from the arguments.
                // Otherwise the item is still reported as handled, but nothing happens.
                if (artistId != -1 && artistName != null) {
                    mediaActions.toggleFavorite(String.valueOf(artistId), item, MenuFavoriteManager.ItemType.ARTIST, getActivity());
                }
                break;

            default:
                // Only unhandled items go to the superclass; both cases above return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
