/*
 * Collects a Wi-Fi password for a network chosen earlier in the setup or device selection flow,
 * then hands it to the shared application singleton and opens the connecting screen. onCreate
 * builds the screen differently depending on whether setup is in progress: during setup the Enter
 * key submits, otherwise a message names the network and a back button reopens network selection.
 * Both the connect button and the Enter key validate the password against a security value before
 * storing it. A 4001 result from a launched screen is passed back to this activity's caller, which
 * then finishes.
 */
package com.solrovia.playfi.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

import java.util.List;

/**
 * Password activity for the setup flow. Allows user to input password for SSID.
 */
public class SetupEnterPasswordActivity extends PlayFiAppCompatActivityWithOptions {

    /**
     * Tag and prefix passed to every AppLog call in this activity.
     */
    private final String logPackage = "com.solrovia.playfi";
    private final String logPrefix = "SetupEnterPasswordActivity - ";

    // context
    private Context context;
    // manager
    private ApplicationSingleton setupManager;
    /**
     * Used only in onDestroy, to read the current access point list.
     */
    private DeviceManager deviceManager;
    // text views
    private TextView networkTextView;
    // edit texts
    private EditText passwordField;
    // buttons
    private Button backButton;
    private Button connectButton;
    // check box
    private CheckBox showPasswordCheckBox;
    /**
     * Theme resource id of the highlight color, filled by refreshState and used to color the
     * network name in the message.
     */
    private int highlightColorResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logPackage, logPrefix + "onCreate()");

        try {
            // A NullPointerException thrown by the superclass is logged rather than rethrown, so
            // the layout and listeners below are still set up.
            super.onCreate(savedInstanceState);
        } catch (NullPointerException ne) {
            AppLog.error(logPackage, logPrefix + ne.getMessage());
        }

        setContentView(R.layout.setup_activity_enter_password);

        // Customized action bar
        handleErrorState();

        // handle theming, get integers to be used for theming
        refreshState();
        // The saved context is later used to build the password warning dialog.
        this.context = this;
        this.setupManager = ApplicationSingleton.getInstance();
        this.deviceManager = DeviceManager.getInstance();
        passwordField = (EditText) findViewById(R.id.edittext);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard open while the password field has focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // set default states
        passwordField.setRawInputType(128 + 16 + 1); // text input with visible password variation
        // The raw input type above is 128 + 16 + 1 = 145, which is TYPE_CLASS_TEXT (1) ORed with
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (144). With no transformation method, the field
        // starts in visible form.
        passwordField.setTransformationMethod(null); // default value makes the characters not obfuscated when typed
        passwordField.requestFocus(); // on entry, have keyboard focused

        // Handle differences between setup and device selection flows.
        // During setup hide the back button and the dynamic text, and submit on the enter key.
        if (setupManager.isSettingUp()) {
            backButton = (Button) findViewById(R.id.button2);
            backButton.setVisibility(View.INVISIBLE);

            TextView textView1 = (TextView) findViewById(R.id.text1);
            textView1.setVisibility(View.INVISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.text2);
            textView2.setVisibility(View.INVISIBLE);

            // Only in setup mode does the Enter key submit the password.
            passwordField.setOnKeyListener(enterKeyListener);
        } else {
            // get network name and set appropriate text

            String networkName;
            // In device selection mode, index 1 of the pending device info is shown. Otherwise the
            // selected device's display name is shown, or the literal "error" if no device is
            // selected.
            networkName = setupManager.isDeviceSelectionMode() ? setupManager.getPendingDeviceInfo().get(1) :
                    (setupManager.getSelectedDevice() == null ? "error" : setupManager.getSelectedDevice().getDisplayName());

            networkTextView = (TextView) findViewById(R.id.text1);
            try {
                // The color resource is resolved to an int and placed in a font tag. htmlEncode
                // escapes characters such as < and & in the name so they cannot break the markup.
                // This relies on refreshState having already run.
                String message = String.format(getString(R.string.To_connect_PlayFi_devices_to_network_please_enter_password), "<font color=\"" + getResources().getColor(highlightColorResId)
                        + "\">" + TextUtils.htmlEncode(String.valueOf(networkName)) + "</font>");
                networkTextView.setText(Html.fromHtml(message));
            } catch (Exception e) {
                AppLog.error(logPackage, logPrefix + "Error when setting mNetworkTextView!! Error is - ", e);
            }

            // set go back button action
            backButton = (Button) findViewById(R.id.button2);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextScreen = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
                    // Back opens network selection as a new screen for result, with request code
                    // 0, instead of finishing this one.
                    startActivityForResult(nextScreen, 0); // startActivityForResult with requestCode of 0
                }
            });
        }

        // set appropriate states when show password checkbox clicked
        showPasswordCheckBox = (CheckBox) findViewById(R.id.checkbox);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                // Captured before the input type and transformation change so the caret can be
                // restored afterwards.
                int caretPosition = passwordField.getSelectionEnd();
                // Checking the box masks the text with a password transformation. Unchecking
                // returns the field to its visible-password input type with no transformation.
                if (!isChecked) {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTransformationMethod(null);
                } else {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                passwordField.setSelection(caretPosition); // important to keep the caret at the same position
            }
        });

        // set connect button action
        connectButton = (Button) findViewById(R.id.button1);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String password = passwordField.getText().toString();
                // An empty password only shows the warning dialog. The code then continues to the
                // checks below.
                if (password.length() == 0 || password.contentEquals("")) {
                    handleInternetLost();
                }

                // The security type comes from pending device info index 0 in device selection
                // mode, otherwise from the selected device.
                if (!setupManager.isDeviceSelectionMode() && setupManager.getSelectedDevice() == null) {
                    // Outside device selection mode with no selected device, there is no security
                    // value to read, so the click does nothing.
                    return;
                }
                // Despite its name, this holds the security value: pending device info index 0 in
                // device selection mode, otherwise the selected device's security.
                String networkName = setupManager.isDeviceSelectionMode() ? setupManager.getPendingDeviceInfo().get(0) : setupManager.getSelectedDevice().getSecurity();
                // ensure password is validated first
                if (setupManager.isValidWifiPassword(networkName, password)) {
                    // The password is stored on the singleton only after isValidWifiPassword
                    // accepts it; otherwise nothing happens.
                    setupManager.setNetworkPassword(password);
                    // go to connecting activity

                    Intent nextScreen = new Intent(v.getContext(), SetupConnectingActivity.class);
                    startActivityForResult(nextScreen, 0);
                }
            }
        });
    }

    /**
     * Sets up the action bar to show the up arrow and hide the home icon.
     */
    private void handleErrorState() {

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Resolves the theme's highlight_text_color attribute, following references, and keeps only
     * the resource id. The actual color is read later through getResources().
     */
    private void refreshState() {
        TypedValue typedValue;

        typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
        highlightColorResId = typedValue.resourceId;
    }

    /**
     * Handle result from launching activities.
     * This activity typically starts the SetupConnectingActivity activity for Result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        AppLog.debug(logPackage, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only result code 4001 is handled. It is forwarded to this activity's caller, which then
        // finishes, so the code passes back through each screen started for result. Other codes
        // leave this screen open.
        switch (resultCode) {
            case 4001:
                setResult(4001);
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // During setup, the selected device is looked up again in the device manager's current
        // access point list. It is stored back on the singleton only if it is still found and
        // reports itself available.
        if (setupManager.isSettingUp()) {
            List<AccessPoint> list = deviceManager.getAccessPoints();
            final AccessPoint selectedDevice = setupManager.findSelectedDevice(list);
            boolean ap_available = selectedDevice == null ? false : selectedDevice.isAvailable();
            if (ap_available) {
                this.setupManager.setSelectedDevice(selectedDevice);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void handleInternetLost() {

        // consume the search key so it does not act on the dialog
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it has no effect while the dialog
                // is shown. Repeated presses and every other key are not consumed.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Please_Enter_A_Password);
        builder.setOnKeyListener(keyListener);
        // OK only dismisses the dialog; the user stays on the password field.
        builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            // OK button action
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * Attached only in setup mode. It is created as a field initializer, so it already exists when
     * onCreate attaches it.
     */
    protected View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // if the event is a key down event on the enter button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                String password = passwordField.getText().toString();
                if (password.length() == 0 || password.contentEquals("")) {
                    handleInternetLost();
                }

                // Reads the security value the same way as the connect button, but without that
                // button's check for a missing selected device.
                String networkName = setupManager.isDeviceSelectionMode() ? setupManager.getPendingDeviceInfo().get(0) : setupManager.getSelectedDevice().getSecurity();
                // ensure password is validated first
                if (setupManager.isValidWifiPassword(networkName, password)) {
                    setupManager.setNetworkPassword(password);
                    Intent nextScreen = new Intent(v.getContext(), SetupConnectingActivity.class);
                    startActivityForResult(nextScreen, 0);
                }
                // Returning true consumes the Enter key-down event, so the field does not also
                // insert a newline. All other key events return false and go on to normal
                // handling.
                return true;
            }
            return false;
        }
    };
}
