/*
 * Shows a list of songs with a shuffle row on top, loading them from the playback manager only
 * once media permissions are granted. Selecting a row either starts playback from that track,
 * plays the whole list shuffled, or opens now playing when the track is already on the active
 * zone. A per-row popup menu queues a track next or last, or opens playlist dialogs that take this
 * fragment as their TrackPlaylistCallback. The open dialog's kind, track index and typed name are
 * saved with the result set so restoreResultSet can reopen it. An album-art broadcast reloads the
 * list, or marks it pending until the page is next shown.
 */
package com.solrovia.playfi.mediabrowser.ui.category;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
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

/**
 * Fragment for displaying songs.
 */
public class SongsFragment extends IndexedMediaBrowserFragment implements PlaylistDialogs.TrackPlaylistCallback {

    /**
     * Dismissed and cleared in onDestroy if set.
     */
    private PopupMenu popupMenu;

    /**
     * The playlist dialog created most recently; saveResultSet writes dialog state only while this
     * is non-null, and onDestroy dismisses it.
     */
    private AlertDialog dialog;

    /**
     * Index into items of the track picked from the popup menu; it is persisted so a restored
     * dialog acts on the same track.
     */
    private int trackPosition;

    private final String logPrefix = "SongsFragment - ";

    /**
     * Mirrors the last setMenuVisibility value; it decides whether loadItems may request
     * permissions and whether content changes are handled.
     */
    protected boolean menuVisible;

    /**
     * Bundle keys under which saveResultSet stores the playlist dialog state and restoreResultSet
     * reads it back.
     */
    private final String trackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";

    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";

    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";

    private final String invalidNameKey = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";

    private final String playlistNameKey = "com.solrovia.playfi.mediabrowser.current_playlist_name";

    /**
     * Kind of dialog last shown, used by restoreResultSet to pick which dialog to reopen.
     */
    private PlaylistDialogs.DialogType currentDialog;

    /**
     * Flag handed to the name error dialog, kept so the same error dialog can be rebuilt after a
     * restore.
     */
    private boolean invalidName;

    /**
     * Text typed for a new playlist name, updated on each change by onPlaylistNameChanged, so a
     * recreated dialog is refilled with it.
     */
    private String playlistName;

    @Override
    protected String getLogTag() {
        return "MediaSongsFragment";
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return MediaCategory.SONGS;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> songs = null;

        // Returns null unless permissions are already granted; when they are not, the
        // short-circuit means a permission request is made only while this page is visible, so
        // hidden pages never prompt.
        if (getPermissionHelper().areAllPermissionsGranted() || (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
            boolean needsRefresh = needsRefresh();

            // When a fresh fetch is about to be made, the access time is stamped under
            // getCacheKey; the same flag tells getRemote whether to refresh.
            if (needsRefresh) {
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }

            songs = playbackManager.getRemote(needsRefresh);
        }

        return songs;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.SongsFragment";
    }

    @Override
    protected boolean shouldHandleContentChange() {
        return menuVisible;
    }

    /**
     * Fixed at true, so the list always carries a shuffle header at row 0, which onItemSelected
     * must skip when mapping rows to items.
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean shouldShowShuffleHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so album-art broadcasts are received for
        // the whole fragment lifetime, including while no view exists.
        intentFilter.addAction("com.solrovia.playfi.sdk.mediabrowser.songs_list_album_art_query_complete");
        getBroadcastManager().registerReceiver(albumArtReceiver, intentFilter);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View v = super.createContentView(context, container, savedInstanceState);

        // Added as a list header row, which shifts every song row down by one in selection
        // positions.
        if (shouldShowShuffleHeader()) {
            View shuffleHeader = View.inflate(context, R.layout.generic_list_item_shuffle, null);
            ApplicationSingleton.applyDefaultPadding(shuffleHeader);
            getListView().addHeaderView(shuffleHeader);
        }

        return v;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        AppLog.verbose(logTag, "setMenuVisibility this [" + this + "], visible: " + menuVisible);

        super.setMenuVisibility(menuVisible);

        this.menuVisible = menuVisible;

        // Acts only once player, settings and adapter exist; a full reload is used when the cache
        // is stale or an album-art broadcast arrived without an adapter, otherwise the existing
        // adapter is refreshed.
        if (player != null && appSettings != null && menuVisible && hasAdapter()) {
            // Clearing adapterPending before reloading keeps one pending broadcast from causing
            // more than one reload.
            if (needsRefresh() || adapterPending) {
                adapterPending = false;
                reloadListView();
            } else {
                refreshAdapter(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same reload choice as setMenuVisibility, applied on resume only for the page that is
        // currently visible.
        if (menuVisible && hasAdapter()) {
            if (needsRefresh() || adapterPending) {
                adapterPending = false;
                reloadListView();
            } else {
                refreshAdapter(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the popup and dialog here keeps them from outliving the fragment.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        getBroadcastManager().unregisterReceiver(albumArtReceiver);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_songs_are_loaded_on_this_device);
        return emptyView;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        super.saveResultSet(bundle, key);

        // Dialog state is written only after some dialog has been created; isShowing records
        // whether it is still open, so a dismissed dialog is not reopened.
        if (dialog != null) {
            bundle.putInt(trackPositionKey, trackPosition);
            bundle.putBoolean(alertDialogShowingKey, dialog.isShowing());
            bundle.putSerializable(currentDialogKey, currentDialog);
            bundle.putBoolean(invalidNameKey, invalidName);
            bundle.putString(playlistNameKey, playlistName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        super.restoreResultSet(bundle, key);

        trackPosition = bundle.getInt(trackPositionKey);
        boolean alertDialogShowing = bundle.getBoolean(alertDialogShowingKey, false);
        currentDialog = (PlaylistDialogs.DialogType) bundle.getSerializable(currentDialogKey);
        invalidName = bundle.getBoolean(invalidNameKey, false);
        playlistName = bundle.getString(playlistNameKey);

        // Reopens the dialog only if it was showing and the saved index still fits the reloaded
        // items; for example trackPosition 5 with 3 items restores nothing.
        if (alertDialogShowing && (items.size() > trackPosition)) {
            switch (currentDialog) {
                case ADD_TO_PLAYLIST_DIALOG:
                    showAddToPlaylistDialog(getActivity(), items.get(trackPosition));
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A missing saved name becomes an empty string before the create dialog is
                    // rebuilt.
                    if (playlistName == null) {
                        playlistName = "";
                    }

                    onCreateNewPlaylist(getActivity(), items.get(trackPosition), playlistName);
                    break;
                case INVALID_NAME_DIALOG:
                    onPlaylistNameError(getActivity(), invalidName, items.get(trackPosition));
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    /**
     * True only when the active zone is playing or paused on local media, its current item's URI
     * matches songUri ignoring case, and the playback manager's default module is this fragment's
     * SONGS source.
     */
    private boolean isCurrentlyPlaying(String songUri) {
        MediaCategory category = playbackManager.getDefaultModule();
        boolean currentlyPlaying = false;

        SpeakerEnums.ZoneLayout zone = appSettings.getActiveZone();
        if ((player.isPlaying(zone) || player.isPaused(zone)) && player.getMusicService(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            MediaItem currentItem = player.getCurrentItem(zone);

            if (currentItem != null
                    && currentItem.getSongURI().equalsIgnoreCase(songUri)
                    && getPlaybackSource() == category) {
                currentlyPlaying = true;
            }
        }

        return currentlyPlaying;
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        // The long-click result is whether the row's song, carried as the payload URI set in
        // buildItems, is the one now playing.
        return isCurrentlyPlaying((String) item.getPayload());
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData itemClicked, int position) {
        AppLog.debug(logTag, logPrefix + "position clicked: " + position);

        // Stored before the switch so dialog state saved later refers to this row.
        trackPosition = position;

        switch (item.getItemId()) {
            case R.id.playlist_add:
                MediaItem mediaItem = items.get(trackPosition);
                AppLog.info("temp3", "createAddToPlaylistMenu - playlist_add clicked for " + mediaItem);
                showAddToPlaylistDialog(getThemedContext(), mediaItem);
                return true;
            case R.id.play_queue_add_next:
                // Queue actions check bounds and fall through to return false, while the playlist
                // action returns true as handled.
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaItem1 = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueNext(getActivity().getApplicationContext(), mediaItem1, appSettings.getActiveZone());
                }

                break;
            case R.id.play_queue_add_last:
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaItem2 = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueLast(getActivity().getApplicationContext(), mediaItem2, appSettings.getActiveZone());
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Displays the dialog for adding a track to a playlist.
     */
    public void showAddToPlaylistDialog(Context context, MediaItem mediaItem) {
        // Passes this fragment as the TrackPlaylistCallback; currentDialog is set first so a save
        // at any point names this dialog.
        AppLog.debug(logTag, logPrefix + "onAddToPlaylistClicked");
        currentDialog = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaItem, this);

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Displays the dialog for creating a new playlist.
     */
    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaItem, String currentPlaylistName) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked - currentPlaylistName: " + currentPlaylistName);
        // The name and dialog kind are recorded before building so saveResultSet can recreate this
        // dialog with the same text.
        playlistName = currentPlaylistName;
        currentDialog = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaItem, this, currentPlaylistName);

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Remembers the text typed as the new playlist name.
     *
     * @param s the current text
     */
    @Override
    public void onPlaylistNameChanged(String name) {
        AppLog.debug(logTag, "onCreateNewPlaylistTextChanged - " + name);
        // Keeping each change means a dialog rebuilt after restore starts with the text typed so
        // far.
        playlistName = name;
    }

    /**
     * Shows the dialog for an invalid playlist name.
     */
    @Override
    public void onPlaylistNameError(Context context, boolean invalidName, MediaItem mediaItem) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked");

        // Dismiss the previous dialog before showing the new one
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        currentDialog = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        // Kept for restoreResultSet, which passes it back to rebuild this same error dialog.
        this.invalidName = invalidName;
        dialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, invalidName, mediaItem, this);

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Notify user that the track they are trying to add is already in the selected playlist.
     */
    @Override
    public void onTrackAlreadyInPlaylist(Context context) {

        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTrackClicked");
        // This dialog needs only a context, so restoring it needs no track.
        currentDialog = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected boolean isItemPlayable(ListItemData item, int position) {
        MediaItem mediaItem = items.get(position);
        String songUri = mediaItem.getSongURI();
        return player.validateTrack(songUri, ApplicationSingleton.getInstance().getActiveZone()) != PlayerTypes.PlayerError.NO_ERROR;
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        List<ListItemData> result = new ArrayList<>();

        // Builds one row per media item in the same order, so row i (not counting the shuffle
        // header) matches items index i, which playTrackAt and the popup actions rely on.
        int numberOfLists = items.size();
        for (int i = 0; i < numberOfLists; i++) {
            ListItemData songsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            songsItem.setTitle(items.get(i).getSongName());
            songsItem.setLabel(items.get(i).getArtistName());

            String songUri = items.get(i).getSongURI();
            // The song URI payload is what onItemSelected and onItemLongClick read back to test
            // for the playing track.
            songsItem.setPayload(songUri);

            // The album art path is prefixed with the file scheme to form a URI.
            songsItem.setCaption("file://" + items.get(i).getAlbumArtURI());

            //Construct the context menu to be displayed for the current item
            songsItem.setColumns(R.menu.playlist_add_menu);

            result.add(songsItem);
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Nothing plays while Wi-Fi is off; a short toast tells the user.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            return;
        }

        // Row positions include the shuffle header, so row 0 plays the list shuffled and row 3
        // maps to items index 2.
        int playQueuePosition = position;
        if (shouldShowShuffleHeader()) {
            if (position == 0) {
                playShuffled();
                return;
            }

            playQueuePosition = position - 1;
        }

        String songUri = (String) item.getPayload();
        // Selecting the track already playing opens now playing instead of restarting it.
        if (isCurrentlyPlaying(songUri)) {
            showNowPlaying();
        } else {
            playTrackAt(playQueuePosition);
        }
    }

    private void playShuffled() {
        AppLog.debug(logTag, logPrefix + "startShuffledTrack called!");
        // Starts from index 0 over the full items list with the shuffle flag set.
        MediaBrowserManager.getInstance().startTracksTask(items, 0, true, getPlaybackSource(), false, getBroadcastManager());
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        // The now-playing screen is requested through a local broadcast.
        intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrackAt(int position) {
        // Same task as playShuffled but unshuffled, starting at the given items index.
        MediaBrowserManager.getInstance().startTracksTask(items, position, false, getPlaybackSource(), false, getBroadcastManager());
    }

    /**
     * Set when an album-art broadcast arrives before an adapter exists; setMenuVisibility and
     * onResume consume it with a full reload.
     */
    private boolean adapterPending;

    /**
     * Filled in onCreate with the album-art action before the receiver is registered.
     */
    private final IntentFilter intentFilter = new IntentFilter();

    private final BroadcastReceiver albumArtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.solrovia.playfi.sdk.mediabrowser.songs_list_album_art_query_complete":
                    // With an adapter the list is reloaded at once to show the art; otherwise the
                    // reload is deferred through adapterPending.
                    if (hasAdapter()) {
                        AppLog.verbose(logTag, logPrefix + "received PlayFiMediaBrowserConstants.SONGS_LIST_ALBUM_ART_QUERY_COMPLETE - list adapter set");
                        reloadListView();
                        adapterPending = false;
                    } else {
                        AppLog.verbose(logTag, logPrefix + "received PlayFiMediaBrowserConstants.SONGS_LIST_ALBUM_ART_QUERY_COMPLETE - list adapter NOT set");
                        adapterPending = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
