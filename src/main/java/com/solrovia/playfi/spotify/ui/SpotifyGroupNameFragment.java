/*
 * Collects a name for a Spotify speaker group and either hands it on for creating a new group or
 * renames an existing group passed in the fragment arguments. onAttach picks the mode from the
 * arguments. onActivityCreated wires the EditText so that Enter checks the name against the
 * existing Spotify groups. A new name goes out as a local broadcast; a rename goes through a
 * loader that calls the controller. The pending name, a loader-started flag and the two dialogs
 * are kept in fields and saved in onSaveInstanceState, so onCreate can reattach the rename and
 * bring back the dialog after recreation.
 */
package com.solrovia.playfi.spotify.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerGroup;
import com.solrovia.playfi.widget.BaseDataLoader;
import com.polk.playfi.R;

import java.util.List;

/**
 * A fragment that lets the user name a new group or rename an existing one.  Renaming is done with a loader.
 */
public class SpotifyGroupNameFragment extends Fragment
{
    /**
     * TAG is shared by every log call here, and LOG_PREFIX puts the class's simple name in front
     * of most of the messages.
     */
    private static String TAG = "com.solrovia.playfi.spotify";
    private static String LOG_PREFIX = SpotifyGroupNameFragment.class.getSimpleName() + " - ";

    //==========================================================================
    // Class Variables
    //==========================================================================
    private Activity activity;
    private PlayFiController controller;
    /**
     * Set only in onAttach, and true only when the arguments carried a non-null group; it selects
     * rename versus create when Enter is pressed.
     */
    private boolean renaming;
    private SpeakerGroup groupToRename;
    private EditText editText;
    /**
     * Holds the name passed to the last renameGroup call and is saved under "new_name", so a
     * recreated fragment can restart the same rename.
     */
    private String newName;
    /**
     * At most one instance of each dialog is kept: the show methods dismiss the previous one
     * before creating another, and onDestroy dismisses both.
     */
    private ProgressDialog progressDialog;
    private android.support.v7.app.AlertDialog failedDialog;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from renameGroup until the load finishes; it is saved so that onCreate knows a rename
     * was in flight when the state was saved.
     */
    private boolean loaderInitialized;

    //==========================================================================
    // Public Methods
    //==========================================================================

    @Override
    public void onAttach(Activity activity)
    {
        AppLog.debug(TAG, "onAttach [" + this + "]");
        super.onAttach(activity);

        // Get references to activity, controller and broadcastManager.
        this.activity = activity;
        this.controller = PlayFiController.getInstance();
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);

        // Default to not renaming and clear out group name.  Will be overwritten if a group to rename is passed in.
        this.renaming = false;
        this.groupToRename = null;

        // Check for arguments.  If a defined Speaker Group is passed in, the fragment will rename it.
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // A missing key yields null, which leaves the fragment in create mode.
            this.groupToRename = (SpeakerGroup) arguments.getSerializable("com.solrovia.playfi.spotify.spotify_group_rename_serializable_arg");
        }

        // If the Speaker Group to rename is not null, then this fragment will rename it.
        if (this.groupToRename != null)
        {
            this.renaming = true;
        }
    }

    /**
     * Runs after onAttach, so groupToRename has already been read from the arguments when the
     * saved rename is restarted here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.debug(TAG, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // Check to see if saved instance state needs to be restored.
        if (savedInstanceState != null)
        {
            this.newName = savedInstanceState.getString("new_name");
            this.loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
            // If the loader with id 1003 still exists, initLoader reconnects to it instead of
            // starting a second rename; if it does not, onCreateLoader builds a new one and the
            // rename runs again with the saved name.
            if (this.loaderInitialized) {
                if ((this.groupToRename != null) && (this.newName != null)) {
                    AppLog.debug(TAG, "onCreate - RENAME for " + this.groupToRename.getName());
                    // Rename the desired group.
                    renameGroup(this.groupToRename, this.newName);
                }
            }

            // Restore UI state
            boolean pleaseWaitDialog = savedInstanceState.getBoolean("please_wait_dialog", false);
            boolean renameFailedDialog = savedInstanceState.getBoolean("rename_failed_dialog", false);
            // Only one dialog is restored and please-wait wins; both keys default to false because
            // onSaveInstanceState writes them only when the dialog object existed.
            if (pleaseWaitDialog) {
                showPleaseWaitDialog();
            } else if (renameFailedDialog) {
                showRenameFailedDialog();
            }
        }
        AppLog.info(TAG, LOG_PREFIX + "mbRenaming: " + this.renaming + ", mGroupToRename: " + this.groupToRename + ", mNewName: " + this.newName + ", mbLoaderInitialized: " + this.loaderInitialized);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLog.debug(TAG, LOG_PREFIX + "onCreateView called");

        View view = inflater.inflate(R.layout.generic_fragment_edittext, container, false);
        this.editText = (EditText) view.findViewById(R.id.edittext);

        // Set action bar title and navigation item.
        if (activity instanceof AppCompatActivity)
        {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(R.string.Spotify_Speaker_Groups);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The up indicator is one image made by combining the back arrow with the Spotify
                // icon.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.spotify_ab_icon));
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        AppLog.debug(TAG, LOG_PREFIX + "onActivityCreated called");

        super.onActivityCreated(savedInstanceState);

        // Set the hint text based on what action the user desires.
        if (this.groupToRename != null)
        {
            // In rename mode the hint shows the group's current name, and the touch listener below
            // can fill it in as text.
            editText.setHint(this.groupToRename.getName());
        }
        else
        {
            editText.setHint(R.string.Name_Spotify_Group);
        }

        // Set the input filters of the edittext.
        editText.setFilters(PlayFiController.getInstance().getNameInputFilters());

        // Set the inputtype of the view.
        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Set the listener for the EditText so we can capture inputted key events.
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only let appropriate key events through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // The text is used exactly as typed; isNotBlank only rejects empty or
                    // whitespace-only input, so leading and trailing spaces are kept in the name.
                    String trimmedName = editText.getText().toString();
                    AppLog.debug(TAG, LOG_PREFIX + "onKey - name: " + trimmedName);

                    // If the name is not empty, then we process it, otherwise, we ignore it and make the user select a valid name.
                    if (StringUtils.isNotBlank(trimmedName))
                    {
                        // Check if a Spotify group with this name already exists
                        boolean exists = false;
                        // The duplicate test is an exact, case-sensitive match against every
                        // Spotify group: "Kitchen" blocks "Kitchen" but not "kitchen". If the
                        // group being renamed is in this list, re-entering its current name is
                        // also rejected.
                        List<SpeakerGroup> spotifySpeakerGroupList = controller.getServiceGroupsOfType(SpeakerGroup.ServiceType.SPOTIFY);
                        for (SpeakerGroup group : spotifySpeakerGroupList)
                        {
                            if (group.getName().contentEquals(trimmedName))
                            {
                                exists = true;
                                break;
                            }
                        }

                        // Let user know
                        if (exists)
                        {
                            Toast.makeText(activity.getApplicationContext(), R.string.Name_Already_Exists, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // If the action is renaming, then we will handle it in this fragment, otherwise the select device fragment handles creating the new group.
                            if (renaming)
                            {
                                // The rename runs in this fragment through the loader; the outcome
                                // comes back in handleLoadFinished.
                                renameGroup(groupToRename,trimmedName);
                            }
                            else
                            {
                                // Broadcast that the select device fragment should be launched.
                                Intent intent = new Intent();
                                // In create mode this fragment builds nothing itself; the receiver
                                // of this action gets the name and a null group to edit.
                                intent.setAction("com.solrovia.playfi.spotify.spotify_group_select_device_fragment");
                                intent.putExtra("com.solrovia.playfi.spotify.spotify_group_name_string_arg", trimmedName);
                                // The cast picks the Serializable overload of putExtra, which a
                                // bare null could not resolve to.
                                intent.putExtra("com.solrovia.playfi.spotify.spotify_group_edit_serializable_arg", (SpeakerGroup) null);
                                broadcastManager.sendBroadcast(intent);
                            }
                        }
                    }
                    else
                    {
                        // Give the user a toast indicating they need to enter a name.
                        Toast.makeText(activity, R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });

        // Set the onTouchListener so we can check when the user clicks in the edittext and populate with default name in case of renaming.
        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Prefills the current name only when the field is empty, so text the user typed
                // is never overwritten; returning false lets the touch still place the cursor and
                // take focus.
                if ((groupToRename != null) && (TextUtils.isEmpty(editText.getText())))
                {
                    editText.setText(groupToRename.getName());
                }
                return false;
            }
        });

        // Clear focus of the edittext so we can show the keyboard.
        editText.clearFocus();

        // Request focus for the editText.
        View someView = getView();
        if (someView != null)
        {
            // Posting defers the focus request and the soft keyboard until after the current pass,
            // once the view is attached and can receive input.
            someView.post(new Runnable()
            {
                public void run()
                {
                    editText.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The String is stored through putSerializable but read back in onCreate with getString,
        // which works because the value is a String.
        outState.putSerializable("new_name", this.newName);
        outState.putBoolean("loader_initialized", loaderInitialized);
        // Each dialog flag is written only when its dialog exists, and it records whether that
        // dialog was actually showing.
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
        if (failedDialog != null) {
            outState.putBoolean("rename_failed_dialog", failedDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clear the soft keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the EditText's window token, so nothing is done if the
        // view was never created.
        if(editText != null)
        {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.failedDialog != null) {
            this.failedDialog.dismiss();
            this.failedDialog = null;
        }
        this.activity = null;
    }

    //==========================================================================
    // Private Methods
    //==========================================================================
    private void renameGroup(final SpeakerGroup group, final String newName)
    {
        // The flag and name are set before initLoader, so a save during the load records that a
        // rename is pending.
        this.loaderInitialized = true;
        this.newName = newName;
        // A fixed id means one rename at a time. The raw callbacks cast the result to Boolean,
        // which cannot be null because performRename returns a primitive boolean that is boxed.
        getLoaderManager().initLoader(1003, null, new LoaderManager.LoaderCallbacks()
        {
            @Override
            public void onLoadFinished(Loader objectLoader, Object booleanObj) {
                handleLoadFinished(objectLoader, ((Boolean)booleanObj).booleanValue());
            }
            @Override
            public Loader onCreateLoader(int i, Bundle bundle) {
                AppLog.info(TAG, "onCreateLoader called - group: " + group.getName() + ", newName: " + newName);
                // The please-wait dialog appears only when a new loader is created; when onCreate
                // reconnects to a live loader, the dialog comes back from the saved flag instead.
                showPleaseWaitDialog();
                return new RenameGroupLoader(activity, group, newName);
            }
            public void onLoaderReset(Loader objectLoader) {
                AppLog.info(TAG, "onLoaderReset called");
            }

            public void handleLoadFinished(Loader<Boolean> objectLoader, Boolean aBoolean)
            {
                AppLog.info(TAG, "onLoadFinished called");

                dismissPleaseWaitDialog();

                // Destroy the loader
                loaderInitialized = false;
                // The loader is destroyed and the flag cleared, so a later rename creates a fresh
                // loader instead of getting this finished result again, and recreation does not
                // restart it.
                getLoaderManager().destroyLoader(1003);

                if (aBoolean)
                {
                    // Broadcast that the back stack should pop to the SpotifyGroupsFragment.
                    Intent intent = new Intent();
                    // On success a broadcast asks for the back stack to pop to the fragment tagged
                    // "SpotifyGroupsFragment".
                    intent.setAction("com.solrovia.playfi.spotify.spotify_pop_to_specified_tag");
                    intent.putExtra("com.solrovia.playfi.spotify.spotify_pop_tag", "SpotifyGroupsFragment");
                    broadcastManager.sendBroadcast(intent);
                }
                else
                {
                    // On failure the user stays on this screen with the typed name and can press
                    // Enter to try again.
                    showRenameFailedDialog();
                }
            }
        });
    }

    private void showPleaseWaitDialog() {
        // Dismissing first keeps a second progress dialog from stacking when both onCreate and
        // onCreateLoader show one.
        dismissPleaseWaitDialog();
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled by the user; the key listener also swallows the first
        // SEARCH press (repeat count 0), while repeats and other keys return false.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        this.progressDialog = progressDialog;
        this.progressDialog.show();
    }

    private void dismissPleaseWaitDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private void showRenameFailedDialog() {
        if (this.failedDialog != null) {
            this.failedDialog.dismiss();
            this.failedDialog = null;
        }

        // Uses getActivity() rather than the field, so the builder gets whatever activity the
        // fragment is currently attached to.
        Activity activity = getActivity();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(R.string.Operation_Failed);
        // Unlike the progress dialog this one can be cancelled, and the OK button has no listener,
        // so it only dismisses the dialog.
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(R.string.OK, null);
        this.failedDialog = builder.create();
        this.failedDialog.show();
    }

    //==========================================================================
    // Inner Classes
    //==========================================================================
    /**
     * Background task for performing a rename group operation.
     */
    private static class RenameGroupLoader extends BaseDataLoader
    {
        /**
         * The group and new name are fixed when the loader is built; the loader is static and
         * keeps no reference to the fragment.
         */
        private final SpeakerGroup group;
        private final String newName;

        private RenameGroupLoader(Context context, SpeakerGroup group, String newName) {
            super(context);
            this.group = group;
            this.newName = newName;
        }

        @Override
        public String getLogTag() {
            return "SpotifyGroupRenameAsyncTaskLoader";
        }

        @Override
        public Boolean loadInBackground() {
            // The loader's whole job is the rename, and its boolean result is delivered to
            // onLoadFinished.
            return performRename();
        }

        public Boolean performRename() {
            boolean result = false;
            try {
                PlayFiController controller = PlayFiController.getInstance();
                // The controller is fetched inside the loader; 30 is passed through unchanged
                // along with the group and the new name.
                result = controller.renameServiceGroup(this.group, this.newName, 30);
            } catch (Device.DeviceException e)
            {
                // A DeviceException becomes false, so the fragment shows the failure dialog; other
                // exceptions are not caught here.
                result = false;
            }
            return result;
        }

    }

}
