/*
 * Shows every song of one artist as a list headed by a shuffle row, loading the songs through the
 * playback manager with the artist id taken from the fragment arguments. Tapping the header
 * shuffles all songs. Tapping a song opens now playing if that track is already playing, and
 * otherwise starts playback from it. Row popup menus and the options menu open PlaylistDialogs
 * dialogs, which call back into the playlist callback methods here to show the next dialog. The
 * dialog, dialogType, trackPosition, invalidName and playlistName fields track the open dialog so
 * saveResultSet and restoreResultSet can rebuild it after recreation, with trackPosition -5
 * marking dialogs for the whole song list.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs;
import com.solrovia.playfi.mediabrowser.ui.AbsMediaBrowserAdapterFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SongsOfAnArtistFragment extends AbsMediaBrowserAdapterFragment
        implements PlaylistDialogs.AlbumPlaylistCallback, PlaylistDialogs.TrackPlaylistCallback {

    /**
     * Set from the fragment arguments in onAttach; the name becomes the page title and the id
     * selects which songs loadItems fetches.
     */
    private String artistName;
    private String artistId;
    /**
     * Returned as the playback source, and compared with the default module in isTrackPlaying.
     */
    private MediaCategory category;

    /**
     * The playlist dialog currently on screen; each dialog method replaces it, and onDestroy
     * dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Records which kind of dialog is open so restoreResultSet can pick the matching builder.
     */
    private PlaylistDialogs.DialogType dialogType;
    /**
     * Index into items for single-track dialogs, set by onPopupMenuItemClick, or -5 when a dialog
     * covers all of the artist's songs.
     */
    private int trackPosition;
    /**
     * Last flag passed to a name-error dialog, saved so the same error dialog can be rebuilt.
     */
    private boolean invalidName;
    /**
     * Text typed into the new-playlist dialog, kept current by the name-changed callbacks so it
     * survives recreation.
     */
    private String playlistName;

    private final String logPrefix = "SongsOfAnArtistFragment - ";
    /**
     * Bundle keys for the dialog state; saveResultSet writes them only while a dialog exists.
     */
    private final String trackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";
    private final String playlistNameKey = "com.solrovia.playfi.mediabrowser.current_playlist_name";

    // Lifecycle methods

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getLogTag() {
        return "MediaSongsOfAnArtistFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.verbose(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // With no arguments the three fields stay null, so the title is null and getSongsByArtist
        // receives a null id.
        Bundle args = getArguments();
        if (args != null) {
            artistName = args.getString("com.solrovia.playfi.mediabrowser.extra.name");
            artistId = args.getString("com.solrovia.playfi.mediabrowser.extra.id");
            category = (MediaCategory) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }
        AppLog.debug(logTag, logPrefix + "mArtistName: " + artistName + ", mArtistId: " + artistId + ", " +
                "mCategory: " + category);
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle bundle) {
        View contentView = super.createContentView(context, viewGroup, bundle);

        // The header is the shuffle row; it takes list position 0, which is why onItemSelected
        // treats 0 as shuffle and shifts every other position down by one.
        View headerView = View.inflate(context, R.layout.generic_list_item_shuffle, null);
        ApplicationSingleton.applyDefaultPadding(headerView);
        getListView().addHeaderView(headerView);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, which adds the add-to-playlist action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.verbose(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.mediabrowser_add_to_playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sOnOptionsItemSelected;
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                // Adds all of the artist's songs, not a single track.
                showAddAllToPlaylistDialog();
                sOnOptionsItemSelected = true;
                break;
            default:
                sOnOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return sOnOptionsItemSelected;
    }

    @Override
    public void onResume() {
        AppLog.verbose(logTag, "onResume this [" + this + "]");
        super.onResume();

        // Reloads only when the base class reports stale data and an adapter already exists to
        // refresh.
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any open dialog and drops the reference so it does not outlive the fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // AbsMediaBrowserAdapterFragment methods

    /**
     * {@inheritDoc}
     */
    @Override
    protected MediaCategory getPlaybackSource() {
        return category;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected ArrayList<MediaItem> loadItems() {
        // Returns null when the local-media permission is not yet granted; the helper then asks
        // for it with the given explanation string.
        if (!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            return null;
        }

        if (needsRefresh()) {
            // Marks the cache entry as refreshed now, before the songs are fetched.
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }

        return playbackManager.getSongsByArtist(artistId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCacheKey() {
        // A fixed key, so every artist's page shares the same cache entry and access time.
        return "com.solrovia.playfi.mediabrowser.SongsOfAnArtistFragment";
    }

    /**
     * @return The artist name
     */
    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ListItemData> buildItems(Object items) {
        List<ListItemData> listItems = new ArrayList<>();
        // Builds rows from the items field and ignores the items argument; one row per song, in
        // the same order as items.
        for (int i = 0; i < this.items.size(); i++) {
            ListItemData listItemData = new ListItemData(ListItemType
                    .LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            listItemData.setTitle(this.items.get(i).getSongName());
            listItemData.setLabel(this.items.get(i).getAlbumName());
            // The song URI is the payload, which onItemSelected and onItemLongClick pass to
            // isTrackPlaying.
            listItemData.setPayload(this.items.get(i).getSongURI());
            // Each row's context menu is inflated from the playlist add menu handled in
            // onPopupMenuItemClick.
            listItemData.setColumns(R.menu.playlist_add_menu);
            listItems.add(listItemData);
        }

        return listItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                    ListItemData listItemData) {
        // Without Wi-Fi nothing plays; a short toast explains why.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            return;
        }

        // Position 0 is the shuffle header added in createContentView.
        if (position == 0) {
            startShuffledPlayback();
            return;
        }

        // Removes the header offset: tapping list position 3 plays items index 2.
        int index = position - 1;
        String payload = (String)listItemData.getPayload();
        if (isTrackPlaying(payload)) {
            openNowPlaying();
            return;
        }

        playTrack(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        TextView emptyView = (TextView) view;
        emptyView.setText(R.string.No_songs_are_loaded_on_this_device);

        return view;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_of_an_artist_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_of_an_artist_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String cacheKey) {
        // The base class saves the loaded items first; dialog state is added only while a dialog
        // reference exists, so restore reads defaults otherwise.
        super.saveResultSet(savedInstanceState, cacheKey);

        if (dialog != null) {
            savedInstanceState.putInt(trackPositionKey, trackPosition);
            savedInstanceState.putBoolean(alertDialogShowingKey, dialog.isShowing());
            savedInstanceState.putSerializable(currentDialogKey, dialogType);
            savedInstanceState.putBoolean(invalidNameKey, invalidName);
            savedInstanceState.putString(playlistNameKey, playlistName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String cacheKey) {
        super.restoreResultSet(savedInstanceState, cacheKey);

        // Missing keys fall back to 0 for the position, false for the flags and null for the type
        // and name, so with no saved dialog nothing is rebuilt.
        trackPosition = savedInstanceState.getInt(trackPositionKey);
        final boolean dialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        this.dialogType = (PlaylistDialogs.DialogType)savedInstanceState.getSerializable(currentDialogKey);
        invalidName = savedInstanceState.getBoolean(invalidNameKey, false);
        this.playlistName = savedInstanceState.getString(playlistNameKey);

        // We need to recreate the alert dialog
        if (dialogShowing && items.size() > trackPosition) {
            // The size check keeps a single-track index in range, e.g. 10 items and position 3
            // rebuilds the dialog for items index 3; -5 passes for any list size and selects the
            // whole-list dialogs.
            switch (this.dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    if (trackPosition == -5) {
                        showAddAllToPlaylistDialog();
                    } else {
                        onAddToPlaylistClicked(getActivity(), items.get(trackPosition));
                    }
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A null saved name is replaced with an empty one so the new-playlist dialog
                    // opens with an empty field.
                    if (this.playlistName == null) {
                        this.playlistName = "";
                    }

                    if (trackPosition == -5) {
                        onCreateNewPlaylist(getActivity(), items, this.playlistName);
                    } else {
                        onCreateNewPlaylist(getActivity(), items.get(trackPosition), this.playlistName);
                    }
                    break;
                case INVALID_NAME_DIALOG:
                    if (trackPosition == -5) {
                        onPlaylistNameError(getActivity(), invalidName, items);
                    } else {
                        onPlaylistNameError(getActivity(), invalidName, items.get(trackPosition));
                    }
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    // The whole-list variant is used here whatever trackPosition holds.
                    onTracksAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData
            listItemData, int position) {
        AppLog.debug(logTag, logPrefix + "position clicked: " + position);
        // Stored before any branch so the single-track dialog callbacks and a later restore know
        // which song they concern.
        trackPosition = position;
        switch (item.getItemId()) {
            case (R.id.playlist_add):
                // The position is used as an index into items as given, with no header adjustment.
                MediaItem mediaItem = items.get(position);
                AppLog.info("temp3", "createAddToPlaylistMenu - playlist_add clicked for " +
                        mediaItem);
                onAddToPlaylistClicked(getThemedContext(), mediaItem);
                return true;
            case (R.id.play_queue_add_next):
                // The queue actions check the index first and silently do nothing when it is out
                // of range.
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaItemRemove = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueNext(getActivity()
                                    .getApplicationContext(), mediaItemRemove,
                            appSettings.getActiveZone());
                }
                break;
            case (R.id.play_queue_add_last):
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaItemRemove = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueLast(getActivity()
                                    .getApplicationContext(), mediaItemRemove,
                            appSettings.getActiveZone());
                }
                break;
        }

        // Only the add-to-playlist branch reports the click as handled; the queue actions fall
        // through to false.
        return false;
    }

    private boolean isTrackPlaying(String payload) {
        // The module is read before the checks so the playback source can be compared with it
        // below.
        MediaCategory mediaCategory = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout zoneLayout = appSettings.getActiveZone();
        // Only something playing or buffering from local media in the active zone can match a row.
        if ((player.isPlaying(zoneLayout) || player.isBuffering
                (zoneLayout)) && player.getMusicService(zoneLayout) == PlayerTypes
                .MusicService.LOCAL_MEDIA) {
            MediaItem mediaItem = player.getCurrentItem(zoneLayout);
            // A match needs the same URI ignoring case, this page's playback source equal to the
            // default module, and the current item's genre name equal to the playback manager's
            // playlist id.
            if ((mediaItem != null && mediaItem.getSongURI().equalsIgnoreCase
                    (payload)) && getPlaybackSource() == mediaCategory && mediaItem.getGenreName()
                    .contentEquals(playbackManager.getPlaylistId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {
        String uri =  (String)listItemData.getPayload();
        // Returns true only while this row's track is the one currently playing.
        if (isTrackPlaying(uri)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isItemPlayable(ListItemData listItemData, int position) {
        String uri = items.get(position).getSongURI();
        // True when validateTrack reports anything other than NO_ERROR for this song in the active
        // zone; the position indexes items directly.
        return player.validateTrack(uri, ApplicationSingleton.getInstance().getActiveZone())
                != PlayerTypes.PlayerError.NO_ERROR;
    }

    // Playlist dialogs for all tracks of the artist (AlbumPlaylistCallback methods)
    private void showAddAllToPlaylistDialog() {
        AppLog.debug(logTag, logPrefix + "addItemsToPlaylistDialog (artist)");
        // -5 marks the dialog as covering every song, so a restore calls this method again rather
        // than the single-track one.
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        // Builds the dialog over the whole items list, with this fragment as the callback for the
        // follow-up dialogs.
        dialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getActivity(), items, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onCreateNewPlaylist(Context context, ArrayList<MediaItem> mediaItems, String currentPlaylistName) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked (artist) - currentPlaylistName: " + currentPlaylistName);

        // Stores the name first so a restore reopens the dialog with the same text.
        playlistName = currentPlaylistName;
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createNewAlbumPlaylistDialog(context, mediaItems, this, currentPlaylistName);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onAlbumPlaylistNameChanged(String currentPlaylistName) {
        AppLog.debug(logTag, "onCreateNewAlbumPlaylistTextChanged - " + currentPlaylistName);
        // Called as the user types, keeping playlistName current between saves.
        playlistName = currentPlaylistName;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean invalidNameArg, ArrayList<MediaItem> mediaItems) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked (artist)");
        trackPosition = -5;

        // The previous dialog is dismissed before the error dialog replaces it, so only one is
        // ever referenced.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        this.dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        this.invalidName = invalidNameArg;
        dialog = PlaylistDialogs.buildAlbumPlaylistNameErrorDialog(context, invalidNameArg, mediaItems, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onTracksAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTracksClicked (artist)");
        // Resets to the whole-list marker even if a single-track position was set earlier.
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if (dialog != null) {
            dialog.show();
        }
    }

    // Playlist dialogs for a single track (TrackPlaylistCallback methods)
    public void onAddToPlaylistClicked(Context context, MediaItem mediaItem) {
        AppLog.debug(logTag, logPrefix + "onAddToPlaylistClicked");

        // trackPosition is left as set by onPopupMenuItemClick or by a restore, and that index is
        // what a later restore uses.
        this.dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaItem, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaItem, String currentPlaylistName) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked - currentPlaylistName: " + currentPlaylistName);

        // Same state updates as the whole-list version, minus the -5 marker, so the stored track
        // index is kept.
        playlistName = currentPlaylistName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaItem, this, currentPlaylistName);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onPlaylistNameChanged(String currentPlaylistName) {
        AppLog.debug(logTag, "onCreateNewPlaylistTextChanged - " + currentPlaylistName);
        // Keeps the typed single-track playlist name for saveResultSet.
        playlistName = currentPlaylistName;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean invalidName, MediaItem mediaItem) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked");

        // Dismisses the open dialog before showing the error one, as the whole-list version does.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        this.dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        // Saved so a restore passes the same flag back to buildPlaylistNameErrorDialog.
        this.invalidName = invalidName;
        dialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, invalidName, mediaItem, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTrackClicked");
        // trackPosition stays unchanged, unlike onTracksAlreadyInPlaylist, though a restore of
        // this dialog type ignores it.
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if (dialog != null) {
            dialog.show();
        }
    }

    // Private methods
    private void startShuffledPlayback() {
        AppLog.debug(logTag, logPrefix + "startShuffledTrack called!");
        // Shuffled playback of the whole list begins from index 0, with the shuffle flag set to
        // true.
        int index = 0;
        MediaBrowserManager.getInstance().startTracksTask(items, index, true, getPlaybackSource(), false,
                getBroadcastManager());
    }

    private void openNowPlaying() {
        Intent intent = new Intent();
        // Asks, by local broadcast, for the now-playing screen to open rather than restarting the
        // track.
        intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrack(int index) {
        // Plays the whole list in order from the given index, with shuffle off.
        MediaBrowserManager.getInstance().startTracksTask(items, index, false, getPlaybackSource(),
                false, getBroadcastManager());
    }
}
