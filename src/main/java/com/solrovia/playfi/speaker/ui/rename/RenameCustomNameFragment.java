/*
 * Renames one device by reading a Device and a return tag from the arguments, then taking a new
 * name from a single text field. Pressing Enter with a non-blank name starts a loader with id 2021
 * that does the rename while a please-wait dialog is shown. When the loader finishes, a success or
 * failure toast appears and a local broadcast asks for a pop back to the return tag. loaderRunning
 * and newName are saved with the instance state so that a rename still in progress is re-attached
 * after recreation. restoreState needs the device, so it relies on onAttach having run before
 * onCreate.
 */
package com.solrovia.playfi.speaker.ui.rename;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.speaker.ui.rename2.RenameDeviceLoader;
import com.solrovia.playfi.widget.EditTextClearHelper;
import com.polk.playfi.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class RenameCustomNameFragment extends Fragment {
    private static final String TAG = "RenameCustomNameFragment";

    /**
     * Falls back to "ModuleFragment" when the arguments lack the tag, but stays null when there is
     * no arguments bundle at all.
     */
    private String returnFragmentTag;
    private Device device;
    /**
     * Set true from submission until onLoadFinished and saved under "loader_initialized", so a
     * recreated fragment knows whether to reconnect to the loader.
     */
    private boolean loaderRunning;
    private EditText editText;
    /**
     * Built lazily and set back to null when hidden, so each hide-then-show cycle builds a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last submitted name, saved so that restoreState can restart the same rename.
     */
    private String newName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Get local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Reset on every attach so that a device from an earlier attach cannot survive when the
        // new arguments lack one.
        device = null;

        Bundle args = getArguments();
        if (args != null) {
            device = (Device) args.getSerializable("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra");
            // Fragment to return to once renaming is done
            returnFragmentTag = args.getString("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra", "ModuleFragment");
        }

        // localBroadcastManager is already assigned above, which popToReturnFragment needs; the
        // method does not return here, so the lifecycle carries on with a null device.
        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
            popToReturnFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onAttach, so device is already set from the arguments when restoreState
            // checks it.
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.info(TAG, "onCreateView called");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.generic_fragment_edittext, container, false);

        // Configure Action Bar icon
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                // The back arrow gets the combined rename icon only when the host activity is an
                // AppCompatActivity that has an action bar.
                actionBar.setHomeAsUpIndicator(createBackIcon());
            }
        }

        editText = (EditText) view.findViewById(R.id.edittext);
        // The controller supplies the name input filters, so the allowed characters and length
        // come from there rather than from this fragment.
        editText.setFilters(PlayFiController.getInstance().getNameInputFilters());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(R.string.Enter_Name);

        EditTextClearHelper.addClearButton(getContext(), editText);

        // Set the text to the device name when renaming non-PlayFi devices
        if (device != null && !ApplicationSingleton.getInstance().isPlayFiDevice(device)) {
            editText.setText(device.getName());
            editText.selectAll();
        }

        // Enter submits the name; there is no separate button in this fragment.
        editText.setOnKeyListener(enterKeyListener);
        editText.requestFocus();

        // Show the keyboard
        editText.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout through post; by then the fragment may have been detached,
                // hence the null check before asking for the keyboard.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        return view;
    }

    /**
     * Creates the tinted back icon combined with the rename icon.
     *
     * @return A Drawable back icon
     */
    protected Drawable createBackIcon() {
        // mutate() is called before tinting so the tint does not change other drawables that share
        // the same resource state.
        Drawable backIcon = DrawableCompat.wrap(ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_rename)
                .mutate());
        DrawableCompat.setTint(backIcon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return backIcon;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayFiAppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Create_Custom_Name);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // editText is null when no view was ever created, so in that case the keyboard is not
        // touched.
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // Dismissing here keeps the dialog window from outliving the fragment when it is destroyed
        // mid-rename.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("loader_initialized", loaderRunning);
        outState.putString("new_name", newName);
        // The dialog flag is only written when a dialog exists; restoreState reads it with a
        // default of false.
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        loaderRunning = savedInstanceState.getBoolean("loader_initialized");
        newName = savedInstanceState.getString("new_name");

        // All three are needed: a rename was in flight, a name was saved, and the device came from
        // the arguments. initLoader with the same id reattaches to a loader the LoaderManager kept
        // instead of starting a second one.
        if (loaderRunning && !TextUtils.isEmpty(newName) && device != null) {
            AppLog.info(TAG, "onRestoreInstanceState - RENAME for " + device.getName());
            renameDevice(newName, device);
        }

        if (savedInstanceState.getBoolean("please_wait_dialog", false)) {
            // Shows the dialog again even when no rename was restarted, for example when the
            // dialog was up but the device is now missing.
            showPleaseWaitDialog();
        }
    }

    /**
     * Requests a rename of the given device.
     *
     * @param name Custom name to use for PlayFi device
     */
    private void renameDevice(final String name, final Device device) {
        AppLog.info(TAG, "renameDeviceRemote - name: " + name + ", device: " + device.getName());

        // Both values are set before initLoader, so a state save made during the load can restart
        // it.
        newName = name;
        loaderRunning = true;

        // onCreateLoader only runs when no loader with id 2021 exists yet, so the please-wait
        // dialog is shown there rather than before initLoader.
        getLoaderManager().initLoader(2021, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(TAG, "onCreateLoader called - name: " + name + ", device: " + device.getName());
                showPleaseWaitDialog();
                return new RenameDeviceLoader(getActivity(), name, device,
                        ApplicationSingleton.getInstance().getActiveZone(), false);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                AppLog.debug(TAG, "onLoadFinished called - " + data);
                hidePleaseWaitDialog();

                loaderRunning = false;
                // Destroying the loader makes the next submission build a new loader instead of
                // receiving this result again.
                getLoaderManager().destroyLoader(2021);
                if (data) {
                    // The device's name at this point is shown as the old name, and the submitted
                    // name as the new one.
                    showRenameToast(device.getName(), name);
                } else {
                    showNameChangeFailed();
                }

                // Navigation back happens after both success and failure.
                popToReturnFragment();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.debug(TAG, "onLoaderReset called");
            }
        });
    }

    private void showPleaseWaitDialog() {
        // Initialize dialog
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setIndeterminate(true);

            // The dialog is not cancelable, so back cannot dismiss it; the key listener also
            // swallows the first search key press, while repeats and all other keys return false.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consume the first press of the search key
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            // Set the waiting message
            progressDialog.setMessage(getString(R.string.Please_Wait));
        }

        // Show the please-wait dialog
        progressDialog.show();
    }

    private void hidePleaseWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void submitName() {
        String name = editText.getText().toString();
        // Empty or whitespace-only text only shows the hint toast; any other text is submitted as
        // typed, without trimming.
        if (StringUtils.isNotBlank(name)) {
            loaderRunning = true;
            renameDevice(name, device);
        } else {
            Toast.makeText(getActivity(), R.string.Enter_Name, Toast.LENGTH_SHORT).show();
        }
    }

    private void showRenameToast(String oldName, String newName) {
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Rename_Old_To_New, oldName, newName),
                Toast.LENGTH_SHORT).show();
    }

    private void showNameChangeFailed() {
        Toast.makeText(getActivity().getApplicationContext(), R.string.Name_Change_Failed, Toast.LENGTH_SHORT).show();
    }

    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter submits, so one press submits once; the key-up and every
            // other key return false and reach the EditText.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        submitName();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    private void popToReturnFragment() {
        // Navigation is done by whichever receiver handles this local broadcast action; this
        // method only sends the tag stored in returnFragmentTag.
        Intent popFragmentIntent = new Intent();
        popFragmentIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        popFragmentIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", returnFragmentTag);
        localBroadcastManager.sendBroadcast(popFragmentIntent);
    }
}
