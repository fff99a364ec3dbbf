/*
 * Walks the user through identifying and naming each device in DeviceManager's rename list, one
 * index at a time. onCreate saves the volume level and sets it to 50, labels the screen for the
 * current device, and starts pairing through pairCurrentDeviceIfNeeded. Pairing is skipped when
 * executeCommand 4000013 returns true for the device; otherwise a PairingPollThread runs behind a
 * progress dialog. That thread talks to pollHandler on the main thread only through the shared
 * flags forceKill and remoteRenameCheckDue. A timeout, or a child result of 4002, moves to the
 * next device through refreshState. Once finalDevice is true, the saved volume is restored and
 * SetupSuccessActivity opens.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

import java.util.List;

public class SetupNameDeviceActivity extends PlayFiAppCompatActivityWithOptions {

    private Context context;
    private ApplicationSingleton appSettings;

    private DeviceManager deviceManager;
    /**
     * Holds only the most recently started poll thread; onDestroy stops that one and drops the
     * reference.
     */
    private SetupNameDeviceActivity.PairingPollThread pollThread;
    private ProgressDialog progressDialog;

    private ImageButton squareButton;
    private Button nameDeviceButton;
    /**
     * True while the squaring layout listener from handleErrorState is attached, so repeated calls
     * from onCreate and each configuration change add at most one listener at a time.
     */
    private boolean layoutListenerAdded;

    /**
     * Holds the volume level read in onCreate before it is set to 50; the success and Home paths
     * write this value back, and it stays 0 when the rename list was empty.
     */
    private int savedSdkState;

    /**
     * Written by the poll thread when a poll times out without pairing, then read and cleared by
     * pollHandler on the main thread; run() also clears it when a new poll starts.
     */
    private boolean forceKill;
    /**
     * True once currentDeviceIndex points at the last entry or past it; while it is false the
     * index is below size - 1, so one more refreshState still lands inside the list.
     */
    private boolean finalDevice;

    private int currentDeviceIndex;
    /**
     * Decides which branch pollHandler takes for the next message: the poll thread sets it once
     * per poll, and the handler clears it after sending command 4000000.
     */
    private boolean remoteRenameCheckDue;
    private List<Device> devicesToRename;

    private TextView explainText;

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupNameDeviceActivity - ";

    /**
     * Handles messages sent by the pairing poll thread on the main thread.
     */
    final Handler pollHandler = new Handler(Looper.getMainLooper()) {
        // Poll messages carry no data, so the branch is chosen from the shared flags alone; run()
        // therefore writes each flag before calling sendMessage.
        @Override
        public void handleMessage(Message msg) {

            // If we are waiting for Remote Renaming to resolve
            if (remoteRenameCheckDue) {
                if (devicesToRename != null) {
                    int numberOfDevices = devicesToRename.size();
                    // Keeps get(currentDeviceIndex) in range in case the index has already been
                    // advanced past the end of the list.
                    if (currentDeviceIndex < numberOfDevices) {
                        controllerSdk.executeCommand(
                                4000000,
                                "de23hn2207d99r74hkp169a3fyz035h633t65o94",
                                devicesToRename.get(currentDeviceIndex));
                        // Cleared so that the next message, the paired or timeout signal, goes to
                        // the pairing branch below.
                        remoteRenameCheckDue = false;
                    }
                }
            }
            // else check pairing
            else {
                if (forceKill) {
                    AppLog.verbose(logTag, logPrefix + "mbForceKill!");
                    forceKill = false;
                    // hide() keeps the dialog object alive so startPolling can show it again for
                    // the next device; only onDestroy dismisses it.
                    progressDialog.hide();
                    // Move on to next
                    if (!finalDevice) {
                        refreshState();
                        pairCurrentDeviceIfNeeded();
                    }
                    showDeviceNotFoundDialog();
                } else if (controllerSdk.isPaired()) {
                    AppLog.verbose(logTag, logPrefix + "isPaired(), hiding Dialog!");
                    progressDialog.hide();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");

        try {
            // A NullPointerException from the superclass onCreate is logged and swallowed, so the
            // screen still builds its layout and state.
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            AppLog.error(logTag, logPrefix + e.getMessage());
        }
        
        //set main layout
        setContentView(R.layout.setup_activity_identify_name_device);

        // Only configures the action bar: the home icon is hidden and the up arrow and home button
        // are enabled.
        handleInternetLost();

        context = this;

        appSettings = ApplicationSingleton.getInstance();
        deviceManager = DeviceManager.getInstance();

        explainText = (TextView) findViewById(R.id.text1);
        nameDeviceButton = (Button) findViewById(R.id.button1);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getText(R.string.Please_Wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        currentDeviceIndex = 0;
        // Index 0 is the first device to name; only refreshState advances it.
        devicesToRename = deviceManager.getDevicesToRename();

        finalDevice = false;

        forceKill = false;

        remoteRenameCheckDue = false;

        // On this path no pairing starts, savedSdkState keeps its default of 0 and finalDevice
        // stays false, so the dialog's OK closes the screen.
        if (devicesToRename == null || devicesToRename.size() <= 0) {
            AppLog.error(logTag, logPrefix + "devices to rename was NULL or 0!!!");

            // no devices to pair and name
            showDeviceNotFoundDialog();
        } else {
            int devicesToRenameCount = devicesToRename.size();
            // A one-element list is final from the start: size 1 gives finalDevice true, so a 4002
            // result or the dialog's OK goes straight to the success screen.
            finalDevice = devicesToRenameCount == 1;
            Device currentDevice = devicesToRename.get(currentDeviceIndex);
            AppLog.debug(logTag, logPrefix + "mCurrentNamingDevice: " + currentDeviceIndex +
                    ", mNumberOfDevices: " + devicesToRenameCount + ", mCurrentDevice: " +
                    currentDevice.getId() + ", mFinalDevice: " + finalDevice);

            // make sure rotation is OK
            handleErrorState();

            // make sure RIB button is not available to user
            savedSdkState = controllerSdk.getVolumeLevel();
            // The current level is saved first, so the completion and Home paths can put it back
            // after setup.
            controllerSdk.setGlobalVolume(50);

            // update dynamic labels
            updateLabels(currentDeviceIndex);

            // pair current device if required
            pairCurrentDeviceIfNeeded();
        }
    }

    /**
     * Does nothing when there is no support action bar; otherwise it hides the home icon and shows
     * the up arrow.
     */
    private void handleInternetLost() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Result 4001 from a child screen is passed up unchanged, and this screen closes.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        } else if (resultCode == 4002) {
            // complete single device rename
            setResult(4002);

            // do we have another to do?
            if (finalDevice) {
                // reset sdk mode
                controllerSdk.setGlobalVolume(savedSdkState);

                // show success activity
                Intent setupSuccessIntent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                // The success screen's result also comes back here with request code 0, where a
                // 4001 closes this screen as well.
                startActivityForResult(setupSuccessIntent, 0);
            } else {
                // finalDevice is false here, so the index is below size - 1 and refreshState moves
                // to a valid device before pairCurrentDeviceIfNeeded reads it; with 3 devices, for
                // example, index 0 becomes 1.
                refreshState();
                pairCurrentDeviceIfNeeded();
            }
        }
    }

    @Override
    public void onStart() {
        AppLog.debug(logTag, logPrefix + "onStart()");

        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.debug(logTag, logPrefix + "onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);

        // Re-runs the square-button sizing after rotation; layoutListenerAdded stops it from
        // adding a second listener while the first is still waiting for a square layout.
        handleErrorState();
    }

    @Override
    protected void onStop() {
        AppLog.debug(logTag, logPrefix + "onDestroy()");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, logPrefix + "onDestroy()");

        super.onDestroy();

        // Dismissing rather than hiding releases the dialog's window together with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (pollThread != null) {
            // stopPolling only clears the running flag, so the thread ends after its current
            // one-second sleep and that last pass can still post a message.
            pollThread.stopPolling();
            pollThread = null;
        }
    }

    @Override
    public void onBackPressed() {
        // make an alert to let the user know that they are stopping the setup process
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The back key never closes this screen directly; it only opens this confirmation, and
        // only its Home button leaves setup.
        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Stop_PlayFi_Setup);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is swallowed; repeated presses and every other
                // key return false and get default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Consume the event
                } else {
                    return false; // Propagate the event
                }
            }
        });
        builder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Home stops setup in DeviceManager, restores the saved volume, and requests the
                // main menu with the ResetToMainMenu flag before this screen closes.
                deviceManager.stopSetup();

                // reset sdk mode
                controllerSdk.setGlobalVolume(savedSdkState);

                // navigate back home
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
                navigateToMainMenu(bundle);

                // call finish
                finish();
            }
        });

        // The cancel-labelled button has no listener, so it only closes the dialog and setup
        // carries on.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Forces squareButton to equal width and height. When called from onCreate the view has not
     * been laid out yet, so the logged size is 0 by 0, and the real sizing happens in the layout
     * listener.
     */
    private void handleErrorState() {
        if (squareButton == null)
            squareButton = (ImageButton) findViewById(R.id.button2);

        int orientation = getResources().getConfiguration().orientation;
        int height = squareButton.getHeight();
        int width = squareButton.getWidth();
        AppLog.verbose(logTag, logPrefix + " orientation: " + orientation + ", height: " + height + ", width: " + width);

        ViewTreeObserver vto = squareButton.getViewTreeObserver();

        // Only one listener may be pending; the listener itself clears this flag once the button
        // is square.
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;

            // In portrait the params go back to wrap_content once, before the listener is added.
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                // make layout params wrap_content
                ViewGroup.LayoutParams layoutParams = squareButton.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                squareButton.setLayoutParams(layoutParams);
            }

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // getWidth and getHeight give the size from the layout pass just done, not any
                    // params set since.
                    int height = squareButton.getHeight();
                    int width = squareButton.getWidth();
                    AppLog.verbose(logTag, logPrefix + "height: " + height + ", width: " + width);

                    // Height is kept and width follows it. For example, a 300 by 200 button gets
                    // 200 by 200 params, which triggers another layout pass; on that pass width
                    // equals height, and the listener removes itself.
                    if (width != height) {
                        // change layout params to be a square
                        ViewGroup.LayoutParams layoutParams = squareButton.getLayoutParams();
                        layoutParams.height = height;
                        layoutParams.width = height;
                        squareButton.setLayoutParams(layoutParams);
                    }
                    // we have a square!
                    else {
                        //done, remove listener
                        layoutListenerAdded = false;
                        // Because the flag was cleared just above, the next handleErrorState call,
                        // such as after rotation, can attach a fresh listener.
                        squareButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Moves to the next device. Past the end, finalDevice is set and the not-found dialog shown.
     * Landing on the last index, such as index 2 of 3, also sets finalDevice. onCreate sets it
     * true for a one-element list.
     */
    private void refreshState() {
        currentDeviceIndex++;

        if (currentDeviceIndex >= devicesToRename.size()) {
            AppLog.error(logTag,
                    logPrefix + "mCurrentNamingDevice(" + currentDeviceIndex +") was greater than mListOfDevicesToRename.size(): " + devicesToRename.size());
            // Past the end there is no device to label, so the labels keep the previous number;
            // because finalDevice is now true, the not-found dialog's OK opens the success screen.
            finalDevice = true;
            showDeviceNotFoundDialog();
        }

        else {
            Device currentDevice = devicesToRename.get(currentDeviceIndex);

            AppLog.debug(logTag, logPrefix + "mCurrentNamingDevice: " + currentDeviceIndex + ", mNumberOfDevices: " + devicesToRename.size() + ", mCurrentDevice: " + currentDevice.getId() + ", mFinalDevice: " + finalDevice);

            if (currentDeviceIndex == devicesToRename.size() - 1) {
                finalDevice = true;
            }

            updateLabels(currentDeviceIndex);
        }
    }

    private void updateLabels(int currentDeviceIndex) {
        // zeroIndexedNumber holds the index plus one, so index 0 appears as #1 in the title, the
        // explanation text and the button.
        int zeroIndexedNumber = currentDeviceIndex+1;

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getResources().getText(R.string.Identify_And_Name_Device) + " #" + (zeroIndexedNumber));
        }
        explainText.setText(getResources().getText(R.string.Audio_Cue_Explain_1) + " #" + (zeroIndexedNumber) + ". " + getResources().getText(R.string.Audio_Cue_Explain_2));
        nameDeviceButton.setText(getResources().getText(R.string.Name_Device) + " #" + (zeroIndexedNumber));
    }

    /**
     * The Object returned by executeCommand is unboxed to a boolean. When it is true, no poll
     * thread or progress dialog starts for this device, so pollHandler receives nothing until a
     * later device is paired.
     */
    private void pairCurrentDeviceIfNeeded() {
        // access correct object
        Device currentDevice = devicesToRename.get(currentDeviceIndex);

        // test to see if remote rename is supported
        boolean bRemoteRenameSupported = (Boolean) controllerSdk.executeCommand(
                4000013,
                "de23hn2207d99r74hkp169a3fyz035h633t65o94",
                currentDevice);

        AppLog.debug(logTag, logPrefix + "device: " + currentDevice.getId() + " - bRemoteRenameSupported: " + bRemoteRenameSupported);

        if (bRemoteRenameSupported) {
            AppLog.debug(logTag, logPrefix + "device: " + currentDevice.getId() + " - remote rename, so no pairing!");
        }

        else {
            AppLog.debug(logTag, logPrefix + "device: " + currentDevice.getId() + " - about to pair for rename!");

            resetPairing();
        }
    }

    private void resetPairing() {
        // The zone and PlayFi resets run only when the controller already reports pairing; polling
        // starts in both cases.
        if (controllerSdk.isPaired()) {
            controllerSdk.resetZone();
            controllerSdk.resetPlayFi();
        }

        startPolling();
    }

    private void startPolling() {
        // Once the activity is finishing, no thread starts and the dialog is not shown on a
        // closing window.
        if (!isFinishing()) {
            // A new thread is built on each call because a Java Thread can be started only once;
            // the field then refers to the newest one.
            pollThread = new SetupNameDeviceActivity.PairingPollThread(pollHandler);
            pollThread.start();

            progressDialog.show();
        }
    }

    /**
     * Polls controllerSdk.isPaired() once a second and posts empty messages to the given handler,
     * setting the outer flags before each post so that handleMessage can tell a timeout or a
     * remote-rename check from a pairing.
     */
    private class PairingPollThread extends Thread {
        /**
         * 1 while polling. It is volatile because stopPolling writes it from the main thread while
         * run() reads it on this thread.
         */
        volatile int running;
        int timeout;
        int mCountdown;
        Handler handler;

        PairingPollThread(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
        	// Counters restart at zero on every run, and forceKill is cleared so that a timeout
        	// from the previous device does not carry over.
        	running = 1;
        	timeout = 0;
            mCountdown = 0;
            forceKill = false;

            //loop until polling is stopped
            while (running == 1) {
                // check for pairing status every 1 second
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the pass still goes on to its checks and
                    // counters.
                    AppLog.error(logTag, logPrefix + "Thread Interrupted");
                }
                
                // look to see if we are fully paired
                if (controllerSdk.isPaired()) {
                	AppLog.verbose(logTag, logPrefix + "mSdk.isPaired() was true! Sending message to handler...");
                    Message msg = handler.obtainMessage();
                    handler.sendMessage(msg);
                    
                	// The thread stops itself after the paired message, so each poll ends with at
                	// most one paired or timeout message.
                	stopPolling();
                }
                
                // if we have pair countdown of specified time? Set mbForceKill to true, and stop checking
                else if (timeout > 15) {
                    AppLog.verbose(logTag, logPrefix + "mTimeout > " + 15 +"! Setting mbForceKill to TRUE");
                    // The resets run and forceKill is set before sending, so the handler sees
                    // forceKill true when this message arrives.
                    controllerSdk.resetZone();
                    controllerSdk.resetPlayFi();
                    forceKill = true;

                    Message msg = handler.obtainMessage();
                    handler.sendMessage(msg);

                    stopPolling();
                }
                // else increase timeout
                else {
                    // Timing without pairing: passes 1 to 5 raise mCountdown to 5; pass 6 sends
                    // the remote-rename check and sets timeout to 1; passes 7 to 21 raise timeout
                    // to 16; and pass 22 finds 16 > 15, so the timeout fires after about 22
                    // seconds.
                    if (mCountdown >= 5) {
                        // force remote rename check once, when the timeout starts counting
                        if (timeout == 0) {
                            // timeout is 0 only on the first pass after mCountdown reaches 5, so
                            // this check goes out once per poll.
                            remoteRenameCheckDue = true;

                            Message msg = handler.obtainMessage();
                            handler.sendMessage(msg);
                        }

                        timeout++;
                    } else {
                        mCountdown++;
                    }

                    AppLog.verbose(logTag, logPrefix + "Going to check if paired...");
                }
            }
            
        }
        
        /**
         * Only clears the flag; the loop finishes its current pass, including any send, before it
         * exits.
         */
        public void stopPolling() {
            running = 0;
        }
    }

    // dialog telling the user that device could not be found
    private void showDeviceNotFoundDialog() {
        // Not cancelable, so the user must press OK. OK moves on when finalDevice is true and
        // closes the screen when there are no devices; otherwise the next device is already in
        // progress and the dialog just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Could_Not_Find_Device);
        builder.setMessage(R.string.Trying_Next_Device);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if we are done with devices, move on
                if (finalDevice) {
                    // call complete
                    controllerSdk.setGlobalVolume(savedSdkState);

                    // show success activity
                    Intent setupSuccessIntent = new Intent(getApplicationContext(), SetupSuccessActivity.class);
                    startActivityForResult(setupSuccessIntent, 0);
                } else if (devicesToRename == null || devicesToRename.size() <= 0) {
                    finish();
                }
            }
        });

        // Showing is skipped while the activity finishes, and then the OK action never runs.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Calls negotiateAudioCue with 50 on a background thread and only logs the outcome on the main
     * thread; a null device or a DeviceException gives false.
     */
    private class AudioCueTask extends AsyncTask<Device,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Device... params) {
            return playAudioCue(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            logAudioCueResult(aBoolean);
        }

        protected Boolean playAudioCue(Device... params) {
            // this will point to the first object we pass in, which should be the target device
            Device deviceToPlayCue = params[0];
            if (deviceToPlayCue != null) {
                AppLog.debug(logTag, "AudioCueTask entered with " + deviceToPlayCue.getName());
                try {
                    return controllerSdk.negotiateAudioCue(deviceToPlayCue, 50);
                } catch (Device.DeviceException dEx) {
                    return false;
                }
            }
            return false;
        }

        protected void logAudioCueResult(Boolean success) {
            AppLog.debug(logTag, "AudioCueTask - onPostExecute: " + success);
        }
    }

    /**
     * A device for which command 4000013 returns true gets its cue through AudioCueTask off the
     * main thread; any other device gets command 4000002, sent directly from this click handler.
     */
    public void audioCueButtonClicked(View v) {
        AppLog.verbose(logTag, logPrefix + "audioCueButtonClicked()");

        // The device at currentDeviceIndex is the one whose number the labels show, so the cue
        // targets the device numbered on screen.
        Device deviceToRename = devicesToRename.get(currentDeviceIndex);
        boolean bRemoteRenameSupported =
                (Boolean) controllerSdk.executeCommand(4000013, "de23hn2207d99r74hkp169a3fyz035h633t65o94", deviceToRename);
        AppLog.debug(logTag, logPrefix + "audioCueButtonClicked() - device: " + deviceToRename.getId() + ", bRemoteRenameSupported: " + bRemoteRenameSupported);
        if (bRemoteRenameSupported) {
            // start an AsyncTask to play the audio cue
            new AudioCueTask().execute(deviceToRename);
        } else {
            controllerSdk.executeCommand(4000002, "de23hn2207d99r74hkp169a3fyz035h633t65o94", deviceToRename);
        }
    }

    public void nameDeviceButtonClicked(View v) {
        AppLog.verbose(logTag, logPrefix + " nameDeviceButtonClicked()");

        // The setup-completed flag is cleared before the naming screen opens. Its result comes
        // back to onActivityResult with request code 0.
        appSettings.setSetupCompleted(false);

        // Name Device
        Intent chooseNameIntent = new Intent(getApplicationContext(),
                SetupChooseNameActivity.class);

        // The naming screen receives the current device's id and a false
        // renameSpeakersFromVolumePage flag.
        chooseNameIntent.putExtra("renameSpeakersFromVolumePage", false);
        chooseNameIntent.putExtra("theIDOfTheDeviceToRename", devicesToRename.get(currentDeviceIndex).getId());

        startActivityForResult(chooseNameIntent, 0);
    }
}
