/*
 * Starts device discovery after a location-permission check and, on API 23 and up, a check that
 * location services are on. It then polls for devices that need setup. A background thread checks
 * the DeviceManager list once a second for at most ten seconds, dismisses the search dialog and
 * posts to PowerOnHandler. PowerOnHandler runs navigateByDeviceCount on the main thread, which
 * opens the nothing-found, one-device or multiple-devices screen. In the last two cases, every
 * active player zone is stopped and released first. A denied permission, a declined rationale or
 * the Back key stops discovery and returns to the main menu, and a 4001 result closes this screen
 * upward.
 */
package com.solrovia.playfi.setup;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class SetupPowerOnActivity extends PlayFiAppCompatActivityWithOptions {
    final private String logTag = "com.solrovia.playfi";
    final private String logPrefix = "SetupPowerOnActivity - ";

    private RuntimePermissionsHelper permissionHelper;
    /**
     * The search dialog. It is read and cleared from both the main thread and the poll thread,
     * always through dismissProgressDialog, and is null when no dialog is held.
     */
    private ProgressDialog progressDialog;
    private DeviceManager deviceManager;
    private PowerOnHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException npe) {
            AppLog.error(logTag, logPrefix + npe.getMessage());
        }

        setContentView(R.layout.setup_activity_power_on);

        // Sets up the action bar's up arrow, skipping this when the theme has no support action
        // bar.
        handleErrorState();

        deviceManager = DeviceManager.getInstance();
        // Created in onCreate on the main thread, so messages posted from the poll thread are
        // handled on the main thread.
        handler = new PowerOnHandler(this);
        progressDialog = null;

        Button button1 = (Button) findViewById(R.id.button1);
        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press repeats the permission and location checks and, if both pass,
                    // starts a new search.
                    refreshState();
                }
            });
        }

        RuntimePermissionsCallbacks coarseLocationPermissionsCallbacks = new RuntimePermissionsCallbacks() {
            @Override
            public void onPermissionsGranted() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsGranted");
                // Once the permission is granted the search flow runs again, so the user does not
                // have to press the button a second time.
                refreshState();
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsDenied");
                Toast.makeText(getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast.LENGTH_SHORT).show();
                // Discovery is stopped before leaving, so the scan does not keep running after
                // this screen closes.
                deviceManager.stopDiscovery();
                returnToMainMenu();
                finish();
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.debug(logTag, logPrefix + "Permission - onRuntimePermissionsRationaleCanceled");
                Toast.makeText(getApplicationContext(), R.string.Runtime_Permission_Denied_Location, Toast.LENGTH_SHORT).show();
                deviceManager.stopDiscovery();
                returnToMainMenu();
                finish();
            }
        };

        // Built last in onCreate. refreshState reaches it through handleInternetLost, and the
        // permission results are routed to it.
        permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.ACCESS_COARSE_LOCATION,
                coarseLocationPermissionsCallbacks, true, SetupPowerOnActivity.class.getName());
    }

    private void handleErrorState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the result lets the helper fire the granted, denied or rationale callback
        // defined above.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the permission helper created in onCreate; it is null if called before onCreate has
     * finished.
     */
    protected RuntimePermissionsHelper handleInternetLost() {
        return permissionHelper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // A 4001 result is handed to this screen's caller, and this screen closes.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a search dialog that is still showing when the activity is destroyed.
        dismissProgressDialog();
    }

    /**
     * The field is cleared before the dismiss, so the search thread and onDestroy never dismiss
     * the same dialog twice.
     */
    private void dismissProgressDialog() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Discovery is stopped before the main menu opens, in the same order as the
        // permission-denied path.
        deviceManager.stopDiscovery();
        returnToMainMenu();
        finish();
    }

    private void refreshState() {
        // When checkAndRequestPermissions returns false, nothing more happens here; the granted
        // callback calls this method again later.
        if (handleInternetLost().checkAndRequestPermissions(R.string.Runtime_Permission_Setup_Requirement)) {
            // From Android 6.0 on, the search also needs location services switched on. If they
            // are off, only the settings dialog is shown and discovery is not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ApplicationSingleton.getInstance().isLocationEnabled()) {
                AppLog.warn(logTag, logPrefix + "!isLocationEnabled()");
                showLocationDisabledDialog();
            } else {
                deviceManager.startDiscovery();

                /**
                 * Show search dialog
                 */

                if (progressDialog == null) {
                    // The dialog is built once and reused by later calls while the field is
                    // non-null.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("");
                    progressDialog.setMessage(getString(R.string.Search_For_Devices));
                    progressDialog.setIndeterminate(true);
                    // The dialog cannot be dismissed with Back, and its key listener swallows the
                    // first press of the search key, so it stays up until the poll thread
                    // dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH
                                    && event.getRepeatCount() == 0) {
                                return true; // Pretend we processed it
                            }
                            return false; // Any other keys are still processed as normal
                        }
                    });
                }

                progressDialog.show();

                new Thread(new Runnable() {
                    // Counts completed one-second sleeps. An interrupted sleep does not increase
                    // it, but the device list is still checked on that pass.
                    int sleepCount = 0;

                    @Override
                    public void run() {
                        // Ten counted sleeps give a limit of about ten seconds when no device
                        // appears.
                        while (sleepCount < 10) {
                            // Once the activity is finishing, the thread ends without dismissing
                            // the dialog or posting a message; onDestroy takes care of the dialog.
                            if (isFinishing()) {
                                return;
                            }

                            try {
                                Thread.sleep(1000);
                                sleepCount++;
                            } catch (InterruptedException ie) {
                                AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", ie);
                            }

                            AppLog.info("PlayFiSetup", "getListOfDevicesThatNeedToBeSetup: " + deviceManager.getListOfDevicesThatNeedToBeSetup().size());

                            // As soon as the list is non-empty, the dialog is dismissed and one
                            // message is posted. For example, a device that appears during the
                            // third sleep ends the thread after about three seconds.
                            if (deviceManager.getListOfDevicesThatNeedToBeSetup().size() > 0) {
                                dismissProgressDialog();

                                Message msg = handler.obtainMessage();
                                handler.sendMessage(msg);

                                return;
                            }
                        }

                        // After the tenth sleep the same message is posted anyway.
                        // navigateByDeviceCount reads the list again, so a count of zero there
                        // opens the nothing-found screen.
                        dismissProgressDialog();

                        Message msg = handler.obtainMessage();
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }

    private void navigateByDeviceCount() {
        // The count is read again on the main thread when the message is handled, not taken from
        // the poll thread.
        int numberOfDevices = deviceManager.getListOfDevicesThatNeedToBeSetup().size();

        if (numberOfDevices == 0) { // Nothing to setup...
            Intent intent = new Intent(getApplicationContext(), SetupNothingFoundToSetupActivity.class);
            // FLAG_ACTIVITY_FORWARD_RESULT sends the nothing-found screen's result to this
            // activity's caller, which is why this activity finishes right away.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (numberOfDevices == 1) { // Only one to setup...
            // Visits zone indexes 0 through 5. Each zone that PlayerManager reports as active gets
            // the dispatched command and is then cleared and released. After the loop,
            // PlayerManager itself is reset.
            for (int i = 0; i < 6; i++) {
                SpeakerEnums.ZoneLayout zoneId = ApplicationSingleton.getInstance().getZoneByIndex(i);
                if (PlayerManager.getInstance().isActive(zoneId)) {
                    AppLog.error(logTag, logPrefix + "SetupPowerOnActivity - numberOfDevices = " + numberOfDevices + ", calling PlayerSDK.stop()");
                    PlayerManager.getInstance().dispatchCommand(391808, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId});
                    PlayerManager.getInstance().clearZone(zoneId);
                    PlayerManager.getInstance().releaseZone(zoneId);
                }
            }
            PlayerManager.getInstance().reset();

            Intent intent = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
            // Started for a result, so a 4001 from the one-device flow reaches onActivityResult.
            startActivityForResult(intent, 0);
        } else if (numberOfDevices > 1) { // Multiple devices need setup...
            // Uses the same zone teardown as the one-device branch before the list screen opens.
            for (int i = 0; i < 6; i++) {
                SpeakerEnums.ZoneLayout zoneId = ApplicationSingleton.getInstance().getZoneByIndex(i);
                if (PlayerManager.getInstance().isActive(zoneId)) {
                    AppLog.error(logTag, logPrefix + "SetupPowerOnActivity - numberOfDevices = " + numberOfDevices + ", calling PlayerSDK.stop()");
                    PlayerManager.getInstance().dispatchCommand(391808, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId});
                    PlayerManager.getInstance().clearZone(zoneId);
                    PlayerManager.getInstance().releaseZone(zoneId);
                }
            }
            PlayerManager.getInstance().reset();

            /**
             * Show Setup list
             */
            Intent intent = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
            // Started for a result, so a 4001 from the multiple-devices flow also closes this
            // screen.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Enable opens the system location settings. Cancel only closes the dialog, and the search
     * starts only after the button is pressed again.
     */
    private void showLocationDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Location);
        builder.setMessage(R.string.Runtime_Permission_Setup_Requirement);
        // Back cannot dismiss it, and the key listener swallows the first search-key press, so one
        // of the two buttons must be chosen.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });
        builder.setPositiveButton(R.string.Enable,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing to do
                    }
                });
        builder.show();
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a destroyed activity alive. If
     * the activity has been collected, the message is dropped.
     */
    private static class PowerOnHandler extends Handler {
        private final WeakReference<SetupPowerOnActivity> activityRef;

        private PowerOnHandler(SetupPowerOnActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupPowerOnActivity activity = activityRef.get();

            if (activity != null) {
                activity.navigateByDeviceCount();
            }
        }
    }
}
