/*
 * Shows a text field for a speaker group name and acts when Enter is pressed. The name is rejected
 * with a toast if Wi-Fi is off, if it is blank, or if an existing group has exactly that name. If
 * the arguments carried a group, the name is applied through a GroupRenameLoader with id 2003,
 * shown behind a modal wait dialog. Otherwise the name is broadcast with a select-device action
 * and a null group. newName and loaderInitialized are saved with the instance state, and onCreate
 * uses them to restart a rename that was in flight. A finished rename broadcasts a request to pop
 * back to the PlayFiGroupsFragment tag.
 */
package com.solrovia.playfi.speaker.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.ui.group.loader.GroupRenameLoader;
import com.solrovia.playfi.widget.EditTextClearHelper;
import com.polk.playfi.R;

/**
 * Lets the user enter a name for a new speaker group or rename an existing one.
 */
public class RenameGroupFragment extends Fragment {
    /**
     * Tag passed to every AppLog call in this class.
     */
    private static String logTag = "PlayFiGroupNameFragment";

    private PlayFiController controller;
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between showWaitDialog and the next dismissWaitDialog or onDestroy, both of
     * which clear it.
     */
    private ProgressDialog waitDialog;

    private EditText editText;

    /**
     * Set true in onAttach only when the arguments carry a group; it selects the rename branch on
     * Enter.
     */
    private boolean renaming;
    private PlayFiGroup groupToRename;
    /**
     * The name handed to startRename. It is saved so onCreate can restart the rename after
     * re-creation.
     */
    private String newName;
    /**
     * True from startRename until onLoadFinished. Saved together with newName to decide whether
     * onCreate restarts the loader.
     */
    private boolean loaderInitialized;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = PlayFiController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);

        // Reset on every attach, so a reused instance does not keep a group from earlier
        // arguments.
        renaming = false;
        groupToRename = null;
        Bundle args = getArguments();
        if (args != null) {
            // An absent key gives null, which leaves renaming false and takes the new-group path.
            groupToRename = (PlayFiGroup) args.getSerializable("com.solrovia.playfi.speaker.playfi_group_rename_serializable_arg");
        }
        // If group has been passed then we're renaming an existing group.
        if (groupToRename != null) {
            renaming = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.info(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        // Only a re-created fragment has saved state. onAttach has already run by now, so
        // groupToRename is read from the arguments before the check below.
        if (savedInstanceState != null) {
            // Restore the saved state.
            newName = savedInstanceState.getString("new_name");
            loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
            // Restarts the rename only if a loader had been started with a non-empty name.
            // initLoader with the same id reuses a loader that the LoaderManager kept, rather than
            // creating a second one.
            if (loaderInitialized && StringUtils.isNotEmpty(newName)) {
                if (groupToRename != null) {
                    AppLog.info(logTag, "onCreate - RENAME for " + groupToRename.getName());
                    startRename(groupToRename, newName);
                }
            }
            // Re-shows the dialog if it was showing at save time. The key is missing when
            // waitDialog was null, and the default false then applies.
            if (savedInstanceState.getBoolean("please_wait_dialog", false))
                showWaitDialog();

        }

        AppLog.debug(logTag, "onCreate - mbRenaming: " + renaming + ", mGroupToRename: " + groupToRename + ", mNewName: "
                + newName + ", mbLoaderInitialized: " + loaderInitialized);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.info(logTag, "onCreateView called");

        View v = inflater.inflate(R.layout.generic_fragment_edittext, container, false);

        editText = (EditText) v.findViewById(R.id.edittext);
        EditTextClearHelper.addClearButton(getContext(), editText);

        Activity act = getActivity();
        // Only an AppCompatActivity provides the support action bar. In any other host, the title
        // and back arrow are skipped.
        if(act instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) act).getSupportActionBar();
            if (actionBar != null) {
                // when renaming, show the group's current name as the title
                if (groupToRename != null) {
                    actionBar.setTitle(groupToRename.getName());
                } else {
                    actionBar.setTitle(R.string.Speaker_Groups);
                }
                // add a back arrow
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(createBackIcon());
            }
        }

        return v;
    }

    /**
     * Create a back arrow icon to be used in the app bar.
     * @return the tinted back arrow icon.
     */
    protected Drawable createBackIcon() {
        ApplicationSingleton singelton = ApplicationSingleton.getInstance();
        // The singleton's combineImages builds one drawable from the back arrow and the
        // speaker-group icon.
        Drawable icon = singelton.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_speaker_groups);
        // mutate() keeps the tint below from changing other drawables that share the same resource
        // state. wrap() allows DrawableCompat tinting on older platform versions.
        icon = DrawableCompat.wrap(icon.mutate());

        // Set icon's color.
        int color = ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color);
        DrawableCompat.setTint(icon, color);

        return icon;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.info(logTag, "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView, which runs first and assigns editText.
        editText.setHint(R.string.Name_Speaker_Group);
        // Entered names are limited by the controller's own input filters.
        InputFilter[] inputFilters = PlayFiController.getInstance().getNameInputFilters();
        editText.setFilters(inputFilters);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean rv = false;
                // Reacts only to the Enter key-down. Key-up events and other keys return false, so
                // normal handling continues.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String name = editText.getText().toString();
                    AppLog.info(logTag, "onKey - name: " + name);
                    // Enter is consumed from here on, whichever branch follows, including every
                    // rejection.
                    rv = true;
                    // Wi-Fi is checked before the name. The null check on the activity guards
                    // against a key event arriving after the fragment has detached.
                    if(!controller.isWifiEnabled()) { // check Wi-Fi radio state
                        Activity act = getActivity();
                        if (act != null) {
                            Toast.makeText(act.getApplicationContext(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
                        }
                    } else if (StringUtils.isNotBlank(name)) {
                        // check if speaker group name already exists
                        boolean nameExists = false;
                        for (PlayFiGroup group : controller.getGroups()) {
                            // The comparison is exact and case-sensitive: "Kitchen" and "kitchen"
                            // count as different. Renaming a group to its own current name matches
                            // itself and is rejected.
                            if (group.getName().contentEquals(name)) {
                                nameExists = true;
                                break;
                            }
                        }
                        if(nameExists) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.Name_Already_Exists, Toast.LENGTH_SHORT).show();
                        } else if(renaming) {
                            // renaming is true only when groupToRename was set in onAttach, so the
                            // group passed here is non-null.
                            startRename(groupToRename, name);
                        } else {
                            // group doesn't exist yet, go to add a device
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.speaker.playfi_group_select_device_fragment");
                            intent.putExtra("com.solrovia.playfi.speaker.playfi_group_name_string_arg", name);
                            // The cast makes the call resolve to the Serializable overload of
                            // putExtra. The null marks that no existing group is being edited.
                            intent.putExtra("com.solrovia.playfi.speaker.playfi_group_edit_serializable_arg", (PlayFiGroup) null);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                    }
                }
                return rv;
            }
        });
        // Focus is cleared now and requested again in a posted runnable. This defers the focus and
        // keyboard request until the view's queued work, including layout, has run.
        editText.clearFocus();

        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                public void run() {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored with putSerializable but read back with getString in onCreate; a String satisfies
        // both.
        savedInstanceState.putSerializable("new_name", newName);
        savedInstanceState.putBoolean("loader_initialized", loaderInitialized);
        // The dialog flag is written only when a dialog object exists; otherwise onCreate falls
        // back to false.
        if (waitDialog != null) {
            savedInstanceState.putBoolean("please_wait_dialog", waitDialog.isShowing());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the soft keyboard when the view goes away, using the edit text's window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the fragment is destroyed is dismissed here and the
        // reference dropped.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }


    /**
     * The flag and name are recorded before the loader starts, so a save during loading captures
     * what onCreate needs to restart. Loader id 2003 is also the id destroyed in onLoadFinished.
     */
    private void startRename(final PlayFiGroup group, final String newName) {
        loaderInitialized = true;
        this.newName = newName;

        LoaderManager.LoaderCallbacks<Boolean> loaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean> () {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(logTag, "onCreateLoader called - group: " + group.getName() + ", newName: "
                        + newName);
                // The dialog appears only when a new loader is created. initLoader does not call
                // onCreateLoader when it reuses an existing loader.
                showWaitDialog();

                // Built from the captured parameters group and newName, not from the fields.
                GroupRenameLoader loader = new GroupRenameLoader(getActivity(), group, newName);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                AppLog.debug(logTag, "onLoadFinished called");

                // The Boolean result is not read. Both outcomes dismiss the dialog, clear the flag
                // and pop back.
                dismissWaitDialog();
                // Cleared so that a later save no longer triggers a restart in onCreate.
                loaderInitialized = false;
                // Destroying the loader means a later initLoader(2003) creates a fresh loader
                // instead of delivering this finished result again.
                getLoaderManager().destroyLoader(2003);

                // Pop back to the PlayFiGroupsFragment
                Intent newIntent = new Intent();
                newIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                newIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "PlayFiGroupsFragment");
                broadcastManager.sendBroadcast(newIntent);
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.debug(logTag, "onLoaderReset called");
            }
        };
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(2003, null, loaderCallbacks);
    }

    private void showWaitDialog() {
        // Any previous dialog is closed first, so at most one is showing and referenced.
        dismissWaitDialog();

        waitDialog = new ProgressDialog(getActivity());
        waitDialog.setMessage(getString(R.string.Please_Wait));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back cannot close the dialog. It stays up until the loader finishes or the fragment is
        // destroyed.
        waitDialog.setCancelable(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Also swallows the first press of the search key. Every other key returns false
                // and keeps its default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        waitDialog.show();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}
