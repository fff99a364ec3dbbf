/*
 * Turns device and connection events into modal alert dialogs, for an activity that sits on top of
 * the Play-Fi player base activity. Events arrive as boolean extras. On create they come from the
 * launching intent, and on later resumes from the player manager once it has ever started.
 * checkExtras removes each set key from the intent and then shows at most one dialog, chosen by a
 * fixed priority. Each dialog lives in its own field: show methods replace the old instance,
 * onSaveInstanceState records which ones are visible, onRestoreInstanceState rebuilds one of them
 * by priority, and onDestroy dismisses and clears them all. Many player callbacks are overridden
 * with logging only, and the zone and navigation hooks are left empty for subclasses.
 */
package com.solrovia.playfi.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayFiPlayerAppCompatActivity;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.polk.playfi.R;

import org.apache.commons.lang3.StringUtils;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses fill in onZoneSelected, navigateToFragment and onZoneDialogShown, which are empty
 * here; the dialog logic below calls the last two.
 */
public class ModularAppCompatActivity extends PlayFiPlayerAppCompatActivity {

    //region constants
    private static final String TAG = "ModularUI - ModularAppCompatActivity";
    //endregion

    //region member variables
    // Dialogs.
    private AlertDialog wifiLostDialog;
    /**
     * Each dialog field stays null until its show method first runs. After that it stays set, even
     * after the user taps OK, until that show method replaces it or onDestroy clears it. So a
     * non-null field does not mean the dialog is visible.
     */
    private AlertDialog primaryTakenDialog;
    private AlertDialog primaryRemoteClosedDialog;
    private AlertDialog bluetoothTakenOverDialog;
    private AlertDialog powerTransitionDialog;
    private AlertDialog externalInputDialog;
    private AlertDialog stopUpdateDialog;
    /**
     * Unlike the other dialogs, this one is built once and then reused by showEnableWifiDialog.
     */
    private AlertDialog enableWifiDialog;

    /* Name of the primary device shown in the power transition dialog. */
    private String primaryName;
    /* Current update type. */
    private boolean mandatoryUpdate;
    /**
     * The two update flags are written only by setCurrentUpdateType and onRestoreInstanceState,
     * and read by showStopUpdateDialog. Both default to false, so that dialog shows its
     * non-mandatory form unless one of those methods has set them.
     */
    private boolean obsoleteUpdate;
    //endregion

    // region life cycle
    //==============================================================================================
    // Life cycle
    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A brand-level boolean resource decides whether the header drawable replaces the default
        // action bar background.
        if (getResources().getBoolean(R.bool.useBrandCustomActionBarBackground)) {
            ActionBar mySupportActionBar = getSupportActionBar();

            // getSupportActionBar() returns null when the theme has no action bar, so the
            // background is set only when a bar exists.
            if (mySupportActionBar != null) {
                mySupportActionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.window_pane_header_background));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // getExtras() is null when the launching intent carried no extras, and checkExtras would
        // then fail on its first getBoolean.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            checkExtras(extras);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by the Calligraphy library so that views inflated for this
        // activity get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        // The started flag is read before super.onResume() runs. Player-manager extras are checked
        // on resume only when the player had already started by then; otherwise only the
        // onPostCreate path handles extras.
        boolean bEverStarted = playerManager.hasEverStarted();

        super.onResume();

        if (bEverStarted) {
            checkExtras(playerManager.getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed after the activity is destroyed so no dialog window outlives it.
        // Each field is then nulled so a stale dialog is never reused or reported as showing.
        super.onDestroy();

        if (wifiLostDialog != null) {
            wifiLostDialog.dismiss();
            wifiLostDialog = null;
        }

        if (primaryTakenDialog != null) {
            primaryTakenDialog.dismiss();
            primaryTakenDialog = null;
        }

        if (primaryRemoteClosedDialog != null) {
            primaryRemoteClosedDialog.dismiss();
            primaryRemoteClosedDialog = null;
        }

        if (powerTransitionDialog != null) {
            powerTransitionDialog.dismiss();
            powerTransitionDialog = null;
        }

        if (bluetoothTakenOverDialog != null) {
            bluetoothTakenOverDialog.dismiss();
            bluetoothTakenOverDialog = null;
        }

        if (externalInputDialog != null) {
            externalInputDialog.dismiss();
            externalInputDialog = null;
        }

        if (stopUpdateDialog != null) {
            stopUpdateDialog.dismiss();
            stopUpdateDialog = null;
        }

        if (enableWifiDialog != null) {
            enableWifiDialog.dismiss();
            enableWifiDialog = null;
        }
    }
    //endregion

    //region extra handling methods
    //==============================================================================================
    // Extra handling methods
    //==============================================================================================
    /* Handle any extras the Player Manager has added. */
    protected void checkExtras(Bundle extras) {
        // Works in two passes. First every set flag is read and its key is removed from the
        // activity's intent, even for flags whose dialog will not be shown. Then only the
        // highest-priority dialog is shown. For example, if the connection-lost and primary-taken
        // flags are both true, both keys are removed but only the Wi-Fi-lost dialog appears.
        // Removal always targets getIntent(), so a bundle passed in from the player manager is not
        // changed here.
        AppLog.debug(TAG, "checkExtras");
        // Consume every extra that is set.
        boolean bConnectionLost = extras.getBoolean("theConnectionWasLost", false);
        // The log text names the constant that this literal key corresponds to; the same pattern
        // repeats for each flag below.
        if (bConnectionLost) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_CONNECTION_LOST_INTENT_EXTRA_STRING");
            getIntent().removeExtra("theConnectionWasLost");
        }

        // Power transition is read second but ranks fifth in the display order below.
        boolean bPowerTransition = extras.getBoolean("thePrimaryDevicePowerTransition", false);
        if (bPowerTransition) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_PRIMARY_DEVICE_POWER_TRANSITION_EXTRA_STRING");
            getIntent().removeExtra("thePrimaryDevicePowerTransition");
        }

        boolean bPrimaryTaken = extras.getBoolean("thePrimaryDeviceWasTaken", false);
        if (bPrimaryTaken) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_PRIMARY_DEVICE_TAKEN_INTENT_EXTRA_STRING");
            getIntent().removeExtra("thePrimaryDeviceWasTaken");
        }

        boolean bPrimaryRemoteClosed = extras.getBoolean("thePrimaryDeviceWasRemoteClosed", false);
        if (bPrimaryRemoteClosed) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_PRIMARY_DEVICE_REMOTE_CLOSED_INTENT_EXTRA_STRING");
            getIntent().removeExtra("thePrimaryDeviceWasRemoteClosed");
        }

        boolean bBluetoothTaken = extras.getBoolean("thePrimaryWasTakenByOurBluetooth", false);
        if (bBluetoothTaken) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_PRIMARY_DEVICE_TAKEN_BY_OUR_BLUETOOTH_INTENT_EXTRA_STRING");
            getIntent().removeExtra("thePrimaryWasTakenByOurBluetooth");
        }

        boolean bExternalInput = extras.getBoolean("thePrimaryDeviceWasTakenByExternalInput", false);
        if (bExternalInput) {
            AppLog.debug(TAG, "checkExtras - PlayFiApplicationConstants.SHOW_PRIMARY_DEVICE_EXTERNAL_INPUT_EXTRA_STRING");
            getIntent().removeExtra("thePrimaryDeviceWasTakenByExternalInput");
        }

        // Show the appropriate dialog.
        if (bConnectionLost) {
            showWifiLostDialog();
        } else if (bPrimaryTaken) {
            showPrimaryTakenDialog();
        } else if (bPrimaryRemoteClosed) {
            // handleHidden shows the "zone closed by another user" dialog.
            handleHidden();
        } else if (bBluetoothTaken) {
            handleBluetoothTaken();
        } else if (bPowerTransition) {
            // false makes the dialog look up the primary device's name in the active zone rather
            // than reuse the stored primaryName.
            showPowerTransitionDialog(false);
        } else if (bExternalInput) {
            showExternalInputDialog();
        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onZoneSelected(SpeakerEnums.ZoneLayout selectedZone) {
    }
    //endregion

    // region instance save/restore methods
    //==============================================================================================
    // Instance save/restore methods
    //==============================================================================================
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        // A dialog key is written only when its dialog exists; a missing key reads back as false
        // in onRestoreInstanceState.
        AppLog.debug(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(saveState);

        // Put power transition name.
        saveState.putString("primary_name_for_power_transition", primaryName);

        // Put update status.
        saveState.putBoolean("mandatory_update", mandatoryUpdate);
        // The update flags are saved so a restored stop-update dialog gets the same title and
        // buttons as before.
        saveState.putBoolean("obsolete_update", obsoleteUpdate);

        // Put current showing alerts.
        if (wifiLostDialog != null) {
            // isShowing() is false once the user has closed the dialog, so a dialog that is closed
            // but not cleared is not restored.
            saveState.putBoolean("wifi_lost_dialog_showing", wifiLostDialog.isShowing());
        }

        if (primaryTakenDialog != null) {
            saveState.putBoolean("primary_taken_dialog_showing", primaryTakenDialog.isShowing());
        }

        if (primaryRemoteClosedDialog != null) {
            saveState.putBoolean("primary_remote_closed_showing", primaryRemoteClosedDialog.isShowing());
        }

        if (bluetoothTakenOverDialog != null) {
            saveState.putBoolean("primary_taken_bluetooth_dialog_showing", bluetoothTakenOverDialog.isShowing());
        }

        if (powerTransitionDialog != null) {
            saveState.putBoolean("power_transition_dialog_showing", powerTransitionDialog.isShowing());
        }

        if (externalInputDialog != null) {
            saveState.putBoolean("external_input_dialog_showing", externalInputDialog.isShowing());
        }

        if (stopUpdateDialog != null) {
            saveState.putBoolean("stop_update_dialog_showing", stopUpdateDialog.isShowing());
        }

        if (enableWifiDialog != null) {
            saveState.putBoolean("enable_wifi_dialog_showing", enableWifiDialog.isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoreSavedState) {
        // Rebuilds state after recreation. The update flags and the name are restored first
        // because the dialogs shown below read them.
        AppLog.debug(TAG, "onRestoreInstanceState()");
        super.onRestoreInstanceState(restoreSavedState);

        // Get power transition name.
        primaryName = restoreSavedState.getString("primary_name_for_power_transition");
        // A missing or empty saved name falls back to the PlayFi string resource. For example, if
        // the activity was recreated before any power transition, the saved null becomes that
        // resource text.
        if (StringUtils.isEmpty(primaryName)) {
            primaryName = getString(R.string.PlayFi);
        }

        // Get update status.
        mandatoryUpdate = restoreSavedState.getBoolean("mandatory_update", false);
        obsoleteUpdate = restoreSavedState.getBoolean("obsolete_update", false);

        // Get current alert status.
        boolean bWifiLostDialogShowing = restoreSavedState.getBoolean("wifi_lost_dialog_showing", false);
        boolean bPowerTransitionDialogShowing = restoreSavedState.getBoolean("power_transition_dialog_showing", false);
        boolean bPrimaryTakenDialogShowing = restoreSavedState.getBoolean("primary_taken_dialog_showing", false);
        boolean bPrimaryRemoteClosedDialogShowing = restoreSavedState.getBoolean("primary_remote_closed_showing", false);
        boolean bBluetoothTakenDialogShowing = restoreSavedState.getBoolean("primary_taken_bluetooth_dialog_showing", false);
        boolean bExternalInputDialogShowing = restoreSavedState.getBoolean("external_input_dialog_showing", false);
        // Unlike checkExtras, this order also includes the stop-update and enable-Wi-Fi dialogs.
        // Only the first visible dialog in the order is rebuilt, even if several were showing.
        boolean bStopUpdateDialogShowing = restoreSavedState.getBoolean("stop_update_dialog_showing",false);
        boolean bEnableWifiDialogShowing = restoreSavedState.getBoolean("enable_wifi_dialog_showing",false);

        // Show the appropriate dialog.
        if (bWifiLostDialogShowing) {
            showWifiLostDialog();
        } else if (bPrimaryTakenDialogShowing) {
            showPrimaryTakenDialog();
        } else if (bPrimaryRemoteClosedDialogShowing) {
            handleHidden();
        } else if (bBluetoothTakenDialogShowing) {
            handleBluetoothTaken();
        } else if (bPowerTransitionDialogShowing) {
            // true keeps the restored primaryName rather than asking the controller again.
            showPowerTransitionDialog(true);
        } else if (bExternalInputDialogShowing) {
            showExternalInputDialog();
        } else if (bStopUpdateDialogShowing) {
            showStopUpdateDialog();
        } else if (bEnableWifiDialogShowing) {
            showEnableWifiDialog();
        }
    }

    /**
     * Empty hook; the stop-update dialog's Home button calls it with "ModuleFragment".
     */
    protected void navigateToFragment(String className) {
    }
    //endregion

    // region dialog management methods
    //==============================================================================================
    // Dialog management methods
    //==============================================================================================
    /* Present the user with a dialog explaining that communication has been lost. */
    @Override
    public void showWifiLostDialog() {
        // Uses the zone currently marked active in ApplicationSingleton.
        AppLog.debug(TAG, "showWifiLostDialog()");
        showWifiLostDialog(ApplicationSingleton.getInstance().getActiveZone());
    }

    protected void showWifiLostDialog(SpeakerEnums.ZoneLayout currentZone) {
        AppLog.debug(TAG, "showWifiLostDialog(PlayFiZoneEnum): "+currentZone);

        // Only the redistribution zone gets this dialog. For any other zone there is a short
        // toast, then the superclass's showWifiLostDialog, then the onZoneDialogShown hook.
        if (currentZone == SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE) {
            // Toggle the dialog.
            if (wifiLostDialog != null) {
                // An existing instance is dismissed before a new one is built, so repeated calls
                // never stack two copies. The other replaceable dialogs follow the same rule.
                wifiLostDialog.dismiss();
                wifiLostDialog = null;
            }

            // Build the dialog attributes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.warning_icon_yellow);
            builder.setTitle(R.string.Communication_Lost);
            builder.setMessage(R.string.Communication_with_the_primary_PlayFi_device_was_lost);
            // Not cancelable, so touching outside the dialog does nothing. The key listener below
            // closes it on Back. The Search key is swallowed only on its first event (repeat count
            // 0); repeats pass on.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        // Consume the search key.
                        return true;
                    } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    } else {
                        // Pass on to be handled as normal.
                        return false;
                    }
                }
            });
            // A null listener means the OK button just closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);

            wifiLostDialog = builder.create();
            wifiLostDialog.show();
        } else {
            // The toast uses the application context rather than the activity.
            Toast.makeText(getApplicationContext(), R.string.Communication_Lost, Toast.LENGTH_SHORT).show();
            super.showWifiLostDialog();
            onZoneDialogShown(currentZone);
        }
    }

    /* Show a dialog explaining that the primary speaker was taken over by another user. */
    protected void showPrimaryTakenDialog() {
        // Same non-cancelable, Back-closes pattern as the Wi-Fi-lost dialog, but with a blue icon
        // and no zone check.
        AppLog.debug(TAG, "showPrimaryTakenDialog()");
        // Toggle the dialog.
        if (primaryTakenDialog != null) {
            primaryTakenDialog.dismiss();
            primaryTakenDialog = null;
        }

        // Build the dialog attributes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Speaker_Taken_Over);
        builder.setMessage(R.string.The_primary_speaker_was_taken_over_by_another_user);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        primaryTakenDialog = builder.create();
        primaryTakenDialog.show();
    }

    /* Present an AlertDialog letting the user know that the Zone was closed by another user. */
    protected void handleHidden() {
        // Shows the zone-closed dialog; apart from its texts it is built like the primary-taken
        // dialog.
        AppLog.debug(TAG, "showPrimaryRemoteClosedDialog()");
        // Toggle the dialog.
        if (primaryRemoteClosedDialog != null) {
            primaryRemoteClosedDialog.dismiss();
            primaryRemoteClosedDialog = null;
        }

        // Build the dialog attributes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Zone_Closed);
        builder.setMessage(R.string.Zone_Has_Been_Closed_By_Another_User);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        primaryRemoteClosedDialog = builder.create();
        primaryRemoteClosedDialog.show();
    }

    /* Show a dialog indicating the primary device is now streaming Bluetooth audio. */
    protected void handleBluetoothTaken() {
        AppLog.debug(TAG, "showPrimaryDeviceWasTakenOverByOurBluetoothDialog()");
        // Passes the active zone so the dialog can name that zone's primary device.
        showBluetoothTakenOverDialog(ApplicationSingleton.getInstance().getActiveZone());
    }

    /* Show a dialog indicating the primary device is now streaming Bluetooth audio. */
    protected void showBluetoothTakenOverDialog(SpeakerEnums.ZoneLayout currentZone) {
        AppLog.debug(TAG, "showPrimaryDeviceWasTakenOverByOurBluetoothDialog()");
        // Toggle the dialog.
        if (bluetoothTakenOverDialog != null) {
            bluetoothTakenOverDialog.dismiss();
            bluetoothTakenOverDialog = null;
        }

        // controllerSdk comes from the superclass. With no primary device the name falls back to
        // the literal "Play-Fi", not to the string resource the power-transition dialog uses.
        Device primaryDevice = controllerSdk.getPrimaryDevice(currentZone);

        String mPrimaryName;

        if (primaryDevice == null) {
            mPrimaryName = "Play-Fi";
        } else {
            mPrimaryName = primaryDevice.getName();
        }

        // Build the dialog attributes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Communication_Lost);
        // The message is the name, a space, then the resource text, so a device named Kitchen
        // yields "Kitchen " followed by that text.
        builder.setMessage(mPrimaryName +" "+ getResources().getText(R.string.is_now_streaming_Bluetooth_audio));
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        bluetoothTakenOverDialog = builder.create();
        bluetoothTakenOverDialog.show();
    }

    /* Show a dialog indicating the primary device has gone through a power transition. */
    protected void showPowerTransitionDialog(boolean hasName) {
        AppLog.debug(TAG, "showPowerTransitionDialog(boolean), nameProvided: "+hasName);
        // Uses the zone currently marked active in ApplicationSingleton.
        showPowerTransitionDialog(hasName, ApplicationSingleton.getInstance().getActiveZone());
    }

    protected void showPowerTransitionDialog(boolean hasName, SpeakerEnums.ZoneLayout currentZone) {
        AppLog.debug(TAG, "showPowerTransitionDialog(boolean, PlayFiZoneEnum), nameProvided: "+hasName+", currentZone: "+currentZone);
        // Toggle the dialog.
        if (powerTransitionDialog != null) {
            powerTransitionDialog.dismiss();
            powerTransitionDialog = null;
        }

        // This path uses the PlayFiController singleton, not the inherited controllerSdk field
        // used by the Bluetooth dialog.
        PlayFiController pfc = PlayFiController.getInstance();

        // If a name was provided use that name instead.
        if (!hasName) {
            // primaryName is set to the resource text, then overwritten by the device name when a
            // device exists. Because it is stored in the field, onSaveInstanceState can keep it
            // for a restored dialog.
            Device primaryDevice = pfc.getPrimaryDevice(currentZone);

            primaryName = getString(R.string.PlayFi);

            if (primaryDevice != null) {
                primaryName = primaryDevice.getName();
            }
        }

        // Build the dialog attributes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Communication_Lost);
        // The name is HTML-escaped so characters such as < or & in a device name show as text and
        // are not read as markup. String.valueOf turns a null name into the text "null" instead of
        // throwing.
        builder.setMessage(Html.fromHtml("<font color=\"" + ContextCompat.getColor(this, R.color.generic_highlight_text_color) + "\">" + TextUtils.htmlEncode(String.valueOf(primaryName)) + "</font> " + getResources().getText(R.string.Power_Transition_End_Message)));
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        // The empty listener means tapping OK only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        powerTransitionDialog = builder.create();
        powerTransitionDialog.show();

        // Start searching for devices when none is paired any more.
        pfc.resetZone(currentZone);
        // The paired-zone count is read after resetZone, so it reflects the state after the reset.
        // When it is zero, device discovery restarts.
        boolean bPairedStill = pfc.numberOfPairedZones()>0;
        AppLog.info(TAG, "showPowerTransitionDialog - zone: "+currentZone+" bPairedStill? "+bPairedStill);
        if (!bPairedStill) {
            AppLog.verbose(TAG, "showPowerTransitionDialog() - startSearchingForPlayFiDevices()");
            pfc.startSearchingForPlayFiDevices();
        }

        // The subclass hook runs after the dialog is shown and the zone is reset.
        onZoneDialogShown(currentZone);
    }

    /* Show a dialog saying the primary speaker's audio was switched to another source. */
    protected void showExternalInputDialog() {
        // Cancelable, so Back and touches outside close it through default handling; the key
        // listener only swallows Search. No icon is set.
        AppLog.debug(TAG, "showExternalInputDialog()");
        // Toggle the dialog.
        if (externalInputDialog!=null) {
            externalInputDialog.dismiss();
            externalInputDialog = null;
        }

        // Build the dialog attributes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Source_Switched);
        builder.setMessage(R.string.The_primary_speakers_audio_has_been_switched_to_another_source);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        externalInputDialog = builder.create();
        externalInputDialog.show();
    }

    /* Set the current update status. */
    protected void setCurrentUpdateType() {
        // The cast to Device picks the Device overload of getUpdateStatusFor. The null argument
        // asks for status without naming a device.
        UpdateType currentUpdate = UpdateManager.getInstance().getUpdateStatusFor((Device) null);

        // Update saved instance.
        mandatoryUpdate = currentUpdate == UpdateType.MANDATORY_UPDATE || currentUpdate == UpdateType.RECOVERY_UPDATE;
        // MANDATORY_UPDATE and RECOVERY_UPDATE both count as mandatory. NO_LONGER_SUPPORTED counts
        // as obsolete. Any other status clears both flags.
        obsoleteUpdate = currentUpdate == UpdateType.NO_LONGER_SUPPORTED;
        AppLog.verbose(TAG, "setCurrentUpdateType() - updateType: "+currentUpdate+", mbMandatoryUpdate: "+mandatoryUpdate+", mbObsoleteUpdate: "+obsoleteUpdate);
    }

    /* Ask the user whether to stop the update. */
    protected void showStopUpdateDialog() {
        // Uses the flags from setCurrentUpdateType or a restore. Mandatory picks the
        // stop-and-close title plus a detailed message; otherwise only a question title is shown.
        // Example: obsolete true and mandatory false gives the question title, but a Close App
        // button that exits the app. Cancelable is not set, so the default applies.
        AppLog.debug(TAG, "showStopUpdateDialog()");
        // Toggle the dialog.
        if (stopUpdateDialog != null) {
            stopUpdateDialog.dismiss();
            stopUpdateDialog = null;
        }

        // Build the dialog attributes.
        AppLog.verbose(TAG, "mbMandatoryUpdate: "+mandatoryUpdate+", mbObsoleteUpdate: "+obsoleteUpdate);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_blue);
        if (mandatoryUpdate) {
            builder.setTitle(R.string.Stop_Update_And_Close_App);
            builder.setMessage(R.string.Stop_Update_Verbose);
        } else {
            builder.setTitle(R.string.Stop_Update_Question);
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume the search key.
                    return true;
                } else {
                    // Pass on to be handled as normal.
                    return false;
                }
            }
        });
        builder.setNegativeButton(mandatoryUpdate||obsoleteUpdate?R.string.Close_App:R.string.Home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mandatoryUpdate||obsoleteUpdate) {
                    // exitAppWithCleanup comes from the superclass; this class's onExitCleanup
                    // override flushes the log.
                    exitAppWithCleanup();
                } else {
                    navigateToFragment("ModuleFragment");
                }
            }
        });
        // Cancel has a null listener, so it only closes the dialog.
        builder.setPositiveButton(android.R.string.cancel, null);

        stopUpdateDialog = builder.create();
        if (stopUpdateDialog != null) {
            stopUpdateDialog.show();
        }
    }

    /* Create an alert dialog to take the user to the Wi-Fi enable screen. */
    protected void showEnableWifiDialog() {
        // Built only when the field is null, so later calls re-show the same instance. A recreated
        // activity builds a fresh one because onDestroy clears the field.
        if (enableWifiDialog==null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.warning_icon_yellow);
            builder.setTitle(R.string.Connect_Wifi);
            builder.setMessage(R.string.WiFi_must_be_enabled_and_connected_to_use);
            builder.setCancelable(false);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        // Consume the search key.
                        return true;
                    } else {
                        // Pass on to be handled as normal.
                        return false;
                    }
                }
            });
            builder.setPositiveButton(R.string.WiFi_Settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent fallbackIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    // When the controller's device check is true, the general wireless settings
                    // screen opens instead of the Wi-Fi screen. Request code 0 is passed with
                    // startActivityForResult.
                    Intent wifiIntent = controllerSdk.isAmazonDevice() ? new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS) : fallbackIntent;
                    startActivityForResult(wifiIntent, 0);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            enableWifiDialog = builder.create();
        }

        enableWifiDialog.show();
    }

    /**
     * Empty hook, called after the non-redistribution Wi-Fi-lost path and after each
     * power-transition dialog.
     */
    protected void onZoneDialogShown(SpeakerEnums.ZoneLayout currentZone) {
    }

    /**
     * None of these overrides call super, so the superclass bodies do not run. From here through
     * resetToErrorDialog they only write a debug log or do nothing.
     */
    @Override
    protected void handleDeviceRemoved() {
        AppLog.debug(TAG, "handlePrimaryDeviceWasTakenOver()");
    }

    @Override
    protected void handleMcuReset() {
        AppLog.debug(TAG, "handlePrimarySourceSwitch()");
    }

    @Override
    protected void showToast(String message) {
        AppLog.debug(TAG, "handleLinkedDeviceWasTakenOver("+message+")");
    }

    @Override
    protected void handlePowerTransition() {
        AppLog.debug(TAG, "handlePowerTransitionOfPrimaryDevice()");
    }

    @Override
    protected void handleDevicesLost() {
        AppLog.debug(TAG, "handleDevicesLost()");
    }

    @Override
    protected void handleAuxiliaryPluggedIn(Device device) {
        AppLog.debug(TAG, "handlePrimaryAuxiliaryPluggedIntoSpeaker()");
    }

    @Override
    protected void showMiniJackMessage(Device device) {
        AppLog.debug(TAG, "handleLinkedAuxiliaryPluggedIntoSpeaker()");
    }

    @Override
    protected void showReconnectingDialog() {
        AppLog.debug(TAG, "showReconnectingDialog()");
    }

    /**
     * No log and no action, so hiding the reconnecting state is a no-op here.
     */
    @Override
    protected void hideReconnectingDialog() {
    }

    @Override
    public void resetToWifiLostDialog() {
        AppLog.debug(TAG, "resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog()");
    }

    @Override
    public void resetToInternetLostDialog() {
        AppLog.debug(TAG, "resetUIBackToMainMenuAndShowInternetConnectionLostDialog()");
    }

    @Override
    public void resetToErrorDialog() {
        AppLog.debug(TAG, "resetUIBackToMainMenuAndShowErrorDialog()");
    }

    @Override
    protected void onPairedBluetoothConnected() {
        // Logs only, so this event shows nothing here. The Bluetooth dialog is reached only
        // through the checkExtras and restore paths.
        AppLog.debug(TAG, "handlePrimaryDeviceWasTakenOverByOurBluetooth()");
    }

    /* User has closed the Play-Fi application. */
    @Override
    protected void onNotificationClosed() {
        // Closing from the notification shuts the app down through the same exit path as the
        // stop-update dialog.
        AppLog.debug(TAG, "onCloseApplication()");
        exitAppWithCleanup();
    }

    @Override
    protected void onCloseFromBackground() {
        // A close from the background does not exit; it only restarts device discovery on the
        // inherited controller.
        AppLog.verbose(TAG, "onCloseApplicationFromBackground() - startSearchingForPlayFiDevices()");
        controllerSdk.startSearchingForPlayFiDevices();
    }

    @Override
    public void onExitCleanup() {
        // Flushes buffered log output as part of exit cleanup.
        AppLog.flush();
    }
    //endregion
}
