/*
 * Shows the track list of one album on top of SearchTracksBaseFragment, which this class
 * configures through overrides. onCreate reads the album id, name, image URL and artist name from
 * the arguments bundle, and the header getters return those values. fetchTracks pages album tracks
 * through tidalManager, and getTaskConfig puts the album id on the task's TidalServiceProvider.
 * The options menu either plays the first track row or toggles the album as a favorite through
 * mediaActions.
 */
package com.solrovia.playfi.tidal.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.actions.MenuFavoriteManager;
import com.solrovia.playfi.tidal.ui.search.SearchTracksBaseFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalMediaMenuFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.polk.playfi.R;

public class AlbumContentsFragment extends SearchTracksBaseFragment {

    private long albumId;
    private String albumName;
    private String albumImageUrl;
    private String artistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate, or this dereference throws; a missing album id
        // key reads as 0, since getLong defaults to 0.
        Bundle arguments = getArguments();
        albumId = arguments.getLong("com.solrovia.playfi.tidal.extra.album_id");
        albumName = arguments.getString("com.solrovia.playfi.tidal.extra.album_name");
        albumImageUrl = arguments.getString("com.solrovia.playfi.tidal.extra.album_image_url");
        artistName = arguments.getString("com.solrovia.playfi.tidal.extra.artist_name");
    }

    @Override
    protected String getLogTag() {
        return "TidalAlbumContentsFragment";
    }

    @Override
    protected AbsTracksFragment.TrackListType isTidalFragmentShown() {
        // Fixed list type for this screen: the album variant.
        return AbsTracksFragment.TrackListType.TYPE_ALBUM;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return albumName;
    }

    @Override
    protected String getHeaderText2() {
        return artistName;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return albumImageUrl;
    }

    @Override
    protected String getOffscreenLimit() {
        return albumImageUrl;
    }

    @Override
    public TrackResultSet fetchTracks(TidalService api, int limitIndex, int resultsPerPage, Object taskConfig) throws TidalException {
        // taskConfig is unboxed to long, so it must be a Long holding the album id; any other
        // object throws ClassCastException.
        return tidalManager.getAlbumTracks((long)taskConfig, limitIndex, resultsPerPage);
    }

    @Override
    protected Object getTaskConfig() {
        // Reuses the config object built by the base class and stores the album id on it as its
        // argument before returning it.
        TidalServiceProvider tidalServiceProvider = (TidalServiceProvider)super.getTaskConfig();
        tidalServiceProvider.setArgument(albumId);
        return tidalServiceProvider;
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure broadcast action for album tracks; getMoreDataAction returns the
        // matching success action.
        return "com.solrovia.playfi.tidal.album_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.album_tracks_success";
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.tidal_album_track_list_item_menu;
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
        return "";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.tidal_search_favorite_menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The favorite item may be absent from the inflated menu, hence the null check.
        MenuItem item = menu.findItem(R.id.addToFavorite);

        if(item != null){
            // The item is already disabled when addFavorite receives it; re-enabling it is left to
            // mediaActions.
            item.setEnabled(false);
            mediaActions.addFavorite(String.valueOf(albumId), item, MenuFavoriteManager.ItemType.ALBUM, getActivity());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch(id) {
            case R.id.action_play: {
                TrackResultSet result = this.trackResults;
                // Play does nothing until track results with a track array have loaded.
                if(result != null && result.getTracks() != null){
                    // Scans rows in list order and plays only the first row whose payload is a
                    // TrackItem, passing 0. For example, with a header at row 0 and tracks from
                    // row 1 on, getItem(1) is played.
                    for (int i=0;i<getItemCount();i++) {
                        Object sub = getItem(i).getPayload();
                        if(sub instanceof TidalMediaMenuFragment.TrackItem) {
                            playTrack(0, getItem(i));
                            break;
                        }
                    }
                }
                break;
            }
            case R.id.addToFavorite: {
                // Both an id of -1 and a null album name prevent the toggle.
                if(albumId != -1 && albumName != null) {
                    mediaActions.toggleFavorite(String.valueOf(albumId), item, MenuFavoriteManager.ItemType.ALBUM, getActivity());
                }
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        // Both handled ids report the event as consumed, even when a guard skipped the play or
        // toggle.
        return true;
    }
}
