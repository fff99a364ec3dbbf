package com.solrovia.playfi.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

/**
 * Shown after a successful setup using WPS
 */
public class SetupWpsConnectionSuccessActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupWpsConnectionSuccessActivity - ";

    private ApplicationSingleton setupStateManager;
    private DeviceManager deviceManager;

    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");

        try {
            super.onCreate(savedInstanceState);
        }
        catch (NullPointerException ne) {
            AppLog.error(logTag, logPrefix + ne.getMessage());
        }
        setContentView(R.layout.setup_activity_wps_connection_success);

        handleInternetLost();

        setupStateManager = ApplicationSingleton.getInstance();
        deviceManager = DeviceManager.getInstance();

        nextButton = (Button) findViewById(R.id.button1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setup is marked completed before the device list is checked, so the flag is set
                // even when the list turns out empty. The naming screen reads it to go on to the
                // success screen, whose 4001 ends the setup, as on the Wi-Fi path.
                setupStateManager.setSetupCompleted(true);

                // With no completed device, only an error is logged and the user stays on this
                // screen. With several, the first one is the one offered for renaming.
                if (deviceManager.getSetupCompletedDevices().size() > 0) {
                    // Navigate user to Setup Choose Name/Friendly Name activity...
                    Intent i = new Intent(v.getContext(), SetupChooseNameActivity.class);
                    // False here, with the ID of the first completed device, opens the naming
                    // screen for that one device.
                    i.putExtra("renameSpeakersFromVolumePage", false);
                    i.putExtra("theIDOfTheDeviceToRename",
                            deviceManager.getSetupCompletedDevices().get(0).getId());
                    startActivityForResult(i, 0);
                }
                else {
                    AppLog.error(logTag, logPrefix + "ERROR! Problem with List of Devices Completed Setup!");
                }
            }
        });
    }

    /**
     * Returns true without inflating any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Return true to display menu
        return true;
    }

    /**
     * Configures the action bar's home and up buttons.
     */
    private void handleInternetLost() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // A 4001 result is passed back up and this screen finishes. Every WPS screen does the
        // same, so one 4001 from the naming screen unwinds Success, Router and PlayFi in turn.
        if (resultCode == 4001) {

            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
