/*
 * Shows a seven-row list of preset room names plus a custom-name row, and applies the chosen name
 * to the speaker identified by the launching intent's extras. If a controllerSdk query in onCreate
 * reports remote rename support, a loader performs the rename and its callback picks the next
 * screen. Otherwise a rename command is sent, and in the setup flow a RenameCheckThread polls once
 * per second and posts to RenameResultHandler on the main thread. In the setup flow without remote
 * rename, a PairingCheckThread polls pairing in the same way through PairingStateHandler. The
 * worker threads and the main thread share the forceKill and cancelPending flags, which tell the
 * handler callbacks why a message was sent.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.speaker.ui.rename2.RenameDeviceLoader;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Setup page that displays a list of default device names to choose from and a
 * custom name option.
 */

public class SetupChooseNameActivity extends PlayFiAppCompatActivityWithOptions {

    /**
     * Set to this activity in onCreate; both failure popups build their AlertDialogs from it.
     */
    private Context context;

    /**
     * Application-wide singleton whose isSetupCompleted() decides between the success screen and
     * finishing, and whether back press asks for confirmation.
     */
    private ApplicationSingleton setupManager;

    /**
     * Cached in onCreate and used only to cancel setup from the back-press confirmation's Home
     * button.
     */
    private DeviceManager deviceSetup;

    /**
     * Seven placeholder strings that only fix the adapter's row count; the adapter draws the
     * visible labels from resources by position.
     */
    private ArrayList<String> roomNames;

    /**
     * Created once by setupListView and reused if the list is set up again.
     */
    private RoomNameAdapter roomAdapter;

    /**
     * A handler used to react to pairing state checks.
     */
    private PairingStateHandler pairingHandler;

    /**
     * Boolean used to time out the pairing process when it is taking too long.
     */
    private boolean forceKill;

    /**
     * Set when the pairing check has taken too long and the cancel request should be sent.
     */
    private boolean cancelPending;

    /**
     * Used when renaming a device.
     */
    private String pendingDeviceName;

    /**
     * The address of the speaker being renamed: its id holds its name, so it is found by address.
     */
    private String pendingDeviceAddress;

    /**
     * A handler used to monitor the device rename process.
     */
    private SetupChooseNameActivity.RenameResultHandler renameHandler;

    /**
     * Used during the volume panel rename process.
     */
    private String deviceIdToRename;

    /**
     * Used during the volume panel rename process.
     */
    private boolean renameFromVolume;

    /**
     * Used to track the device to be renamed.
     */
    private Device targetDevice;

    /**
     * Non-cancelable wait dialog shown while a pairing or rename check thread runs; the handler
     * callbacks hide it and onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Built lazily for the remote rename loader and set back to null when hidden, so each rename
     * gets a new dialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * Read once in onCreate; it picks the loader path in applyRoomName and skips the pairing
     * check.
     */
    private boolean remoteRenameSupported;

    /**
     * Raised before the rename loader starts and cleared in onRenameResult.
     */
    private boolean renameInProgress;

    /**
     * The name handed to the most recent remote rename.
     */
    private String renamingName;


    /**
     * The order below matters: targetDevice must be resolved and progressDialog built before the
     * remote-rename query and handleErrorState, which use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("SetupCustomNameActivity", "onCreate()");
        // A NullPointerException from the superclass onCreate is logged and the activity goes on
        // to set its layout.
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            AppLog.error("SetupCustomNameActivity", e.getMessage());
        }

        setContentView(R.layout.generic_activity_list_no_footer);

        // Configures the action bar so the home button acts as up instead of showing the home
        // icon.
        handleInternetLost();

        //init handlers
        pairingHandler = new PairingStateHandler(this);
        // Both handlers are created here on the main thread, so messages from the check threads
        // are handled on it.
        renameHandler = new RenameResultHandler(this);

        //check if renaming from volume panel
        Bundle bundle = getIntent().getExtras();
        // Without extras the activity is in the setup flow: renameFromVolume is false and
        // deviceIdToRename and targetDevice stay null.
        if (bundle != null) {
            renameFromVolume = bundle.getBoolean("renameSpeakersFromVolumePage");
            deviceIdToRename = bundle.getString("theIDOfTheDeviceToRename");

            //get device to rename
            List<Device> devices = controllerSdk.getDevices();
            if (devices != null) {
                // A device matches when the id equals its first or its second composite id; the
                // loop stops at the first match, and with no match targetDevice stays null.
                // Example: ids [A, B] with deviceIdToRename B match on the else branch.
                for (int i = 0; i < devices.size(); i++) {
                    List<String> macs = devices.get(i).getCompositeIds();
                    if (macs.size() > 0 && macs.get(0).contentEquals(deviceIdToRename)) {
                        targetDevice = devices.get(i);
                        break;
                    } else if (macs.size() > 1 && macs.get(1).contentEquals(deviceIdToRename)) {
                        targetDevice = devices.get(i);
                        break;
                    }
                }
            }
        } else {
            renameFromVolume = false;
        }

        //get instance of setupManager
        setupManager = ApplicationSingleton.getInstance();

        //cache local device manager instance
        deviceSetup = DeviceManager.getInstance();

        //set some booleans
        forceKill = false;
        cancelPending = false;

        //set other local vars
        context = this;
        // Being non-cancelable, the dialog cannot be dismissed by the user while a check thread
        // runs; only the handler paths and onDestroy close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getText(R.string.Please_Wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        //init list
        initRoomList();

        //check remote rename support
        Object remoteRenameSupportedResponse = controllerSdk.executeCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", targetDevice);
        // The command's return value is cast straight to Boolean, and the answer stays fixed for
        // the activity's lifetime.
        remoteRenameSupported = (Boolean) remoteRenameSupportedResponse;
        AppLog.debug("SetupCustomNameActivity", "mbRemoteRenameSupported: " + remoteRenameSupported);

        //pairing check if remote rename is not supported
        if (!renameFromVolume && !remoteRenameSupported) {
            // Only the setup flow without remote rename waits for pairing. handleErrorState
            // further requires a completed setup and an unpaired controller.
            handleErrorState();
        }
    }

    /*****************************************************
     * UI
     *****************************************************/

    private void handleInternetLost() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * If a child screen returns either of the two result codes, the same code is passed to this
     * activity's caller and the screen finishes; any other code leaves the list open for another
     * choice.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        AppLog.debug("SetupCustomNameActivity", "onActivityResult called " + result);

        super.onActivityResult(request, result, data);

        if (result == 4001) {
            setResult(4001);
            finish();
        } else if (result == 4002) {
            setResult(4002);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /*****************************************************
     * Lifecycle
     *****************************************************/

    @Override
    protected void onResume() {
        AppLog.debug("SetupCustomNameActivity", "onResume() called");

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only the shared wait dialog is dismissed here; loadingDialog is closed by
        // hideLoadingDialog.
        AppLog.debug("SetupCustomNameActivity", "onDestroy()");
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // After a completed setup, leaving needs confirmation. Home cancels setup, stops
        // and resets pairing, and returns to the main menu with the reset flag.
        if (!renameFromVolume) {
            if (setupManager.isSetupCompleted()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.warning_icon_blue);
                alert.setTitle(R.string.Stop_PlayFi_Setup);

                // The listener consumes only the first press of the Search key by returning true;
                // every other key gets default handling.
                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                    }

                });

                alert.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deviceSetup.cancelSetup();
                        controllerSdk.resetZone();
                        controllerSdk.resetPlayFi();

                        // The flag travels in the bundle to navigateToMainMenu before this screen
                        // finishes.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
                        navigateToMainMenu(bundle);

                        finish();
                    }
                });

                // The positive button is labelled cancel and has no listener, so it only closes
                // the dialog and setup carries on.
                alert.setPositiveButton(android.R.string.cancel, null);
                alert.show();
            } else {
                // Before setup completes, back finishes with no result set.
                finish();
            }
        } else {
            finish();
        }
    }

    /*****************************************************
     * Logic
     *****************************************************/

    private void applyRoomName(String name) {
        // With remote rename the loader path takes over. Otherwise the name and the speaker's
        // address are kept for isRenamed, which matches on both, and the rename command is sent
        // with targetDevice, the name and the id.
        if (remoteRenameSupported) {
            renameDeviceRemote(name, targetDevice);
        } else {
            pendingDeviceName = name;
            pendingDeviceAddress = controllerSdk.getIpAddressOfDevice(deviceIdToRename);

            //execute rename request
            controllerSdk.executeCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", targetDevice, name, deviceIdToRename);

            // In the setup flow the result is polled behind the wait dialog; from the volume page
            // nothing is waited for, and the second result code is returned at once.
            if (!renameFromVolume) {
                //start rename check
                new SetupChooseNameActivity.RenameCheckThread().start();

                //show wait
                progressDialog.show();
            } else {
                setResult(4002);
                finish();
            }
        }
    }

    private void handleErrorState() {
        // The pairing check starts only when setup is completed and the controller is not paired;
        // otherwise nothing runs and no dialog is shown.
        if (setupManager.isSetupCompleted() && !controllerSdk.isPaired()) {
            //we're setting up a device and it's not paired yet. we should try to complete the pairing process somehow
            refreshState();
        }
    }

    private void refreshState() {
        // Each call starts a new thread; the dialog is hidden only by onPairingStateChanged.
        new SetupChooseNameActivity.PairingCheckThread().start();
        progressDialog.show();
    }

    private void initRoomList() {
        // Seven entries match the seven cases, positions 0 to 6, in both RoomNameAdapter.getView
        // and the click listener; changing the count means changing both switches.
        roomNames = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            roomNames.add("Unknown");
        }

        setupListView();
    }


    /*****************************************************
     * Pop-ups
     *****************************************************/

    private void showCouldNotPairPopup() {
        // A finishing activity gets no popup, only a log line.
        if (isFinishing()) {
            AppLog.error("SetupCustomNameActivity", "showCouldNotPairPopup() - isFinishing()");
        } else {
            //setup AlertDialog
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
            // Non-cancelable, so OK is the only way out of the popup.
            alertbox.setCancelable(false);
            alertbox.setIcon(R.drawable.warning_icon_yellow);
            alertbox.setTitle(R.string.Pairing_Failed);

            //set up the OK button and it's eventListener
            alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With setup completed, OK still opens the success screen even though pairing
                    // failed; that screen's result comes back through onActivityResult.
                    if (setupManager.isSetupCompleted()) {
                        //setup successful (even if it wasn't)
                        Intent intent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        setResult(4002);
                        finish();
                    }
                }
            });

            //show the popup
            alertbox.show();
        }
    }

    /**
     * Same shape as the pairing popup; reached when the rename poll times out or the loader
     * reports false.
     */
    private void showNameNotAppliedPopup() {
        if (isFinishing()) {
            AppLog.error("SetupCustomNameActivity", "showNameNotAppliedPopup() - isFinishing()");
        } else {
            //setup AlertDialog
            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
            alertbox.setCancelable(false);
            alertbox.setIcon(R.drawable.warning_icon_yellow);
            alertbox.setTitle(R.string.Name_Change_Failed);

            //set up the OK button and it's eventListener
            alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (setupManager.isSetupCompleted()) {
                        Intent intent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        setResult(4002);
                        finish();
                    }
                }
            });

            //show the popup
            alertbox.show();
        }
    }


    /*****************************************************
     * Pairing and Rename Check
     *****************************************************/

    private void onPairingStateChanged() {
        // The flags are checked in priority order: a pending cancel sends its command and is
        // cleared, a timeout closes the dialog and shows the popup, and otherwise the dialog is
        // hidden only if pairing is now reported. Example: the cancel message arrives about six
        // seconds into the check and the timeout about sixteen seconds after that.
        if (cancelPending) {
            //cancel was pending
            controllerSdk.executeCommand(4000000, "de23hn2207d99r74hkp169a3fyz035h633t65o94", targetDevice);
            // Cleared so later messages from the same thread reach the timeout or paired branches.
            cancelPending = false;
        } else if (forceKill) {
            //we've timed out waiting for pairing
            AppLog.info("SetupCustomNameActivity", "mbForceKill!");
            // Reset before the popup so a later message does not show it a second time.
            forceKill = false;
            progressDialog.hide();
            showCouldNotPairPopup();
        } else {
            boolean paired = controllerSdk.isPaired();
            if (paired) {
                AppLog.info("SetupCustomNameActivity", "isPaired(), hiding Dialog!");
                progressDialog.hide();
            }
        }
    }

    private void proceedToNextScreen() {
        // From the volume page the second result code is returned at once; during setup the
        // success screen opens only if setup is completed, otherwise the same result code is
        // returned.
        if (renameFromVolume) {
            setResult(4002);
            finish();
        } else {
            if (setupManager.isSetupCompleted()) {
                Intent intent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                startActivityForResult(intent, 0);
            } else {
                setResult(4002);
                finish();
            }
        }
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a finished activity alive; the
     * message carries no data, and the activity reads the shared flags instead.
     */
    private static class PairingStateHandler extends Handler {

        private final WeakReference<SetupChooseNameActivity> activityRef;

        private PairingStateHandler(SetupChooseNameActivity activity) {
            activityRef = new WeakReference<SetupChooseNameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupChooseNameActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPairingStateChanged();
            }
        }
    }

    //This will be released when the device reports it is paired or on timeout. Whichever comes first.
    private class PairingCheckThread extends Thread {

        /**
         * running is the loop flag cleared by halt; checkCounter counts the first five unpaired
         * passes and timeoutCounter the passes after them.
         */
        int running, timeoutCounter, checkCounter;

        public PairingCheckThread() {

        }

        /**
         * Each pass sleeps about a second, then checks pairing first. Passes 1 to 5 only raise
         * checkCounter; pass 6 sets cancelPending and posts once, taking timeoutCounter to 1;
         * passes 7 to 21 raise it to 16; pass 22 sees 16 > 15 and times out. So without pairing,
         * the popup comes about 22 seconds after the start.
         */
        public void run() {
            running = 1;
            timeoutCounter = 0;
            checkCounter = 0;

            // Cleared at the start so a timeout left by an earlier check cannot end this one.
            forceKill = false;
            while (running == 1) {
                try {
                    //wait 1 second and retry
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the sleep; the loop carries on.
                    AppLog.error("SetupCustomNameActivity", "Thread Interrupted");
                }

                if (controllerSdk.isPaired()) {//very first check
                    AppLog.info("SetupCustomNameActivity", "mSdk.isPaired() was true! Sending message to handler...");
                    Message msg = pairingHandler.obtainMessage();
                    pairingHandler.sendMessage(msg);
                    // halt with continue ends the loop at the next condition test without touching
                    // the counters.
                    halt();
                    continue;
                } else if (timeoutCounter > 15) {//then check for timeout
                    AppLog.info("SetupCustomNameActivity", "mTimeout > 15! Setting mbForceKill to TRUE");
                    // Both controllerSdk calls run on this worker thread before forceKill is set,
                    // so the handler sees the flag when its message arrives.
                    controllerSdk.resetZone();
                    controllerSdk.resetPlayFi();
                    forceKill = true;
                    Message msg = pairingHandler.obtainMessage();
                    pairingHandler.sendMessage(msg);
                    halt();
                    continue;
                } else if (checkCounter >= 5) {//then check how long we've been trying.
                    //after 5 seconds, begin the "cancel" logic.
                    if (timeoutCounter == 0) {//one-time
                        cancelPending = true;
                        Message msg = pairingHandler.obtainMessage();
                        pairingHandler.sendMessage(msg);
                    }
                    timeoutCounter++;
                } else {
                    checkCounter++;
                }
                AppLog.info("SetupCustomNameActivity", "Going to check if paired...");
            }
        }

        /**
         * Only clears the flag; the thread leaves its loop the next time the while condition is
         * tested.
         */
        public void halt() {
            running = 0;
        }
    }

    /**
     * Like PairingStateHandler, it holds the activity weakly and turns each empty message into a
     * checkRenameResult call on the main thread.
     */
    private static class RenameResultHandler extends Handler {

        private final WeakReference<SetupChooseNameActivity> activityRef;

        private RenameResultHandler(SetupChooseNameActivity activity) {
            activityRef = new WeakReference<SetupChooseNameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupChooseNameActivity activity = activityRef.get();
            if (activity != null) {
                activity.checkRenameResult();
            }
        }
    }

    private void checkRenameResult() {
        // The two tests are independent: a success message finds the new name and moves on, and a
        // message sent with forceKill set shows the failure popup.
        if (isRenamed()) {
            progressDialog.hide();
            proceedToNextScreen();
        }

        if (forceKill) {
            progressDialog.hide();
            showNameNotAppliedPopup();
        }
    }

    /**
     * True once a device at the address of the speaker being renamed reports the pending name.
     */
    private boolean isRenamed() {
        List<Device> devices = controllerSdk.getDevices();
        // With no device list or no stored address the answer is false, so the poll runs until it
        // times out.
        if (devices != null && pendingDeviceAddress != null) {
            for (Device device : devices) {
                // Each device is mapped through its first composite id to an address; a match
                // needs that address and an exact name equal to pendingDeviceName.
                if (pendingDeviceAddress.equals(controllerSdk.getIpAddressOfDevice(device.getFirstCompositeId()))
                        && device.getName().contentEquals(pendingDeviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private class RenameCheckThread extends Thread {

        /**
         * running is the loop flag cleared by halt; attempts counts unsuccessful passes.
         */
        int running, attempts;

        public RenameCheckThread() {

        }

        /**
         * Each pass sleeps, tests isRenamed, then checks attempts before incrementing it. Passes 1
         * to 10 see attempts 0 to 9, and pass 11 sees 10 and times out, so a missing rename fails
         * after about eleven seconds.
         */
        public void run() {
            running = 1;
            // Cleared so a timeout left by a pairing check is not taken by checkRenameResult as a
            // rename failure.
            forceKill = false;
            attempts = 0;

            while (running == 1) {
                try {
                    //wait 1 second and retry
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLog.error("SetupCustomNameActivity", "Thread Interrupted");
                }

                // Compares the name of the speaker being renamed against the name that was
                // requested.
                if (isRenamed()) {
                    Message msg = renameHandler.obtainMessage();
                    renameHandler.sendMessage(msg);
                    halt();
                }

                // The running check keeps a pass that has already found the name from also posting
                // a timeout.
                if (attempts >= 10 && running == 1) {
                    forceKill = true;
                    Message msg = renameHandler.obtainMessage();
                    renameHandler.sendMessage(msg);
                    halt();
                }

                attempts++;
            }
        }

        /**
         * Only clears the flag; the current pass still finishes before the loop ends.
         */
        public void halt() {
            running = 0;
        }
    }

    /*****************************************************
     * ListView
     *****************************************************/

    private class RoomNameAdapter extends ArrayAdapter<String> {

        Context context;
        private int layoutResId;

        View currentView;
        LayoutInflater inflater;

        /**
         * The list only fixes the row count; getView never reads its strings.
         */
        RoomNameAdapter(Context context, int layoutResourceId, ArrayList<String> list) {
            super(context, layoutResourceId, list);

            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given; the inflater is looked up once, on the
            // first row that has to be built.
            currentView = convertView;

            if (currentView == null) {
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                // Inflated with a null parent, so the ListView supplies the row's layout params.
                currentView = inflater.inflate(layoutResId, null);
            }

            TextView text1 = (TextView) currentView.findViewById(R.id.text1);
            TextView text2 = (TextView) currentView.findViewById(R.id.text2);
            // The subtitle is hidden on every row.
            text2.setVisibility(View.GONE);

            ImageView icon = (ImageView) currentView.findViewById(R.id.icon);

            // Rows 0 to 5 are preset rooms with the icon hidden but still taking space, and row 6
            // is the custom name with its icon shown. Every case sets the icon's visibility
            // because a recycled view may come from row 6.
            switch (position) {
                case 0:
                    text1.setText(getResources().getString(R.string.Bathroom));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    text1.setText(getResources().getString(R.string.Bedroom));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    text1.setText(getResources().getString(R.string.Kitchen));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 3:
                    text1.setText(getResources().getString(R.string.Living_Room));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 4:
                    text1.setText(getResources().getString(R.string.Master_Bedroom));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 5:
                    text1.setText(getResources().getString(R.string.Office));
                    icon.setVisibility(View.INVISIBLE);
                    break;

                case 6:
                    text1.setText(getResources().getString(R.string.Custom_Name));
                    icon.setImageResource(R.drawable.additional_settings_icon);
                    icon.setVisibility(View.VISIBLE);
                    break;
            }

            return currentView;
        }
    }

    private void setupListView() {
        // The adapter is built only once; a later call just attaches it and the click listener
        // again.
        if (roomAdapter == null) {
            roomAdapter = new RoomNameAdapter(this, R.layout.generic_list_item_text_subtext_right_icon, roomNames);
        }

        //setup adapter
        ListView theListView = (ListView) findViewById(android.R.id.list);
        assert theListView != null;

        theListView.setAdapter(roomAdapter);

        // Rows 0 to 5 apply a preset name from resources directly; row 6 opens the custom-name
        // screen for a result, which comes back through onActivityResult.
        theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int clickPosition, long id) {
                AppLog.debug("SetupCustomNameActivity", "A list item was clicked.");

                String roomName;
                switch (clickPosition) {
                    case 0:
                        //Bathroom
                        roomName = getResources().getString(R.string.Bathroom);
                        applyRoomName(roomName);
                        break;
                    case 1:
                        //Bedroom
                        roomName = getResources().getString(R.string.Bedroom);
                        applyRoomName(roomName);
                        break;
                    case 2:
                        //Kitchen
                        roomName = getResources().getString(R.string.Kitchen);
                        applyRoomName(roomName);
                        break;
                    case 3:
                        //Living Room
                        roomName = getResources().getString(R.string.Living_Room);
                        applyRoomName(roomName);
                        break;
                    case 4:
                        //Master Bedroom
                        roomName = getResources().getString(R.string.Master_Bedroom);
                        applyRoomName(roomName);
                        break;
                    case 5:
                        //Office
                        roomName = getResources().getString(R.string.Office);
                        applyRoomName(roomName);
                        break;
                    case 6:
                        //Custom Name
                        Intent intent = new Intent(view.getContext(), SetupCustomNameActivity.class);
                        // The volume-page flag is added only when true; the device id goes in for
                        // both flows.
                        if (renameFromVolume) {
                            intent.putExtra("renameSpeakersFromVolumePage", true);
                        }
                        intent.putExtra("theIDOfTheDeviceToRename", deviceIdToRename);
                        startActivityForResult(intent, 0);
                        break;
                }
            }
        });
    }


    /*****************************************************
     * Remote Device Rename
     *****************************************************/

    private void renameDeviceRemote(final String name, final Device device) {
        // device must be non-null here, since its name is logged before the loader starts.
        AppLog.debug("SetupCustomNameActivity", "renameDeviceRemote - name: " + name + ", device: " + device.getName());

        renamingName = name;
        renameInProgress = true;

        // initLoader reuses a loader that already has this id instead of creating one, so
        // onRenameResult destroys loader 2022 to let the next rename build a new loader with its
        // own name.
        getSupportLoaderManager().initLoader(2022, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public android.support.v4.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
                //called on main thread

                AppLog.verbose("SetupCustomNameActivity", "onCreateLoader called - name: " + name + ", device: " + device.getName());

                //show loading dialog
                showLoadingDialog();

                //Hard wired to ZoneLayout 0
                return new RenameDeviceLoader(SetupChooseNameActivity.this, name, device, SpeakerEnums.ZoneLayout.ZONE_0, true);
            }

            // The loader's result is cast to Boolean and handed to onRenameResult on the main
            // thread.
            @Override
            public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
                //called on main thread
                onRenameResult(loader, (Boolean) data);

            }

            // Closes the wait dialog, clears renameInProgress and moves on once the loader has
            // reported, or shows the name-not-applied popup if the rename failed.
            public void onRenameResult(android.support.v4.content.Loader<Boolean> loader, Boolean data) {
                AppLog.verbose("SetupCustomNameActivity", "onLoadFinished called");

                //cancel loading dialogue
                hideLoadingDialog();

                //clear flag
                renameInProgress = false;

                //destroy the loader
                getSupportLoaderManager().destroyLoader(2022);

                //move forward in the flow, unless the rename failed
                if (Boolean.FALSE.equals(data)) {
                    // Only an explicit false counts as failure; a null result moves on just like
                    // true.
                    showNameNotAppliedPopup();
                } else {
                    proceedToNextScreen();
                }
            }

            // Only logs; nothing here holds on to the loader's data.
            @Override
            public void onLoaderReset(android.support.v4.content.Loader loader) {
                AppLog.verbose("SetupCustomNameActivity", "onLoaderReset called");
            }
        });
    }

    private void showLoadingDialog() {
        // The dialog is built on first use with the same Search-key listener as the back-press
        // dialog; after hideLoadingDialog clears it, the next call builds a new one.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }

            });
            loadingDialog.setMessage(getString(R.string.Please_Wait));
        }
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // Does nothing when no loading dialog exists, so it can be called more than once.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
