/*
 * Shows instructions to choose a 2.4 GHz network, with a device name filled into the text, then
 * opens SetupSelectNetworkActivity for a result. In device-selection mode the name is taken from
 * index 1 of the pending device info; otherwise it comes from the selected device. A 4001 result
 * from later screens is passed up, and this screen closes.
 */
package com.solrovia.playfi.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.polk.playfi.R;

public class SetupSelect2_4GHzNetworkActivity extends PlayFiAppCompatActivityWithOptions {
    final private String logTag = "com.solrovia.playfi";
    final private String logPrefix = "SetupSelect2_4GHzNetworkActivity - ";

    private ApplicationSingleton networkManager;

    private TextView instructionText;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException npe) {
            AppLog.error(logTag, logPrefix + npe.getMessage());
        }

        setContentView(R.layout.setup_activity_select_2_4ghz_network);

        // Shows the up arrow without the home icon. getSupportActionBar is not null-checked, so
        // the theme must provide an action bar.
        handleInternetLost();

        networkManager = ApplicationSingleton.getInstance();

        String deviceName;
        if (networkManager.isDeviceSelectionMode()) {
            // Reads index 1 of the pending-device info list, so the list must hold at least two
            // entries in this mode.
            deviceName = networkManager.getPendingDeviceInfo().get(1);
        } else {
            deviceName = networkManager.getSelectedDevice().getName();
        }

        instructionText = (TextView) findViewById(R.id.text1);

        // The same device name fills both of the first two format arguments of the instruction
        // string.
        String text = String.format(getString(R.string.Select_2_4GHz_Network_Verbose), deviceName, deviceName);

        instructionText.setText(text);

        nextButton = (Button) findViewById(R.id.button1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SetupSelectNetworkActivity.class);
                // Started for a result so that a 4001 from the network screens unwinds through
                // this one.
                startActivityForResult(intent, 0);
            }
        });
    }

    private void handleInternetLost() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A 4001 result is passed to this screen's caller before it finishes, which continues the
        // chain of closing setup screens.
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
