/*
 * Opens the WPS setup flow: its one button starts SetupWpsRouterActivity for a result, and when
 * that screen reports result code 4001 this screen passes the same code to its own caller and
 * finishes. Each WPS screen does the same, so once the naming step ends setup, the whole chain of
 * screens closes in turn.
 */
package com.solrovia.playfi.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.polk.playfi.R;

/**
 * First screen of the WPS setup; leads to SetupWpsRouterActivity.
 */
public class SetupWpsPlayFiActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupWpsPlayFiActivity - ";

    private Button connectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");

        try {
            // A NullPointerException thrown by the parent's onCreate is only logged, and setup of
            // the layout and button goes on.
            super.onCreate(savedInstanceState);
        } catch (NullPointerException ne) {
            AppLog.error(logTag, logPrefix + ne.getMessage());
        }
        setContentView(R.layout.setup_activity_wps_playfi);

        handleInternetLost();

        connectButton = (Button) findViewById(R.id.button1);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), SetupWpsRouterActivity.class);
                    // Request code 0 is not checked when the result comes back; only the result
                    // code matters.
                    startActivityForResult(i, 0);
            }
        });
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

        // Any other result, such as the user backing out, leaves this screen open so the flow can
        // be started again.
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
