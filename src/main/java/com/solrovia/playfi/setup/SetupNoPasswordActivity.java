/*
 * Shows a setup step for a network without a password. It puts the selected network name, coloured
 * with the theme's highlight colour, into a message and offers two buttons: go on connecting, or
 * pick another network. The SSID comes from the pending device info in device-selection mode and
 * from the selected access point otherwise. Each button opens its screen for a result, and a
 * result of 4001 is passed back to this screen's caller.
 */
package com.solrovia.playfi.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.polk.playfi.R;

public class SetupNoPasswordActivity extends PlayFiAppCompatActivityWithOptions {
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupNoPasswordActivity - ";
    private ApplicationSingleton playFiManager;
    private Button connectButton;
    private Button selectNetworkButton;
    private TextView networkTextView;
    /**
     * Holds a colour resource id taken from the theme, not a colour value; it becomes a colour
     * only when the message is built.
     */
    private int highlightColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        // A NullPointerException thrown by the superclass setup is logged, and creation goes on
        // with the layout below.
        try { super.onCreate(savedInstanceState); } catch (NullPointerException npe) { AppLog.error(logTag, logPrefix + npe.getMessage()); }

        // Set the view first
        setContentView(R.layout.setup_activity_no_password);

        handleInternetLost();

        // Must run before the message is built, because that step reads highlightColor.
        handleErrorState();

        playFiManager = ApplicationSingleton.getInstance();

        networkTextView = (TextView) findViewById(R.id.text1);
        try {
            String selectedSSID;
            if (playFiManager.isDeviceSelectionMode()) {
                // In device-selection mode, entry 1 of the pending device info list is used as the
                // SSID.
                selectedSSID = playFiManager.getPendingDeviceInfo().get(1);
            } else {
                selectedSSID = playFiManager.getSelectedDevice().getSsid();
            }
            // The SSID is HTML-escaped before it is wrapped in a font tag, so a name such as A&B
            // becomes A&amp;B and Html.fromHtml shows it literally. String.valueOf turns a null
            // SSID into the text null.
            String messageString = String.format(getString(R.string.To_connect_PlayFi_devices_to_network_select_Next),
                    "<font color=\"" + getResources().getColor(highlightColor) + "\">" + TextUtils.htmlEncode(String.valueOf(selectedSSID)) + "</font>");
            networkTextView.setText(Html.fromHtml(messageString));
        } catch (Exception e) {
            AppLog.error(logTag, logPrefix + "Error when setting mNetworkTextView!! Error is - ", e);
        }

        // Setup the button
        connectButton = (Button) findViewById(R.id.button1);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SetupConnectingActivity.class);
                // Every child screen here is opened with request code 0, because onActivityResult
                // checks only the result code.
                startActivityForResult(intent, 0);
            }
        });
        selectNetworkButton = (Button) findViewById(R.id.button2);
        selectNetworkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
                startActivityForResult(intent, 0);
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

    /**
     * This method will be used to get and set the color ID for the highlighted text color.
     */
    private void handleErrorState() {
        // Get the resource value for the highlight colour
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
        highlightColor = typedValue.resourceId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // 4001 is handed on to this screen's own caller before finishing, so each setup screen
        // that checks it closes in turn.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }
}
