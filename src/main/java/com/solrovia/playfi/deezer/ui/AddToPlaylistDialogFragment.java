/*
 * Shows a themed dialog listing the user's playlists, headed by a create-new entry, so that the
 * track named in the arguments can be added to one of them. A LoadPlaylistsTask fetches the
 * playlists off the main thread and broadcasts the result under the actions from getSuccessAction
 * and getFailureAction. getResultCount merges each result into the dataSet field, and getItems
 * turns that into list rows. Picking a playlist starts an AddToPlaylistTask and closes the dialog,
 * while the create entry opens a second dialog that asks for a name. saveResults writes the
 * playlist set, whether that name dialog is open and its typed text, restoreResults reads them
 * back, and getResultState reopens the name dialog.
 */
package com.solrovia.playfi.deezer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.deezer.tasks.AddToPlaylistTask;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.FavoritePlaylistDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class AddToPlaylistDialogFragment extends SearchableListFragment {

    /*** Fields ***/
    private String trackName;
    private long trackId;

    private DeezerService deezerManager;
    private FavoritePlaylistDataSet dataSet;
    /**
     * Set once the create entry has been added, so later getItems calls don't add it again;
     * onListItemClicked relies on that entry sitting at position 0.
     */
    private boolean createItemAdded;
    /**
     * Restored flag saying the name dialog was open; getResultState consumes it by reopening the
     * dialog once.
     */
    private boolean createDialogShowing;
    /**
     * Text used to prefill the name dialog. It is kept as an empty string rather than null, and it
     * is cleared when the name dialog closes through Save, Cancel or Back.
     */
    private String pendingPlaylistName = "";
    /**
     * The name dialog built by showCreatePlaylistDialog. saveResults finds its EditText through
     * R.id.edittext, and the text watcher toggles its Save button.
     */
    private AlertDialog dialog;

    /*** Lifecycle ***/
    /**********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        trackName = args.getString("com.solrovia.playfi.deezer.extra.track_name");
        trackId = args.getLong("com.solrovia.playfi.deezer.extra.track_id");

    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        deezerManager = DeezerService.getInstance();
    }

    /*** Subclass methods ***/
    /**********************************************************************************************/
    @Override
    protected List<ListItemData> getItems(Object dataSet) {
        // Only a FavoritePlaylistDataSet can be listed; any other object, including null, fails at
        // once with IllegalStateException.
        if (!(dataSet instanceof FavoritePlaylistDataSet))
            throw new IllegalStateException("getListDataSet invoked with a type other than DeezerPlaylistResultSet");

        ArrayList<ListItemData> items = new ArrayList<>();

        FavoritePlaylistDataSet resultSet = (FavoritePlaylistDataSet) dataSet;

        // A null playlist list counts as empty, so the first call can still yield just the create
        // entry.
        int size = resultSet.getMyPlaylists() != null ? resultSet.getMyPlaylists().size() : 0;

        if (!createItemAdded) {
            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            data.setTitle((CharSequence) getResources().getString(R.string.Rhapsody_CreateNewPlaylist));
            // The create entry carries id -1, the same id the name dialog passes to
            // AddToPlaylistTask for a new playlist.
            data.setPayload(new PlaylistEntry(getResources().getString(R.string.Rhapsody_CreateNewPlaylist), -1));
            items.add(data);

            createItemAdded = true;
        }

        // Each playlist becomes a text row whose payload keeps its title and id for
        // onListItemClicked.
        for (int i = 0; i < size; i++) {
            String title = resultSet.getMyPlaylists().get(i).getPlaylistTitle();
            long id = resultSet.getMyPlaylists().get(i).getPlaylistId();

            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            data.setTitle((CharSequence) title);
            data.setPayload(new PlaylistEntry(title, id));
            items.add(data);
        }

        return items;
    }

    @Override
    protected String getLogTag() {
        return "AddToPlaylistDialogFragment";
    }

    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id, ListItemData data2) {
        // Position 0 holds the create entry added by getItems.
        if (position == 0) {
            showCreatePlaylistDialog();
        } else if (data2 != null && data2.getPayload() != null && data2.getPayload() instanceof PlaylistEntry) {
            PlaylistEntry entry = (PlaylistEntry) data2.getPayload();
            // Passes the chosen playlist's name and id with false, whereas the name dialog passes
            // id -1 with true.
            AddToPlaylistTask task = new AddToPlaylistTask(entry.getName(), entry.getId(), trackName, trackId, false, getBroadcastManager());
            task.execute();

            // Any exception from dismiss is swallowed; the task has already been started by then.
            try {
                dismiss();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = ((TextView) view);
        textView.setText(R.string.Rhapsody_Empty_Text_Message);
        return view;
    }

    @Override
    protected int getItemsPerPage() {
        return -1;
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        return new LoadPlaylistsTask();
    }

    @Override
    protected void handleResult(Intent intent) {
        // Only shows a fixed failure toast; nothing is read from the intent.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Reads the set that LoadPlaylistsTask put under the "ResultSet" extra.
        FavoritePlaylistDataSet resultSet = (FavoritePlaylistDataSet) intent.getSerializableExtra("ResultSet");

        // When a set is already held, the new result's getPlaylists() entries are appended to the
        // held getMyPlaylists() list, and that list goes into a fresh set with the new offset and
        // limit. For example, 20 held plus 5 new leaves 25 in dataSet while 5 is returned.
        if (dataSet != null) {
            FavoritePlaylistDataSet newDataSet = new FavoritePlaylistDataSet();
            newDataSet.setOffset(resultSet.getOffset());
            newDataSet.setLimit(resultSet.getLimit());
            dataSet.getMyPlaylists().addAll(resultSet.getPlaylists());
            newDataSet.setPlaylists(dataSet.getMyPlaylists());
            dataSet = newDataSet;
        } else {
            dataSet = resultSet;
        }

        // Returns only this result's size, not the merged size; a null list counts as 0.
        return resultSet.getMyPlaylists() != null ? resultSet.getMyPlaylists().size() : 0;
    }

    @Override
    protected String getSuccessAction() {
        return "com.solrovia.playfi.deezer.playlist_for_add_success";
    }

    @Override
    protected String getFailureAction() {
        return "com.solrovia.playfi.deezer.playlist_for_add_fail";
    }

    @Override
    protected void saveResults(Bundle outState, String key) {
        // The playlist set is always saved, but the dialog state is saved only while the name
        // dialog is showing.
        outState.putSerializable(key, dataSet);

        if (dialog != null && dialog.isShowing()) {
            outState.putBoolean("isCreateNewDialogShowing", true);

            EditText editText = (EditText) dialog.findViewById(R.id.edittext);
            if (editText != null) {
                String currentText = editText.getText().toString();
                // Blank text is not saved, so restoreResults falls back to an empty name.
                if (currentText.trim().length() > 0) {
                    outState.putString("playlistName", currentText);
                }
            }
        }
    }

    @Override
    protected void restoreResults(Bundle savedInstanceState, String key) {
        dataSet = (FavoritePlaylistDataSet) savedInstanceState.getSerializable(key);

        createDialogShowing = savedInstanceState.getBoolean("isCreateNewDialogShowing", false);
        // A missing key yields null, which becomes "" so the prefill in showCreatePlaylistDialog
        // never receives null.
        pendingPlaylistName = savedInstanceState.getString("playlistName");
        if (pendingPlaylistName == null) {
            pendingPlaylistName = "";
        }
    }

    @Override
    protected Object getResultState() {
        // Reopens the name dialog once after a restore, then clears the flag so that later calls
        // return the data without opening it again.
        if (createDialogShowing) {
            showCreatePlaylistDialog();
            createDialogShowing = false;
        }

        return dataSet;
    }

    @Override
    protected int getPageSize() {
        // Matches the literal 20 that LoadPlaylistsTask.onPostExecute compares against when
        // setting NoMoreData.
        return 20;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected int getThemeResId() {
        return R.style.Deezer_AlertDialogStyle;
    }

    @Override
    protected CharSequence getDialogTitle() {
        // Titles the dialog with the track name, or leaves it empty when the arguments had none.
        return trackName != null ? trackName : "";
    }

    /*** Implementation ***/
    /**********************************************************************************************/
    private class LoadPlaylistsTask extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {

        /**
         * Written on the background thread and read in onPostExecute; it stays null if the fetch
         * threw.
         */
        private FavoritePlaylistDataSet result;

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {
            // Starts as success and is replaced by the exception's error enum only when the fetch
            // throws a DeezerException.
            DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            try {
                result = deezerManager.getFavoritePlaylistDataSet();
            } catch (DeezerException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode errorCode) {
            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                Intent successIntent = new Intent();
                successIntent.setAction(getSuccessAction());
                successIntent.putExtra("ResultSet", result);
                // NoMoreData is false when there is no result or exactly 20 playlists came back,
                // that is, a full page. For example, 20 playlists give false and 7 give true.
                if (result == null || 20 == (result.getMyPlaylists() != null ? result.getMyPlaylists().size() : 0)) {
                    successIntent.putExtra("NoMoreData", false);
                } else {
                    successIntent.putExtra("NoMoreData", true);
                }

                getBroadcastManager().sendBroadcast(successIntent);
            } else {
                Intent failureIntent = new Intent();
                failureIntent.setAction(getFailureAction());
                // The failure broadcast carries only the error code, under "error_code".
                failureIntent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(failureIntent);
            }
        }
    }

    /**
     * Row payload that pairs a playlist title with its id; -1 marks the create entry.
     */
    private static class PlaylistEntry {
        private final String name;
        private final long id;

        PlaylistEntry(String name, long id) {
            this.name = name;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Builds and shows the name dialog, prefilled from pendingPlaylistName. Save creates a
     * playlist holding the track and closes both dialogs, while Cancel and Back close only this
     * one and clear the pending name.
     */
    private void showCreatePlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext(), getThemeResId());

        builder.setTitle(R.string.Create_Playlist);

        final AppCompatEditText editText = new AppCompatEditText(getThemedContext());

        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        // This id lets saveResults find the field through dialog.findViewById.
        editText.setId(R.id.edittext);
        editText.setHint(R.string.Playlist_Name);
        // Set before the text watcher is attached, so the prefill does not trigger
        // afterTextChanged while the dialog field is still unset or refers to an earlier dialog.
        editText.setText(pendingPlaylistName);
        editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only for non-blank text. Below Lollipop the button's alpha is
                // also set to 1 or 0.5 so the state can be seen.
                String name = editText.getText().toString();
                boolean isBlank = StringUtils.isBlank(name);

                if (!isBlank) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
                    }
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);
                    }
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting moves the keyboard request out of the focus callback to a later pass of
                // the UI thread.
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

        builder.setView(editText);

        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = editText.getText().toString();
                AppLog.info("temp3", "createNewPlaylistDialog - playlist name: \"" + playlistName + "\"");
                // Blank text is checked again here, even though the watcher already disables Save
                // for it; a blank name starts no task.
                boolean isBlank = StringUtils.isBlank(playlistName);
                if (!isBlank) {
                    AddToPlaylistTask task = new AddToPlaylistTask(playlistName, -1, trackName, trackId, true, getBroadcastManager());
                    task.execute();

                    try {
                        dialog.dismiss();
                        // Also closes the playlist list fragment. pendingPlaylistName is cleared
                        // only if both dismiss calls complete without throwing.
                        AddToPlaylistDialogFragment.this.dismiss();
                        pendingPlaylistName = "";
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingPlaylistName = "";
            }
        });

        // Because the dialog is not cancelable, the key listener below handles Back itself.
        builder.setCancelable(false);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the first, non-repeated search key event is consumed. Back acts on its
                // non-down event by closing the dialog and clearing the pending name.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)  // swallow the search key
                    handled = true;
                else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    pendingPlaylistName = "";
                    handled = true;
                }
                return handled;
            }
        });

        try {
            dialog = builder.create();

            // The watcher reacts only to edits, so the initial Save state for prefilled or empty
            // text is set here once the dialog is shown and its buttons exist; the field is
            // qualified because the parameter shadows it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    String name = editText.getText().toString();
                    boolean isBlank = StringUtils.isBlank(name);

                    if (isBlank) {
                        AddToPlaylistDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            AddToPlaylistDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.5f);
                        }
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) {
            // ignored
        }
    }
}
