/*
 * Shows the tracks found for one search query and lets the user play them, queue them or add them
 * to playlists. createTask makes a SearchTracksTask that checks the storage permission, runs the
 * QueueManager search in the background and broadcasts the outcome under the success or failure
 * action. readItemCount copies the broadcast list into tracks, and buildItems makes one row per
 * track in order, so row positions index into tracks. The playlist dialog last built, its track
 * position and any typed name are saved with the results so that restoreResultSet can rebuild the
 * same dialog.
 */
package com.solrovia.playfi.mediabrowser.ui.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs.DialogType;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs.TrackPlaylistCallback;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This fragment is used to display the track results for search, after a query has been executed.
 *
 * It allows user to choose a track from the results list, from which the queue will be built.
 */
public class SearchResultFragment extends BaseSelectableListFragment implements TrackPlaylistCallback, ErrorListener {

    /**
     * Used both to run the search and to read the default module in isCurrentlyPlaying.
     */
    private QueueManager musicLibrary;

    private PlayFiController controller;
    private PlayerManager player;
    private RuntimePermissionsHelper storagePermission;
    private ApplicationSingleton app;
    /**
     * Comes from the fragment arguments in onCreate and is replaced, trimmed, by
     * updateSearchQuery. The background task reads it when it runs.
     */
    private String searchQuery;

    // data
    private ArrayList<MediaItem> tracks;

    // saved-state data
    // create playlist tracking
    private int selectedPosition;
    /**
     * Bundle keys shared by saveResultSet and restoreResultSet for the dialog state, so the two
     * must use the same keys.
     */
    private final String playlistTrackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.playfi.mediabrowser.current_playlist_name";

    // UI
    private AlertDialog alertDialog;
    /**
     * Records which playlist dialog was last built; restoreResultSet switches on it to rebuild the
     * same kind.
     */
    private DialogType dialogType;
    /**
     * Records whether the name error shown was the invalid-name case, and is passed again when the
     * error dialog is rebuilt.
     */
    private boolean invalidName;
    /**
     * Holds the text typed in the new-playlist dialog, kept current through onPlaylistNameChanged
     * so that a rebuilt dialog keeps it.
     */
    private String playlistName;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The singletons are fetched here, before any task or click handler can use them.
        app = ApplicationSingleton.getInstance();
        controller = PlayFiController.getInstance();
        player = PlayerManager.getInstance();
        musicLibrary = QueueManager.getInstance();

        RuntimePermissionsCallbacks runtimePermissionsCallbacks = new RuntimePermissionsCallbacks() {
            @Override
            public void onPermissionsGranted() {
                AppLog.info(getLogTag(), "Permission - onRuntimePermissionsGranted");
                // A grant that arrives before the list adapter exists triggers no reload.
                if (hasAdapter()) {
                    AppLog.info(getLogTag(), "Permission - onRuntimePermissionsGranted - isListAdapterSet()");
                    reloadListView();
                }
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.info(getLogTag(), "Permission - onRuntimePermissionsDenied");

                Activity context = getActivity();
                // The fragment may be detached when the denial arrives, so the toast is skipped
                // when there is no activity, and it uses the application context.
                if (context != null) {
                    Toast.makeText(context.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.info(getLogTag(), "Permission - onRuntimePermissionsRationaleCanceled");
            }
        };
        // The helper asks for WRITE_EXTERNAL_STORAGE and reports through the callbacks above;
        // SearchTracksTask checks it before each search.
        storagePermission = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                runtimePermissionsCallbacks, true, "com.solrovia.playfi.mediabrowser.SearchResultFragment");

        // Retrieve search query
        searchQuery = getArguments().getString("com.solrovia.playfi.mediabrowser_extra_search_query");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the helper so that its grant or denial callbacks run.
        storagePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected RuntimePermissionsHelper getStoragePermission() {
        // Lets the inner search task reach the helper.
        return storagePermission;
    }

    protected boolean updateSearchQuery(String searchQuery) {
        // Trace: " rock " passes the length check and is stored as "rock". "  " also passes and is
        // stored as "", which the task then skips, so the list ends with no tracks. An empty term
        // is ignored, as is any term while the fragment is not added, and the result is always
        // true.
        if (searchQuery.length() > 0) {
            if (isAdded()) {
                // The running task is cancelled and tracks dropped before reloading, so rows for
                // the old query are not kept.
                cancelBackgroundTask();
                this.searchQuery = searchQuery.trim();
                tracks = null;  // Clear old data.
                reloadListView();
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hasAdapter()) {
            // Only an existing adapter is refreshed; a fragment resumed before its list is built
            // skips this.
            refreshAdapter(true);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Dismiss any outstanding dialogs
        if(alertDialog != null){
            // The dialog is dismissed and released here; one reopened after recreation comes from
            // restoreResultSet.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected MediaCategory getSourceType() {
        return MediaCategory.SEARCH;
    }

    private boolean isCurrentlyPlaying(String songUri) {
        MediaCategory defaultModule = musicLibrary.getDefaultModule();
        SpeakerEnums.ZoneLayout zone = app.getActiveZone();

        boolean match = false;
        // A match needs all of these: the zone is active or prepared, the media type is local, the
        // session URI equals songUri ignoring case, and SEARCH is the default module. For example,
        // a playing "a.mp3" matches "A.MP3" only when the default module is SEARCH.
        if ((player.isActive(zone) || player.isPrepared(zone)) &&
                (player.getMediaType(zone) == PlayerTypes.MusicService.LOCAL_MEDIA)) {
            MediaItem mediaItem = player.getSession(zone);
            if (mediaItem != null && mediaItem.getSongURI().equalsIgnoreCase(songUri)) {
                if (getSourceType() == defaultModule) {
                    match = true;
                }
            }
        }

        return match;
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        String uri = (String) item.getPayload();
        // A long click returns whether this row's track is the one playing.
        return isCurrentlyPlaying(uri);
    }

    @Override
    protected boolean isItemPlayable(ListItemData item, int position) {
        // true when the track could not be loaded
        boolean loadFailed = false;

        // Returns true when loadUri reports any error and false when the track loads, and position
        // must lie inside tracks.
        String uri = tracks.get(position).getSongURI();

        PlayerTypes.PlayerError error = player.loadUri(uri, ApplicationSingleton.getInstance().getActiveZone());
        if (error != PlayerTypes.PlayerError.NO_ERROR) {
            loadFailed = true;
        }
        return loadFailed;
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        // Sent instead of restarting playback when the chosen track is already playing.
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrack(int position) {
        // Passes the whole result list and the chosen index, with SEARCH as the source, to
        // MediaBrowserManager.startTracksTask.
        MediaBrowserManager.getInstance().startTracksTask(tracks, position, false, getSourceType(), false, getBroadcastManager());
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listData = new ArrayList<>();

        // Rows come from tracks, one per track in the same order, and a null tracks gives an empty
        // list.
        if (tracks != null) {
            Iterator<MediaItem> trackIterator = tracks.iterator();
            while (trackIterator.hasNext()) {
                MediaItem playable = trackIterator.next();

                ListItemData listItem = new ListItemData(
                        ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                listItem.setTitle(playable.getSongName());

                String artistName = playable.getArtistName();
                String albumName = playable.getAlbumName();

                String displayedName;
                // Label trace: artist "A" with album "B" gives "A / B", and artist "A" with album
                // "" gives "A". Artist "" with album "B" gives "B", and with album null gives
                // null.
                if ((artistName != null) && (!artistName.contentEquals(""))) {
                    if ((albumName != null) && (!albumName.contentEquals(""))) {
                        displayedName = artistName + " / " + albumName;
                    } else {
                        displayedName = artistName;
                    }
                } else {
                    displayedName = albumName;
                }
                listItem.setLabel(displayedName);

                // The URI is kept as the payload and read back by onItemSelected and
                // onItemLongClick.
                listItem.setPayload(playable.getSongURI());

                // Attaches the playlist-add menu that onPopupMenuItemClick handles.
                listItem.setColumns(R.menu.playlist_add_menu);

                listData.add(listItem);
            }
        }

        return listData;
    }

    @Override
    protected void onItemSelected(AdapterView<?> l, View v, int position, long id, ListItemData item) {
        // With Wi-Fi off, only a toast is shown. Otherwise a track already playing opens now
        // playing, and any other track starts from its position.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
        } else {
            if (isCurrentlyPlaying((String) item.getPayload())) {
                broadcastNowPlaying();
            } else {
                playTrack(position);
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem item, ListItemData listItem, int position) {
        MediaItem mediaItem;
        AppLog.debug(logTag, "position clicked: " + position);
        // Stored before the switch so that saveResultSet records which track a playlist dialog
        // belongs to.
        selectedPosition = position;
        switch (item.getItemId()) {
            case R.id.playlist_add:
                // add the currently selected track to the specified playlist
                mediaItem = tracks.get(position);
                AppLog.verbose(logTag, "createAddToPlaylistMenu - playlist_add clicked for " + mediaItem);
                // Only this branch returns true; queue additions and unknown items return false.
                showAddToPlaylistDialog(getThemedContext(), mediaItem);
                return true;

            case R.id.play_queue_add_next:
                // Positions outside tracks are ignored for queue additions.
                if (position >= 0 && position < tracks.size()) {
                    mediaItem = tracks.get(position);
                    MediaBrowserManager.getInstance().addToQueueNext(getActivity().getApplicationContext(),
                            mediaItem, app.getActiveZone());
                }
                break;

            case R.id.play_queue_add_last:
                if (position >= 0 && position < tracks.size()) {
                    mediaItem = tracks.get(position);
                    MediaBrowserManager.getInstance().addToQueueLast(getActivity().getApplicationContext(),
                            mediaItem, app.getActiveZone());
                }
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        TextView textView = (TextView) view;
        textView.setText(R.string.No_Search_Results);

        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_MediaBrowser;
    }

    @Override
    protected String getLogTag() {
        return "MediaSearchResultFragment";
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the current tracks, which is null before any result arrives and after a new
        // query.
        return tracks;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // A single task returns all results, and its broadcast marks the set as the last.
        return new SearchTracksTask();
    }

    private class SearchTracksTask extends DefaultPriorityAsyncTask {

        /**
         * Stays null unless the permission check passes and the query passes isNotEmpty.
         */
        private ArrayList<MediaItem> foundTracks;

        @Override
        protected Object doInBackground(Object[] params) {
            return searchForTracks((Void[])params);
        }

        /**
         * Fails only when permission is missing and checkAndRequestPermissions returns false. When
         * StringUtils.isNotEmpty rejects the query, success stays true and foundTracks stays null, so the broadcast
         * carries no result.
         */
        protected Boolean searchForTracks(Void... params) {
            // The query is read when the task runs, not when it is created.
            String query = searchQuery;
            boolean success = true;

            // Make sure that permission is granted before initiating search
            if (!getStoragePermission().areAllPermissionsGranted() &&
                    !getStoragePermission().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
                success = false;
            } else {
                // Search for tracks
                if (StringUtils.isNotEmpty(query)) {
                    AppLog.debug(logTag, "About to searchForTracks: \"" + query + "\"");
                    foundTracks = (ArrayList<MediaItem>) musicLibrary.searchForTracks(query);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            // Turns the Boolean from the background search into a broadcast.
            sendResultBroadcast(success);
        }

        protected void sendResultBroadcast(Boolean success) {
            // Compares by identity with Boolean.TRUE, which is the object that autoboxing a true
            // value yields.
            if (success == Boolean.TRUE) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                // A null foundTracks is sent as-is, and readItemCount then treats it as no tracks.
                intent.putExtra("ResultSet", foundTracks);
                intent.putExtra("NoMoreData", true);    // indicate this is the last set

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failure sends only the failure action, with no extras.
                intent.setAction(shouldShowActionBar());
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void handleResultIntent(Intent calledIntent) {
        // Shows the load-failure toast without reading the intent, and needs an attached activity
        // for its context.
        Toast.makeText(getActivity().getApplicationContext(), R.string.Load_Failure, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent calledIntent) {
        // Trace: an extra holding [track, "x", track] gives two tracks, and a missing or non-list
        // extra gives none. Elements that are not MediaItems are dropped.
        ArrayList<MediaItem> foundTracks = new ArrayList<>();

        Object result = calledIntent.getSerializableExtra("ResultSet");

        if (result instanceof ArrayList<?>) {
            for (int i = 0; i < ((List<?>) result).size(); i++) {
                Object item = ((List<?>) result).get(i);
                if (item instanceof MediaItem) {
                    foundTracks.add((MediaItem) item);
                }
            }
        }

        // tracks is replaced here, so later position lookups see this list.
        tracks = foundTracks;

        AppLog.info(logTag, "onLoadSuccess Size [" + tracks.size() + "]");

        // The count returned covers only the MediaItems kept.
        return foundTracks.size();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.search_result_failure";
    }

    @Override
    protected void saveResultSet(Bundle outBundle, String resultKey) {
        // Tracks and query are saved every time, but the dialog fields are saved only while an
        // AlertDialog reference is held.
        outBundle.putSerializable(resultKey, tracks);
        outBundle.putString("SearchQuery", searchQuery);
        if(alertDialog != null){
            // Save information about alert dialog that is showing
            outBundle.putInt(playlistTrackPositionKey, selectedPosition);
            // Whether the dialog is showing is saved too, so a dismissed but still referenced
            // dialog is not reopened.
            outBundle.putBoolean(alertDialogShowingKey, alertDialog.isShowing());
            outBundle.putSerializable(currentDialogKey, dialogType);
            outBundle.putBoolean(invalidNameKey, invalidName);
            outBundle.putString(currentPlaylistNameKey, playlistName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle inputBundle, String resultKey) {
        // The restored query is null if the bundle lacks it.
        searchQuery = inputBundle.getString("SearchQuery");

        ArrayList<MediaItem> tempList = new ArrayList<>();

        Object object = inputBundle.getSerializable(resultKey);

        // Uses the same filtering as readItemCount, and a missing entry gives an empty tracks
        // list.
        if (object instanceof ArrayList<?>) {
            for (int i = 0; i < ((List<?>) object).size(); i++) {
                Object item = ((List<?>) object).get(i);
                if (item instanceof MediaItem) {
                    tempList.add((MediaItem) item);
                }
            }
        }

        tracks = tempList;

        // Restore state of alert dialog, if it was showing
        selectedPosition = inputBundle.getInt(playlistTrackPositionKey);
        boolean isAlertDialogShowing = inputBundle.getBoolean(alertDialogShowingKey, false);
        dialogType = (DialogType) inputBundle.getSerializable(currentDialogKey);
        invalidName = inputBundle.getBoolean(invalidNameKey, false);
        playlistName = inputBundle.getString(currentPlaylistNameKey);

        // A dialog is rebuilt only if it was showing and the saved position still lies inside
        // tracks. For example, position 3 with 3 tracks rebuilds nothing.
        if(isAlertDialogShowing && tracks.size() > selectedPosition){
            switch(dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    showAddToPlaylistDialog(getActivity(), tracks.get(selectedPosition));
                    break;

                case CREATE_NEW_PLAYLIST_DIALOG:
                    if(playlistName == null){
                        // A null name becomes "" so the create dialog receives a string.
                        playlistName = "";
                    }
                    onCreateNewPlaylist(getActivity(), tracks.get(selectedPosition), playlistName);
                    break;

                case INVALID_NAME_DIALOG:
                    onPlaylistNameError(getActivity(), invalidName, tracks.get(selectedPosition));
                    break;

                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    @Override
    public void onError(String error) {
        // no-op
    }

    // methods for TrackPlaylistCallback

    public void showAddToPlaylistDialog(Context context, MediaItem mediaItem) {
        // create add to playlist dialog
        AppLog.debug(logTag, "onAddToPlaylistClicked");
        // dialogType is set before the dialog is built, so a state save records this dialog even
        // if the factory returns null.
        dialogType = DialogType.ADD_TO_PLAYLIST_DIALOG;
        alertDialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaItem, this);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaItem, String currentPlaylistName) {
        // create new playlist dialog from add-to-playlist, use current playlist name (if any)
        AppLog.debug(logTag, "onCreateNewPlaylistClicked - currentPlaylistName: " + currentPlaylistName);
        // The name is kept so that a restore reopens the dialog with this text.
        playlistName = currentPlaylistName;
        dialogType = DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        alertDialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaItem, this, currentPlaylistName);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    @Override
    public void onPlaylistNameChanged(String newTextName) {
        // update event from create new playlist dialog - keep track of user entered text
        AppLog.debug(logTag, "onCreateNewPlaylistTextChanged - " + newTextName);
        // Updated on each change the dialog reports.
        playlistName = newTextName;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean isInvalidNameException, MediaItem mediaItem) {
        AppLog.debug(logTag, "onInvalidNameClicked");
        if (alertDialog != null) {
            // Only this method dismisses the previous dialog first; the other dialog methods just
            // replace the reference.
            alertDialog.dismiss();
            alertDialog = null;
        }
        dialogType = DialogType.INVALID_NAME_DIALOG;
        invalidName = isInvalidNameException;
        // Passes the flag stored above, which is the same value a restore will pass.
        alertDialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, isInvalidNameException, mediaItem, this);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, "onAlreadyAddedTrackClicked");
        dialogType = DialogType.ALREADY_ADDED_TRACK_DIALOG;
        // No media item is needed, so a restore rebuilds this dialog from the context alone.
        alertDialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }
}
