/*
 * Collects a name for a stereo pair and then either renames an existing pair or creates one from
 * two devices, chosen by which devices arrive in the fragment arguments. onAttach reads the
 * devices, onCreateView prefills the name field, and the enter key starts a Boolean loader whose
 * callbacks show and dismiss a progress dialog and then broadcast a request to pop back. The
 * loaderInitialized and pendingName fields mark a request in flight and are saved with the
 * instance state, so a recreated fragment calls initLoader again with the same ID. The restore in
 * onCreate relies on onAttach having already filled the device fields, which the fragment
 * lifecycle guarantees.
 */
package com.solrovia.playfi.speaker.ui.stereo;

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

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.speaker.ui.stereo2.StereoCreateLoader;
import com.solrovia.playfi.speaker.ui.stereo2.StereoRenameLoader;
import com.solrovia.playfi.widget.EditTextClearHelper;
import com.polk.playfi.R;

/**
 * <p>
 * Fragment is for handling naming a stereo pair.
 * </p>
 */

public class StereoNameFragment extends Fragment {

    private static final String DEBUG_TAG = "StereoNameFragment - ";

    /**
     * A non-null device selects the rename case; leftDevice and rightDevice both non-null select
     * the create case; device wins if all three are set.
     */
    private Device device, leftDevice, rightDevice;
    private EditText nameEditText;
    private LocalBroadcastManager broadcastManager;

    /**
     * True from the moment a request starts until its onLoadFinished; it blocks a second enter
     * press and is saved so a rebuilt fragment reconnects to the running loader.
     */
    private boolean loaderInitialized;
    /**
     * Created lazily by showPleaseWaitDialog and set back to null whenever it is dismissed, so a
     * null value means no dialog is up.
     */
    private ProgressDialog progressDialog;
    /**
     * pendingName holds the last submitted name for replay after recreation; returnFragmentTag
     * stays null if there are no arguments at all.
     */
    private String returnFragmentTag, pendingName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);

        // Cleared before reading the arguments so a repeated attach cannot keep devices from an
        // earlier set of arguments.
        device = null;
        leftDevice = null;
        rightDevice = null;

        Bundle args = getArguments();
        if(args != null) {
            device = (Device) args.getSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");

            leftDevice = (Device) args.getSerializable("com.solrovia.playfi.speaker.ui.stereo.stereo_name_left_device_intent_extra");
            rightDevice = (Device) args.getSerializable("com.solrovia.playfi.speaker.ui.stereo.stereo_name_right_device_intent_extra");

            // When the arguments lack a tag, "SettingsFragment" is used, which also makes
            // proceedToPreviousScreen send the stereo setup broadcast.
            returnFragmentTag = args.getString("com.solrovia.playfi.speaker.ui.stereo.return_fragment_tag_intent_extra", "SettingsFragment");
        }

        if(device != null){
            // rename case
            AppLog.log(DEBUG_TAG, "RENAME for "+device.getName());
        } else if (leftDevice != null && rightDevice != null){
            // create case
            AppLog.log(DEBUG_TAG, "CREATE for "+leftDevice.getName() + " and " + rightDevice.getName());
        } else {
            // With no usable devices the user is told and a pop is broadcast; the lifecycle still
            // goes on, and the enter key then starts nothing because neither branch matches.
            Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
            proceedToPreviousScreen();
        }
    }

    protected Drawable getHomeIndicatorDrawable(){
        // Builds the up indicator by combining the back arrow with the stereo pair icon.
        Drawable d = ApplicationSingleton.getInstance().combineImages(getResources(),
                        R.drawable.generic_noskin_ic_arrow_back_small,
                        R.drawable.ic_settings_stereo_pair);

        // Tinting a shared drawable would change every user of the same resource, so it is mutated
        // and wrapped before the tint is set.
        d = DrawableCompat.wrap(d.mutate()); // must be mutable and wrapped
        DrawableCompat.setTint(d, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Restoring here may restart a loader, which needs the devices that onAttach has already
        // read.
        if(savedInstanceState != null){
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        AppLog.log(DEBUG_TAG, "onCreateView called");
        View inflate = inflater.inflate(R.layout.generic_fragment_edittext, container, false);

        FragmentActivity activity = getActivity();
        // Only AppCompat hosts expose a support action bar; other hosts keep their default up
        // indicator.
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setHomeAsUpIndicator(getHomeIndicatorDrawable());
            }
        }


        nameEditText = (EditText) inflate.findViewById(R.id.edittext);
        // Input filters come from the controller, so the allowed characters and length match the
        // rules used elsewhere for device names.
        nameEditText.setFilters(PlayFiController.getInstance().getNameInputFilters());
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEditText.setHint(R.string.Enter_Name);
        EditTextClearHelper.addClearButton(getContext(), nameEditText);

        // In the create case the left device's name is offered unselected; in the rename case the
        // current name is selected so typing replaces it.
        if(leftDevice != null){
            nameEditText.setText(leftDevice.getName());
        } else if (device != null){
            nameEditText.setText(device.getName());
            nameEditText.selectAll();
        }

        nameEditText.setOnKeyListener(keyListener);

        nameEditText.requestFocus();
        // Showing the keyboard is posted so it runs after the view has been attached to the
        // window; asking before that is commonly ignored.
        nameEditText.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        return inflate;
    }

    @Override
    public void onResume(){
        super.onResume();

        // The title and up button are set only when the host is a PlayFiAppCompatActivity.
        if(getActivity() instanceof PlayFiAppCompatActivity){
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(ab != null) {
                ab.setTitle(R.string.Name_Stereo_Pair);
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // nameEditText is null if no view was ever created, in which case there is no keyboard to
        // hide.
        if (nameEditText != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
        // Dismissing here keeps a progress dialog from outliving its fragment when the fragment is
        // destroyed mid-request.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back by onRestoreInstanceState.
        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putString("new_name", pendingName);

        // The dialog flag is written only when a dialog object exists; restore reads a missing
        // flag as false.
        if(progressDialog != null){
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    /**
     * Set up callback listener when the user hits the 'enter'/go button for selecting a new stereo pair name.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of enter is handled and consumed; the matching key-up returns
            // false, so a single press starts at most one request.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {

                // Get name edit text and if it is valid, start loader to create stereo pair otherwise tell user to enter a name
                String name = nameEditText.getText().toString();
                AppLog.log(DEBUG_TAG, "onKey - name: "+ name + ", mbLoaderInitialized: "+ loaderInitialized);
                // A name that fails StringUtils.isNotBlank, or a press while a loader is already running, gets the
                // toast instead of a second request.
                if (StringUtils.isNotBlank(name) && !loaderInitialized) {
                    // Set before dispatch so a quick second press hits the toast branch; the
                    // create and rename methods set it again themselves.
                    loaderInitialized = true;

                    if (device != null) {
                        renameStereoPair(name, device);
                    } else if(leftDevice != null && rightDevice != null) {
                        createStereoPair(name, leftDevice, rightDevice);
                    }

                } else {
                    // Shown both for a blank name and for a press while a request is still
                    // pending.
                    Toast.makeText(getActivity(), R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
    };

    private void onRestoreInstanceState(Bundle savedInstanceState){
        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        pendingName = savedInstanceState.getString("new_name");

        // A saved in-flight request is issued again with the same name; initLoader with an
        // existing ID reuses the loader kept by the LoaderManager instead of building a new one.
        if(loaderInitialized && !TextUtils.isEmpty(pendingName)){
            if (device != null) {
                AppLog.log(DEBUG_TAG, "onRestoreInstanceState - RENAME for "+device.getName());
                renameStereoPair(pendingName, device);
            } else if(leftDevice != null && rightDevice != null) {
                AppLog.log(DEBUG_TAG, "onRestoreInstanceState - CREATE for "+leftDevice.getName() + " and " + rightDevice.getName());
                createStereoPair(pendingName, leftDevice, rightDevice);
            }
        }

        // When initLoader reconnects, onCreateLoader is not called, so the dialog is brought back
        // here from the saved flag; showPleaseWaitDialog reuses an existing dialog, so only one
        // appears.
        if(savedInstanceState.getBoolean("please_wait_dialog", false)){
            showPleaseWaitDialog();
        }
    }

    private void createStereoPair(final String name, final Device leftDevice, final Device rightDevice) {
        AppLog.log(DEBUG_TAG, "createStereoPair - name: " + name + ", leftDevice: "+ leftDevice.getName() + ", rightDevice: "+ rightDevice.getName());

        // Create and rename use different loader IDs, so the two kinds of request never share a
        // loader in this fragment's LoaderManager.
        final int LOADER_ID = 2016;
        pendingName = name;
        loaderInitialized = true;

        getLoaderManager().initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(DEBUG_TAG, "onCreateLoader called" + " - name: " + name + ", leftDevice: "+ leftDevice.getName() + ", rightDevice: "+ rightDevice.getName());
                // The dialog appears only when a new loader is built; reconnection after
                // recreation relies on the saved flag instead.
                showPleaseWaitDialog();
                return new StereoCreateLoader(getActivity(), name, leftDevice, rightDevice);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                AppLog.debug(DEBUG_TAG, "onLoadFinished called" + " - " + result);
                dismissPleaseWaitDialog();
                // Clearing the flag and destroying the loader lets a later enter press start a
                // fresh request, and keeps a later initLoader with this ID from delivering the old
                // result again.
                loaderInitialized = false;
                getLoaderManager().destroyLoader(LOADER_ID);

                // The success toast uses the application context, and the screen is popped whether
                // creation succeeded or not.
                if (result == true) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Stereo_Pair_Created, Toast.LENGTH_SHORT).show();
                }
                proceedToPreviousScreen();
            }


            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.debug(DEBUG_TAG, "onLoaderReset called");
            }
        });
    }

    private void renameStereoPair(final String name, final Device stereoPairForRename) {
        AppLog.log(DEBUG_TAG, "renameStereoPair - name: " + name + ", stereoPairForRename: " + stereoPairForRename.getName());

        final int LOADER_ID = 2015;
        pendingName = name;
        loaderInitialized = true;

        getLoaderManager().initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(DEBUG_TAG, "onCreateLoader called" + " - name: " + name + ", stereoPairForRename: " + stereoPairForRename.getName());
                showPleaseWaitDialog();
                return new StereoRenameLoader(getActivity(), name, stereoPairForRename);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                AppLog.debug(DEBUG_TAG, "onLoadFinished called");
                dismissPleaseWaitDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(LOADER_ID);

                // Renaming shows no result toast and returns to the previous screen whatever the
                // loader reported.
                proceedToPreviousScreen();
            }


            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.debug(DEBUG_TAG, "onLoaderReset called");
           }
        });
    }

    private void showPleaseWaitDialog() {
        // The dialog is built once and reused; each call only shows it again.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so back cannot dismiss it while the loader runs.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first search key press is swallowed and every other key passes through
                    // to the dialog's default handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                        // Don't do anything
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            progressDialog.setMessage(getString(R.string.Please_Wait));
        }
        progressDialog.show();
    }


    private void dismissPleaseWaitDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Always broadcasts a request to pop back to returnFragmentTag, and additionally requests the
     * stereo setup screen when the tag is "SettingsFragment", which is also the value used when
     * the argument is missing; for example, a rename started without a tag sends both broadcasts.
     */
    private void proceedToPreviousScreen() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", returnFragmentTag);
        broadcastManager.sendBroadcast(intent);

        // check if this was the first stereo pair added and proceed to stereo setup
        if ("SettingsFragment".equals(returnFragmentTag)) {
            AppLog.log(DEBUG_TAG, "proceedToPreviousScreen() - launching stereo setup fragment after creating first stereo pair");
            Intent newIntent = new Intent();
            newIntent.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_setup_fragment");
            broadcastManager.sendBroadcast(newIntent);
        }
    }

}
