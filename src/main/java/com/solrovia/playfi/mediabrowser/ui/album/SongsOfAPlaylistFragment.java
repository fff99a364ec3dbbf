/*
 * Shows the songs of one playlist, passed in the fragment arguments, as a list with a shuffle row
 * above them, and lets the user play, shuffle, rename or delete the playlist and remove its
 * tracks. onAttach reads the arguments, loadItems hands the playlist to the playback manager and
 * returns its songs, and buildItems turns the inherited items list into rows whose payload is each
 * song URI. Tapping a row opens now playing when that same track from this playlist is already
 * playing, and otherwise starts playback through MediaBrowserManager. One dialog reference is held
 * in mAlertDialog, and its type and target track are saved and restored with the result set so an
 * open dialog is shown again.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.ui.AbsMediaBrowserAdapterFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.Playlist2;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Relies on the inherited fields items, player, playbackManager, controller and appSettings, which
 * are not declared in this class.
 */
public class SongsOfAPlaylistFragment extends AbsMediaBrowserAdapterFragment {

    private final String logPrefix = "SongsOfAPlaylistFragment - ";

    /**
     * Identifies which dialog mAlertDialog was built for, so restoreResultSet can rebuild the same
     * one; INVALID_DIALOG is the bad or duplicate name message shown after a failed rename.
     */
    private enum DialogType {
        RENAME_DIALOG,
        REMOVE_PLAYLIST_DIALOG,
        REMOVE_TRACK_DIALOG,
        INVALID_DIALOG;
    }

    private Playlist2 mPlaylist = null;
    private MediaCategory mCategory = null;
    /**
     * Index into items of the track targeted by the remove-track dialog, set from the popup
     * position; restoreResultSet also uses it as a bound, and it is 0 when no track was chosen.
     */
    private int mTrackPosition;
    /**
     * The dialog most recently built by a show method; it is cleared after dismissal in both
     * destroy callbacks and in showInvalidNameDialog.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Set by each show method before its dialog is built, and saved only while mAlertDialog is
     * non-null.
     */
    private DialogType mCurrentDialog;
    /**
     * True when the last invalid-name dialog reported a duplicate, false for a blank or rejected
     * name; restore needs it to pick the same message.
     */
    private boolean mInvalidName;

    /**
     * Bundle keys for the dialog state written by saveResultSet and read by restoreResultSet; each
     * key must match on both sides.
     */
    private final String mKeyTrackPosition = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String mKeyAlertDialogShowing = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private final String mKeyCurrentDialog = "com.solrovia.playfi.mediabrowser.current_dialog";
    private final String mKeyInvalidName = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";

    @Override
    protected String getLogTag() {
        return "MediaSongsOfAPlaylistFragment";
    }

    /**
     * Without arguments the playlist stays null, and getTitle, loadItems and the dialogs all
     * dereference mPlaylist, so the playlist extra must be supplied.
     */
    @Override
    public void onAttach(Context context) {
        AppLog.verbose(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPlaylist = (Playlist2) bundle.getSerializable("com.solrovia.playfi.mediabrowser.extra.playlist");
            mCategory = (MediaCategory) bundle.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }

        AppLog.debug(logTag, logPrefix + "mPlaylist: " + mPlaylist + ", mCategory: " + mCategory);
    }

    /**
     * Adds the shuffle row as a list header, which makes it list position 0 and shifts every song
     * down by one; onItemSelected undoes that shift.
     */
    @Override
    protected View createContentView(Context context, ViewGroup rootView, Bundle savedInstanceState) {
        View view = super.createContentView(context, rootView, savedInstanceState);

        View shuffleHeaderView = View.inflate(context, R.layout.generic_list_item_shuffle, null);
        ApplicationSingleton.applyDefaultPadding(shuffleHeaderView);
        getListView().addHeaderView(shuffleHeaderView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call the menu from onCreateOptionsMenu is not shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        AppLog.verbose(logTag, "onCreateOptionsMenu [" + this + "]");
        mi.inflate(R.menu.mediabrowser_edit_playlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.playlist_edit:
                AppLog.info(logTag, "SongsOfAPlaylistFragment - onOptionsItemSelected - playlist_edit clicked");
                // Requests the edit screen for this playlist through getBroadcastManager; the
                // category sent is always PLAYLISTS, not mCategory.
                Intent editQueueIntent = new Intent();
                editQueueIntent.setAction("com.solrovia.playfi.mediabrowser.playlist_edit_fragment");
                editQueueIntent.putExtra("com.solrovia.playfi.mediabrowser.extra.playlist", mPlaylist);
                editQueueIntent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.PLAYLISTS);
                getBroadcastManager().sendBroadcast(editQueueIntent);
                break;

            case R.id.playlist_rename:
                AppLog.info(logTag, "SongsOfAPlaylistFragment - onOptionsItemSelected - playlist_rename clicked");
                showRenameDialog();
                break;

            case R.id.playlist_delete:
                AppLog.info(logTag, "SongsOfAPlaylistFragment - onOptionsItemSelected - playlist_delete clicked");
                showRemovePlaylistDialog();
                break;

            default:
                // Unhandled menu items fall to the base class, whose result is returned.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        AppLog.verbose(logTag, "onResume this [" + this + "]");

        super.onResume();

        // Reloads on each resume once an adapter exists, so the rows follow the playlist's current
        // contents.
        if (hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses any open dialog along with the view and nulls the field, so the check in
        // onDestroy finds nothing left to dismiss.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        // Used as the source passed to startTracksTask and compared in isPlaylistTrackPlaying; it
        // is the category from the arguments, so it may be null.
        return mCategory;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        // Access time is recorded only when the base class reports that a refresh is needed.
        if (needsRefresh()) {
            // mark this access time
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }

        // Registers the playlist with the playback manager before its songs are returned as the
        // new items.
        playbackManager.addPlaylist(mPlaylist);
        return mPlaylist.getSongs();
    }

    @Override
    protected String getCacheKey() {
        // A fixed key shared by all playlists, so the recorded access time is not kept per
        // playlist.
        return "com.solrovia.playfi.mediabrowser.SongsOfAPlaylistFragment";
    }

    @Override
    protected CharSequence getTitle() {
        // Title comes from the current playlist name; after a rename showRenameDialog also sets
        // the action bar title directly.
        return mPlaylist.getName();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    @Override
    protected boolean shouldShowFooterProgress() {
        return false;
    }

    @Override
    protected List<ListItemData> buildItems(Object dataItems) {

        List<ListItemData> listItems = new ArrayList<>();


        for (int i = 0, size = items.size(); i < size; i++) {
            ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            listItemData.setTitle(items.get(i).getSongName());
            listItemData.setLabel(items.get(i).getAlbumName());
            // The URI payload is what onItemSelected and onItemLongClick pass to
            // isPlaylistTrackPlaying.
            listItemData.setPayload(items.get(i).getSongURI());
            // Each row's popup is the delete menu, whose playlist_delete item is handled in
            // onPopupMenuItemClick.
            listItemData.setColumns(R.menu.playlist_delete_menu);

            listItems.add(listItemData);
        }

        return listItems;
    }

    @Override
    protected void onDataReceived(Object dataItems) {
        // An empty list, for example after removeTrack took out the last song, closes this screen
        // by pressing back.
        if (items.size() <= 0) {
            // no tracks left, go back
            getActivity().onBackPressed();
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // The Wi-Fi check comes first, so with Wi-Fi off even the shuffle row only shows a toast.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();

        } else if (position == 0) {
            startShuffle();

        } else {
            // Positions count the shuffle header, so the song index is position minus one; tapping
            // the third song gives position 3 and index 2.
            int offsetPosition = position - 1;
            // A track already playing from this playlist is not restarted; the now playing screen
            // is opened instead.
            if (isPlaylistTrackPlaying((String) listItemData.getPayload())) {
                openNowPlaying();
            } else {
                playTrack(offsetPosition);
            }
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // view and emptyView refer to the same inflated TextView.
        View view, emptyView = view = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) view).setText(R.string.No_songs_playlist);
        return emptyView;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_playlist_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.songs_of_a_playlist_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String keyValue) {
        super.saveResultSet(bundle, keyValue);

        // Dialog state is written only while a dialog reference is held; the showing flag records
        // whether that dialog is still on screen.
        if (mAlertDialog != null) {
            bundle.putInt(mKeyTrackPosition, mTrackPosition);
            bundle.putBoolean(mKeyAlertDialogShowing, mAlertDialog.isShowing());
            bundle.putSerializable(mKeyCurrentDialog, mCurrentDialog);
            bundle.putBoolean(mKeyInvalidName, mInvalidName);
        }
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String keyValue) {
        super.restoreResultSet(bundle, keyValue);

        // Missing keys give position 0, not showing, a null dialog type and false, so with nothing
        // saved no dialog is rebuilt.
        mTrackPosition = bundle.getInt(mKeyTrackPosition);
        boolean alertDialogShowing = bundle.getBoolean(mKeyAlertDialogShowing, false);
        mCurrentDialog = (DialogType) bundle.getSerializable(mKeyCurrentDialog);
        mInvalidName = bundle.getBoolean(mKeyInvalidName, false);

        //If the alert dialog was showing and the track we were going to delete exists
        if (alertDialogShowing && items.size() > mTrackPosition) {
            // The position bound applies to every dialog type, not only track removal; with 3
            // items and a saved position of 2 the dialog is rebuilt, but once the list has only 2
            // items it is dropped.
            switch (mCurrentDialog) {
                case RENAME_DIALOG:
                    showRenameDialog();
                    break;

                case REMOVE_PLAYLIST_DIALOG:
                    showRemovePlaylistDialog();
                    break;

                case REMOVE_TRACK_DIALOG:
                    showRemoveTrackDialog(mTrackPosition);
                    break;

                case INVALID_DIALOG:
                    // Passes the saved duplicate flag so the same message text is shown again.
                    showInvalidNameDialog(mInvalidName);
                    break;
            }
        }

    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData listItemData, int position) {
        AppLog.debug(logTag, logPrefix + "position clicked: " + position);
        // Stored so saveResultSet can keep it; showRemoveTrackDialog and then removeTrack use it
        // directly as an index into items.
        mTrackPosition = position;
        // Only playlist_delete is handled; any other menu item returns false.
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.playlist_delete:
                AppLog.info(logTag, logPrefix + "onContextMenuClicked - playlist_remove clicked at position "
                        + mTrackPosition);
                showRemoveTrackDialog(mTrackPosition);
                result = true;
                break;
        }
        return result;
    }

    /**
     * Returns true only when the active zone is playing or transitioning local media and the now
     * playing item has the same song URI ignoring case, a non-null genre id equal to this
     * playlist's id as text, and this fragment's playback source equals the playback manager's
     * default module.
     */
    private boolean isPlaylistTrackPlaying(String trackURI) {
        boolean result = false;
        MediaItem nowPlaying;

        MediaCategory mediaCategory = playbackManager.getDefaultModule();

        // Grab nowplaying of active zone
        SpeakerEnums.ZoneLayout mZone = appSettings.getActiveZone();

        if (player.isPlaying(mZone) || player.isTransitioning(mZone)) {
            PlayerTypes.MusicService musicService = player.getMusicService(mZone);

            if (musicService == PlayerTypes.MusicService.LOCAL_MEDIA) {
                nowPlaying = player.getNowPlayingItem(mZone);

                if(nowPlaying != null) {
                    // The numeric id becomes a string, so 7 becomes "7", for the exact comparison
                    // with the now playing item's genre id.
                    String id = "" + mPlaylist.getId();
                    String mediaId = nowPlaying.getGenreId();

                    //If selected song is the same song in now playing: valid
                    if (nowPlaying.getSongURI().equalsIgnoreCase(trackURI)
                            && mediaId != null
                            && id.contentEquals(mediaId)
                            && this.getPlaybackSource() == mediaCategory) {

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {
        // Result follows whether this row's track is the one now playing from this playlist.
        return isPlaylistTrackPlaying((String) listItemData.getPayload());
    }

    @Override
    protected boolean isItemPlayable(ListItemData listItemData, int position) {
        String trackURI = items.get(position).getSongURI();
        return PlayerTypes.PlayerError.NO_ERROR
                != player.validateTrack(trackURI, ApplicationSingleton.getInstance().getActiveZone());
    }

    private void showRenameDialog() {
        // Builds a fresh rename dialog on each call and replaces mAlertDialog; the invalid-name
        // dialog reopens it from its OK button and when the back key is released.
        mCurrentDialog = DialogType.RENAME_DIALOG;
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setCancelable(true);
        // Consumes only the first press of the search key; every other key passes through.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable search button
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });
        alert.setTitle(R.string.Playlist_Name);
        final EditText editText = new EditText(this.getActivity());
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        // The current name is only a hint, so the field starts empty and pressing OK without
        // typing submits a blank name.
        editText.setHint(mPlaylist.getName()); // make hint default text of playlist

        // limit name of playlist
        InputFilter[] fArray = ApplicationSingleton.getInstance().getNameInputFilters();
        editText.setFilters(fArray);

        // Automatically display keyboard when editText gains focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The keyboard request is posted to run later on the view's message queue rather
                // than inside the focus callback.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        editText.requestFocus(); //Focus and keyboard open when dialog is opened

        alert.setView(editText);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // When permission is not yet granted, the typed name is dropped and the dialog
                // still closes.
                if (getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {

                    String name = editText.getText().toString();

                    AppLog.info(logTag, logPrefix + "renamePlaylistDialog - playlist name: \"" + name + "\"");

                    // Blank or whitespace-only input never reaches the playback manager.
                    if (StringUtils.isBlank(name)) {
                        showInvalidNameDialog(false);
                    } else {
                        // The old id is read before renaming so renamePlaylistInPlayer can match a
                        // now playing item that still carries it.
                        long oldId = mPlaylist.getId();
                        // A result of -1 means a rejected name, -2 a duplicate, and any other
                        // value is the new playlist id handed to renamePlaylistInPlayer.
                        int result = playbackManager.renamePlaylist(mPlaylist, name);

                        if (result == -1) {
                            // invalid name
                            AppLog.info(logTag, logPrefix + "renamePlaylistDialog - invalid name");
                            showInvalidNameDialog(false);
                        } else if (result == -2) {
                            // duplicate name
                            AppLog.info(logTag, logPrefix + "renamePlaylistDialog - duplicate name");
                            showInvalidNameDialog(true);
                        } else {
                            AppLog.info(logTag, logPrefix + "renamePlaylistDialog - valid!");
                            //Update ActionBar title
                            if (mPlaylist != null) {
                                FragmentActivity activity = getActivity();
                                if(activity instanceof AppCompatActivity) {
                                    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                                    if (actionBar != null) {
                                        actionBar.setTitle(mPlaylist.getName());
                                    }
                                }
                            } else {
                                AppLog.error(logTag, "SongsOfAPlaylistFragment - mPlaylist == null !!!");
                            }
                            // For an old id of 12 and a result of 15, a player still on "12" is
                            // moved to "15"; the list reloads afterwards.
                            renamePlaylistInPlayer(oldId, result);
                            reloadListView();
                        }
                    }
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = alert.create();
        mAlertDialog.show();
    }

    /**
     * Acts only when the active zone is playing or transitioning local media whose now playing
     * genre id equals oldId as text; then both the player and the playback manager are given the
     * new id. A null now playing item or genre id leaves everything unchanged.
     */
    private void renamePlaylistInPlayer(long oldId, long newId) {
        // Update the playlist id in the player also.
        SpeakerEnums.ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();
        PlayerManager playerManager = PlayerManager.getInstance();

        if (playerManager.isTransitioning(zone) || playerManager.isPlaying(zone)) {
            PlayerTypes.MusicService musicService = playerManager.getMusicService(zone);

            if (musicService == PlayerTypes.MusicService.LOCAL_MEDIA) {
                boolean correctPlaylist = false;
                MediaItem nowPlaying = playerManager.getNowPlayingItem(zone);
                String playlistId = "" + oldId;
                String mediaId;

                if (nowPlaying != null) {
                    mediaId = nowPlaying.getGenreId();

                    if (mediaId != null) {
                        correctPlaylist = mediaId.contentEquals(playlistId);
                    }
                }

                if (correctPlaylist) {
                    playerManager.updatePlaylistId("" + newId, zone);

                    playbackManager.loadPlaylist("" + oldId, "" + newId);
                }
            }
        }
    }

    private void showInvalidNameDialog(boolean duplicate) {
        // Any held dialog is dismissed first, since this is reached from the rename dialog's OK
        // handler and from restoreResultSet; the type and duplicate flag are then recorded for
        // saving.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        this.mCurrentDialog = DialogType.INVALID_DIALOG;
        this.mInvalidName = duplicate;
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setCancelable(true);
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Disable search button
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }

                else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    showRenameDialog();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        alert.setTitle(R.string.Playlist_Name);

        if (duplicate) {
            // message saying that duplicate name
            alert.setMessage(R.string.Playlist_name_inuse);
        } else {
            // message saying that not a valid name
            alert.setMessage(R.string.Playlist_name_invalid);
        }

        // OK returns to a fresh, empty rename dialog rather than only closing this one.
        alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showRenameDialog();
            }
        });

        mAlertDialog = alert.create();
        mAlertDialog.show();
    }

    private void showRemovePlaylistDialog() {
        mCurrentDialog = DialogType.REMOVE_PLAYLIST_DIALOG;
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setCancelable(true);

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Disable search button
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                // Pass unused keys to outer
                return false;
            }
        });

        // The title is the localized Delete word, a space, the playlist name and a question mark.
        alert.setTitle(getResources().getString(R.string.Delete) + " " + mPlaylist.getName() + "?");

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
                    // After removal the screen is left by pressing back; without permission
                    // nothing is removed and the screen stays open.
                    playbackManager.removePlaylist(mPlaylist);
                    getActivity().onBackPressed();
                }

            }
        });

        alert.setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = alert.create();
        mAlertDialog.show();

    }

    /**
     * position is captured as final, so the OK handler removes the track that was chosen when the
     * dialog was built.
     */
    private void showRemoveTrackDialog(final int position) {
        mCurrentDialog = DialogType.REMOVE_TRACK_DIALOG;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(true);

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Disable search button
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                // Pass unused keys to outer
                return false;
            }
        });

        alert.setTitle(getResources().getText(R.string.Delete_Track) + "?");

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeTrack(position);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = alert.create();
        mAlertDialog.show();

    }

    /**
     * Removes the track at position in items, then reloads. If the playlist becomes empty,
     * onDataReceived goes back.
     */
    private void removeTrack(int position) {
        if (getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            // position must be below items.size(); restoreResultSet rebuilds this dialog only when
            // it is.
            MediaItem mediaItem = items.get(position);
            AppLog.warn(logTag, "SongsOfAPlaylistFragment - removeFromPlaylist( " + position + " ): " + mediaItem.getSongName());
            playbackManager.removeFromPlaylist(mPlaylist, mediaItem);
            reloadListView();
        }
    }

    /**
     * Differs from playTrack only in starting at index 0 and passing true as the third argument;
     * it always uses the whole items list.
     */
    private void startShuffle() {
        AppLog.debug(logTag, logPrefix + "startShuffledTrack called!");

        MediaBrowserManager.getInstance().startTracksTask(items,
                                                          0,
                                                          true,
                                                          getPlaybackSource(),
                                                          false,
                                                          getBroadcastManager());
    }

    private void openNowPlaying() {
        // If the currently selected track is now playing, then
        // don't play it again.  Just send an intent to open/show NowPlaying
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    /**
     * position is an index into items, already corrected for the shuffle header by onItemSelected.
     */
    private void playTrack(int position) {
        MediaBrowserManager.getInstance().startTracksTask(items,
                                                          position,
                                                          false,
                                                          getPlaybackSource(),
                                                          false,
                                                          getBroadcastManager());
    }
}
