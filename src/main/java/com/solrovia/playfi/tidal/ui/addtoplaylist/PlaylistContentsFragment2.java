/*
 * Shows the tracks of one TIDAL playlist, using the search-tracks base for loading and display.
 * onCreate reads the uuid, name, image url and user-playlist flag from the arguments.
 * getTaskConfig packs the uuid and the INDEX sort key into extras, which fetchTracks unpacks to
 * page through getPlaylistTracks in ascending order. A receiver registered in onCreate and removed
 * in onDestroy reloads or renames on playlist broadcasts, gated by showNowPlaying and a
 * settings-manager entry for the uuid. Menu actions go through PlaylistActions, obtained in
 * onAttach, and an edit choice comes back through onItemChosen, which broadcasts a request to open
 * the edit screen.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TidalSortKey;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.RefreshableFragment;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.ItemListener;
import com.solrovia.playfi.tidal.ui.listeners.RefreshListener;
import com.solrovia.playfi.tidal.ui.actions.PlaylistActions;
import com.solrovia.playfi.tidal.ui.search.SearchTracksBaseFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalMediaMenuFragment;
import com.solrovia.playfi.tidal.ui.widgets.TidalServiceProvider;
import com.polk.playfi.R;

public class PlaylistContentsFragment2 extends SearchTracksBaseFragment implements RefreshListener,
        ItemListener, RefreshableFragment {

    /**
     * Package-private so the edit subclass can send them in its intents.
     */
    String playlistUuid;
    String playlistName;
    private String imageUrl;
    private boolean isUserPlaylist;
    private BroadcastReceiver playlistReceiver;
    /**
     * Set in onAttach, which runs before onCreate, so menu handlers can use it.
     */
    private PlaylistActions playlistActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set some member variables from arguments
        Bundle args = getArguments();
        // The arguments must be present, or getString is called on null.
        playlistUuid = args.getString("com.solrovia.playfi.tidal.extra.playlist_uuid");
        playlistName = args.getString("com.solrovia.playfi.tidal.extra.playlist_name");
        imageUrl = args.getString("com.solrovia.playfi.tidal.extra.playlist_image_url");
        isUserPlaylist = args.getBoolean("com.solrovia.playfi.tidal.extra.IS_USER_PLAYLIST", false);

        // On first creation, an entry for this playlist is put in the settings manager. On
        // restore, the entry is not added again, and the saved name replaces the one in the
        // arguments.
        if (savedInstanceState == null) {
            TidalManager.getInstance().getSettingsManager().putEntry("PlaylistContentsFragment", playlistUuid);
        } else {
            playlistName = savedInstanceState.getString("com.solrovia.playfi.tidal.extra.playlist_name");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.tidal.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.task_failed");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.rename_playlist_success");
        // Concurrent delete failures are handled even when showNowPlaying is false.
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_track_concurrent_fail");

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Reloads only when showNowPlaying is true and a settings entry for this playlist
                // exists. Clearing trackResults first drops the cached tracks and ETag.
                if (showNowPlaying() && (action.equals("com.solrovia.playfi.tidal.task_failed") ||
                        action.equals("com.solrovia.playfi.tidal.add_to_playlist_success") ||
                        action.equals("com.solrovia.playfi.tidal.delete_playlist_track_success")) &&
                        TidalManager.getInstance().getSettingsManager().hasEntry("PlaylistContentsFragment", playlistUuid)){
                    trackResults = null;
                    reloadListView();
                } else if (action.equals("com.solrovia.playfi.tidal.delete_playlist_track_concurrent_fail")) {
                    trackResults = null;
                    reloadListView();
                } else if (showNowPlaying() && action.equals("com.solrovia.playfi.tidal.rename_playlist_success") && intent.hasExtra("com.solrovia.playfi.tidal.extra.playlist_name")) {
                    playlistName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_name");
                    getArguments().putString("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);

                    if (trackResults != null) {
                        trackResults.setEtag(intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag"));
                    }

                    // Redraws the header, which takes its text from getHeaderText1.
                    reinitializeHeader();
                }
            }
        };
        getBroadcastManager().registerReceiver(playlistReceiver, intentFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.playlistActions = TidalManager.getInstance().getPlaylistCache(context);
    }

    @Override
    protected String getLogTag() {
        return "TidalPlaylistContentsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal_PlaylistContents;
    }

    @Override
    protected AbsTracksFragment.TrackListType isTidalFragmentShown() {
        return AbsTracksFragment.TrackListType.TYPE_PLAYLIST;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return false;
    }

    @Override
    protected String getHeaderText1() {
        return playlistName;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return imageUrl;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String logTag) {
        // Saved so that onCreate can restore the name after the fragment is re-created.
        savedInstanceState.putString("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);
        super.saveResultSet(savedInstanceState, logTag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        // The overflow menu appears only for user playlists once tracks are loaded; its delete and
        // rename items read the ETag from trackResults.
        if (isUserPlaylist && trackResults != null) {
            inflater.inflate(R.menu.tidal_playlist_actionbar_overflow_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            case R.id.action_play:
                if (trackResults != null && trackResults.getTracks() != null) {

                    // Finds the first row whose TrackItem returns true from isExplicit and plays
                    // it. For rows [false, true] this plays index 1. If no row matches, i ends
                    // equal to getItemCount and the error toast is shown.
                    int i = 0;
                    for (; i < getItemCount(); i++) {
                        Object object = getItem(i).getPayload();
                        if (object instanceof TidalMediaMenuFragment.TrackItem && ((TidalMediaMenuFragment.TrackItem) object).isExplicit()) {
                            playTrack(i, getItem(i));
                            break;
                        }
                    }

                    if (i >= getItemCount()) {
                        Toast.makeText(getThemedContext(), getResources().getString(R.string.Rhapsody_Playback_Error_String), Toast.LENGTH_SHORT).show();
                    }
                }
                // Marked consumed even when no tracks are loaded.
                eventConsumed = true;
                break;
            case R.id.editPlaylist:
                // Passes this fragment as the callback, so onItemChosen receives the choice.
                // eventConsumed stays false for this item.
                playlistActions.notifyPlaylistChosen(playlistUuid, playlistName, imageUrl, getPlaylistMenuCallbacks());
                break;
            case R.id.deletePlaylist:
                // trackResults is non-null whenever this item exists, because of the inflate check
                // in onCreateOptionsMenu.
                playlistActions.showDeletePlaylistDialog(getThemedContext(),
                        playlistUuid, playlistName, trackResults.getETag());
                break;
            case R.id.renamePlaylist:
                // Renaming reuses the create dialog, passing the existing uuid and name.
                playlistActions.showCreatePlaylistDialog(getThemedContext(), playlistUuid, playlistName, trackResults.getETag());
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
        }

        return eventConsumed;
    }

    @Override
    public void onPlaylistInvalidated() {
        // Reloads only while the settings entry for this playlist exists.
        if (TidalManager.getInstance().getSettingsManager().hasEntry("PlaylistContentsFragment", playlistUuid)) {
            trackResults = null;
            reloadListView();
        }
    }

    @Override
    public TrackResultSet fetchTracks(TidalService tidalService, int offset, int tracksToFetch, Object bundle) throws TidalException {
        // bundle holds the extras set in getTaskConfig, so the keys here must match those.
        Bundle args = (Bundle) bundle;
        String playlistUuid = (String) args.getSerializable("com.solrovia.playfi.tidal.ui.playlists.extra.playlist_uuid");
        TidalSortKey sortKey = (TidalSortKey) args.getSerializable("com.solrovia.playfi.tidal.ui.playlists.extra.track_order");
        return tidalService.getPlaylistTracks(playlistUuid, SortOrder.ASC, sortKey, offset, tracksToFetch);
    }

    @Override
    protected Object getTaskConfig() {
        // The base config must be a TidalServiceProvider; its extras are replaced for this
        // playlist.
        TidalServiceProvider serviceProvider = (TidalServiceProvider) super.getTaskConfig();
        Bundle playlistExtras = new Bundle();
        playlistExtras.putSerializable("com.solrovia.playfi.tidal.ui.playlists.extra.playlist_uuid", playlistUuid);
        playlistExtras.putSerializable("com.solrovia.playfi.tidal.ui.playlists.extra.track_order", TidalSortKey.INDEX);
        serviceProvider.setExtras(playlistExtras);
        return serviceProvider;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.playlist_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.playlist_tracks_success";
    }

    @Override
    protected int getMenuResId() {
        // The edit subclass inflates this menu itself whenever the id is not negative.
        return R.menu.tidal_search_play_menu;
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
    protected ItemListener getPlaylistMenuCallbacks() {
        // This fragment receives the result of notifyPlaylistChosen.
        return this;
    }

    // Playlist menu callbacks
    @Override
    public void onItemChosen(String itemId, String itemTitle, String itemImageUrl) {
        // Show the edit fragment when we receive a callback
        Intent intent = new Intent();
        // The chosen playlist's uuid, name and image url become the extras of a request to open
        // the edit screen.
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", itemId);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", itemTitle);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_image_url", itemImageUrl);
        intent.setAction("com.solrovia.playfi.tidal.playlist_contents_edit_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onCancel() {

    }

    @Override
    protected boolean isEditMode() {
        return true;
    }

    /**
     * Package-private hook that gates parts of the receiver; the edit subclass returns false.
     */
    boolean showNowPlaying() {
        return true;
    }

    @Override
    public void onRefresh() {
        // Reuses the task_failed action, which makes the receiver here reload when showNowPlaying
        // is true and the settings entry exists.
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("com.solrovia.playfi.tidal.task_failed");

        getBroadcastManager().sendBroadcast(refreshIntent);
    }

    @Override
    public void onDestroy() {
        // Registered in onCreate, so it stays registered while the view is rebuilt.
        getBroadcastManager().unregisterReceiver(playlistReceiver);

        super.onDestroy();
    }
}
