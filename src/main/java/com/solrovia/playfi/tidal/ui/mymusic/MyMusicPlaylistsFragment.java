/*
 * Lists either the user's own playlists or their favorite playlists, depending on selectedSource.
 * That field is read in onCreate from the MyMusicIsOwnPlaylists preference and changed from the
 * options menu. fetchPage, the item menu, the empty-text resource and isUserPlaylist all branch on
 * it, so it must be set before any reload. A receiver registered in onCreate and removed in
 * onDestroy reacts to playlist edits and to removedAction: it either trims the cached
 * playlistResults or clears it and reloads. onFinished reloads for pending refreshes, and onCancel
 * sends removedAction while favorites are shown, which reaches the same receiver.
 */
package com.solrovia.playfi.tidal.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.PlaylistVisibility;
import com.solrovia.playfi.sdk.tidal.SearchOrder;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.PlaylistFilter;
import com.solrovia.playfi.tidal.ui.TaskListener;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.ItemListener;
import com.solrovia.playfi.tidal.ui.widgets.TidalPlaylistListBase;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * This class is responsible for displaying playlists in the Tidal My Music tab for PlayFi. This class extends the {@link
 * com.solrovia.playfi.tidal.ui.widgets.TidalPlaylistListBase} class.
 */
public class MyMusicPlaylistsFragment extends TidalPlaylistListBase implements ItemListener, TaskListener {
    /**
     * Lives from onCreate to onDestroy rather than with the view, so it keeps receiving while the
     * view is torn down and rebuilt.
     */
    private BroadcastReceiver listReceiver;
    /**
     * Sent by onCancel and handled by listReceiver only while favorites are shown.
     */
    private final String removedAction = "com.solrovia.playfi.tidal.my_music_playlist_removed";
    /**
     * Either OWN or FAVORITES as written by this class; fetchPage returns null for any other
     * value.
     */
    private PlaylistFilter selectedSource;

    private PreferenceStore settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        settings = PreferenceStore.getInstance(getActivity());

        // Only a fresh creation, not a restore from saved state, clears the pending refresh flags
        // for both sources.
        if (savedInstanceState == null) {
            TidalManager.getInstance().getSettingsManager().clearPendingRefresh(
                    "MyMusicPlaylistsFragment",
                    PlaylistFilter.OWN.toString());
            TidalManager.getInstance().getSettingsManager().clearPendingRefresh(
                    "MyMusicPlaylistsFragment",
                    PlaylistFilter.FAVORITES.toString());
        }

        // Defaults to OWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if
        // the stored string is not a constant name, and this class only ever writes OWN or
        // FAVORITES.
        selectedSource = PlaylistFilter.valueOf(
                settings.getString(
                        "MyMusicIsOwnPlaylists",
                        PlaylistFilter.OWN.toString()));

        // Register for changes to playlists.
        IntentFilter intentFilter = new IntentFilter();
        // Five playlist-edit actions plus removedAction; the receiver handles the edits and
        // removedAction by separate rules.
        intentFilter.addAction("com.solrovia.playfi.tidal.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.rename_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlist_not_found");
        intentFilter.addAction(removedAction);
        listReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // After add & edit, reload only if looking at own playlists
                if ((action.equals("com.solrovia.playfi.tidal.add_to_playlist_success")
                        || action.equals("com.solrovia.playfi.tidal.rename_playlist_success")
                        || action.equals("com.solrovia.playfi.tidal.playlist_not_found")
                        || action.equals("com.solrovia.playfi.tidal.delete_playlist_success")
                        || action.equals("com.solrovia.playfi.tidal.delete_playlist_track_success"))
                        && TidalManager.getInstance().getSettingsManager().hasPendingRefresh(
                                "MyMusicPlaylistsFragment",
                                PlaylistFilter.OWN.toString())) {
                    // The edit actions count only when an OWN refresh is pending. Without one,
                    // they fall to the else-if, whose action test fails, so nothing happens. While
                    // favorites are shown, they are ignored here as well.
                    if (selectedSource == PlaylistFilter.OWN) {
                        // A delete trims the cached set locally instead of refetching: every
                        // playlist whose uuid differs, ignoring case, from the extra is kept.
                        // 5 cached with one match gives 4 entries.
                        if (action.equals("com.solrovia.playfi.tidal.delete_playlist_success")) {
                            // With nothing cached there is nothing to trim, and this path starts
                            // no reload.
                            if (playlistResults != null) {
                                Playlist[] playlists = playlistResults.getPlaylists();
                                ArrayList<Playlist> newPlaylists = new ArrayList<>();
                                for (int i = 0; i < playlists.length; i++) {
                                    Playlist playlist = playlists[i];
                                    // If the extra is missing, getStringExtra gives null and
                                    // equalsIgnoreCase(null) is false, so every playlist is kept.
                                    if (!playlist.getUuid().equalsIgnoreCase(
                                            intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_uuid"))) {
                                        newPlaylists.add(playlist);
                                    }
                                }
                                // The cached set is replaced in place, and the list is rebuilt
                                // from buildItems over the trimmed set, with no fetch and no
                                // change to offset.
                                playlistResults.setPlaylists(newPlaylists.toArray(new Playlist[newPlaylists.size()]));
                                ArrayList mediaItems = new ArrayList<>(buildItems(playlistResults));
                                setItems(mediaItems);
                            }
                        } else {
                            // Add, rename, not-found and track-delete actions drop the cache and
                            // refetch the own list.
                            playlistResults = null;
                            reloadListView();
                        }
                    }
                    // After favorite add/remove, only reload if looking at favorites.
                } else if (action.equals(removedAction) && selectedSource == PlaylistFilter.FAVORITES) {
                    // Favorite removals reload only the favorites view; the own list does not
                    // change when a favorite is removed.
                    playlistResults = null;
                    reloadListView();
                }
            }
        };
        getBroadcastManager().registerReceiver(listReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, and comes before super.onDestroy.
        getBroadcastManager().unregisterReceiver(listReceiver);
        super.onDestroy();
    }

    @Override
    protected int isSearchFragmentShown() {
        // Picks the empty-list message that matches the current source.
        return selectedSource == PlaylistFilter.OWN
                ? R.string.Tidal_Empty_Playlists_Message : R.string.Tidal_No_Favorite_Playlists_Found;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.my_music_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.my_music_playlists_fail";
    }

    @Override
    protected String getLogTag() {
        return "TidalMyMusicPlaylistsFragment";
    }

    @Override
    protected int getItemMenuResId() {
        // Own playlists get the My Music item menu; favorites use whatever the base class returns.
        return selectedSource == PlaylistFilter.OWN
                ? R.menu.tidal_playlist_mymusic_list_item_menu
                : super.getItemMenuResId();
    }

    @Override
    protected PlaylistResultSet fetchPage(int offset, int limit) throws TidalException {
        // Unlike the other tabs, offset is passed before limit here, matching fetchPage's
        // parameter order.
        if (selectedSource == PlaylistFilter.OWN) {
            return tidalApi.getUserPlaylists(SortOrder.ASC, SearchOrder.NAME, offset, limit);
        } else if (selectedSource == PlaylistFilter.FAVORITES) {
            return tidalApi.getFavoritePlaylists(SortOrder.ASC, SearchOrder.NAME, PlaylistVisibility.ALL, offset, limit);
        }

        // Reached only if selectedSource is neither OWN nor FAVORITES.
        return null;
    }

    @Override
    public void onFinished() {
        // Each check also requires its own source to be selected, so at most one reload happens
        // per call. Both reset offset to 0 so the reload starts at the first page, which the
        // receiver's reload path does not do.
        if (TidalManager.getInstance().getSettingsManager().hasPendingRefresh(
                "MyMusicPlaylistsFragment",
                PlaylistFilter.OWN.toString()) && selectedSource == PlaylistFilter.OWN) {
            playlistResults = null;
            offset = 0;
            reloadListView();
        }
        // After favorite add/remove, only reload if looking at favorites.
        if (TidalManager.getInstance().getSettingsManager().hasPendingRefresh(
                "MyMusicPlaylistsFragment",
                PlaylistFilter.FAVORITES.toString())) {
            if (selectedSource == PlaylistFilter.FAVORITES) {
                playlistResults = null;
                offset = 0;
                reloadListView();
            }
        }
    }

    @Override
    public ItemListener getPlaylistMenuCallbacks() {
        return this;
    }

    @Override
    public void onItemChosen(String id, String title, String image) {
    }

    @Override
    public void onCancel() {
        // Sent only while favorites are shown, which matches the receiver's condition for
        // reloading on removedAction.
        if (selectedSource == PlaylistFilter.FAVORITES) {
            // Notify that a playlist has been removed
            Intent removeIntent = new Intent();
            removeIntent.setAction(removedAction);
            getBroadcastManager().sendBroadcast(removeIntent);
        }
    }

    /**
     * Reloads the playlists and updates the empty view to show a spinner.
     */
    private void reloadPlaylists() {
        // Any running load is cancelled before the cache is cleared, and the reload at the end
        // starts a new one.
        cancelBackgroundTask();
        playlistResults = null;
        // The empty view is swapped only when the list, the root view and the container all exist;
        // the reload below runs either way.
        if (getListView() != null && getView() != null) {
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.list_view_container);
            View emptyView = createEmptyView(
                    (LayoutInflater) getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            if (container != null) {
                // The old empty view is removed before the new one is added, so the container
                // holds a single empty view.
                container.removeView(getListView().getEmptyView());
                container.addView(emptyView);
                getListView().setEmptyView(emptyView);
            }
        }

        reloadListView();
    }

    @Override
    protected boolean isUserPlaylist() {
        // True only for the own source; favorites count as not the user's playlists.
        return selectedSource == PlaylistFilter.OWN;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tidal_search_eyeicon_menu, menu);
        // Reads the stored value rather than selectedSource; the two agree because
        // onOptionsItemSelected updates both together.
        String isOwnPlaylists = settings.getString(
                "MyMusicIsOwnPlaylists",
                PlaylistFilter.OWN.toString());
        if (isOwnPlaylists.equals(PlaylistFilter.FAVORITES.toString())) {
            MenuItem favorites = menu.findItem(R.id.menu_favorites);
            favorites.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_own:
            case R.id.menu_favorites:
                item.setChecked(true);
                // The source switches only when the stored value differs from the chosen one;
                // choosing the active source just re-checks the item with no reload.
                // selectedSource is set before reloadPlaylists so fetchPage uses the new source,
                // and the preference is written afterwards.
                if (item.getItemId() == R.id.menu_own
                        && !settings.getString(
                                "MyMusicIsOwnPlaylists",
                                PlaylistFilter.OWN.toString())
                                .equals(PlaylistFilter.OWN.toString())) {
                    selectedSource = PlaylistFilter.OWN;
                    reloadPlaylists();
                    settings.putString(
                            "MyMusicIsOwnPlaylists",
                            PlaylistFilter.OWN.toString());
                } else if (item.getItemId() == R.id.menu_favorites
                        && !settings.getString(
                                "MyMusicIsOwnPlaylists",
                                PlaylistFilter.OWN.toString())
                                .equals(PlaylistFilter.FAVORITES.toString())) {
                    selectedSource = PlaylistFilter.FAVORITES;
                    reloadPlaylists();
                    settings.putString(
                            "MyMusicIsOwnPlaylists",
                            PlaylistFilter.FAVORITES.toString());
                }
                break;
        }
        // super is called for every item, including the two handled above, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
