/*
 * Shows the user's playlists in a dialog so the track, album or playlist named in the fragment
 * arguments can be added to one of them, or to a new playlist. FetchPlaylistsTask loads pages by
 * offset and limit and broadcasts each page under the success or failure action. getResultCount
 * appends each page to playlistResults, and getItems turns that set into rows headed by a "Create
 * New" entry. Picking a row starts AddTrackToPlaylistTask. Picking "Create New" first opens a name
 * dialog, which saveResults and restoreResults keep across recreation through a showing flag and
 * the typed name.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.SearchOrder;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.MyMusicListType;
import com.solrovia.playfi.tidal.ui.PlaylistFilter;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.widgets.TidalItemMenuFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that displays possible playlists to which a given track, album or playlist can be added (as well as an option
 * to create a new playlist).
 */
public class AddToPlaylistDialogFragment extends SearchableListFragment {

    /**
     * TidalService singleton, fetched in onAttach and used by both tasks for every server call.
     */
    private TidalService tidalService;

    /**
     * Weak reference to the activity, so a task that finishes after this dialog is dismissed can
     * still show a toast without keeping the activity alive; the toast is skipped once the
     * reference is cleared.
     */
    private WeakReference<Context> activityRef;

    /**
     * Chooses which TidalService add call AddTrackToPlaylistTask makes: TRACK, ALBUM or PLAYLIST.
     */
    private MyMusicListType contentType;

    /**
     * Identifier of the content being added; parsed as an int for TRACK, as a long for ALBUM, and
     * passed as text for PLAYLIST.
     */
    private String trackId;

    private String trackName;
    /**
     * Result of playlist query to populate the dialog list.
     */
    private PlaylistResultSet playlistResults;

    /**
     * Reference to playlist creation dialog. Saved so that it can be restored on orientation change.
     */
    private AlertDialog createDialog;

    /**
     * Flag that determines if you should show the create new playlist dialog on returning to this dialog. Restored
     * from the saved state.
     */
    private boolean showCreateDialogPending;

    /**
     * Pending playlist name restored from the saved state and prefilled in the create playlist dialog.
     */
    private String pendingPlaylistName = "";

    /**
     * Flag used to identify whether the "Create New" item has already been added.
     */
    private boolean createItemAdded;

    /**
     * Read once in onActivityCreated so handleAddResult can show it without reading resources
     * after this dialog has been dismissed.
     */
    private String cannotFindPlaylistMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments (trackId, trackName and isAlbum)
        Bundle args = getArguments();
        // getArguments() must be non-null here; the fragment has to be created with these extras
        // set.
        trackId = args.getString("com.solrovia.playfi.tidal.extra.track_id");
        trackName = args.getString("com.solrovia.playfi.tidal.extra.track_name");
        // The int under the "is_album" key is mapped through MyMusicListType.fromValue, so it
        // selects the content type rather than acting as a true/false flag.
        contentType = MyMusicListType.fromValue(args.getInt("com.solrovia.playfi.tidal.extra.is_album"));

        AppLog.debug(logTag, "TRACK_ID : " + trackId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captured once the activity exists; the tasks read it later instead of calling
        // getActivity().
        activityRef = new WeakReference<>(getActivity());

        cannotFindPlaylistMessage = getResources().getString(R.string.Tidal_Cannot_Find_Playlist);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Plain AppCompatDialog with this fragment's theme; the list content is supplied through
        // the overridden hooks below.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() {
        return "TidalAddToPlaylistDialogFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Tidal_AlertDialogStyle;
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = (TextView) view;
        textView.setText(R.string.Tidal_No_Playlist);

        return view;
    }

    @Override
    protected int getItemsPerPage() {
        return -1;
    }

    @Override
    protected int getPageSize() {
        return 10;
    }

    @Override
    protected Object getResultState() {
        // Re-opens the create dialog that was showing before recreation, then clears the flag so
        // it opens only once per restore.
        if (showCreateDialogPending) {
            showCreatePlaylistDialog();
            showCreateDialogPending = false;
        }

        // Returns the accumulated set of every page loaded so far, not only the latest page.
        return playlistResults;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Read here rather than in onCreate, so the service is set before any task can be created.
        tidalService = TidalService.getInstance();
    }

    @Override
    protected CharSequence getDialogTitle() {
        return getResources().getString(R.string.Tidal_Add_To_Playlist_Title);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new FetchPlaylistsTask(offset, limit);
    }

    @Override
    protected void handleResult(Intent intent) {
        // Shows a fixed toast text; the intent's contents are not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Reads the page that FetchPlaylistsTask placed under the "ResultSet" extra.
        PlaylistResultSet taskResult = (PlaylistResultSet) intent.getSerializableExtra("ResultSet");

        // On later pages a new set is built holding the earlier playlists followed by the new
        // ones, with the offset of the newest page. For example, 10 loaded plus a page of 10
        // leaves 20 in playlistResults.
        if (playlistResults != null) {
            PlaylistResultSet newResultSet = new PlaylistResultSet();
            newResultSet.setOffset(taskResult.getOffset());
            // ArrayUtils.addAll accepts a null array on either side, so a page with no playlists
            // does not throw here.
            Playlist[] newPlaylists = (Playlist[]) ArrayUtils.addAll(playlistResults.getPlaylists(), taskResult.getPlaylists());
            newResultSet.setPlaylists(newPlaylists);
            playlistResults = newResultSet;
        } else {
            playlistResults = taskResult;
        }

        // The count covers only this page, not the accumulated total; in the example above it is
        // 10.
        Playlist[] playlists = taskResult.getPlaylists();
        return playlists != null ? playlists.length : 0;
    }

    @Override
    protected String getSuccessAction() {
        return "com.solrovia.playfi.tidal.user_playlist_for_add_success";
    }

    @Override
    protected String getFailureAction() {
        return "com.solrovia.playfi.tidal.user_playlist_for_add_fail";
    }

    @Override
    protected void saveResults(Bundle outState, String key) {
        // The full accumulated set is saved, so after restore no pages need to be fetched again.
        outState.putSerializable(key, playlistResults);

        // Add flag for the create new dialog being visible.
        if (createDialog != null && createDialog.isShowing()) {
            // Read back by restoreResults as showCreateDialogPending; getResultState then re-opens
            // the dialog.
            outState.putBoolean("isCreateNewDialogShowing", true);

            EditText editText = (EditText) createDialog.findViewById(R.id.edittext);
            if (editText != null) {
                final String text = editText.getText().toString();
                // A name made only of whitespace is not saved, so the restored dialog opens empty
                // with its create button disabled.
                if (text.trim().length() > 0) {
                    outState.putString("playlistName", text);
                }
            }
        }
    }

    @Override
    protected void restoreResults(Bundle savedInstanceState, String key) {
        // Restores the accumulated results saved under the same key by saveResults.
        playlistResults = (PlaylistResultSet) savedInstanceState.getSerializable(key);

        // Get flag for the create new dialog being visible.
        showCreateDialogPending = savedInstanceState.getBoolean("isCreateNewDialogShowing", false);
        // The name is absent when it was blank or the dialog was not showing; null is turned into
        // "" because showCreatePlaylistDialog puts it straight into the EditText.
        pendingPlaylistName = savedInstanceState.getString("playlistName");
        if (pendingPlaylistName == null) {
            pendingPlaylistName = "";
        }
    }

    @Override
    protected List<ListItemData> getItems(Object state) {
        List<ListItemData> results = new ArrayList<>();

        if (state != null) {
            // Add playlists
            Playlist[] playlists = ((PlaylistResultSet) state).getPlaylists();
            // A set with a null playlist array gives no playlist rows, but can still add the
            // "Create New" row.
            int length = playlists != null ? playlists.length : 0;

            // Add "Create New" at the start of the list
            if (!createItemAdded) {
                // createItemAdded makes "Create New" appear once, on the first call with a
                // non-null state; later calls return playlist rows only. onListItemClicked relies
                // on this row being at position 0.
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(getResources().getString(R.string.Tidal_CreateNewPlaylist));
                // The empty id marks this payload as the create entry; clicks on it are handled by
                // position, not by this payload.
                listItem.setPayload(new TidalItemMenuFragment.PlaylistItem(getResources().getString(R.string.Tidal_CreateNewPlaylist), "", null, null, null));
                results.add(listItem);
                createItemAdded = true;
            }

            // Rows keep the order the server returned, which FetchPlaylistsTask requests as
            // ascending by name.
            for (int i = 0; i < length; i++) {
                String title = playlists[i].getTitle();
                long id = playlists[i].getId();
                String uuid = playlists[i].getUuid();
                String eTag = playlists[i].getETag();

                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(title);
                // The numeric id becomes text, e.g. id 42 becomes "42"; the uuid and eTag are
                // carried along in the payload.
                listItem.setPayload(new TidalItemMenuFragment.PlaylistItem(title, "" + id, null, uuid, eTag));
                results.add(listItem);
            }
        }

        return results;
    }

    /**
     * Position 0 always opens the create dialog, because getItems puts "Create New" first. Any
     * other row with a PlaylistItem payload starts the add task with that item's playlist id and
     * title, then closes this dialog without waiting for the task.
     */
    @Override
    protected void onListItemClicked(AdapterView<?> gridView, View itemView, int position, long rowId, ListItemData listItemData) {
        // Retrieve item
        if (position == 0) {
            // Create new playlist
            showCreatePlaylistDialog();
        } else {
            // Get item selected and add the current track/album/playlist to the playlist
            if (listItemData != null && listItemData.getPayload() != null && listItemData.getPayload() instanceof TidalItemMenuFragment.PlaylistItem) {
                TidalItemMenuFragment.PlaylistItem item = (TidalItemMenuFragment.PlaylistItem) listItemData.getPayload();
                // createNew is false, so the task fetches the existing playlist's eTag before
                // adding.
                new AddTrackToPlaylistTask(item.getPlaylistId(), item.getTitle(), false).execute();

                // Dismiss this dialog
                dismiss();
            }
        }
    }

    /**
     * Util method to display the create playlist dialog. Allows user to input a title for the new playlist. Once created,
     * the newly created playlist is then used to add the current selection.
     */
    private void showCreatePlaylistDialog() {
        // The dialog is kept in createDialog so saveResults can read its text and onDestroyView
        // can dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext(), getThemeResId());
        builder.setTitle(R.string.Create_Playlist);

        // Set up layout for positioning
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixel values, so these margins do not scale with screen density.
        layoutParams.setMargins(24, 18, 24, 8);

        // Set up the input
        final EditText input = new EditText(builder.getContext());
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        input.setId(R.id.edittext);
        input.setHint(R.string.Playlist_Name);
        // Pre-filled with the restored name, or "" when none was saved.
        input.setText(pendingPlaylistName);
        // Set input filters
        input.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());

        // Enable/disable create button when string is not-blank/blank
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the create button enabled only while the name has a non-whitespace
                // character. createDialog is assigned before show(), so it is set whenever this
                // runs.
                if (!StringUtils.isBlank(input.getText().toString())) {
                    createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    // Below Lollipop the alpha is also lowered, so a disabled button looks
                    // disabled.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
                    }
                } else {
                    createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);
                    }
                }
            }
        });

        // Show keyboard upon getting focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Posted so the soft keyboard request runs after the current UI pass, when the
                // input is ready to take it.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        // Request focus so that the keyboard is shown
        input.requestFocus();

        // Wrapping the input in a LinearLayout lets the margins above apply to it.
        layout.addView(input, layoutParams);
        builder.setView(layout);
        // An empty id and createNew true make the task create the playlist first and then add the
        // content to it. Both dialogs are closed and the pending name is cleared only when the
        // name is not blank.
        builder.setPositiveButton(R.string.Create_Playlist, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = input.getText().toString();

                AppLog.info("temp3", "createNewPlaylistDialog - playlist name: \"" + playlistName + "\"");

                if (StringUtils.isNotBlank(playlistName)) {
                    new AddTrackToPlaylistTask("", playlistName, true).execute();
                    dialog.dismiss();

                    // Dismiss the "Add To Existing Playlist" dialog as well.
                    dismiss();

                    // Clear pending playlist name.
                    pendingPlaylistName = "";
                }
            }
        });

        // Cancel clears the pending name, so a later open of this dialog starts empty.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear pending playlist name.
                pendingPlaylistName = "";
            }
        });

        // Not cancelable, so back and outside taps do not close it on their own; the key listener
        // below handles back instead.
        builder.setCancelable(false);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                // The first press of the search key is consumed so it has no effect while this
                // dialog is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is acted on only when the key is released; the press is passed on with
                    // false. Releasing back closes the dialog and clears the pending name, just as
                    // Cancel does.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        // Dismiss dialog
                        dialog.dismiss();

                        // Clear pending playlist name.
                        pendingPlaylistName = "";

                        return true;
                    }
                }

                return false;
            }

        });

        // Built before the listeners that use createDialog can run, since they all fire only after
        // show().
        createDialog = builder.create();
        createDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Sets the starting state of the button: a fresh or empty dialog opens with create
                // disabled, and a restored non-blank name leaves it enabled.
                if (StringUtils.isBlank(input.getText().toString())) {
                    createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        createDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);
                    }
                }

            }

        });

        createDialog.show();
    }

    @Override
    public void onDestroyView() {
        // A create dialog still showing when the view is destroyed is closed and dropped here.
        // After recreation, getResultState shows a new one when the saved flag asks for it.
        super.onDestroyView();

        // If a playlist creation dialog is currently showing, dismiss it.
        if (createDialog != null && createDialog.isShowing()) {
            createDialog.dismiss();
            createDialog = null;
        }
    }

    /**
     * Task that adds the current track, album or playlist to a playlist, creating the playlist first if needed.
     */
    private class AddTrackToPlaylistTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {

        /**
         * Name sent with the success broadcast and used as the title when creating a new playlist.
         */
        private final String playlistName;
        private String playlistUuid;
        /**
         * True when a new playlist must be created before adding; playlistUuid is then replaced by
         * the new playlist's uuid.
         */
        private final boolean createNew;

        /**
         * The eTag of the playlist before the add operation.
         */
        private String playlistETag;

        /**
         * The eTag of the playlist as returned after adding, sent with the success broadcast.
         */
        private String resultETag;

        /**
         * uuid is "" for a new playlist and the row's playlist id for an existing one.
         */
        AddTrackToPlaylistTask(String uuid, String name, boolean isNew) {
            playlistUuid = uuid;
            playlistName = name;
            createNew = isNew;
        }

        /**
         * Needs the playlist's current eTag before adding, taken either from the newly created
         * playlist or from a fresh details request. A null result from either call stops at
         * TIDAL_REQ_ERROR_FAILED before anything is added. Any TidalException is turned into its
         * error enum instead of being thrown.
         */
        protected TidalErrorCode addTrackToPlaylist(Void... params) {
            TidalErrorCode errorCode = TidalErrorCode.SUCCESS;

            try {
                // The new playlist gets an empty description.
                if (createNew) {
                    // Creating playlist
                    Playlist newPlaylist = tidalService.createPlaylist(playlistName, "");

                    // Check for success
                    if (newPlaylist != null) {
                        playlistUuid = newPlaylist.getUuid();
                        // Save eTag
                        playlistETag = newPlaylist.getETag();
                    } else {
                        return TidalErrorCode.TIDAL_REQ_ERROR_FAILED;
                    }
                } else {
                    // Adding to existing playlist
                    // Get Playlist object from server since we need the etag
                    Playlist playlist = tidalService.getPlaylistDetails(playlistUuid);

                    // Check for success
                    if (playlist != null) {
                        // Save eTag
                        playlistETag = playlist.getETag();
                    } else {
                        return TidalErrorCode.TIDAL_REQ_ERROR_FAILED;
                    }
                }

                // Add track to playlist
                switch (contentType) {
                    case TRACK:
                        // Adds one track, parsed from trackId, at index 0, passing the eTag read
                        // just before.
                        resultETag = tidalService.addTracksToPlaylist(playlistUuid, Integer.valueOf(trackId), 0, playlistETag);
                        break;
                    case ALBUM:
                        // Adds every track of the album whose id is trackId parsed as a long.
                        resultETag = tidalService.addAlbumTracksToPlaylist(Long.valueOf(trackId), playlistUuid, playlistETag);
                        break;
                    case PLAYLIST:
                        // Copies the tracks of the playlist named by trackId into the target
                        // playlist.
                        resultETag = tidalService.addPlaylistTracksToPlaylist(trackId, playlistUuid, playlistETag);
                        break;
                }
            } catch (TidalException e) {
                // On an exception resultETag stays null, and the returned enum picks the branch in
                // handleAddResult.
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        /**
         * Success stores settings for the playlists screens and broadcasts the track name,
         * playlist name and new eTag. A playlist that no longer exists gets a toast and a
         * playlist_not_found broadcast. Any other error only shows a toast.
         */
        protected void handleAddResult(TidalErrorCode errorCode) {
            // Notify target Fragments that the playlist has been changed
            if (errorCode == TidalErrorCode.SUCCESS) {

                // Set the playlist filter of MyMusicPlaylistsFragment to the user's own playlists.
                TidalManager.getInstance().getSettingsManager().putString("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());

                // Store the playlist uuid for PlaylistContentsFragment.
                TidalManager.getInstance().getSettingsManager().putString("PlaylistContentsFragment", playlistUuid);

                // Create intent object
                if (getBroadcastManager() != null) {
                    // Sent only when a broadcast manager is available; the settings above are
                    // stored even when it is not.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.add_to_playlist_success");

                    intent.putExtra("com.solrovia.playfi.tidal.extra.track_name", trackName);
                    intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);
                    intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", resultETag);

                    getBroadcastManager().sendBroadcast(intent);
                }
            } else if (errorCode == TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND) {

                // Sets the playlists filter to own playlists here as well, though no playlist uuid
                // is stored.
                TidalManager.getInstance().getSettingsManager().putString("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());

                // Uses the weak activity reference, since this dialog is usually dismissed by the
                // time the task ends.
                Context context = activityRef.get();
                if (context != null) {
                    Toast.makeText(context, cannotFindPlaylistMessage, Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.playlist_not_found");

                getBroadcastManager().sendBroadcast(intent);
            } else {
                // Any other error is reported to the user when the activity is still available.
                Context context = activityRef.get();
                if (context != null) {
                    Toast.makeText(context, R.string.Unable_To_Add_Track_To_Playlist, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            // doInBackground and onPostExecute only delegate, so the server work and the result
            // handling stay in separate methods.
            return addTrackToPlaylist(params);
        }

        @Override
        protected void onPostExecute(TidalErrorCode tidalErrorCode) {
            handleAddResult(tidalErrorCode);
        }

        @Override
        protected int getPriority() {
            // Both tasks in this class use the same priority value.
            return 4;
        }
    }

    /**
     * Task used to fetch user playlists.
     */
    private class FetchPlaylistsTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {
        /**
         * Offset and limit come from createTask and are passed unchanged to getUserPlaylists.
         */
        private final int offset;
        private final int limit;

        /**
         * Stays null if the request throws; handleFetchResult reads it only on success.
         */
        private PlaylistResultSet resultSet;

        FetchPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * A TidalException becomes its error enum, which handleFetchResult turns into the failure
         * broadcast.
         */
        protected TidalErrorCode fetchPlaylists(Void... params) {
            TidalErrorCode errorCode = TidalErrorCode.SUCCESS;

            try {
                // Requests the user's playlists sorted by name in ascending order.
                resultSet = tidalService.getUserPlaylists(SortOrder.ASC,
                        SearchOrder.NAME, offset, limit);
            } catch (TidalException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        /**
         * Success broadcasts the page under "ResultSet" with a NoMoreData flag; failure broadcasts
         * the error code under "error_code".
         */
        protected void handleFetchResult(TidalErrorCode errorCode) {
            if (errorCode == TidalErrorCode.SUCCESS) {
                // Create intent and add the received result set
                Intent intent = new Intent();
                intent.setAction(getSuccessAction());

                intent.putExtra("ResultSet", resultSet);

                // Check if the offset plus the number of items we have is equal to the number of items Tidal says it
                // has - if this is the case then we know we are done loading data
                Playlist[] playlists = resultSet.getPlaylists();
                int numItems = playlists != null ? playlists.length : 0;
                // True when this page reaches the server's total. For example, offset 20 with 7
                // items and total 27 gives true, while offset 10 with 10 items and total 27 gives
                // false.
                boolean noMoreData = (numItems + resultSet.getOffset()) == resultSet.getTotalNumberOfItems();
                intent.putExtra("NoMoreData", noMoreData);

                // Send broadcast
                getBroadcastManager().sendBroadcast(intent);
            } else {
                // Create intent and add received error code
                Intent intent = new Intent();
                // getFailureAction gives the same action string the dialog returns for failures,
                // so success and failure pages arrive under separate actions.
                intent.setAction(getFailureAction());
                intent.putExtra("error_code", errorCode);

                // Send broadcast
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            return fetchPlaylists(params);
        }

        @Override
        protected void onPostExecute(TidalErrorCode tidalErrorCode) {
            handleFetchResult(tidalErrorCode);
        }

        @Override
        protected int getPriority() {
            // Same priority value as AddTrackToPlaylistTask.
            return 4;
        }
    }
}
