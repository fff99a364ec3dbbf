/*
 * Waits for Wi-Fi. The settings screen's own result is never read; the check lives in onResume,
 * which runs on first show and on each return, so the activity closes as soon as the connection is
 * up.
 */
package com.solrovia.playfi.setup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.polk.playfi.R;

/**
 * Shown while Wi-Fi is off: opens the Wi-Fi settings and closes with 4003 once Wi-Fi is connected
 * again, so the caller's search goes on. Backing out closes it with 4001, which ends the setup
 * chain.
 */
public class EnableWifiActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "EnableWifiActivity - ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup_fragment_wifi);

        Button wifiButton = (Button) findViewById(R.id.button1);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // On devices the controller reports as Amazon, the wireless settings page replaces
                // the Wi-Fi one.
                if (PlayFiController.getInstance().isAmazonDevice()) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
                // Request code 0 is not checked here; coming back just runs onResume.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If Wi-Fi is already connected when the screen first opens, it finishes at once.
        if (ApplicationSingleton.getInstance().isWifiConnected()) {
            AppLog.debug(logTag, logPrefix + "onResume() - Wi-Fi connected");
            setResult(4003);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips the connection check, so the caller gets 4001 even if Wi-Fi came up
        // meanwhile.
        setResult(4001);
        finish();
    }
}
