/*
 * Drives the setup screen shown when exactly one device has been found, and picks the next step
 * from network state and band type. On creation, and again on each WPS click, the first entry of
 * the device list is refreshed through updateDevice. The connect button first checks that the
 * phone is on the right Wi-Fi network and that a matching access point is connected. It then
 * stores that access point, records the band type of the devices and opens the password,
 * no-password or 2.4 GHz network screen. The retry button polls the device list on a background
 * thread for up to five seconds, then routes by device count on the main thread. A 4001 result
 * unwinds the screen to its caller.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.polk.playfi.R;

import java.util.List;

public class SetupOneDeviceDetectedActivity extends PlayFiAppCompatActivityWithOptions {
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupOneDeviceDetectedActivity - ";
    private ApplicationSingleton playFiManager;
    private DeviceManager deviceManager;
    private Context context;
    private Button wpsButton;
    private Button connectButton;
    private Button retryButton;
    /**
     * Set only in startNetworkSetup, from the access point chosen on the connect click.
     */
    private boolean requiresPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");
        // A NullPointerException thrown by the superclass setup is logged, and creation goes on
        // with the layout below.
        try { super.onCreate(savedInstanceState); } catch (NullPointerException npe) { AppLog.error(logTag, logPrefix + npe.getMessage()); }

        // Set the view first
        setContentView(R.layout.setup_activity_one_device_detected);

        handleInternetLost();

        playFiManager = ApplicationSingleton.getInstance();
        deviceManager = DeviceManager.getInstance();
        // Kept so the AlertDialog builders inside anonymous listeners can get the activity, where
        // this would refer to the listener.
        context = this;
        List<SetupDevice> devices = deviceManager.getDevices();
        // Guards against an empty list; only the first device is refreshed, and the refreshed
        // object replaces entry 0 of the list that getDevices returned.
        if (devices.size() > 0) {
            SetupDevice newDevice = deviceManager.updateDevice(devices.get(0), true);
            devices.set(0, newDevice);
        }

        wpsButton = (Button) findViewById(R.id.button2);
        wpsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeats the onCreate refresh on every WPS click before availability is checked.
                List<SetupDevice> devices = deviceManager.getDevices();
                if (devices.size() > 0) {
                    SetupDevice newDevice = deviceManager.updateDevice(devices.get(0), true);
                    devices.set(0, newDevice);
                }
                // The cast makes the null argument pick the overload that takes a SetupDevice. If
                // it returns false, the click does nothing.
                boolean wpsRA = deviceManager.isWpsAvailable((SetupDevice) null);
                if (wpsRA) {
                    Intent intent = new Intent(v.getContext(), SetupWpsPlayFiActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        });

        connectButton = (Button) findViewById(R.id.button1);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<AccessPoint> accessPointList = deviceManager.getAccessPoints();
                // A null result means no access point matched, and it counts as not connected.
                AccessPoint ap = playFiManager.findSelectedDevice(accessPointList);
                boolean hasRAvailable;
                if (ap == null) {
                    hasRAvailable = false;
                } else {
                    hasRAvailable = ap.isConnected();
                }

                // The phone must be on the proper Wi-Fi network before setup can continue
                if (deviceManager.isOnWrongNetwork()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Proper_Wifi));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            // When controllerSdk.isAmazonDevice() is true, the general wireless
                            // settings screen opens instead of the Wi-Fi settings screen.
                            if (controllerSdk.isAmazonDevice()) {
                                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            // The settings screen's result comes back through onActivityResult
                            // like any other child's result.
                            startActivityForResult(intent, 0);
                        }
                    });

                    // The cancel listener is empty, so the dialog just closes and the user stays
                    // on this screen.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    if (!hasRAvailable) {
                        // Logs under its own tag rather than logTag.
                        AppLog.debug("temp3", "Shared.mCurrentWifiInfo is null");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Wifi));
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                if (controllerSdk.isAmazonDevice()) {
                                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                }

                                startActivityForResult(intent, 0);
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        // Choose the next screen from the devices' band type and the access point's band
                        List<SetupDevice> deviceList = deviceManager.getDevices();
                        // The band type is worked out from the whole device list, not only from
                        // the refreshed first entry.
                        ApplicationSingleton.BandType setupType = playFiManager.detectBandType(deviceList);

                        // Stored before the switch, so even the UNKNOWN case keeps this access
                        // point. SetupNoPasswordActivity reads its SSID through getSelectedDevice
                        // when not in device-selection mode.
                        playFiManager.setSelectedDevice(ap);
                        switch (setupType) {
                            // Nothing was found, so a toast is shown and the user stays on this
                            // screen.
                            case UNKNOWN:
                                AppLog.debug(logTag, logPrefix + "NO devices selected for setup!");
                                Toast.makeText(getApplicationContext(), R.string.Nothing_Found_to_Setup, Toast.LENGTH_SHORT).show();
                                playFiManager.setBandType(setupType);
                                break;
                            case SINGLE_BAND:
                                playFiManager.setBandType(setupType);
                                AccessPoint accessPoint = ap;

                                // A 2.4 GHz access point goes straight to the password or
                                // no-password screen. A 5 GHz one leads to choosing a 2.4 GHz
                                // network. Any other band value opens nothing.
                                if (accessPoint.getBand() == Band.GHZ_2_4) {
                                    startNetworkSetup(v, accessPoint);
                                } else if (accessPoint.getBand() == Band.GHZ_5) {
                                    // Setup continues on a 2.4 GHz network
                                    navigateByBand(v, Band.GHZ_2_4);
                                }
                                break;
                            // Dual-band devices accept either band, so both branches go to
                            // startNetworkSetup.
                            case DUAL_BAND:
                                playFiManager.setBandType(setupType);
                                AccessPoint accessPoint1 = ap;
                                if (accessPoint1.getBand() == Band.GHZ_2_4) {
                                    startNetworkSetup(v, accessPoint1);
                                } else if (accessPoint1.getBand() == Band.GHZ_5) {
                                    startNetworkSetup(v, accessPoint1);
                                }
                                break;
                            // Handled like SINGLE_BAND: a 5 GHz access point leads to the 2.4 GHz
                            // network selection screen.
                            case MIXED_BAND:
                                playFiManager.setBandType(setupType);

                                AccessPoint accessPoint2 = ap;

                                if (accessPoint2.getBand() == Band.GHZ_2_4) {
                                    startNetworkSetup(v, accessPoint2);
                                } else if (accessPoint2.getBand() == Band.GHZ_5) {
                                    // Setup continues on a 2.4 GHz network
                                    navigateByBand(v, Band.GHZ_2_4);

                                }
                                break;
                            // Reached only for a band type not listed above; it is logged and no
                            // screen opens.
                            default:
                                AppLog.error(logTag, logPrefix + "SWITCH WENT TO DEFAULT???!!");
                                break;
                        }

                    }
                }
            }
        });

        retryButton = (Button) findViewById(R.id.button3);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Bound to the main looper so that routeByDeviceCount, which starts activities,
                // runs on the UI thread even though the message is sent from the polling thread.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    /*
                     * handleMessage() defines the operations to perform when
                     * the Handler receives a new Message to process.
                     */
                    @Override
                    public void handleMessage(Message inputMessage) {
                        AppLog.debug(logTag, logPrefix + "handler got a message...");
                        routeByDeviceCount(v);
                    }
                };
                waitForDeviceSearch(v, handler);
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Pressing back asks the user to confirm before leaving setup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Stop_PlayFi_Setup);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it cannot act while the dialog is
                // open; repeats and other keys go through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        // Home clears the selected devices and returns to the main menu with the ResetToMainMenu
        // flag set to true in the bundle.
        builder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceManager.clearSelectedDevices();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
                navigateToMainMenu(bundle);
                finish();
            }
        });

        // The positive button is labelled cancel and has no listener, so it only dismisses the
        // dialog and the user stays in setup.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Opens the password screen for a protected access point and the no-password screen otherwise.
     * Both are opened for a result, so 4001 can unwind back through here.
     */
    private void startNetworkSetup(final View view, AccessPoint access) {

        // For a protected network, the stored network password is cleared so one entered in an
        // earlier pass is not carried over to the password screen.
        requiresPassword = access.isPasswordProtected();
        if (requiresPassword) {
            playFiManager.setNetworkPassword(null);
            Intent intent = new Intent(view.getContext(), SetupEnterPasswordActivity.class);
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(view.getContext(), SetupNoPasswordActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Maps a band to the screen that follows it. Any other band value opens nothing.
     */
    private void navigateByBand(final View view, Band band) {
        Intent intent;
        switch (band) {
            case GHZ_2_4:
                intent = new Intent(view.getContext(), SetupSelect2_4GHzNetworkActivity.class);
                startActivityForResult(intent, 0);
                break;
            case GHZ_5:
                intent = new Intent(view.getContext(), SetupNo5GHzDetectedActivity.class);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }

    }

    // Waits up to five seconds for devices, then notifies the handler
    private void waitForDeviceSearch(final View view, final Handler handler) {
        // The arguments give an empty title, an indeterminate spinner and cancelable set to false,
        // so back cannot dismiss the dialog while the search runs.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.Search_For_Devices), true, false);

        // Starting a background thread which will sleep and, at the end of the process, let the
        // handler know to take us to the next screen.
        new Thread(new Runnable() {

            // Goes up only after a sleep finishes. An interrupted sleep adds no count, so it costs
            // one more pass through the loop.
            int elapsed = 0;

            /**
             * Starts executing the active part of the class' code. This method
             * is called when a thread is started that has been created with a
             * class which implements {@code Runnable}.
             */
            // Sleeps one second per iteration for up to five seconds; as soon as the device list has a device in it,
            // we leave the loop and send a message to the handler to move the activity forward to the appropriate screen.
            @Override
            public void run() {
                // Checks after each one-second sleep. For example, if a device appears at 2.3 s,
                // the checks at about 1 s and 2 s find nothing and the one at about 3 s sends the
                // message. With no devices, the loop ends after five counted sleeps.
                while (elapsed < 5) {
                    try {
                        Thread.sleep(1000);
                        elapsed++;
                    } catch (InterruptedException e) {
                        AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", e);
                    }

                    // Here is where we are checking to see if the device manager's list of devices is no longer empty; once that is true,
                    // we can exit the while().
                    if (deviceManager.getDevices().size() > 0) {
                        // we no longer need the progress dialogue to continue
                        progressDialog.dismiss();

                        // grab a new message
                        Message msg = handler.obtainMessage();
                        // send the message
                        handler.sendMessage(msg);
                        // Returning here means the timeout path below does not send a second
                        // message, so each search sends exactly one.
                        return;
                    }
                }
                // we no longer need the progress dialogue to continue
                progressDialog.dismiss();

                // grab a new message
                Message msg = handler.obtainMessage();
                // send the message
                handler.sendMessage(msg);
            }
        }).start();
    }

    // Opens the screen that matches the number of devices found
    private void routeByDeviceCount(View view) {
        // Zero devices opens the nothing-found screen and more than one opens the multiple-devices
        // screen; exactly one leaves the user here. FLAG_ACTIVITY_FORWARD_RESULT passes this
        // screen's result target to the new screen, so its result reaches the original caller once
        // this one finishes.
        int numDevices = deviceManager.getDevices().size();
        if (numDevices == 0) {
            Intent intent = new Intent(view.getContext(), SetupNothingFoundToSetupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (numDevices > 1) {
            Intent intent = new Intent(view.getContext(), SetupMultipleDevicesDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }
}
