/*
 * Lists the songs of one album and lets the user play, shuffle, queue or add them to playlists.
 * onAttach reads the album name, id and media category from the fragment arguments, and loadItems
 * uses the id to fetch the album's songs once local-media permission is granted. createContentView
 * adds a shuffle row as list header, so list position 0 is shuffle and song rows are shifted by
 * one. Playlist dialogs record what they show in trackPosition, currentDialog, playlistName and
 * invalidName. saveResultSet and restoreResultSet persist those fields so the open dialog can be
 * rebuilt after recreation.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs.DialogType;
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

/**
 * The {@code Fragment} class listing the songs of an album.
 *
 */
public class SongsOfAnAlbumFragment extends AbsMediaBrowserAdapterFragment implements PlaylistDialogs.AlbumPlaylistCallback,PlaylistDialogs.TrackPlaylistCallback {

    private final String logPrefix = "SongsOfAnAlbumFragment - ";

    /**
     * Album name taken from the arguments and returned as the screen title.
     */
    private String name;

    /**
     * Media category from the arguments; it is the playback source for shuffle and track playback
     * and is compared with the default module when checking what is playing.
     */
    private MediaCategory category;

    /**
     * Album id passed to getSongsByAlbum; null if no arguments were supplied.
     */
    private String albumId;

    /**
     * Placeholder art resource resolved from the current theme in onAttach.
     */
    private int artResId;

    /**
     * Index into items of the track a single-track playlist dialog is about, or -5 when the dialog
     * concerns the whole album; restoreResultSet uses it to pick the album or track variant.
     */
    private int trackPosition;

    /**
     * The one playlist dialog currently held; each new dialog replaces the reference.
     */
    private AlertDialog dialog;

    /**
     * Which playlist dialog is showing, saved so restoreResultSet can rebuild the same kind.
     */
    private DialogType currentDialog;

    private final String playlistTrackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";

    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";
    /**
     * Blank-name flag from the last name-error dialog, saved so that dialog is recreated with the
     * same message variant.
     */
    private boolean invalidName;

    private final String invalidNameKey = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";

    /**
     * Text typed so far in the create-playlist dialog, kept current by the name-changed callbacks
     * so it survives recreation.
     */
    private String playlistName;

    private final String currentPlaylistNameKey = "com.solrovia.playfi.mediabrowser.current_playlist_name";

    @Override
    protected String getLogTag() {
        return "MediaSongsOfAnAlbumFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.verbose(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Arguments may be absent, in which case name, albumId and category stay null.
        final Bundle args = getArguments();

        if (args != null) {
            name = args.getString("com.solrovia.playfi.mediabrowser.extra.name");
            albumId = args.getString("com.solrovia.playfi.mediabrowser.extra.id");
            category = (MediaCategory) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }

        AppLog.debug(logTag, logPrefix + "mAlbumId: " + albumId + ", mCategory: " + category);

        // Used to find the album art placeholder image based on theme
        final TypedValue typedValue = new TypedValue();
        // Resolving with resolveRefs true follows attribute references so resourceId is a concrete
        // drawable id for this theme.
        context.getTheme().resolveAttribute(R.attr.now_playing_art, typedValue, true);
        artResId = typedValue.resourceId;
    }

    @Override
    protected View createContentView(Context c, ViewGroup container, Bundle savedInstanceState) {
        View v = super.createContentView(c, container, savedInstanceState);
        // This header row takes list position 0, which is why onItemSelected treats position 0 as
        // shuffle and decrements the others.
        View headerView = View.inflate(c, R.layout.generic_list_item_shuffle, null);
        ApplicationSingleton.applyDefaultPadding(headerView);
        getListView().addHeaderView(headerView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which supplies the album-wide
        // add-to-playlist action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        AppLog.verbose(logTag, "onCreateOptionsMenu [" + this + "]");
        menuInflater.inflate(R.menu.mediabrowser_add_to_playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {

            case R.id.action_add_to_playlist:
                // Opens the album variant of the dialog, which sets trackPosition to -5.
                showAddToPlaylistDialog();
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;

    }

    @Override
    public void onResume() {
        AppLog.verbose(logTag, "onResume this [" + this + "]");
        super.onResume();

        // Reloads only when stale and an adapter already exists.
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return category;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> items = null;
        // Returns null without querying when permission is not yet granted.
        if (getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            if (needsRefresh()) {
                // Records the access time under this fragment's cache key only when a refresh is
                // due.
                MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
            }

            items = playbackManager.getSongsByAlbum(albumId);
        }

        return items;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.SongsOfAnAlbumFragment";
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
    protected int readItemCount(Intent intent) {
        // The header is rebuilt after the base class reads the count so its album and artist text
        // and art reflect the latest items.
        int count = super.readItemCount(intent);
        reinitializeHeader();
        return count;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected int getHeaderDefaultArtResId() {
        return artResId;
    }

    @Override
    protected String getHeaderText1() {
        // Album and artist header texts come from the first song; null when items is null or
        // empty.
        return items != null && items.size() > 0 ? items.get(0).getAlbumName() : null;
    }

    @Override
    protected String getHeaderText2() {
        return items != null && items.size() > 0 ? items.get(0).getArtistName() : null;
    }

    @Override
    protected String getOffscreenLimit() {
        // Returns the same file URI as the header background art.
        return getAlbumArtFileUri();
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return getAlbumArtFileUri();
    }

    private String getAlbumArtFileUri() {
        if (items != null && items.size() > 0) {
            String path = items.get(0).getAlbumArtURI();
            if (path == null || path.contentEquals("")) {
                return null;
            }

            return "file://" + path;
        }

        return null;
    }

    @Override
    protected List<ListItemData> buildItems(Object rawData) {
        List<ListItemData> list = new ArrayList<ListItemData>();

        // Builds one row per loaded song, in items order, so a row index equals its items index.
        for (int i = 0, size = items.size(); i < size; i++) {
            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
            data.setTitle(items.get(i).getSongName());
            // The song URI payload is what isSongPlaying later compares with the now-playing item.
            data.setPayload(items.get(i).getSongURI());
            // Attaches the playlist/queue menu whose choices arrive in onPopupMenuItemClick.
            data.setColumns(R.menu.playlist_add_menu);
            list.add(data);
        }

        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Nothing is played when Wi-Fi is off; a toast explains why.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            return;
        }

        if (position == 0) {
            startShuffle();
        } else {
            // Removes the header offset: list position 1 becomes items index 0.
            position--;

            // Tapping the song already playing or paused opens Now Playing instead of restarting
            // it.
            if (isSongPlaying((String) data.getPayload())) {
                //Getting the NowPlayingFragment to show
                showNowPlaying();
            } else {
                playTrackAt(position);
            }

        }

    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_songs_are_loaded_on_this_device);
        return emptyView;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_of_an_album_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_of_an_album_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String cacheKey) {
        // Dialog fields are written only when a dialog reference exists; isShowing records whether
        // it was actually visible.
        super.saveResultSet(bundle, cacheKey);

        // Saving the state of the ongoing playlist dialog.
        if (dialog != null) {
            bundle.putInt(playlistTrackPositionKey, trackPosition);
            bundle.putBoolean(alertDialogShowingKey, dialog.isShowing());
            bundle.putSerializable(currentDialogKey, currentDialog);
            bundle.putBoolean(invalidNameKey, invalidName);
            bundle.putString(currentPlaylistNameKey, playlistName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String cacheKey) {
        super.restoreResultSet(bundle, cacheKey);

        // Absent keys default to 0, false or null, so with no saved dialog isShowing is false and
        // nothing is reopened.
        trackPosition = bundle.getInt(playlistTrackPositionKey);
        boolean isShowing = bundle.getBoolean(alertDialogShowingKey, false);
        currentDialog = (DialogType) bundle.getSerializable(currentDialogKey);
        invalidName = bundle.getBoolean(invalidNameKey, false);
        playlistName = bundle.getString(currentPlaylistNameKey);

        // The dialog is only restored when the saved track position lies within the loaded items.
        if (isShowing && items.size() > trackPosition) {
            switch (currentDialog) {
                case ADD_TO_PLAYLIST_DIALOG:
                    if (trackPosition == -5) {
                        showAddToPlaylistDialog();
                    } else {
                        onAddToPlaylistClicked(getActivity(), items.get(trackPosition));
                    }
                    break;

                case CREATE_NEW_PLAYLIST_DIALOG:
                    if (playlistName == null) {
                        // A missing saved name becomes empty so the create dialog starts with an
                        // empty field.
                        playlistName = "";
                    }
                    if (trackPosition == -5) {
                        onCreateNewPlaylist(getActivity(), items, playlistName);
                    } else {
                        onCreateNewPlaylist(getActivity(), items.get(trackPosition), playlistName);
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
                    onTracksAlreadyInPlaylist(getActivity());
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem item, ListItemData data, int position) {
        AppLog.debug(logTag, logPrefix + "position clicked: " + position);
        // Stored before the switch so a dialog opened from here can be rebuilt for the same track
        // after recreation.
        trackPosition = position;
        switch (item.getItemId()) {

            // Add To Playlist option
            case R.id.playlist_add: {
                // This position is used as an items index directly, without the header adjustment
                // done in onItemSelected.
                MediaItem mediaInfo = items.get(position);
                AppLog.info("temp3", "createAddToPlaylistMenu - playlist_add clicked for " + mediaInfo);
                Context themedContextWrapper = getThemedContext();
                onAddToPlaylistClicked(themedContextWrapper, mediaInfo);
                // Only the add-to-playlist choice reports the click as handled; the queue choices
                // fall through to false.
                return true;
            }

            // Adds to next in the Play Queue
            case R.id.play_queue_add_next: {
                // Queue actions skip positions outside the loaded items.
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaInfo = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueNext(getActivity().getApplicationContext(), mediaInfo, appSettings.getActiveZone());
                }

                break;
            }

            // Adds to the last item in the Play Queue
            case R.id.play_queue_add_last:
                if (position >= 0 && position < items.size()) {
                    MediaItem mediaInfo = items.get(position);
                    MediaBrowserManager.getInstance().addToQueueLast(getActivity().getApplicationContext(), mediaInfo, appSettings.getActiveZone());
                }

                break;

        }

        return false;
    }

    /**
     * True only when the active zone is playing or paused from local media, the now-playing song
     * URI equals songURI ignoring case, this fragment's category equals the playback manager's
     * default module, and the now-playing genre name differs from the playlist id.
     */
    private boolean isSongPlaying(String songURI) {
        MediaCategory category = playbackManager.getDefaultModule();
        SpeakerEnums.ZoneLayout activeZone = appSettings.getActiveZone();

        if ((player.isPlaying(activeZone) || player.isPaused(activeZone)) &&
                player.getMusicService(activeZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
            final MediaItem nowPlayingItem = player.getNowPlayingItem(activeZone);
            return nowPlayingItem != null && nowPlayingItem.getSongURI().equalsIgnoreCase(songURI) && getPlaybackSource() == category &&
                    !nowPlayingItem.getGenreName().contentEquals(playbackManager.getPlaylistId());
        } else {
            return false;
        }
    }

    /*
    * Returns true when the long-clicked song is the one currently playing.
    *
    * */
    @Override
    protected boolean onItemLongClick(ListItemData data, int position) {
        return isSongPlaying((String) data.getPayload());
    }

    @Override
    protected boolean isItemPlayable(ListItemData data, int position) {
        //Returns true if the app cannot play the item at this position
        String mediaSongURI = items.get( position).getSongURI();
        // Validates against the application singleton's active zone.
        return player.validateTrack(mediaSongURI, ApplicationSingleton.getInstance().getActiveZone()) != PlayerTypes.PlayerError.NO_ERROR;

    }

    private void startShuffle() {
        AppLog.debug(logTag, logPrefix + "startShuffledTrack called!");
        // Passes start index 0 with the shuffle flag set and the whole album list.
        MediaBrowserManager.getInstance().startTracksTask(items, 0, true, getPlaybackSource(), false, getBroadcastManager());
    }

    private void showNowPlaying() {
        //Getting the NowPlayingFragment to show
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        // Sent through the broadcast manager; the receiver of this action shows Now Playing.
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrackAt(int position) {

        // Starts playback of the full album from the given items index, without shuffle.
        MediaBrowserManager.getInstance().startTracksTask(items, position, false, getPlaybackSource(), false, getBroadcastManager());
    }

    private void showAddToPlaylistDialog() {
        AppLog.debug(logTag, logPrefix + "addItemsToPlaylistDialog (album)");

        // -5 marks the album-wide dialog so a restore reopens this method rather than a track
        // dialog.
        trackPosition = -5;
        currentDialog = DialogType.ADD_TO_PLAYLIST_DIALOG;
        // The dialog is shown only if the factory returned one.
        dialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getActivity(), items, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onCreateNewPlaylist(Context context, ArrayList<MediaItem> mediaInfos, String name) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked (album) - currentPlaylistName: " + name);
        // Stored first so the name is saved even if no dialog is created.
        playlistName = name;

        // The album variants all set -5, keeping restore on the album path.
        trackPosition = -5;
        currentDialog = DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createNewAlbumPlaylistDialog(context, mediaInfos, this, playlistName);

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onAlbumPlaylistNameChanged(String name) {
        AppLog.debug(logTag, "onCreateNewAlbumPlaylistTextChanged - " + name);

        // Keeps the partially typed album playlist name for saving.
        playlistName = name;
    }

    @Override
    public void onPlaylistNameError(Context context, boolean isNameBlank, ArrayList<MediaItem> mediaInfos) {
        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked (album)");

        trackPosition = -5;

        // The previous dialog is dismissed before the error dialog replaces the reference, so only
        // one remains showing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        currentDialog = DialogType.INVALID_NAME_DIALOG;
        invalidName = isNameBlank;
        dialog = PlaylistDialogs.buildAlbumPlaylistNameErrorDialog(context, isNameBlank, mediaInfos, this);

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onTracksAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTracksClicked (album)");
        // Both album and track paths reuse the same already-added dialog; only the album path
        // resets trackPosition.
        trackPosition = -5;
        currentDialog = DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Single-track dialogs leave trackPosition as set by onPopupMenuItemClick or restoreResultSet,
     * which identifies the track on restore.
     */
    public void onAddToPlaylistClicked(Context context, MediaItem mediaInfo) {
        AppLog.debug(logTag, logPrefix + "onAddToPlaylistClicked");

        currentDialog = DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaInfo, this);

        if (dialog != null) {
            dialog.show();
        }

    }

    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaInfo, String name) {
        AppLog.debug(logTag, logPrefix + "onCreateNewPlaylistClicked - currentPlaylistName: " + name);
        playlistName = name;

        currentDialog = DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        // Passes the current name so a restored dialog shows what was typed before.
        dialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaInfo, this, playlistName);

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onPlaylistNameChanged(String name) {
        AppLog.debug(logTag, "onCreateNewPlaylistTextChanged - " + name);

        // Keeps the partially typed track playlist name for saving.
        playlistName = name;

    }

    @Override
    public void onPlaylistNameError(Context context, boolean isNameBlank, MediaItem mediaInfo) {

        AppLog.debug(logTag, logPrefix + "onInvalidNameClicked");
        // Dismissed first so the old dialog does not stay open behind the error dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        currentDialog = DialogType.INVALID_NAME_DIALOG;
        invalidName = isNameBlank;
        dialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, isNameBlank, mediaInfo, this);

        if (dialog != null) {
            dialog.show();

        }

    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        AppLog.debug(logTag, logPrefix + "onAlreadyAddedTrackClicked");

        // Restoring ALREADY_ADDED_TRACK_DIALOG goes through onTracksAlreadyInPlaylist, which
        // builds this same dialog.
        currentDialog = DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);

        if (dialog != null) {
            dialog.show();
        }
    }
}
