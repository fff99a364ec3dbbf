/*
 * Shows the saved playlists as a list where each row has a rename and delete popup menu. A
 * background task loads them and broadcasts the result back, and the base list fragment reads that
 * result through readItemCount. Loading, renaming and deleting are each gated on the
 * write-external-storage permission, checked through a helper built in onAttach. The list reloads
 * on resume, when the page's menu becomes visible, and on a content-changed broadcast while
 * visible. The playlists field is the shared source of rows: readItemCount and restoreResultSet
 * replace it, and buildItems, the dialogs and the row checks read it by position.
 */
package com.solrovia.playfi.mediabrowser.ui.category;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.Playlist2;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class PlaylistsFragment extends BaseSelectableListFragment {

    private final String logPrefix = "PlaylistsFragment - ";
    /**
     * Bundle keys under which saveResultSet stores the dialog state and restoreResultSet reads it
     * back.
     */
    private final String playlistTrackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.playfi.mediabrowser.current_dialog";
    private final String invalidNameEnumKey = "com.solrovia.playfi.mediabrowser.invalid_name_enum";

    /**
     * Singletons fetched in onAttach; they stay null until the fragment is attached.
     */
    protected PlayFiController playlistController;
    protected PlayerManager playerManager;
    protected QueueManager playlistLibrary;
    protected ApplicationSingleton appState;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment,
     * not just its view.
     */
    private BroadcastReceiver contentChangedReceiver;
    /**
     * Replaced wholesale by readItemCount and restoreResultSet; list positions index straight into
     * it, so it must keep the order buildItems used to make the rows.
     */
    protected ArrayList<Playlist2> playlists;
    /**
     * Row whose popup menu was last opened, or the row restored from saved state; saved with the
     * dialog state so a showing dialog can be rebuilt for the same playlist.
     */
    private int currentPosition;
    /**
     * The one dialog tracked at a time: each show method overwrites it, and onDestroyView and
     * onDestroy dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Kind of dialog last built; restoreResultSet uses it to pick which dialog to reopen.
     */
    private DialogType currentDialog;
    private InvalidNameType invalidNameType;
    /**
     * One character per fast-scroll section, read from a string resource in onAttach.
     */
    private String sectionIndexTitles;
    /**
     * Mirrors setMenuVisibility; gates content-changed reloads and decides whether a missing
     * permission may be requested from the user.
     */
    private boolean menuVisible;

    private enum DialogType {
        RENAME_DIALOG,
        REMOVE_DIALOG,
        INVALID_DIALOG
    }

    /**
     * Chooses the message of the invalid-name dialog: BLANK is detected in this fragment, while
     * INVALID and DUPLICATE come from renamePlaylist returning -1 and -2.
     */
    private enum InvalidNameType {
        BLANK,
        DUPLICATE,
        INVALID
    }

    private RuntimePermissionsHelper permissionHelper;

    protected RuntimePermissionsHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    protected String getLogTag() {
        return "MediaPlaylistsFragment";
    }

    protected MediaCategory getCategory() {
        return MediaCategory.PLAYLISTS;
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
        playlistController = PlayFiController.getInstance();
        playerManager = PlayerManager.getInstance();
        playlistLibrary = QueueManager.getInstance();
        appState = ApplicationSingleton.getInstance();
        sectionIndexTitles = getResources().getString(R.string.Index_Sections);

        RuntimePermissionsCallbacks permissionsCallbacks = new RuntimePermissionsCallbacks() {
            @Override
            public void onPermissionsGranted() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsGranted");
                // Reloads only when the base class already has an adapter; before the list is
                // built there is nothing to refresh.
                if (hasAdapter()) {
                    reloadListView();
                }
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsDenied");
                Activity appContext = getActivity();
                // getActivity can be null if the fragment was detached before the permission
                // result arrived.
                if (appContext != null) {
                    Toast.makeText(appContext.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsRationaleCanceled");
            }
        };

        permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                permissionsCallbacks, true, "com.solrovia.playfi.mediabrowser.PlaylistsFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can fire the callbacks built in onAttach; without it a grant
        // would never trigger the reload.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.mediabrowser.action.media_browser_content_changed");
        contentChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while the menu is hidden, because setMenuVisibility
                // reloads anyway when the page becomes visible again.
                if (menuVisible) {
                    final String action = intent.getAction();
                    switch (action) {
                        case "com.solrovia.playfi.mediabrowser.action.media_browser_content_changed":
                            if (hasAdapter()) {
                                reloadListView();
                            }
                            break;
                    }
                }

            }

        };

        getBroadcastManager().registerReceiver(contentChangedReceiver, filter);
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        AppLog.debug(logTag, "setMenuVisibility this [" + this + "], visible: " + menuVisible);
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        if (this.menuVisible && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasAdapter()) {
            reloadListView();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here so the dialog does not outlive the view it was shown over; it is rebuilt
        // from saved state if the view is recreated.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy this [" + this + "]");
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        getBroadcastManager().unregisterReceiver(contentChangedReceiver);
    }


    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData item) {

        // Positions at or beyond the playlist count, such as rows the base list adds, are ignored.
        if (position < playlists.size()) {
            Playlist2 selectedPlaylist = playlists.get(position);
            // A result below 1 from indexOfPlaylist is treated as an empty playlist and only a
            // toast is shown; otherwise a broadcast asks for the songs-of-a-playlist screen with
            // the playlist and category as extras.
            if (playlistLibrary.indexOfPlaylist(selectedPlaylist) < 1) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.No_songs_playlist, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.mediabrowser.songs_of_a_playlist_fragment");
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.playlist", selectedPlaylist);
                intent.putExtra("com.solrovia.playfi.mediabrowser.extra.category", MediaCategory.PLAYLISTS);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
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
    protected List<ListItemData> buildItems(Object loadedItems) {
        List<ListItemData> items = new ArrayList<>();
        for (Playlist2 playlist : playlists) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON_CONTEXT_MENU);
            item.setTitle(playlist.getName());
            item.setColumns(R.menu.playlist_rename_menu);
            items.add(item);
        }
        return items;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.mediabrowser_emptyview_playlist, null, false);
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
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        return playlists;
    }

    @Override
    protected int readItemCount(Intent broadcast) {
        ArrayList<Playlist2> list = new ArrayList<>();
        Serializable data = broadcast.getSerializableExtra("ResultSet");
        if (data instanceof ArrayList<?>) {
            for (int i = 0; i < ((List<?>) data).size(); i++) {
                Object playlist = ((List<?>) data).get(i);
                if (playlist instanceof Playlist2) {
                    list.add((Playlist2) playlist);
                }
            }
        }

        playlists = list;

        return playlists.size();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int limit) {
        return new PlaylistLoadTask();
    }

    @Override
    protected String getMoreDataAction() {
        // Action under which the load task sends a successful result.
        return "com.solrovia.playfi.mediabrowser.playlists_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Action under which the load task reports a result that is not TRUE.
        return "com.solrovia.playfi.mediabrowser.playlists_load_fail";
    }

    @Override
    protected void handleResultIntent(Intent broadcast) {
    }

    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        outState.putSerializable(bundleKey, playlists);

        if (alertDialog != null) {
            AppLog.verbose(logTag, "onSaveDataSet - " +
                    "mCurrentAlertPosition: " + currentPosition + ", " +
                    "mAlertDialog.isShowing(): " + alertDialog.isShowing() + ", " +
                    "mCurrentDialog: " + currentDialog + ", " +
                    "mInvalidNameEnum: " + invalidNameType);

            outState.putInt(playlistTrackPositionKey, currentPosition);
            outState.putBoolean(alertDialogShowingKey, alertDialog.isShowing());
            outState.putSerializable(currentDialogKey, currentDialog);
            outState.putSerializable(invalidNameEnumKey, invalidNameType);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String bundleKey) {
        ArrayList<Playlist2> list = new ArrayList<>();
        Serializable data = savedInstanceState.getSerializable(bundleKey);
        if (data instanceof ArrayList<?>) {
            for (int i = 0; i < ((List<?>) data).size(); i++) {
                Object playlist = ((List<?>) data).get(i);
                if (playlist instanceof Playlist2) {
                    list.add((Playlist2) playlist);
                }
            }
        }
        playlists = list;

        // Missing keys give 0 for the position and null for both enums, and the enums are only
        // used when the showing flag is true.
        currentPosition = savedInstanceState.getInt(playlistTrackPositionKey);
        boolean bAlertDialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        currentDialog = (DialogType)savedInstanceState.getSerializable(currentDialogKey);
        invalidNameType = (InvalidNameType)savedInstanceState.getSerializable(invalidNameEnumKey);

        AppLog.verbose(logTag, "onRestoreDataSet - " +
                "mCurrentAlertPosition: " + currentPosition + ", " +
                "bAlertDialogShowing: " + bAlertDialogShowing + ", " +
                "mCurrentDialog: " + currentDialog + ", " +
                "mInvalidNameEnum: " + invalidNameType);

        // The showing flag is only stored when a dialog existed, and each show method sets
        // currentDialog before creating its dialog, so the switch always gets a value. The size
        // check skips rows that vanished, e.g. position 3 when only 3 playlists remain.
        if (bAlertDialogShowing && playlists.size() > currentPosition) {
            switch (currentDialog) {
                case RENAME_DIALOG:
                    showRenameDialog(currentPosition);
                    break;
                case REMOVE_DIALOG:
                    showRemoveDialog(currentPosition);
                    break;
                case INVALID_DIALOG:
                    showInvalidNameDialog(invalidNameType, currentPosition);
                    break;
            }
        }
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        boolean selected = false;
        MediaCategory localMedia = playlistLibrary.getDefaultModule();
        SpeakerEnums.ZoneLayout activeZone = appState.getActiveZone();
        if (playerManager.isActive(activeZone) || playerManager.isPrepared(activeZone)) {
            if (playerManager.getMediaType(activeZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                if (playlists.size() > position) {
                    MediaItem trackInfoList = playerManager.getSession(activeZone);
                    if (trackInfoList != null) {
                        String currentURL = trackInfoList.getGenreId();
                        Playlist2 playlist = playlists.get(position);
                        // The numeric id is turned into text by concatenation so it can be
                        // compared with the session's genre id string, ignoring case.
                        String playlistId = "" + playlist.getId();
                        int size = playlistLibrary.indexOfPlaylist(playlist);
                        if (currentURL != null
                                && currentURL.equalsIgnoreCase(playlistId)
                                && getCategory() == localMedia
                                && size > 0) {
                            selected = true;
                        }
                    }
                }
            }
        }
        return selected;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData item, int position) {
        // Remembers the row whose menu is open so saveResultSet can store it.
        currentPosition = position;
    }

    @Override
    public boolean onPopupMenuItemClick(PopupMenu popup, MenuItem item, ListItemData listItem, int index) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.playlist_rename: {
                AppLog.info(logTag, logPrefix +
                        "onContextMenuClicked - playlist_rename clicked at position " + index);

                showRenameDialog(index);
            }
            break;
            case R.id.playlist_delete: {
                AppLog.info(logTag, logPrefix +
                        "onContextMenuClicked - playlist_delete clicked at position " + index);
                showRemoveDialog(index);
            }
            break;
            default:
                // Any other menu item is reported as not consumed.
                consumed = false;
                break;
        }
        return consumed;
    }

    private void showRemoveDialog(int position) {
        // Positions beyond the list are ignored, so a stale index opens nothing.
        if (position < playlists.size()) {
            currentDialog = DialogType.REMOVE_DIALOG;

            final Playlist2 removePlaylist = playlists.get(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            // Swallow the first press of the search key
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            // The title is the Delete string, a space, the playlist name and a question mark.
            builder.setTitle(getResources().getString(R.string.Delete) + " " + removePlaylist.getName() + "?");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes only if permission is already granted, or if the page is visible and
                    // checkAndRequestPermissions returns true. Otherwise nothing is removed, and a
                    // later grant only reloads the list; the delete is not retried.
                    if (getPermissionHelper().areAllPermissionsGranted() ||
                            (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
                        playlistLibrary.removePlaylist(removePlaylist);
                        reloadListView();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            // Kept in alertDialog so saveResultSet, the destroy callbacks and
            // showInvalidNameDialog can reach it.
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void showRenameDialog(int position) {

        final Playlist2 currentPlaylist = playlists.get(position);
        if (currentPlaylist == null) {
            AppLog.error("temp3", "renamePlaylistDialog WHY IS THE PLAYLIST NULL???");
        } else {
            currentDialog = DialogType.RENAME_DIALOG;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            // Swallow the first press of the search key
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            builder.setTitle(R.string.Playlist_Name);

                /*  Create an EditText box to use as the view in our dialog */
            final EditText input = new EditText(getActivity());
            // setPadding takes pixel values.
            input.setPadding(20, 20, 20, 20);
            input.setSingleLine();
            // The current name is only a hint, so the field starts empty and pressing OK without
            // typing reaches the blank-name case.
            input.setHint(currentPlaylist.getName());

            // The input filters come from the application singleton and limit which characters can
            // be typed.
            input.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());

                /*  Post a runnable that opens the soft input window
                    whenever the focus of the input changes  */
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    input.post(new Runnable() {
                                   public void run() {
                                       InputMethodManager imm = (InputMethodManager)
                                               getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                       imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                   }
                               }
                    );
                }
            });

            input.requestFocus();
            builder.setView(input);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the same permission rule as the delete dialog; without permission, OK
                    // silently closes the dialog with no rename.
                    if (getPermissionHelper().areAllPermissionsGranted() ||
                            (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
                        String input_string = input.getText().toString();
                        AppLog.info("temp3", "renamePlaylistDialog - playlist name: \"" + input_string + "\"");
                        // When StringUtils.isBlank returns true for the typed text, the blank-name message
                        // is shown and renamePlaylist is not called.
                        if (StringUtils.isBlank(input_string)) {
                            showInvalidNameDialog(InvalidNameType.BLANK, position);
                        } else {

                            // The id is read before renamePlaylist runs, so the value matched
                            // against the playing session is the one held before the rename.
                            final long currentPlaylistId = currentPlaylist.getId();
                            final int isPlaylistAdded = playlistLibrary.renamePlaylist(currentPlaylist, input_string);
                            // renamePlaylist returns -1 for an invalid name and -2 for a
                            // duplicate; any other value is passed on as the new id. For example,
                            // 57 leads to updateCurrentPlaylistId(oldId, 57).
                            if (isPlaylistAdded == -1) {
                                AppLog.info(logTag, logPrefix + "renamePlaylistDialog - invalid name");
                                showInvalidNameDialog(InvalidNameType.INVALID, position);
                            } else if (isPlaylistAdded == -2) {
                                AppLog.info(logTag, logPrefix + "renamePlaylistDialog - duplicate name");
                                showInvalidNameDialog(InvalidNameType.DUPLICATE, position);
                            } else {
                                AppLog.info(logTag, logPrefix + "renamePlaylistDialog - valid!");
                                updateCurrentPlaylistId(currentPlaylistId, isPlaylistAdded);
                                reloadListView();
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Keeps a playing local-media session on the renamed playlist. When the session's genre id
     * exactly matches the old id, the track URL is set to the new id and the library is asked to
     * load from old to new. For example, old 12 and new 57 with genre id "12" call
     * setTrackUrl("57") and loadPlaylist("12", "57").
     */
    private void updateCurrentPlaylistId(long currentPlaylistId, long isPlaylistAdded) {
        SpeakerEnums.ZoneLayout activeZone = ApplicationSingleton.getInstance().getActiveZone();
        PlayerManager playerManager = PlayerManager.getInstance();

        if (playerManager.isPrepared(activeZone)
                || playerManager.isActive(activeZone)) {
            if (playerManager.getMediaType(activeZone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                boolean isSameId = false;

                MediaItem trackInfoList = playerManager.getSession(activeZone);
                if (trackInfoList != null) {
                    String genreId = trackInfoList.getGenreId();
                    if (genreId == null) {
                        isSameId = false;
                    } else {
                        isSameId = genreId.contentEquals("" + currentPlaylistId);
                    }
                }

                if (isSameId) {
                    playerManager.setTrackUrl("" + isPlaylistAdded, activeZone);
                    playlistLibrary.loadPlaylist("" + currentPlaylistId, "" + isPlaylistAdded);
                }
            }
        }
    }

    private void showInvalidNameDialog(InvalidNameType type, final int position) {

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        currentDialog = DialogType.INVALID_DIALOG;
        invalidNameType = type;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        // Search key is swallowed; releasing back reopens the rename dialog
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back acts only on release: the down event falls to the last branch and is not
                // consumed. The up event opens a new rename dialog for the same row, which
                // replaces alertDialog first, so dismiss here closes this dialog through its own
                // handle.
                boolean result = true;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    result = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() != KeyEvent.ACTION_DOWN) {
                    showRenameDialog(position);
                    dialog.dismiss();
                } else {
                    result = false;
                }

                return result;
            }
        });

        builder.setTitle(R.string.Playlist_Name);

        int stringId;
        switch (type) {
            case BLANK:
                stringId = R.string.Playlist_name_blank;
                break;
            case DUPLICATE:
                stringId = R.string.Playlist_name_inuse;
                break;
            // INVALID, and any value not matched above, shows the general invalid-name message.
            default:
                stringId = R.string.Playlist_name_invalid;
                break;
        }
        builder.setMessage(stringId);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK leads back to a fresh rename dialog for the same row, so the user can retry.
                showRenameDialog(position);
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected final boolean usesSections() {
        return true;
    }

    @Override
    protected Object[] getSectionLabels() {
        // Each character of the Index_Sections string becomes one label. For example, a
        // 27-character string yields 27 one-character labels, and getSectionStartPosition uses the
        // same indexes.
        String[] sections = new String[sectionIndexTitles.length()];
        for (int i = 0; i < sectionIndexTitles.length(); i++) {
            sections[i] = String.valueOf(sectionIndexTitles.charAt(i));
        }

        return sections;
    }

    @Override
    protected int getSectionIndexAt(int position) {
        // Every position is reported as section 0.
        return 0;
    }

    @Override
    public int getSectionStartPosition(int section) {
        for (int j = section; j >= 0; j--) {
            for (int i = 0; i < getItemCount(); i++) {
                if (j == 0) {
                    // For numeric section
                    for (int k = 0; k <= 9; k++) {
                        if (com.woozzu.android.a.a_2.a(String.valueOf(getItemLabel(i).charAt(0)),
                                String.valueOf(k))) {
                            return i;
                        }
                    }
                } else {
                    if (com.woozzu.android.a.a_2.a(String.valueOf(getItemLabel(i).charAt(0)),
                            String.valueOf(sectionIndexTitles.charAt(j)))) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    private String getItemLabel(int position) {
        String name = null;
        // A null item leaves name null, and that case also takes the single-space fallback below.
        ListItemData item = getItem(position);
        if (item != null) {
            name = item.getTitle().toString();
        }
        // Falls back to a single space when StringUtils.isEmpty returns true for the name, which gives
        // charAt(0) a character to read.
        return StringUtils.isEmpty(name) ? " " : name;

    }

    /**
     * Loads the playlists in the background and hands them over by broadcast: doInBackground
     * yields a Boolean, and onPostExecute turns it into the success or failure broadcast.
     */
    private class PlaylistLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Stays null when permission is neither granted nor obtained; the success broadcast then
         * carries a null ResultSet, which readItemCount turns into an empty list.
         */
        private ArrayList<Playlist2> loadedPlaylists;

        @Override
        protected Object doInBackground(Object ... param) {
            return loadPlaylists((Void[]) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResultBroadcast((Boolean) result);
        }

        protected Boolean loadPlaylists(Void... params) {
            boolean success = true;

            if (getPermissionHelper().areAllPermissionsGranted() ||
                    (menuVisible && getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement))) {
                // The cast requires getPlaylists to return an ArrayList; any other List type would
                // throw ClassCastException here.
                loadedPlaylists = (ArrayList<Playlist2>)playlistLibrary.getPlaylists();
            }
            return success;
        }

        protected void sendResultBroadcast(Boolean result) {
            // Compared by identity: the boxed true from loadPlaylists is the cached Boolean.TRUE,
            // so it takes this branch.
            if (result == Boolean.TRUE) {
                Intent broadcast = new Intent();
                broadcast.setAction(getMoreDataAction());
                broadcast.putExtra("ResultSet", loadedPlaylists);
                // Set because the whole playlist set arrives in one load.
                broadcast.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(shouldShowActionBar());
                getBroadcastManager().sendBroadcast(broadcast);
            }
        }
    }
}
