/*
 * Collects a hand-entered Wi-Fi network name, security type and password, checks them, and hands
 * them to the shared ApplicationSingleton before opening SetupUnableToConnectActivity. The
 * security spinner's selected item id decides whether the password field and its check box are
 * visible, and for ids 2 and 3 it caps the password at 63 characters. The connect button checks
 * three things in turn: an empty name, then an empty password when the type is not "NONE", then
 * isValidWifiPassword. Each failure opens its own warning dialog. A 4001 result from the next
 * screen is passed back up, and this screen closes.
 */
package com.solrovia.playfi.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.polk.playfi.R;

public class SetupOtherNetworkActivity extends PlayFiAppCompatActivityWithOptions {
    final private String logTag = "com.solrovia.playfi";
    final private String logPrefix = "SetupOtherNetworkActivity - ";

    private EditText networkNameField;
    private EditText passwordField;
    private CheckBox showPasswordCheckBox;
    private Button connectButton;
    private Spinner securitySpinner;
    /**
     * Set to this activity in onCreate, after refreshState. The dialog builders read it from
     * inside listener callbacks, where "this" would be the listener.
     */
    private Context context;

    /**
     * The application-wide singleton that validates the password and stores the pending security
     * type, network name and password for later setup steps.
     */
    private ApplicationSingleton networkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        // A NullPointerException from the superclass's onCreate is logged and swallowed, so the
        // layout and listeners are still set up.
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException npe) {
            AppLog.error(logTag, logPrefix + npe.getMessage());
        }

        setContentView(R.layout.setup_activity_other_network);

        // Needs the support action bar, which is not null-checked here, so the activity's theme
        // must supply one.
        refreshState();

        context = this;

        networkManager = ApplicationSingleton.getInstance();

        networkNameField = (EditText) findViewById(R.id.edittext1);
        passwordField = (EditText) findViewById(R.id.edittext2);
        // The password starts out readable: the visible-password input type plus a null
        // transformation method shows plain characters.
        passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordField.setTransformationMethod(null);


        showPasswordCheckBox =(CheckBox) findViewById(R.id.otherPasswordCheckBox);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cursor is saved because swapping the input type and transformation method
                // can move the selection; it is restored after the swap.
                int cursor = passwordField.getSelectionEnd();
                // An unchecked box shows the password as plain text, and a checked box masks it
                // with PasswordTransformationMethod.
                if (isChecked == false) {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTransformationMethod(null);

                } else {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                passwordField.setSelection(cursor);
            }
        });

        networkNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard open while the name field has focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Requesting focus here fires the focus listener above, so the keyboard opens as soon as
        // the screen appears.
        networkNameField.requestFocus();

        securitySpinner = (Spinner) findViewById(R.id.otherSecuritySpinner);

        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String securityType = securitySpinner.getSelectedItem().toString();
                // The branches depend on the item id, not on the label; the label is only logged
                // here.
                long selectedNetworkSecurityType = securitySpinner.getSelectedItemId();
                AppLog.info(logTag, logPrefix + "Security Spinner - securityType: " + securityType + ", selectedItemId: " + selectedNetworkSecurityType);
                // Id 0 hides both the password field and its check box. Whatever text the field
                // already holds is kept but not shown.
                if (selectedNetworkSecurityType == 0) {
                    passwordField.setVisibility(View.INVISIBLE);
                    showPasswordCheckBox.setVisibility(View.INVISIBLE);
                } else {
                    passwordField.setVisibility(View.VISIBLE);
                    showPasswordCheckBox.setVisibility(View.VISIBLE);

                    // Ids 2 and 3 replace any existing filters with a 63-character LengthFilter,
                    // so a pasted 70-character key keeps only its first 63. Other non-zero ids
                    // leave the field's current filters as they are.
                    if (selectedNetworkSecurityType == 2 || selectedNetworkSecurityType == 3) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(63);
                        passwordField.setFilters(filterArray);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                AppLog.debug(logTag, logPrefix + "Nothing selected in Spinner? I guess so...");
            }
        });

        connectButton = (Button) findViewById(R.id.button1);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for network name or password
                String securityType = securitySpinner.getSelectedItem().toString();
                String networkName = networkNameField.getText().toString();
                String password = passwordField.getText().toString();

                // An empty name opens the enter-a-network-name dialog through handleInternetLost.
                if (networkName == null || networkName.length() == 0) {
                    handleInternetLost();
                } else if (!securityType.contentEquals("NONE") && (password == null || password.length() == 0)) {
                    handleErrorState();
                } else {

                    // Only when isValidWifiPassword accepts the label and password are the label,
                    // name and password stored, and then the next screen opens.
                    if (networkManager.isValidWifiPassword(securityType, password)) {
                        networkManager.setPendingDeviceInfo(securityType, networkName);

                        networkManager.setNetworkPassword(password);

                        Intent intent = new Intent(getApplicationContext(), SetupUnableToConnectActivity.class);

                        // Started for a result so that onActivityResult can see a 4001 code.
                        startActivityForResult(intent, 0);
                    } else {
                        showInvalidPasswordDialog(securityType);
                    }
                }
            }
        });
    }

    /**
     * Shows the up arrow without the home icon and makes the home button clickable.
     */
    private void refreshState() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A 4001 result is passed upward with setResult and this screen finishes. Each setup
        // screen here that receives 4001 does the same, so the whole chain closes in turn.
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
     * Shows a dialog asking for a network name.
     */
    protected void handleInternetLost() {
        AppLog.debug(logTag, logPrefix + "showEmptyNetworkDialog()");
        // The OK button's listener is empty, so pressing it only closes the dialog and leaves the
        // user on the form with their input kept.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Please_Enter_A_Network_Name);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    /**
     * Shows a dialog asking for a password.
     */
    protected void handleErrorState() {
        AppLog.debug(logTag, logPrefix + "showEmptyPasswordDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Please_Enter_A_Password);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    /**
     * Shows a dialog telling that the password is invalid for the given security type.
     */
    protected void showInvalidPasswordDialog(String securityType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Invalid_Password);

        // The WEP message needs a label of exactly "WEP", while any label containing "WPA" gets
        // the WPA message. Any other label shows only the title.
        if (securityType.contentEquals("WEP")) {
            builder.setMessage(R.string.Invalid_Password_Verbose_Wep);
        } else if (securityType.contains("WPA")) {
            builder.setMessage(R.string.Invalid_Password_Verbose_Wpa);
        }

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }
}
