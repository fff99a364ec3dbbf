/*
 * Takes a new device name typed by the user and applies it by one of two paths chosen per device.
 * onCreate finds the target Device by matching the incoming ID against each device's first or
 * second composite ID. It then unboxes a controller executeCommand result into useLocalRename.
 * When that is true, renameRemote runs a RenameDeviceLoader. Otherwise the name is sent with
 * another controller command and, unless opened from the volume page, RenameCheckLoader polls for
 * up to ten seconds until a device at the same IP address reports the new name. A failure opens a
 * dialog; success returns result 4002 or opens the success screen after a completed setup.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.speaker.ui.rename2.RenameDeviceLoader;
import com.polk.playfi.R;

import java.util.List;

/**
 *
 * Activity for allowing the user to enter a name for a device during setup.
 *
 *
 */
public class SetupCustomNameActivity extends PlayFiAppCompatActivityWithOptions implements LoaderManager.LoaderCallbacks<Boolean> {

    /*
    The Device being renamed, used by both rename paths.
     */
    private Device targetDevice;
    
    /**
     * Static so that RenameCheckLoader, a static nested class, can read it in its constructor to
     * look up the device address. It keeps its value until a later onCreate with extras overwrites
     * it.
     */
    private static String deviceIdToRename;

    /**
     * Shown while RenameCheckLoader (loader id 123) runs, and dismissed in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Built lazily by showRenameProgress and set back to null in hideRenameProgress, so each
     * remote rename gets a new dialog.
     */
    private ProgressDialog renameProgress;

    private ApplicationSingleton appState;

    /**
     * When true, the controller-command path returns 4002 right after sending the name, without
     * waiting for confirmation.
     */
    private boolean renameFromVolume;
    
    /*
    Boolean variable that will determine how the device is renamed. When false, the name is sent
    through the controller and a loader then polls until the device reports the new name.
     */
    private boolean useLocalRename;

    /**
     * Read by onCreateLoader for loader 123, so it must be set before initLoader is called.
     */
    private String pendingName;

    private String requestedName;

    private boolean renameInProgress;


    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        // Only loader 123 reports here; loader 2022 has its own callbacks in renameRemote.
        onRenameResult(loader, success);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.info("SetupCustomNameActivity", "onCreate()");

        try {
            // A NullPointerException from the base onCreate is only logged and setup of the screen
            // continues.
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            AppLog.error("SetupCustomNameActivity", e.getMessage());
        }

        setContentView(R.layout.generic_fragment_edittext_button);

        handleErrorState();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            renameFromVolume = extras.getBoolean("renameSpeakersFromVolumePage");
            deviceIdToRename = extras.getString("theIDOfTheDeviceToRename");
            List<Device> playFiDevices = controllerSdk.getDevices();
            if(playFiDevices != null) {
                // A device matches when its first composite ID, or else its second, equals
                // deviceIdToRename. The loop stops at the first match, and targetDevice stays null
                // if nothing matches.
                for(int i = 0; i < playFiDevices.size(); i++) {
                    List<String> productDeviceIds = playFiDevices.get(i).getCompositeIds();
                    if(productDeviceIds.size() > 0) {
                        if(productDeviceIds.get(0).contentEquals(deviceIdToRename)) {
                            targetDevice = playFiDevices.get(i);
                            break;
                        }
                    }
                    if(productDeviceIds.size() > 1) {
                        if(productDeviceIds.get(1).contentEquals(deviceIdToRename)) {
                            targetDevice = playFiDevices.get(i);
                            break;
                        }
                    }
                }
            }
        } else {
            renameFromVolume = false;
        }

        appState = ApplicationSingleton.getInstance();

        // The controller's answer for this device, unboxed to boolean, chooses which rename path
        // submitName takes.
        useLocalRename = (boolean)controllerSdk.executeCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", targetDevice);

        final EditText editText = (EditText) findViewById(R.id.edittext);
        assert editText != null;

        editText.setHint(R.string.Enter_Name);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        // The controller's name input filters are installed on the field.
        editText.setFilters(controllerSdk.getNameInputFilters());
        // This second call replaces the earlier input type and adds the no-suggestions flag.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String customName = editText.getText().toString();

                    // The name is submitted only when StringUtils.isNotBlank accepts it. Enter is consumed either
                    // way.
                    if (StringUtils.isNotBlank(customName)) {
                        submitName(customName);
                    }
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard visible whenever the field gains focus, which
                // requestFocus below triggers immediately.
                if (hasFocus)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        editText.requestFocus();     // open soft keyboard on enter

        Button button1 = (Button) findViewById(R.id.button1);
        assert button1 != null;

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String customName = editText.getText().toString();
                // Same rule as the Enter key: blank or whitespace-only input is ignored.
                if (StringUtils.isNotBlank(customName)) {
                    submitName(customName);
                }
            }
        });

        // create the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getResources().getText(R.string.Please_Wait));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the wait ends only through onRenameResult or onDestroy.
        progressDialog.setCancelable(false);

        // After recreation, a still-started loader 123 is reattached so its result reaches this
        // new instance, and the wait dialog is shown again.
        if(savedInstanceState != null) {
            Loader renameLoader = getSupportLoaderManager().getLoader(123);
            if(renameLoader != null && renameLoader.isStarted()) {
                getSupportLoaderManager().initLoader(123, null, this);
                progressDialog.show();
            }
        }
    }

    /**
     * Configures the action bar to show the up arrow without the app icon; does nothing if there
     * is no action bar.
     */
    private void handleErrorState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("SetupCustomNameActivity", "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 4001 and 4002 from a started activity, such as the success screen, are
        // passed to this activity's caller, and this screen closes. Other codes are ignored.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        } else if (resultCode == 4002) {
            setResult(4002);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.info("SetupCustomNameActivity", "onDestroy()");
        super.onDestroy();
        // Dismissed so the wait dialog does not stay attached after the activity is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * When useLocalRename is true, the name goes through renameRemote. Otherwise it is stored in
     * pendingName and sent by controller command first; from the volume page the screen then
     * returns 4002 at once, and in setup it waits on loader 123.
     */
    private void submitName(String name) {
        if(useLocalRename) {
            renameRemote(name, targetDevice);
        } else {
            pendingName = name;
            controllerSdk.executeCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", targetDevice, name, deviceIdToRename);
            if (!renameFromVolume) {
                getSupportLoaderManager().initLoader(123, null, this);
                progressDialog.show();
            } else {
                setResult(4002);
                finish();
            }
        }
    }

    /**
     * Non-cancelable, so OK is the only way out. After a completed setup, OK still goes on to the
     * success screen.
     */
    private void refreshState() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);   // not cancellable
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Name_Change_Failed);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same routing as the non-volume branch of finishAfterRename, so a failed name
                // during completed setup still reaches the success screen.
                if (appState.isSetupCompleted()) {
                    Intent intent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    setResult(4002);
                    finish();
                }
            }
        });
        builder.show();
    }

    /**
     * From the volume page it always returns 4002. In setup, a completed setup opens the success
     * screen for a result, whose 4001 or 4002 is passed on by onActivityResult; otherwise it
     * returns 4002.
     */
    private void finishAfterRename() {
        if (renameFromVolume) {
            setResult(4002);
            finish();
        } else {
            if (appState.isSetupCompleted()) {
                Intent intent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                startActivityForResult(intent, 0);
            } else {
                setResult(4002);
                finish();
            }
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Only loader 123 is created here. It checks for pendingName using the controller's device
        // list.
        return new RenameCheckLoader(this, pendingName, controllerSdk);
    }

    /**
     * true hides the wait dialog and routes through finishAfterRename; false opens the failure
     * dialog from refreshState.
     */
    public void onRenameResult(Loader loader, Boolean success) {
        if(success) {
            progressDialog.hide();
            finishAfterRename();
        } else {
            refreshState();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    private void renameRemote(final String name, final Device device) {
        AppLog.info("SetupCustomNameActivity", "renameDeviceRemote - name: " + name + ", device: " + device.getName());
        requestedName = name;
        renameInProgress = true;
        // Uses loader id 2022 with its own callbacks, kept apart from loader 123. The progress
        // dialog appears from onCreateLoader, so only when a new loader is created.
        getSupportLoaderManager().initLoader(2022, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                AppLog.debug("SetupCustomNameActivity", "onCreateLoader called - name: " + name + ", device: " + device.getName());
                showRenameProgress();
                return new RenameDeviceLoader(SetupCustomNameActivity.this, name, device, SpeakerEnums.ZoneLayout.ZONE_0, true);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                AppLog.debug("SetupCustomNameActivity", "onLoadFinished called");
                hideRenameProgress();
                renameInProgress = false;
                // Destroying the finished loader lets a later renameRemote create a new
                // RenameDeviceLoader for a new name instead of reusing this one.
                getSupportLoaderManager().destroyLoader(2022);
                // Only an explicit Boolean.FALSE counts as failure; any other result, null
                // included, is treated as success.
                if (Boolean.FALSE.equals(data)) {
                    refreshState();
                } else {
                    finishAfterRename();
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {
                AppLog.debug("SetupCustomNameActivity", "onLoaderReset called");
            }
        });
    }

    private void showRenameProgress() {
        if(renameProgress == null) {
            renameProgress = new ProgressDialog(this);
            renameProgress.setIndeterminate(true);
            renameProgress.setCancelable(false);
            renameProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first press of the search key; other keys reach the dialog
                    // normally.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            renameProgress.setMessage(this.getString(R.string.Please_Wait));
        }
        renameProgress.show();
    }

    private void hideRenameProgress() {
        if(renameProgress != null) {
            renameProgress.dismiss();
            renameProgress = null;
        }
    }

    /**
     * Static, so it holds no reference to the activity. The device address is captured once in the
     * constructor from the static deviceIdToRename.
     */
    private static class RenameCheckLoader extends AsyncTaskLoader<Boolean> {

        private final String name;
        private final PlayFiController controller;
        // the speaker's address: its id holds its name, so the renamed speaker is found by address
        private final String address;

        private Boolean result;

        @Override
        public void deliverResult(Boolean data) {
            // The value is cached so onStartLoading can replay it instead of polling again after a
            // restart.
            result = data;
            super.deliverResult(data);
        }

        @Override
        public Boolean loadInBackground() {
            return checkRenamed();
        }

        RenameCheckLoader(Context context, String name, PlayFiController controller) {
            super(context);
            this.name = name;
            this.controller = controller;
            this.address = controller.getIpAddressOfDevice(deviceIdToRename);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Runs the check once and delivers the cached result on later starts.
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        /**
         * Runs up to 10 rounds, each a one-second sleep followed by a scan of the controller's
         * devices. It returns true on the first round where a device whose first composite ID
         * resolves to the captured address reports exactly the new name. For example, if that
         * happens in round 3, it returns after about 3 seconds. A null address never matches, so
         * the result is false after about 10 seconds.
         */
        public Boolean checkRenamed() {
            final int attempts = 10;
            Boolean isRenamed = false;
            List<Device> playFiDevices;
            for (int i = 0; i < attempts; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLog.error("SetupCustomNameActivity", "Thread Interrupted");
                }

                playFiDevices = controller.getDevices();
                if(playFiDevices != null && playFiDevices.size()>0) {
                    // A device at the address of the speaker being renamed is checked.
                    for (Device playFiDevice : playFiDevices) {
                        if(playFiDevice != null && address != null && address.equals(controller.getIpAddressOfDevice(playFiDevice.getFirstCompositeId()))) {
                            if (playFiDevice.getName().contentEquals(name)) {
                                isRenamed = true;
                                break;
                            }
                        }
                    }
                    if (isRenamed) {
                        break;
                    }
                }
            }
            return isRenamed;
        }
    }

}
