/*
 * Waits for the device that joined through WPS to appear and then opens the matching result
 * screen. Tapping the button shows a progress dialog and starts a background thread that checks
 * DeviceManager's list of setup-completed devices once a second. As soon as that list holds
 * exactly one device, the thread sets wpsSucceeded and calls handleInternetLost, which opens the
 * success or the fail activity based on that flag. After ten checks without a match, the flag is
 * cleared and the fail screen opens. A 4001 result from either screen is passed up, and this
 * screen finishes.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

/**
 * Shown after SetupWpsPlayFiActivity; searches for the device joined through WPS.
 */
public class SetupWpsRouterActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupWpsRouterActivity - ";

    private Button searchButton;
    private DeviceManager deviceManager;
    /**
     * Set by the polling thread just before it calls handleInternetLost, so each search's outcome
     * decides which screen opens.
     */
    private boolean wpsSucceeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");

        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException ne) {
            AppLog.error(logTag, logPrefix + ne.getMessage());
        }
        setContentView(R.layout.setup_activity_wps_router);

        // handleErrorState only sets up the action bar; the public handleInternetLost is a
        // different method that navigates away.
        handleErrorState();

        deviceManager = DeviceManager.getInstance();

        searchButton = (Button) findViewById(R.id.button1);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshState();
            }
        });
    }

    /**
     * Configures the action bar's home and up buttons.
     */
    private void handleErrorState() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only 4001 ends this screen; returning from the fail screen any other way leaves the
        // search button available for another try.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void refreshState() {

        // The dialog is indeterminate and cannot be cancelled, so it stays up until the thread
        // dismisses it on either exit path.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.Search_For_Devices), true, false);

        // Poll once a second, up to 10 times, until exactly one device has been found.
        final Thread thread = new Thread(new Runnable() {
            // Kept inside the Runnable and reset when run starts.
            int attemptCount = 0;

            @Override
            public void run() {
                attemptCount = 0;
                // The check comes after each sleep, so the earliest success comes after about 1 s
                // and the timeout after about 10 s. An interrupted sleep skips the increment, so
                // that pass does not count toward the ten.
                while (attemptCount < 10) {
                    try {
                        Thread.sleep(1000);
                        AppLog.debug(logTag, logPrefix + "searchSpeakers, slept for " + attemptCount);
                        attemptCount++;
                    } catch (InterruptedException e) {
                        AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                    }
                    // Needs exactly one device. With zero devices polling goes on, and with two or
                    // more it runs out all ten checks and ends on the fail screen.
                    if (deviceManager.getSetupCompletedDevices().size() == 1) {
                        progressDialog.dismiss();
                        wpsSucceeded = true;
                        handleInternetLost();
                        return;
                    }
                }

                progressDialog.dismiss();
                AppLog.debug(logTag, logPrefix + "dismiss after 10 iterations");
                wpsSucceeded = false;
                handleInternetLost();
            }
        });
        thread.start();
    }

    /**
     * Opens the success screen if a device was found, otherwise the failure screen.
     */
    public void handleInternetLost() {
        // Both targets use request code 0, and onActivityResult handles their results the same
        // way.
        Intent i;
        if (wpsSucceeded) {
            i = new Intent(getApplicationContext(), SetupWpsConnectionSuccessActivity.class);
            startActivityForResult(i, 0);
        } else {
            i = new Intent(getApplicationContext(), SetupWpsConnectionFailActivity.class);
            startActivityForResult(i, 0);
        }
    }
}
