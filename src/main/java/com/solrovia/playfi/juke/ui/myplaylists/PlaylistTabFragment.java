/*
 * Shows one list of the user's playlists, either created or bookmarked, chosen by the PlaylistType
 * argument. That type picks the filter for the first page and the empty text. It also decides
 * which update broadcast and which cancel reload this tab. To reload, the tab clears dataSet,
 * cancels running loads and rebuilds the list, so loadPlaylists starts again from the first page.
 * The tab also owns a Create New Playlist dialog. Whether it is open and what name has been typed
 * are saved with the list state, and onResume reopens the dialog after the fragment is recreated.
 */
package com.solrovia.playfi.juke.ui.myplaylists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.task.AddToPlaylistTask;
import com.solrovia.playfi.juke.ui.AddToPlaylistDialogFragment;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.playlist.PlaylistListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;
import com.polk.playfi.R;

import org.apache.commons.lang3.StringUtils;

public class PlaylistTabFragment extends PlaylistListFragment implements CancelCallback {

    /**
     * Read in onCreate from the argument MyPlaylistsFragment sets. It is used by loading, the
     * empty text, action strings, broadcast handling and cancel handling.
     */
    private PlaylistType playlistType;

    private BroadcastReceiver playlistReceiver;

    /**
     * The live create dialog. saveResultSet reads its text, and onDestroyView dismisses it and
     * sets it back to null.
     */
    private AlertDialog dialog;

    /**
     * True from the moment showCreateDialog starts until Save, Cancel or Back. It is saved and
     * restored so that onResume can reopen the dialog.
     */
    private boolean createDialogShowing;

    /**
     * The name carried across recreation. It is cleared on Cancel or Back, or after a create task
     * starts.
     */
    private String dialogPlaylistName;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // Without this call, onCreateOptionsMenu is never called and the create-playlist item
        // never appears.
        setHasOptionsMenu(true);

        playlistType = (PlaylistType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.playlist_type");
    }

    @Override
    protected View createContentView(Context aContext, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View contentView = super.createContentView(aContext, aContainer, aSavedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.update_favorite_playlist");
        filter.addAction("com.solrovia.playfi.juke.update_playlist_track_intent_action");

        // Each action reloads only one kind of tab: favorite updates reload Bookmarked and track
        // updates reload Created By Me. The reload also requires the player manager to report
        // "CreatedByMeAndBookmarkedFragment" as active, which is this class's own log tag.
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.update_favorite_playlist")) {
                    if (playlistType == PlaylistType.BOOKMARKED && JukeManager.getInstance().getPlayerManager().isFragmentActive("CreatedByMeAndBookmarkedFragment")) {
                        // Setting dataSet to null makes the next loadPlaylists fetch the first
                        // page instead of following a next link. Cancelling first keeps a page
                        // still in flight from being merged into the fresh list.
                        dataSet = null;
                        cancelLoadTasks();
                        reloadListView();
                    }
                }
                else if (action.equals("com.solrovia.playfi.juke.update_playlist_track_intent_action")) {
                    if (playlistType == PlaylistType.CREATED_BY_ME && JukeManager.getInstance().getPlayerManager().isFragmentActive("CreatedByMeAndBookmarkedFragment")) {
                        dataSet = null;
                        cancelLoadTasks();
                        reloadListView();
                    }
                }
            }

        };

        // A receiver is registered each time a content view is built and unregistered in
        // onDestroyView, so each view has exactly one.
        getBroadcastManager().registerReceiver(playlistReceiver, filter);

        return contentView;
    }

    @Override
    protected int getContentThemeResId() {
        int titleResId = R.style.Theme_Juke_CreatedByMe;

        return titleResId;
    }

    @Override
    protected int getEmptyTextResId() {
        // Any type other than BOOKMARKED, including null, gets the created-by-me empty text.
        return playlistType == PlaylistType.BOOKMARKED ? R.string.No_Bookmarked_Playlist : R.string.No_Created_By_Me_Playlist;
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns an action string, not a flag. It embeds playlistType's string form and pairs
        // with the "_success" string from getMoreDataAction.
        return "com.solrovia.playfi.juke.ui.playlists.juke_my_playlists_" + playlistType + "_fail";
    }

    @Override
    protected PlaylistDataSet loadPlaylists() throws JukeException {
        PlaylistDataSet playlistDataSet = null;

        // With no dataSet this is the first page: CREATED_BY_ME asks for "user:playlists" and
        // BOOKMARKED for "user:favorite-playlists". Otherwise the "next" link of the current set
        // is followed. For example, after a reset the first call uses the filter, and the second
        // call pages from the links that first result returned.
        if (dataSet == null) {
            String filter = null;
            // The switch has no default, so any other type leaves the filter null.
            switch (playlistType) {
                case CREATED_BY_ME:
                    filter = "user:playlists";
                    break;
                case BOOKMARKED:
                    filter = "user:favorite-playlists";
                    break;
            }
            playlistDataSet = jukeService.getPlaylistDetails(filter);
        }
        else {
            String nextUrl = JukeLinks.findHref(dataSet.getLinks(), null, "next");
            playlistDataSet = jukeService.getPlaylists(nextUrl);
        }
        return playlistDataSet;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.playlists.juke_my_playlists_" + playlistType + "_success";
    }

    @Override
    protected String getLogTag() {
        // This is the same string the receiver and onCancel pass to isFragmentActive.
        return "CreatedByMeAndBookmarkedFragment";
    }

    @Override
    protected boolean showsTrackInfo() {
        return true;
    }

    @Override
    public void onCancel() {
        // The parent's current item stays 0 if the parent is not a MyPlaylistsFragment, so only a
        // Created By Me tab can react in that case.
        Fragment parentFragment = getParentFragment();
        int parentFragmentCount = 0;

        if (parentFragment instanceof MyPlaylistsFragment) {
            parentFragmentCount = ((MyPlaylistsFragment) parentFragment).getCurrentItem();
        }

        // Only the tab matching the selected page reloads. For example, with Bookmarked selected
        // the count is 1: the Created By Me tab does nothing, while the Bookmarked tab resets its
        // data and closes any open playlist dialogs.
        if (((playlistType == PlaylistType.CREATED_BY_ME && (parentFragmentCount == 0)) || (playlistType == PlaylistType.BOOKMARKED && (parentFragmentCount == 1)))
                && JukeManager.getInstance().getPlayerManager().isFragmentActive("CreatedByMeAndBookmarkedFragment")) {

            dataSet = null;
            cancelLoadTasks();
            reloadListView();
            dismissDialogs();
        }
    }

    /**
     * Walks the activity's support fragment manager, not this fragment's child manager. Only
     * context-menu and add-to-playlist dialogs that are currently visible are dismissed.
     */
    private void dismissDialogs() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof JukeContextMenuDialogFragment) {
                JukeContextMenuDialogFragment jukeContextMenuDialogFragment = (JukeContextMenuDialogFragment) fragment;
                if (jukeContextMenuDialogFragment.isVisible()) {
                    jukeContextMenuDialogFragment.dismiss();
                }
            }
            else if (fragment instanceof AddToPlaylistDialogFragment) {
                AddToPlaylistDialogFragment addToPlaylistDialogFragment = (AddToPlaylistDialogFragment) fragment;
                if (addToPlaylistDialogFragment.isVisible()) {
                    addToPlaylistDialogFragment.dismiss();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.juke_create_playlist_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        boolean ret = false;

        switch (aMenuItem.getItemId()) {
            case R.id.create_new_playlist:
                // The flag blocks a second dialog while one is open. The item is still reported as
                // handled.
                if (!createDialogShowing) {
                    showCreateDialog();
                }

                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(aMenuItem);
                break;
        }

        return ret;
    }

    @Override
    public void onDestroyView() {
        // playlistReceiver is null if no content view was ever built, so the null check keeps
        // unregister from being called without a registration.
        if (playlistReceiver != null) {
            getBroadcastManager().unregisterReceiver(playlistReceiver);
        }

        // The dialog is dismissed with its window, but createDialogShowing is left alone, so a
        // rebuilt fragment with restored state shows it again. Setting dialog to null lets
        // showCreateDialog build a fresh one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // The view's detail tasks go with it, so the rebuilt list starts its own chain.
        cancelLoadTasks();

        super.onDestroyView();
    }

    @Override
    protected boolean showsContextMenu() {
        // Created By Me tabs never show a context menu. Other types use the parent's setting.
        return (playlistType != PlaylistType.CREATED_BY_ME ? super.showsContextMenu() : false);
    }

    @Override
    protected void saveResultSet(Bundle aSafeState, String aPrefix) {
        // The current text is read from the live dialog through the id set in showCreateDialog.
        // With no dialog, the last stored name is saved instead.
        if (dialog != null) {
            EditText editText = (EditText) dialog.findViewById(R.id.edittext);
            if (editText != null) {
                dialogPlaylistName = editText.getText().toString();
            }
        }

        aSafeState.putString("playlistDialogEditText", dialogPlaylistName);
        aSafeState.putBoolean("isCreateNewDialogShowing", createDialogShowing);

        super.saveResultSet(aSafeState, aPrefix);
    }

    @Override
    protected void restoreResultSet(Bundle aSavedState, String aPrefix) {
        // Both keys read as false or null when absent, which leaves the dialog closed with an
        // empty field.
        createDialogShowing = aSavedState.getBoolean("isCreateNewDialogShowing");
        dialogPlaylistName = aSavedState.getString("playlistDialogEditText");

        super.restoreResultSet(aSavedState, aPrefix);
    }

    @Override
    public void onResume() {
        // Reopens a dialog that was open when state was saved, before the parent's resume work
        // runs.
        if (createDialogShowing) {
            showCreateDialog();
        }

        super.onResume();
    }
    private void showCreateDialog() {
        // The flag is set before anything can fail, so saved state records the dialog as open even
        // while it is being built.
        createDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext(), R.style.Juke_AlertDialogStyle);
        builder.setTitle(R.string.Create_New_Playlist);
        final EditText editText = new EditText(getThemedContext());
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        editText.setId(R.id.edittext);
        // Prefills the restored name. The text watcher is added after this, so the prefill does
        // not fire it while dialog may still be null.
        editText.setText((dialogPlaylistName != null ? dialogPlaylistName : ""));
        editText.setHint(R.string.Playlist_Name);
        editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace counts as blank, so "   " disables Save. Before Lollipop the button
                // is also dimmed to 0.5 alpha and brought back to 1.0 when text is entered.
                if (StringUtils.isBlank(editText.getText().toString())) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.5F);
                    }
                }
                else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1.0F);
                    }

                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View aView, boolean hasFocus) {
                // The keyboard request is posted and runs on a later pass of the UI thread. It
                // fires on any focus change, whether focus was gained or lost.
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
        builder.setPositiveButton(R.string.Juke_Save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface aDialogInterface, int aWhich) {
                // AlertDialog closes itself after a button click, so Save only has to update the
                // state.
                createDialogShowing = false;
                dialogPlaylistName = editText.getText().toString();
                // The typed name is cleared only after a task starts. If StringUtils.isBlank rejects it, the name
                // is kept.
                if (!StringUtils.isBlank(dialogPlaylistName)) {
                    new AddToPlaylistTask(dialogPlaylistName, "", true, 0, "", "", getBroadcastManager()).execute();
                    dialogPlaylistName = "";
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface aDialogInterface, int aWhich) {
                createDialogShowing = false;
                dialogPlaylistName = "";
                aDialogInterface.dismiss();
            }
        });
        // A non-cancelable dialog ignores outside taps and back. Back is handled in the key
        // listener instead.
        builder.setCancelable(false);
        builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Search key is a no-op, such that the alert dialog will
                    // not be dismissed by the user.
                    ret = true;
                }
                // Back acts on the release, not the press, so one tap closes the dialog once. It
                // clears the same state Cancel clears.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    createDialogShowing = false;
                    dialogPlaylistName = "";
                    dialog.dismiss();
                    ret = true;
                }

                return ret;
            }
        });

        // A new dialog is built only when none is showing, so an onResume reopen cannot stack a
        // second one. Any exception from create or show is discarded, and createDialogShowing
        // stays true.
        try {
            if (dialog == null || !dialog.isShowing()) {
                dialog = builder.create();
                // The watcher only runs on later edits, and the positive button exists only after
                // show, so the initial enabled state is set here. For example, a restored empty
                // name starts with Save disabled.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface aDialogInterface) {
                        if (StringUtils.isBlank(editText.getText().toString())) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.5F);
                            }
                        }
                    }
                });

                dialog.show();
            }
        } catch (Exception ignore) {}
    }
}
