/*
 * Shows a themed dialog that lists the signed-in user's playlists and lets them add one track or
 * album to a chosen playlist, or create a new playlist holding it. Pages of playlists are fetched
 * in LoadPlaylistPageTask and sent back as local broadcasts. getResultCount folds each page into
 * mPlaylists, and getItems turns that state into rows headed by a fixed "create new" row. A click
 * either starts AddToPlaylistTask for an existing playlist or opens a name prompt whose Save
 * button starts the same task in create mode. The prompt's open state and typed name survive
 * saveResults/restoreResults and are reopened from getResultState.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Subclass of SearchableListFragment to present the user the option to
 * choose from an existing playlist to add the track/album to.
 */
public class AddToPlaylistDialogFragment extends SearchableListFragment {
    /**
     * Every page loaded so far, merged in arrival order; null until the first page arrives or
     * state is restored.
     */
    private PlaylistDataSet mPlaylists;
    private String mTrackId;
    private String mAlbumId;
    private String mContentName;
    private ContentType mContentType;
    /**
     * Keeps the "create new" row from being added on later getItems calls, so it sits only at list
     * position 0, which onListItemClicked depends on.
     */
    private boolean mNewPlaylistOptionAdded;
    /**
     * Weak, so a finished add task can show its toast without holding the activity after this
     * dialog is gone.
     */
    private WeakReference<Context> mContextRef;
    private QobuzApi mQobuzService;
    private AlertDialog mCreateDialog;
    private String mPlaylistName;
    /**
     * Set from saved state when the name prompt was open; consumed once by getResultState.
     */
    private boolean mCreateDialogPending;
    private String mCannotFindPlaylistMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before this fragment is created; a null bundle fails here.
        Bundle args = getArguments();
        mContentName = args.getString("com.solrovia.playfi.qobuz.extra.name");
        mTrackId = args.getString("com.solrovia.playfi.qobuz.extra.track_id");
        mAlbumId = args.getString("com.solrovia.playfi.qobuz.extra.album_id");
        // The key name aside, the value is a ContentType that AddToPlaylistTask switches on to
        // pick the album or track call.
        mContentType = (ContentType) args.getSerializable("com.solrovia.playfi.qobuz.extra.is_album");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContextRef = new WeakReference<Context>(getActivity());
        // Loaded now because AddToPlaylistTask may report a missing playlist after dismiss(), when
        // this fragment can no longer reach its resources.
        mCannotFindPlaylistMessage = getResources().getString(R.string.Tidal_Cannot_Find_Playlist);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() { return "QobuzAddToPlaylistDialogFragment"; }

    @Override
    protected int getThemeResId() { return R.style.Qobuz_AlertDialogStyle_Playlist; }

    @Override
    protected View getEmptyView(LayoutInflater inflater) {
        // The layout's root view must be a TextView for the cast below.
        View theView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) theView).setText(R.string.Tidal_No_Playlist);
        return theView;
    }

    @Override
    protected int getItemsPerPage() { return -1; }

    @Override
    protected int getPageSize() { return 50; }

    @Override
    protected Object getResultState() {
        // Reopens the name prompt that was showing when state was saved, then clears the flag so
        // it opens only once.
        if (mCreateDialogPending) {
            showCreateNewPlaylistDialog();
            mCreateDialogPending = false;
        }
        return mPlaylists;
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.log(logTag, "onAttach this ["+this+"]");
        super.onAttach(activity);
        // The same API instance serves both background tasks and getItems.
        mQobuzService = QobuzApi.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int pageSize) {
        return new LoadPlaylistPageTask(offset, pageSize);
    }

    @Override
    protected void handleResult(Intent intent) {
        // Shows the same fixed toast whatever the intent holds.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected CharSequence getDialogTitle() { return mContentName; }

    @Override
    protected int getResultCount(Intent intent) {
        // The extra key matches the one LoadPlaylistPageTask puts on its success broadcast.
        PlaylistDataSet results = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");
        if (mPlaylists != null) {
            PlaylistDataSet combinedResults = new PlaylistDataSet();
            combinedResults.setOffset(results.getOffset());
            // Appends the new page after the stored items; for example 50 stored plus a 20-item
            // page gives 70 items.
            combinedResults.setItems((Playlist[]) ArrayUtils.addAll(mPlaylists.getItems(), results.getItems()));
            combinedResults.setItemsCount(results.getItemsCount());
            combinedResults.setOffset(results.getOffset());
            combinedResults.setLimit(results.getLimit());
            mPlaylists = combinedResults;
        } else {
            mPlaylists = results;
        }
        // Counts only the newly arrived page, not the merged total, so the example above returns
        // 20.
        Playlist[] playlists = results.getItems();
        return (playlists != null) ? playlists.length : 0;
    }

    @Override
    protected String getSuccessAction() { return "com.solrovia.playfi.qobuz.user_playlist_for_add_success"; }

    @Override
    protected String getFailureAction() { return "com.solrovia.playfi.qobuz.user_playlist_for_add_fail"; }

    @Override
    protected void saveResults(Bundle bundle, String key) {
        bundle.putSerializable(key, mPlaylists);
        // Records the prompt only while it is actually visible, and its text only when it is not
        // blank.
        if (mCreateDialog != null && mCreateDialog.isShowing()) {
            bundle.putBoolean("isCreateNewDialogShowing", true);
            // Found through the id that showCreateNewPlaylistDialog gives its EditText.
            EditText editText = (EditText) mCreateDialog.findViewById(R.id.edittext);
            if (editText != null) {
                String name = editText.getText().toString();
                if (name.trim().length() > 0) {
                    bundle.putString("playlistName", name);
                }
            }
        }
    }

    @Override
    protected void restoreResults(Bundle bundle, String key) {
        mPlaylists = (PlaylistDataSet) bundle.getSerializable(key);
        mCreateDialogPending = bundle.getBoolean("isCreateNewDialogShowing", false);
        mPlaylistName = bundle.getString("playlistName");
        // A missing name becomes empty so the reopened prompt starts with empty text.
        if (mPlaylistName == null) {
            mPlaylistName = "";
        }
    }

    @Override
    protected List<ListItemData> getItems(Object state) {
        ArrayList<ListItemData> data = new ArrayList<ListItemData>();
        if (state != null) {
            Playlist[] items = ((PlaylistDataSet) state).getItems();
            int length = (items != null) ? items.length : 0;
            if (!mNewPlaylistOptionAdded) {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                item.setTitle(getResources().getString(R.string.Tidal_CreateNewPlaylist));
                data.add(item);
                mNewPlaylistOptionAdded = true;
            }
            // Owner ids are compared as ints, so the session's user id string is parsed here.
            int mUserId = Integer.valueOf(mQobuzService.getUserId());
            for (int i = 0; i < length; i++) {
                String playlistName = items[i].getName();
                //ensure we only show the playlists that belongs to the current user
                if (items[i].getOwner() != null && items[i].getOwner().getId() == mUserId) {
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    item.setTitle(playlistName);
                    item.setPayload(items[i]);
                    data.add(item);
                }
            }
        }
        return data;
    }

    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id,
            ListItemData listItem) {
        // Position 0 is always the "create new" row added by getItems.
        if (position == 0) {
            //new playlist option was clicked, open dialog to prompt user for new playlist name
            showCreateNewPlaylistDialog();
        } else if (listItem != null && listItem.getPayload() != null &&
                listItem.getPayload() instanceof Playlist) {
            Playlist p = (Playlist) listItem.getPayload();
            // Playlist id and name are handed to the task, which reports its outcome by broadcast
            // since this dialog is dismissed right after starting it.
            new AddToPlaylistTask(p.getPlaylistId(), p.getName(), false).execute();
            dismiss();
        }
    }

    private void showCreateNewPlaylistDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext(), getThemeResId());
        builder.setTitle(R.string.Create_New_Playlist);
        final LinearLayout linearLayout = new LinearLayout(builder.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding below are raw pixel values.
        layoutParams.setMargins(24, 18, 24, 8);
        final EditText editText = new EditText(builder.getContext());
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        editText.setId(R.id.edittext);
        editText.setHint(R.string.Playlist_Name);
        // Text is set before the watcher is attached, so this prefill does not trigger the watcher
        // while mCreateDialog is still unset.
        editText.setText(mPlaylistName);
        editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps Save enabled only while the name has non-whitespace text.
                String currText = editText.getText().toString();
                if (StringUtils.isBlank(currText)) {
                    mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // On releases before Lollipop the disabled state is also shown by fading the
                    // button to half opacity.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(.5f);
                    }
                } else {
                    mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1.0f);
                    }
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Posted so the keyboard request runs after the current focus change has been
                // processed.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        editText.requestFocus();
        linearLayout.addView(editText, layoutParams);
        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Blank names are checked again here, so Save does nothing if it fires with only
                // spaces.
                String name = editText.getText().toString();
                if (StringUtils.isNotBlank(name)) {
                    // Playlist id 0 is a placeholder; in create mode the task replaces it with the
                    // id of the new playlist.
                    new AddToPlaylistTask(0, name, true).execute();
                    dialog.dismiss();
                    // Closes the list dialog as well, so both dialogs are gone while the task
                    // runs.
                    AddToPlaylistDialogFragment.this.dismiss();
                    mPlaylistName = "";
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the name means a later prompt starts empty.
                mPlaylistName = "";
            }
        });
        // With cancel turned off, the key listener below is what closes the prompt on back.
        builder.setCancelable(false);
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Stop the default search key handling from being called.
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    mPlaylistName = "";
                    // Stop the back key handling from being called.
                    return true;
                }
                return false;
            }
        });
        mCreateDialog = builder.create();
        // Buttons exist only once the dialog is shown, so the initial disable for an empty name is
        // done here instead of in the builder.
        mCreateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                String currText = editText.getText().toString();
                if (StringUtils.isBlank(currText)) {
                    mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mCreateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(.5f);
                    }
                }
            }
        });
        mCreateDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the prompt with the view so its window does not outlive the fragment; the
        // field is cleared so saveResults sees no open prompt.
        if (mCreateDialog != null && mCreateDialog.isShowing()) {
            mCreateDialog.dismiss();
            mCreateDialog = null;
        }
    }

    /**
     * Fetches one page of the user's playlists off the main thread and reports it to the base
     * class by broadcast.
     */
    private class LoadPlaylistPageTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {
        private final int mPageOffset;
        private final int mPageLimit;
        /**
         * Written in doInBackground and read in onPostExecute only on success.
         */
        private PlaylistDataSet mLoadedDataSet;

        LoadPlaylistPageTask(int offset, int limit) {
            mPageOffset = offset;
            mPageLimit = limit;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            // When the token or user id fails the check, no request is made and a failure code
            // is returned.
            QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            String token = mQobuzService.getSessionToken();
            String id = mQobuzService.getUserId();
            if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(id)) {
                try {
                    // Playlists are requested in ascending order from the given offset and limit;
                    // an API error becomes the returned code.
                    mLoadedDataSet = mQobuzService.getUserPlaylists(token, id, QobuzConstants.SortOrder.ORDER_ASCENDING, mPageOffset,
                            mPageLimit).getPlaylistDataSet();
                } catch (QobuzException e) {
                    error = e.getErrorEnum();
                }
            } else {
                error = QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_FAILED;
            }
            return error;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent success = new Intent();
                // BackgroundTaskFragment hands the data of its success action to handleData.
                success.setAction(getSuccessAction());
                success.putExtra("ResultSet", mLoadedDataSet);
                Playlist[] playlists = mLoadedDataSet.getItems();
                // True once this page reaches the total; for example offset 50 with 20 items and a
                // total of 70 gives 70 >= 70, so no more pages.
                success.putExtra("NoMoreData",
                        (((playlists != null) ? playlists.length : 0) + mLoadedDataSet.getOffset())
                                >= mLoadedDataSet.getTotal());
                getBroadcastManager().sendBroadcast(success);
            } else {
                Intent failure = new Intent();
                failure.setAction(getFailureAction());
                // The error code is attached so the failure receiver can tell which error
                // occurred.
                failure.putExtra("com.solrovia.playfi.qobuz.extra.error_code", errorCode);
                getBroadcastManager().sendBroadcast(failure);
            }
        }

        @Override
        protected int getPriority() { return 4; }
    }

    /**
     * Adds the fragment's track or album to an existing playlist, or creates a new playlist
     * holding it.
     */
    private class AddToPlaylistTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {
        /**
         * Not final because create mode overwrites it with the id the server returns.
         */
        private int playlistId;
        private final String playlistNameValue;
        private final boolean createNew;

        AddToPlaylistTask(int playlistId, String name, boolean createNew) {
            this.playlistId = playlistId;
            this.playlistNameValue = name;
            this.createNew = createNew;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode errorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                if (createNew) {
                    // The name is HTML-escaped before sending, and both the track and album ids
                    // are passed whatever the content type.
                    Playlist playlist = mQobuzService.createPlaylist(StringEscapeUtils.escapeHtml4(playlistNameValue), "", true, false, mTrackId, mAlbumId);
                    if (playlist != null) {
                        playlistId = playlist.getPlaylistId();
                    } else {
                        errorCode = QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_FAILED;
                    }
                } else {
                    // Any content type other than ALBUM or TRACK makes no request and keeps the
                    // success code.
                    switch (mContentType) {
                        case ALBUM:
                            mQobuzService.addAlbumToPlaylist(String.valueOf(playlistId), mAlbumId);
                            break;
                        case TRACK:
                            mQobuzService.addTrackToPlaylist(String.valueOf(playlistId), mTrackId);
                            break;
                    }
                }
            } catch (QobuzException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                if (createNew) {
                    // Flags the session entry keyed "PlaylistsFragment" so the newly created
                    // playlist can be picked up there.
                    QobuzManager.getInstance().getSession().markForRefresh("PlaylistsFragment");
                }
                if (getBroadcastManager() != null) {
                    Intent success = new Intent();
                    success.setAction("com.solrovia.playfi.qobuz.add_to_playlist_success");
                    // Sent as a string; in create mode this is the new playlist's id.
                    success.putExtra("com.solrovia.playfi.qobuz.extra.playlist_id", String.valueOf(playlistId));
                    success.putExtra("com.solrovia.playfi.qobuz.extra.name", mContentName);
                    // The name as typed, not the escaped form sent to the server.
                    success.putExtra("com.solrovia.playfi.qobuz.extra.playlist_name", playlistNameValue);
                    getBroadcastManager().sendBroadcast(success);
                }
            } else if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_NOT_FIND) {
                //the playlist that we're adding track/album to no longer exists. Show error
                //message to user
                Context context = mContextRef.get();
                // Uses the context and message captured in onActivityCreated, since the dialog may
                // be gone by now.
                if (context != null) {
                    Toast.makeText(context, mCannotFindPlaylistMessage, Toast.LENGTH_SHORT).show();
                }
                // Other error codes reach no branch and are not reported.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.qobuz.playlist_not_found");
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected int getPriority() { return 4; }

    }
}
