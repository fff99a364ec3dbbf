package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

/**
 * Shown when a search found no devices. It lets the user search again and moves on once one or
 * more devices appear.
 */
public class SetupNothingFoundToSetupActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupNothingFoundToSetupActivity - ";
    private DeviceManager deviceManager;
    private Button searchButton;
    private View anchorView;
    private ActivityHandler messageHandler;
    private ProgressDialog progressDialog;
    boolean searching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        // An NPE from the superclass is logged and creation continues, so the layout below is
        // still set.
        try { super.onCreate(savedInstanceState); } catch (NullPointerException npe) { AppLog.error(logTag, logPrefix + npe.getMessage()); }

        // Set the view first
        setContentView(R.layout.setup_activity_nothing_found_to_setup);

        handleInternetLost();

        deviceManager = DeviceManager.getInstance();

        // Some builds show a different hint for starting setup mode
        if (getPackageName().startsWith("com.wren")) {
            TextView text = (TextView) findViewById(R.id.text2);
            text.setText(R.string.To_manually_start_Setup_Mode_hold_down_the_setup_button);
        }

        // Created here on the UI thread, so handleErrorState runs on the UI thread even though the
        // search thread sends the message.
        messageHandler = new ActivityHandler(this);
        progressDialog = null;

        searchButton = (Button) findViewById(R.id.button1);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSearch(v);
            }
        });

    }

    /**
     * Configures the action bar: no home icon, with the up button enabled.
     */
    private void handleInternetLost() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Clear all selected devices before leaving setup.
        deviceManager.clearSelectedDevices();
        // The selection is cleared first, so the main menu starts with no devices chosen.
        returnToMainMenu();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // 4001 is passed on to the caller and this screen finishes, so every screen in the setup
        // chain closes in turn.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen alive. A message
     * that arrives after the activity is collected is dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<SetupNothingFoundToSetupActivity> activityRef;

        private ActivityHandler(SetupNothingFoundToSetupActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SetupNothingFoundToSetupActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleErrorState();
            }
        }

    }

    private void startSearch(final View view) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.Search_For_Devices));
            progressDialog.setIndeterminate(true);
            // Back cannot dismiss the dialog; it closes only when the search ends.
            progressDialog.setCancelable(false);

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // A first press of the search key is swallowed so it cannot act while the
                    // dialog is up; all other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
        }
        progressDialog.show();

        searching = true;
        // Starting a background thread which will sleep and, at the end of the process, let the
        // handler know to take us to the next screen.
        new Thread(new Runnable() {

            int elapsed = 0;

            /**
             * Starts executing the active part of the class' code. This method
             * is called when a thread is started that has been created with a
             * class which implements {@code Runnable}.
             */
            // Sleeps one second per iteration for up to five seconds; as soon as the device list has a device in it,
            // we leave the loop and send a message to the handler to move the activity forward to the appropriate screen.
            @Override
            public void run() {

                // The device list is checked after each one-second sleep. A device seen after the
                // first second ends the wait early; otherwise it gives up after five counted
                // sleeps. An interrupted sleep is not counted, so the loop can run longer than
                // five seconds.
                while (elapsed < 5) {
                    try {
                        Thread.sleep(1000);
                        elapsed++;
                    } catch (InterruptedException e) {
                        AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                    }

                    // Here is where we are checking to see if the device manager's list of devices is no longer empty; once that is true,
                    // we can exit the while().
                    if (deviceManager.getDevices().size() > 0) {

                        if (!isFinishing()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        // anchorView must be set before the message is sent, because
                        // handleErrorState takes the context for its Intent from it.
                        anchorView = view;

                        // grab a new message
                        Message msg = messageHandler.obtainMessage();
                        // send the message
                        messageHandler.sendMessage(msg);
                        searching = false;
                        return;
                    }
                }
                // On timeout the handler is still notified, so the device count is checked once
                // more.
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                anchorView = view;

                // grab a new message
                Message msg = messageHandler.obtainMessage();
                // send the message
                messageHandler.sendMessage(msg);

            }
        }).start();

    }

    /**
     * Routes by device count. One device goes to the single device screen and more than one to the
     * multiple device screen. With none, this screen stays up for another search.
     */
    private void handleErrorState() {
        int numDevices = deviceManager.getDevices().size();
        if (numDevices == 1){
            // Remove all the selected devices to avoid messiness
            for (int i = 0; i != 6; ++i) {
                SpeakerEnums.ZoneLayout zoneToCheck = ApplicationSingleton.getInstance().getZoneByIndex(i);
                if (controllerSdk.isPaired(zoneToCheck)) {
                    controllerSdk.resetZone(zoneToCheck);
                }
            }

            controllerSdk.resetZone();

            Intent intent = new Intent(anchorView.getContext(), SetupOneDeviceDetectedActivity.class);
            // FORWARD_RESULT hands the next screen's result to this screen's caller, since this
            // screen finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
        else if (numDevices > 1){
            // Remove all the selected devices to avoid messiness
            for (int i = 0; i != 6; ++i) {
                SpeakerEnums.ZoneLayout zoneToCheck = ApplicationSingleton.getInstance().getZoneByIndex(i);
                if (controllerSdk.isPaired(zoneToCheck)) {
                    controllerSdk.resetZone(zoneToCheck);
                }
            }

            controllerSdk.resetZone();

            Intent intent = new Intent(anchorView.getContext(), SetupMultipleDevicesDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }
}
