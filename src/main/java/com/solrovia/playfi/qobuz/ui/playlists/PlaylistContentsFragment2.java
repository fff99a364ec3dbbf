/*
 * Shows one playlist's tracks under a header with the owner's name, track count and duration, and
 * offers playlist actions in the options menu and in each track's popup menu. The playlist comes
 * from saved state or arguments. Ownership is worked out by comparing the owner ID with the
 * signed-in user ID, and it decides which menu items show and whether the track menu's
 * add-to-playlist entry removes the track instead. A receiver registered in createContentView and
 * unregistered in onDestroyView handles rename, delete and track-update broadcasts for this
 * playlist ID. Actions are handed to playlistActions and trackActions, and reloads happen only
 * while the contents tab is active.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.Image;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public class PlaylistContentsFragment2 extends AbsTracksFragment implements Refreshable {

    private String playlistName;
    private String playlistId;
    private String durationText;
    private String ownerName;
    private String albumArtUrl;
    /**
     * Replaced by each fetchTracks call, so the header is later recomputed from the latest
     * details.
     */
    private Playlist playlist;
    /**
     * Stays false when no user ID is stored.
     */
    private boolean isOwner;
    private BroadcastReceiver updateReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved state wins over arguments. In that case the name is set by restoreResultSet rather
        // than here.
        if (savedInstanceState != null) {
            playlist = (Playlist) savedInstanceState.getSerializable("com.solrovia.playfi.qobuz.extra.playlist");
        } else if (getArguments() != null) {
            playlist = (Playlist) getArguments().getSerializable("com.solrovia.playfi.qobuz.extra.playlist");
            if (playlist != null) {
                playlistName = playlist.getName();
            }
        }
        if(playlist != null) {
            if(StringUtils.isNotEmpty(playbackState.getUserId())) {
                // The stored user ID string is parsed as a number and compared with the owner's
                // ID.
                isOwner = playlist.getOwner() != null && playlist.getOwner().getId() == Integer.valueOf(playbackState.getUserId());
            }
            playlistId = String.valueOf(playlist.getPlaylistId());
            albumArtUrl = playlist.getAlbumArtURI(Image.ImageSize.MEDIUM);
            ownerName = playlist.getOwner() != null ? playlist.getOwner().getName() : "";
            // An empty owner name leaves the first header line empty.
            ownerName = StringUtils.isNotEmpty(ownerName) ? getString(R.string.Playlist_By, ownerName) : "";
            showNowPlaying();
        }
    }

    private void showNowPlaying() {
        // The duration is split into hours and minutes. Example: 5000 gives 1 hour and (5000 %
        // 3600) / 60 = 23 minutes, shown after the plural track-count text.
        int hours = playlist.getDuration() / 3600;
        int minutes = (playlist.getDuration() % 3600) / 60;
        durationText = getResources().getQuantityString(R.plurals.Tracks, playlist.getTracksCount(), playlist.getTracksCount()) + " " + getString(R.string.Playlist_Tracks_Duration, hours, minutes);
    }

    @Override
    protected View createContentView(Context context, ViewGroup inflater, Bundle savedInstanceState) {

        View child = super.createContentView(context, inflater, savedInstanceState);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.qobuz.rename_playlist_success");
        filter.addAction("com.solrovia.playfi.qobuz.delete_playlist_success");
        filter.addAction("com.solrovia.playfi.qobuz.update_playlist_tracks_success_intent_action");

        // Each case reacts only when the broadcast's playlist ID matches this fragment's
        // playlistId.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.qobuz.rename_playlist_success":
                        Playlist playlist = (Playlist) intent.getSerializableExtra("com.solrovia.playfi.qobuz.extra.playlist");
                        if(playlist != null && playlistId.equalsIgnoreCase(String.valueOf(playlist.getPlaylistId()))) {
                            playlistName = playlist.getName();
                            updateActionBarTitle();
                        }
                        break;

                    case "com.solrovia.playfi.qobuz.delete_playlist_success":
                        String id = intent.getStringExtra("com.solrovia.playfi.qobuz.extra.playlist_id");
                        if(playlistId.equalsIgnoreCase(id)) {
                            // The received intent is reused with its action changed, so its extras
                            // are forwarded with the pop request.
                            intent.setAction("com.solrovia.playfi.qobuz.pop_playlist_contents");
                            getBroadcastManager().sendBroadcast(intent);
                        }
                        break;

                    case "com.solrovia.playfi.qobuz.update_playlist_tracks_success_intent_action":
                        String ids = intent.getStringExtra("com.solrovia.playfi.qobuz.extra.playlist_id");
                        if(playlistId.equalsIgnoreCase(ids) && QobuzManager.getInstance().getSession().isTabActive(
                                "PlaylistContentsFragment")) {
                            // Clearing tracks makes reloadListView start over instead of paging
                            // onward.
                            tracks = null;
                            reloadListView();
                        }
                        break;
                }
            }
        };
        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return child;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return albumArtUrl;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return playlistName;
    }

    /**
     * Returns the same art URL as getHeaderBackgroundArtUrl.
     */
    @Override
    protected String getOffscreenLimit() {
        return albumArtUrl;
    }

    @Override
    protected String getHeaderText1() {
        return ownerName;
    }

    @Override
    protected String getHeaderText2() {
        return durationText;
    }

    private void updateActionBarTitle() {
        FragmentActivity activity = getActivity();
        // getPageChangeListener returns true here, so the update depends only on the activity type
        // and its action bar.
        if (activity != null && activity instanceof AppCompatActivity && getPageChangeListener()) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
                actionBar.setIcon(getActionBarIcon());
            }
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.ui.playlists.playlist_contents_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.playlists.playlist_contents_fail";
    }

    @Override
    protected TrackItemType getItemViewType() {
        return TrackItemType.TYPE_PLAYLIST;
    }

    @Override
    protected String getLogTag() {
        return "PlaylistContentsFragment";
    }

    @Override
    protected int getItemDisplayMode() {
        return R.menu.qobuz_track_menu;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData item, int position) {
        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.addToPlaylist);
        // For owners, the add-to-playlist entry is retitled as a delete action;
        // onPopupMenuItemClick handles it to match.
        if (menuItem != null && isOwner) {
            menuItem.setTitle(getString(R.string.Delete_From_Playlist));
        }
        super.onPopupMenuShown(popupMenu, item, position);
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData itemData, int position) {
        boolean result = false;
        // For owners, this entry removes the track through trackActions.updatePlaylist using its
        // playlist-track ID; every other case goes to the base handler.
        if (item.getItemId() == R.id.addToPlaylist && isOwner && itemData.getPayload() instanceof Track) {
            Track track = (Track) itemData.getPayload();
            trackActions.updatePlaylist(playlistId, String.valueOf(track.getPlaylistTrackID()), getBroadcastManager());
            result = true;
        } else {
            result = super.onPopupMenuItemClick(popupMenu, item, itemData, position);
        }
        return result;
    }

    @Override
    protected int getOptionsMenuRes() {
        // Until tracks load there is no menu resource (-1); readItemCount invalidates the menu
        // once the first page arrives.
        return tracks != null ? R.menu.qobuz_playlist_options_menu : -1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem subscribeMenuItem = menu.findItem(R.id.subscribe);
        MenuItem editMenuItem = menu.findItem(R.id.edit);
        MenuItem renameMenuItem = menu.findItem(R.id.rename);
        MenuItem deleteMenuItem = menu.findItem(R.id.delete);

        if(subscribeMenuItem != null) {
            // Owners get edit, rename and delete, and everyone else gets subscribe.
            subscribeMenuItem.setVisible(!isOwner);
        }
        if(editMenuItem != null) {
            editMenuItem.setVisible(isOwner);
        }
        if(renameMenuItem != null) {
            renameMenuItem.setVisible(isOwner);
        }
        if(deleteMenuItem != null) {
            deleteMenuItem.setVisible(isOwner);
        }

        if(subscribeMenuItem != null && subscribeMenuItem.isVisible()) {
            // Subscribe stays disabled with a loading title until checkSubscription resolves
            // it. This is redone every time the menu is prepared.
            subscribeMenuItem.setEnabled(false);
            subscribeMenuItem.setTitle(getString(R.string.Tidal_Loading));
            playlistActions.checkSubscription(String.valueOf(playlistId), subscribeMenuItem);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int readItemCount(Intent data) {
        int result = super.readItemCount(data);
        // Invalidate the options menu now that we have some data
        if (getActivity() != null && tracks.getOffset() == 0) {
            getActivity().supportInvalidateOptionsMenu();
            showNowPlaying();
            reinitializeHeader();
        }
        return result;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Name and playlist are stored alongside the base state and read back in restoreResultSet.
        outState.putString("com.solrovia.playfi.qobuz.extra.playlist_name", playlistName);
        outState.putSerializable("com.solrovia.playfi.qobuz.extra.playlist", playlist);
        super.saveResultSet(outState, key);
    }

    @Override
    public void restoreResultSet(Bundle savedInstanceState, String key) {
        playlistName = savedInstanceState.getString("com.solrovia.playfi.qobuz.extra.playlist_name");
        playlist = (Playlist) savedInstanceState.getSerializable("com.solrovia.playfi.qobuz.extra.playlist");
        super.restoreResultSet(savedInstanceState, key);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are ignored until tracks load, but the selection is always reported as
        // handled.
        if (tracks != null) {
            handleMenuItem(item);
        }
        return true;
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        // The base class handles the item first, then the playlist-specific cases below.
        super.handleMenuItem(item);
        switch (item.getItemId()) {
            case R.id.delete:
                playlistActions.launchDeleteTask(playlistId, getBroadcastManager());
                break;

            case R.id.rename:
                playlistActions.launchRenameTask(playlist, getBroadcastManager());
                break;

            case R.id.addToPlayQueue:
                playlistActions.addPlaylistToQueue(playlistId, playlistName, QueuePosition.LAST);
                break;

            case R.id.playNext:
                playlistActions.addPlaylistToQueue(playlistId, playlistName, QueuePosition.NEXT);
                break;

            case R.id.subscribe:
                // Passes the subscribe item's current title, which checkSubscription set during
                // menu preparation.
                playlistActions.togglePlaylistSubscription(playlistId, playlistName, String.valueOf(item.getTitle()));
                break;

            case R.id.edit:
                playlistActions.broadcastEditPlaylist(playlistId, playlistName);
                break;

            default:
        }
    }

    @Override
    public TrackDataSet fetchTracks(QobuzApi qobuzApi, int offset, int limit, Object optionalArguments) throws QobuzException {
        // Each fetched page replaces the playlist field, which readItemCount then uses for the
        // header.
        playlist = playbackState.getPlaylistDetails(playlistId, QobuzConstants.PlaylistQueryType.EXTRA_TRACKS, offset, limit);
        return playlist.getTrackDataSet();
    }

    @Override
    public void refresh() {
        // Reloads from scratch only while the contents tab is active.
        if (QobuzManager.getInstance().getSession().isTabActive("PlaylistContentsFragment")) {
            tracks = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration made in createContentView.
        getBroadcastManager().unregisterReceiver(updateReceiver);
    }
}
