/*
 * Shows a list of songs fetched by passing the `name` argument to `findByGenre`, with a shuffle
 * row as the list header, tap-to-play and per-row playlist and queue actions. `onAttach` reads
 * `name`, `folderId` and `category` from the arguments; `loadItems` fetches `items` after a
 * permission check; `buildItems` turns each item into a row whose payload is its song URI.
 * Playlist dialogs chain through the `PlaylistDialogs` callbacks implemented here. Each callback
 * records the open dialog in `currentDialog`, `trackPosition`, `playlistName` and `invalidName`,
 * which `saveResultSet` stores and `restoreResultSet` uses to reopen the same dialog after the
 * fragment is recreated.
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
import com.solrovia.playfi.mediabrowser.ui.IndexedMediaBrowserFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class FolderSongsFragment extends IndexedMediaBrowserFragment implements PlaylistDialogs.AlbumPlaylistCallback, PlaylistDialogs.TrackPlaylistCallback {

    private final String logPrefix = this.getClass().getSimpleName() + " - ";
    protected String name;
    protected String folderId;
    private MediaCategory category;
    /**
     * Index into `items` of the track a dialog is about, set from the popup menu position, or -5
     * when the dialog covers the whole list rather than one track.
     */
    private int trackPosition;
    /**
     * Bundle keys under which the dialog state below is saved and restored.
     */
    private final String trackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private AlertDialog alertDialog;
    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private PlaylistDialogs.DialogType currentDialog;
    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";
    private boolean invalidName;
    private final String invalidNameKey = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";
    private String playlistName;
    private final String playlistNameKey = "com.solrovia.playfi.mediabrowser.current_playlist_name";
    
    @Override
    protected String getLogTag() {
        return "MediaSongsOfAFolderFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.verbose(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        // When no arguments bundle is supplied, `name`, `folderId` and `category` stay null.
        Bundle args = getArguments();
        if (args != null) {
            name = args.getString("com.solrovia.playfi.mediabrowser.extra.name");
            folderId = args.getString("com.solrovia.playfi.mediabrowser.extra.id");
            category = (MediaCategory) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }

        AppLog.debug(logTag, logPrefix + "mName: " + name + ", mId: " + folderId + ", mCategory: " + category);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container,
            Bundle savedInstanceState) {
        View result = super.createContentView(context, container, savedInstanceState);

        // The shuffle row is added as a header, so it takes list position 0 and every song row
        // sits one position after its index in `items`.
        View shuffleView = View.inflate(context, R.layout.generic_list_item_shuffle, null);
        ApplicationSingleton.applyDefaultPadding(shuffleView);

        getListView().addHeaderView(shuffleView);

        return result;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.verbose(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.mediabrowser_add_to_playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                showAddToPlaylistDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        AppLog.verbose(logTag, "onResume this [" + this + "]");
        super.onResume();

        // Reloads only when the data is stale and an adapter already exists to refill.
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        List<ListItemData> result = new ArrayList<>();
        ListItemData data;

        // One row per loaded item; the URI payload is what `onItemSelected` and `onItemLongClick`
        // later compare against the playing track.
        for (int i = 0, len = items.size(); i < len; i++) {
            data = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            data.setTitle(items.get(i).getSongName());
            data.setLabel(items.get(i).getArtistName());
            data.setPayload(items.get(i).getSongURI());
            data.setColumns(R.menu.playlist_add_menu);

            result.add(data);
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
            ListItemData data) {
        // Checks run in order: Wi-Fi off shows a toast and nothing plays, the header row shuffles,
        // a row already playing opens now-playing, and any other row starts playback at that song.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
        } else if (position == 0) {
            // shuffle play
            playShuffled();      
        } else if (isCurrentlyPlaying((String)data.getPayload()) ) {
            // Sends a broadcast with the now-playing action instead of restarting the same track.
            showNowPlaying();
        } else {
            // Example: tapping position 3 plays `items` index 2, because position 0 is the shuffle
            // header.
            position--; // Decrement by 1 to account for the shuffle button
            playTrackAt(position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(alertDialog != null)
        {
            // Dismisses any dialog still open and drops the reference when the fragment is
            // destroyed.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        // The category from the arguments; it is passed to playback and compared with the default
        // module in `isCurrentlyPlaying`.
        return category;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> items = null;

        // Returns null without loading while the local-media permission is missing, after issuing
        // the request.
        if(!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)){
            return null;
        }

        if (needsRefresh()) {
            // Records the access time under this fragment's cache key only when a refresh is due.
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }

        items = playbackManager.findByGenre(this.name);

        return items;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.SongsOfAFolderFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return name;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView result = (TextView) inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        result.setText(R.string.No_songs_are_loaded_on_this_device);
        return result;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_folder_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_folder_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle outState, String nextRequestId) {
        super.saveResultSet(outState, nextRequestId);

        // Dialog state is written only once a dialog has been created; otherwise a restore reads
        // the defaults (0, false, null, false, null) and reopens nothing.
        if(alertDialog != null) {
            outState.putInt(trackPositionKey, trackPosition);
            outState.putBoolean(alertDialogShowingKey, alertDialog.isShowing());
            outState.putSerializable(currentDialogKey, currentDialog);
            outState.putBoolean(invalidNameKey, invalidName);
            outState.putString(playlistNameKey, playlistName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String nextRequestId) {
        super.restoreResultSet(savedInstanceState, nextRequestId);

        // Reads back the values `saveResultSet` stored about the last dialog.
        trackPosition = savedInstanceState.getInt(trackPositionKey);
        boolean isAlertDialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        currentDialog = (PlaylistDialogs.DialogType) savedInstanceState.getSerializable(currentDialogKey);
        invalidName = savedInstanceState.getBoolean(invalidNameKey, false);
        playlistName = savedInstanceState.getString(playlistNameKey);

        // With the whole-list marker -5 the size check passes for any loaded list (for example 10
        // > -5); for a single track it guards the `items.get` calls below.
        if(isAlertDialogShowing && items.size() > trackPosition) {

            switch (currentDialog){
                case ADD_TO_PLAYLIST_DIALOG:
                    // -5 reopens the whole-list dialog; any other value reopens the dialog for
                    // that one track.
                    if(trackPosition == -5) {
                        showAddToPlaylistDialog();
                    } else {
                        onAddToPlaylistClicked(getActivity(), items.get(trackPosition));
                    }
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    if(playlistName == null) {
                        // A null saved name is replaced with an empty string before the dialog is
                        // rebuilt.
                        playlistName = "";
                    }
                    if(trackPosition == -5) {
                        onCreateNewPlaylist(getActivity(), items, playlistName);
                    } else {
                        onCreateNewPlaylist(getActivity(), items.get(trackPosition), playlistName);
                    }
                    break;
                case INVALID_NAME_DIALOG:
                    if(trackPosition == -5) {
                        onPlaylistNameError(getActivity(), invalidName, items);
                    } else {
                        onPlaylistNameError(getActivity(), invalidName, items.get(trackPosition));
                    }
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTracksAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData listItemData, int position) {
        // Stored before handling the choice so a dialog opened from this row can be rebuilt for
        // the same track after recreation.
        trackPosition = position;
        switch(item.getItemId()) {
            case R.id.playlist_add:
                MediaItem mediaItem = items.get(position);
                AppLog.info("temp3", "createAddToPlaylistMenu - playlist_add clicked for " + mediaItem);
                onAddToPlaylistClicked(getThemedContext(), mediaItem);
                return true;
            case R.id.play_queue_add_next:
                // Out-of-range positions fall through to the final `return false` without queueing
                // anything.
                if(position >= 0 && position < items.size()) {
                    mediaItem = items.get(position);
                    // Queues the track to play next in the active zone; the method still returns
                    // false.
                    MediaBrowserManager.getInstance().addToQueueNext(getActivity().getApplicationContext(), mediaItem, appSettings.getActiveZone());
                    return false;
                } else
                    break;
            case R.id.play_queue_add_last:
                if(position >= 0 && position < items.size()) {
                    mediaItem = items.get(position);
                    // Same as the case above, but queues the track at the end.
                    MediaBrowserManager.getInstance().addToQueueLast(getActivity().getApplicationContext(), mediaItem, appSettings.getActiveZone());
                    return false;
                } else
                    break;
        }

        return false;
    }

    private boolean isCurrentlyPlaying(String songItem) {
        // True only when the active zone is playing or paused, its music service is `LOCAL_MEDIA`,
        // the current item's URI matches the given one ignoring case, and this fragment's category
        // equals the default module.
        MediaCategory activeCategory = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout activeZone = appSettings.getActiveZone();
        boolean playing = player.isPlaying(activeZone) || player.isPaused(activeZone);

        if(playing && player.getMusicService(activeZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem item = player.getCurrentItem(activeZone);
            if(item != null && item.getSongURI().equalsIgnoreCase(songItem) && getPlaybackSource() == activeCategory) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {
        // The result is whether the long-pressed row is the track now playing.
        return isCurrentlyPlaying((String)listItemData.getPayload());
    }

    @Override
    public boolean isItemPlayable(ListItemData listItemData, int position) {
        // Validates this row's song URI with the player for the active zone and compares the
        // returned error with `NO_ERROR`.
        String uri = items.get(position).getSongURI();
        PlayerTypes.PlayerError playerError = player.validateTrack(uri, ApplicationSingleton.getInstance().getActiveZone());
        return playerError != PlayerTypes.PlayerError.NO_ERROR;
    }

    private void playShuffled() {
        AppLog.debug(logTag, logPrefix + "startShuffledTrack called!");
        // Differs from `playTrackAt` only in starting at index 0 and passing true as the third
        // flag.
        MediaBrowserManager.getInstance().startTracksTask(items, 0, true, getPlaybackSource(), false, getBroadcastManager());
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrackAt(int position) {
        // `position` must already be an `items` index, not a list position; `onItemSelected`
        // subtracts the header row before calling this.
        MediaBrowserManager.getInstance().startTracksTask(items, position, false, getPlaybackSource(), false, getBroadcastManager());
    }

    // Show add to playlist dialog when add to playlist button is pressed in action bar
    private void showAddToPlaylistDialog() {
            AppLog.debug(logTag,  logPrefix + "addItemsToPlaylistDialog (folder)");
            // -5 marks the dialog as covering every loaded song, so a restore reopens it with the
            // whole list.
            trackPosition = -5;
            currentDialog = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
            alertDialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getActivity(), items, this);
            if(alertDialog != null)
            {
                alertDialog.show();
            }
    }

    /**
     * Show create new playlist dialog when Create New option is tapped in add to playlist dialog
     * @param context - the activity
     * @param mediaItems - the tracks to add to the playlist
     * @param currentPlaylistName - the current playlist name entered by user
     */
    @Override
    public void onCreateNewPlaylist(Context context, ArrayList<MediaItem> mediaItems, String currentPlaylistName) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked (album) - currentPlaylistName: " + currentPlaylistName);
        // The name is kept, and later updated by `onAlbumPlaylistNameChanged`, so that a restore
        // rebuilds the dialog with the text already entered.
        playlistName = currentPlaylistName;
        trackPosition = -5;
        currentDialog = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        alertDialog = PlaylistDialogs.createNewAlbumPlaylistDialog(context, mediaItems, this, currentPlaylistName);
        if(alertDialog != null)
        {
            alertDialog.show();
        }
    }

    @Override
    public void onAlbumPlaylistNameChanged(String newPlaylistName) {
        AppLog.debug(logTag, "onCreateNewAlbumPlaylistTextChanged - " + newPlaylistName);
        // Keeps `playlistName` current as the user types, so it can be saved and put back into a
        // rebuilt dialog.
        playlistName = newPlaylistName;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean invalidName, ArrayList<MediaItem> mediaItems) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked (album)");
        trackPosition = -5;
        //create another dialog, close the current dialog
        if (alertDialog != null) {
            // The dialog already showing is closed before the error dialog replaces it.
            alertDialog.dismiss();
            alertDialog = null;
        }
        currentDialog = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        // Saved so that a restore rebuilds the error dialog with the same error kind.
        this.invalidName = invalidName;
        alertDialog = PlaylistDialogs.buildAlbumPlaylistNameErrorDialog(context, invalidName, mediaItems, this);
        if(alertDialog != null)
        {
            alertDialog.show();
        }
    }

    @Override
    public void onTracksAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTracksClicked (album)");
        // Marks this dialog as whole-list, so a restore reopens it with no track index.
        trackPosition = -5;
        currentDialog = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        alertDialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if(alertDialog != null)
        {
            alertDialog.show();
        }
    }

    /**
     * Show add to playlist dialog when add to playlist is clicked from context menu
     * @param context - the activity
     * @param mediaItem - the track to add to the playlist
     */
    public void onAddToPlaylistClicked(Context context, MediaItem mediaItem) {
        AppLog.debug(logTag, logPrefix + "onAddToPlaylistClicked");
        // Leaves `trackPosition` unchanged, so it relies on the index that `onPopupMenuItemClick`
        // or `restoreResultSet` has already set for this track.
        currentDialog = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        alertDialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaItem, this);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Show create new playlist dialog when Create New is clicked in add to playlist dialog
     * @param context - the activity
     * @param mediaItem - the track to add to the playlist
     * @param playlistName - the current playlist name entered by user
     */
    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaItem, String playlistName) {
        AppLog.debug(logTag, "onCreateNewPlaylistClicked - currentPlaylistName: " + playlistName);
        // Unlike the whole-list overload, this keeps `trackPosition`, so a restore rebuilds the
        // dialog for the same track.
        this.playlistName = playlistName;
        currentDialog = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        alertDialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaItem, this, playlistName);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    @Override
    public void onPlaylistNameChanged(String playlistName) {
        AppLog.debug(logTag, "onCreateNewPlaylistTextChanged - " + playlistName);
        // Keeps the single-track dialog's typed name current for saving and restoring.
        this.playlistName = playlistName;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean invalidName, MediaItem mediaItem) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked");

        //create another dialog, close the current dialog
        if (alertDialog != null) {
            // Closes the dialog now showing before the error dialog takes its place.
            alertDialog.dismiss();
            alertDialog = null;
        }
        currentDialog = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        // Kept so a restore can rebuild the error dialog with the same error kind for the same
        // track.
        this.invalidName = invalidName;
        alertDialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, invalidName, mediaItem, this);

        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Show already added track dialog when user selects a track that is already in the playlist
     * @param context - the activity
     */
    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTrackClicked");
        // Leaves `trackPosition` unchanged; a restore reopens this dialog without using it.
        currentDialog = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        alertDialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if(alertDialog != null) {
            alertDialog.show();
        }
    }
}
