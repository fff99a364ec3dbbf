/*
 * Shows the set-up devices that the DeviceManager has discovered as a checkable list, so the user
 * can pick which ones to set up before moving on to the network steps. onCreate marks every
 * discovered device as selected, and handleInternetLost binds that list to a
 * DeviceSelectionAdapter. Row taps toggle selection through the DeviceManager, and
 * handleErrorState then refreshes the list. The Search button polls on a worker thread, and the
 * WeakHandler hands the result back to checkDeviceCount on the thread that created it. The Next
 * button checks the phone's Wi-Fi, records the band type in the ApplicationSingleton and starts
 * the next activity for that band.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity that lets the user choose which of several detected devices to set up.
 */
public class SetupMultipleDevicesDetectedActivity extends PlayFiAppCompatActivityWithOptions {
    /**
     * Used as the log tag for most AppLog calls in this activity.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "SetupMultipleDevicesDetectedActivity - ";

    /**
     * Created in onCreate, so its messages run on that thread; searchForDevices' worker thread
     * must not touch views and uses it to reach checkDeviceCount.
     */
    private WeakHandler handler;

    /**
     * Holds the same ArrayList instance as deviceList, so refilling deviceList and calling
     * notifyDataSetChanged is how the rows are redrawn.
     */
    private DeviceSelectionAdapter adapter;
    /**
     * The adapter's backing copy of devices; handleErrorState clears and refills it from devices.
     */
    private ArrayList<SetupDevice> deviceList;
    /**
     * The working list of devices whose selection flags the user edits; replaced by the fresh
     * DeviceManager list in checkDeviceCount.
     */
    private List<SetupDevice> devices;

    private TextView statusText; // Used to display and update 'instructions' on this page

    private Button nextButton;
    private Button searchButton;

    /**
     * Kept so the anonymous listeners can build dialogs with this activity as their context.
     */
    private Context context;

    private DeviceManager deviceManager;
    private ApplicationSingleton setupManager;

    /**
     * Written by launchSetupForNetwork from the chosen access point and not read elsewhere in this
     * class.
     */
    private boolean passwordRequired;
    /**
     * Set by updateSetupText to true only when both dual-band and single-band devices are present;
     * the Next button's DUAL_BAND case reads it.
     */
    private boolean dualBandSetup;

    /**
     * Lays out the screen, marks every discovered device selected, wires both buttons and binds
     * the list; devices must be loaded before handleInternetLost, which reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(packageName, logPrefix + "onCreate()");

        // A NullPointerException from the superclass onCreate is logged and swallowed, so the rest
        // of setup still runs.
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException npe) {
            AppLog.error(packageName, logPrefix + npe.getMessage());
        } // catch(NullPointerException npe)

        // The layout must be set before refreshState and the findViewById calls, or those views
        // would not exist yet.
        setContentView(R.layout.setup_activity_multiple_devices_detected);

        refreshState();

        handler = new WeakHandler(this);

        context = this;
        setupManager = ApplicationSingleton.getInstance();
        deviceManager = DeviceManager.getInstance();
        dualBandSetup = false;
        statusText = (TextView) findViewById(R.id.text1);

        int devicesSize;
        // Each device starts out selected; setDeviceSelected returns the device to store, so the
        // returned object replaces the list entry rather than the old one being kept.
        devices = deviceManager.getSetupDevices();
        devicesSize = devices.size();

        // This loop makes sure the devices discovered have the right checkbox selection flag assigned to them.
        for (int index = 0; index < devicesSize; index++) {
            SetupDevice newDevice;
            newDevice = deviceManager.setDeviceSelected(devices.get(index), true);

            devices.set(index, newDevice);
        } // for(int index = 0; index < devicesSize; index++)

        searchButton = (Button) findViewById(R.id.button1);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchForDevices();
            }
        });

        nextButton = (Button) findViewById(R.id.button2);
        // Checks the phone's Wi-Fi in a fixed order: wrong network first, then no connection, and
        // only then chooses the next setup activity.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<AccessPoint> accessPoints = deviceManager.getAccessPoints();
                AccessPoint selectedAccessPoint = setupManager.findSelectedDevice(accessPoints);
                // With no selected access point this is false, so the else branch below only runs
                // with a non-null selectedAccessPoint.
                boolean wifiConnected = selectedAccessPoint == null ? false : selectedAccessPoint.isConnected();

                // When the phone is on the wrong network, the user is asked to switch before
                // anything else is checked.
                if(deviceManager.isConnectedToImproperWifi()) {
                    // Ask the user to connect the phone to the proper Wi-Fi network.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Proper_Wifi));
                    builder.setCancelable(false);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On devices where controllerSdk.isAmazonDevice() is true, the general
                            // wireless settings screen is opened instead of the Wi-Fi screen.
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);

                            if (controllerSdk.isAmazonDevice()) {
                                i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            }

                            // Started for a result so onActivityResult still sees a 4001 result if
                            // one comes back.
                            startActivityForResult(i, 0);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                } else if (wifiConnected == false) {
                    AppLog.debug("temp3", "Shared.mCurrentWifiInfo is null");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getApplicationContext().getText(R.string.Connect_To_Wifi));
                    builder.setCancelable(false);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);

                            if (controllerSdk.isAmazonDevice()) {
                                i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            }
                            startActivityForResult(i, 0);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                } else {
                    // A fresh list is read from the DeviceManager here, and it shadows the field,
                    // so the band type is judged on the manager's current devices.
                    List<SetupDevice> devices = deviceManager.getSetupDevices();
                    ApplicationSingleton.BandType bandType = setupManager.detectBandType(devices);
                    setupManager.setSelectedDevice(selectedAccessPoint);

                    // Example: SINGLE_BAND with the phone on a 5 GHz access point goes to
                    // launchSetupForBand(GHZ_2_4), which opens the 2.4 GHz network picker; on 2.4
                    // GHz it goes straight to the password step.
                    switch (bandType) {
                        // No band type could be found, for example when no device is selected, so
                        // the user gets a toast and stays on this screen.
                        case UNKNOWN:
                            AppLog.debug(packageName, logPrefix + "NO devices selected for setup!");
                            Toast.makeText(getApplicationContext(), R.string.Nothing_Found_to_Setup, Toast.LENGTH_SHORT).show();
                            setupManager.setBandType(bandType);
                            break;

                        case SINGLE_BAND:
                            setupManager.setBandType(bandType);

                            if (selectedAccessPoint.getBand() == Band.GHZ_2_4) {
                                launchSetupForNetwork(view, selectedAccessPoint);
                            } else if (selectedAccessPoint.getBand() == Band.GHZ_5) {
                                launchSetupForBand(view, Band.GHZ_2_4);
                            }
                            break;

                        // On 2.4 GHz with a mixed list (dualBandSetup true) the 5 GHz screen
                        // opens; otherwise, and on any 5 GHz access point, the password step
                        // opens.
                        case DUAL_BAND:
                            setupManager.setBandType(bandType);

                            if (selectedAccessPoint.getBand() == Band.GHZ_2_4) {
                                if (dualBandSetup) {
                                    launchSetupForBand(view, Band.GHZ_5);
                                } else {
                                    launchSetupForNetwork(view, selectedAccessPoint);
                                }
                            } else if (selectedAccessPoint.getBand() == Band.GHZ_5) {
                                launchSetupForNetwork(view, selectedAccessPoint);
                            }
                            break;

                        // Handled the same way as SINGLE_BAND: a 5 GHz access point sends the user
                        // to pick a 2.4 GHz network.
                        case MIXED_BAND:
                            setupManager.setBandType(bandType);

                            if (selectedAccessPoint.getBand() == Band.GHZ_2_4) {
                                launchSetupForNetwork(view, selectedAccessPoint);
                            } else if (selectedAccessPoint.getBand() == Band.GHZ_5) {
                                launchSetupForBand(view, Band.GHZ_2_4);
                            }
                            break;

                        default:
                            AppLog.error(packageName, logPrefix + "SWITCH WENT TO DEFAULT???!!");
                    }
                }
            }
        });
        // Builds the adapter and item-click listener from devices, which the loop above has just
        // filled in.
        handleInternetLost();
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * METHOD that sets up the action bar
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    private void refreshState() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * RESULT 4001 - passes the result on to the previous activity and terminates this one.
     * <p/>
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { // used by sub-activities to determine how they finished
        // A 4001 result from any child setup activity is passed back to this activity's caller and
        // this screen closes, so the chain of setup screens unwinds one step at a time.
        AppLog.debug(packageName, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 4001) {
            setResult(4001);
            finish();
        } // if(resultCode == 4001)
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks whether to stop setup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Stop_PlayFi_Setup);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it does not act on the dialog;
                // every other key is left to the default handling.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stopping setup in the DeviceManager comes before navigating, so the main menu
                // opens with setup already ended.
                SetupMultipleDevicesDetectedActivity.this.deviceManager.stopSetup();

                Bundle bundle = new Bundle();
                // The flag tells navigateToMainMenu to reset to the main menu; this activity then
                // finishes.
                bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
                SetupMultipleDevicesDetectedActivity.this.navigateToMainMenu(bundle);
                SetupMultipleDevicesDetectedActivity.this.finish();
            }
        });

        // Cancel has no listener, so it only dismisses the dialog and leaves the user on this
        // screen.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * METHOD that launches the password or no-password setup depending on the AccessPoint
     * <p/>
     * <p/>
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    private void launchSetupForNetwork(View view, AccessPoint accessPoint) {
        passwordRequired = accessPoint.isPasswordProtected();
        if (passwordRequired) {
            // Any stored password is cleared before asking, so the password screen starts empty.
            setupManager.setNetworkPassword(null);

            startActivityForResult(new Intent(view.getContext(), SetupEnterPasswordActivity.class), 0);
        } else {    //dont ask for password
            startActivityForResult(new Intent(view.getContext(), SetupNoPasswordActivity.class), 0);
        }
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * CODE BLOCK that launches the proper activity for the band specified
     * <p/>
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    private void launchSetupForBand(View view, Band band) {
        switch (band) {
            case GHZ_2_4:
                // The setup activity strictly for selecting a 2.4GHz network.
                startActivityForResult(new Intent(view.getContext(), SetupSelect2_4GHzNetworkActivity.class), 0);
                break;
            case GHZ_5:
                // The setup activity for when no 5GHz network is detected.
                startActivityForResult(new Intent(view.getContext(), SetupNo5GHzDetectedActivity.class), 0);
            default:
                // Do nothing
        } // switch(band)
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * Search For Devices on demand
     * <p/>
     * <p/>
     * <p/>
     * *****************************************************************************************************************************************************************
     */
    private void searchForDevices() {
        final ProgressDialog progressDialog;

        progressDialog = ProgressDialog.show(this, "", getString(R.string.Search_For_Devices), true, false);
        new Thread(new Runnable() {
            int elapsed = 0;

            @Override
            public void run() {
                //Only allow 'retry' this many times.
                while (elapsed < 5) {
                    try {
                        Thread.sleep(1000);
                        elapsed++;
                    } catch (InterruptedException e) {
                        AppLog.error(packageName, logPrefix + " InterruptedException when trying to Thread.sleep", e);
                    } // catch(InterruptedException e)

                    // Now check if we've found a device.
                    if (deviceManager.getSetupDevices().size() > 0) {
                        progressDialog.dismiss();

                        Message msg = handler.obtainMessage();
                        handler.sendMessage(msg);
                        return;
                    }  // if (deviceManager.getSetupDevices().size() > 0)
                } // while

                // Whether or not a device turned up, the dialog is closed and an empty message
                // asks the handler to run checkDeviceCount.
                progressDialog.dismiss();

                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }).start();
    } // searchForDevices

    // MESSAGE HANDLER
    private static class WeakHandler extends Handler {
        private final WeakReference<SetupMultipleDevicesDetectedActivity> activity;

        private WeakHandler(SetupMultipleDevicesDetectedActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupMultipleDevicesDetectedActivity activity;
            activity = this.activity.get();

            // If the activity has already been collected the message is dropped.
            if (activity != null) {
                activity.checkDeviceCount();
            }
        } // handleMessage
    } // static class WeakHandler extends Handler


    /*******************************************************************************************************************************************************************
     * <p/>
     * METHOD that verifies devices found after a rescan.  If none, or only one, then launch the proper activity.
     * If more then one device then 'refresh' the devices listed.
     * <p/>
     * <p/>
     * <p/>
     * *****************************************************************************************************************************************************************
     */
    private void checkDeviceCount() {
        Intent intent;
        boolean found;
        List<SetupDevice> tempSetupDevices = deviceManager.getSetupDevices();
        int devicesSize;
        devicesSize = tempSetupDevices.size();

        if (devicesSize == 0) {
            intent = new Intent(getApplicationContext(), SetupNothingFoundToSetupActivity.class);
            // With FLAG_ACTIVITY_FORWARD_RESULT, whatever result the next screen sets goes to this
            // activity's caller, since this activity finishes right away.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (devicesSize == 1) {
            intent = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (devicesSize > 1) {
            // Matches each new device against the current list by identifier; a device not seen
            // before is marked selected, while a known device keeps the state it has in the new
            // list.
            for (int index = 0; index < tempSetupDevices.size(); index++) {
                found = false;
                for (int j = 0; j < devices.size(); j++) {
                    //Is this new device the same as an old device?
                    if (tempSetupDevices.get(index).getIdentifier().contentEquals(devices.get(j).getIdentifier())) {
                        found = true;
                        break;
                    } // if
                }
                if (found == false) {
                    tempSetupDevices.set(index, deviceManager.setDeviceSelected(tempSetupDevices.get(index), true));
                } // if(found == false)
            } // for

            // The fresh list becomes the working list before handleErrorState copies it into the
            // adapter's list.
            devices = tempSetupDevices;
            handleErrorState();
        } // else if (devicesSize > 1)
    } // checkDeviceCount

    /*******************************************************************************************************************************************************************
     * <p/>
     * METHOD that creates the listener event for a device in the list of devices that were found
     * <p/>
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    public void handleInternetLost() {
        int devicesSize = devices.size();

        deviceList = new ArrayList<>();

        for (int index = 0; index < devicesSize; index++) {
            deviceList.add(devices.get(index));
        }

        adapter = new DeviceSelectionAdapter(this, R.layout.generic_list_item_text_subtext_checkbox, deviceList);

        ListView deviceListView = (ListView) findViewById(android.R.id.list);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.debug(packageName, "A list item was clicked. " + position);
                // Gives the row pressed visual feedback for the tap.
                view.setPressed(true);

                SetupDevice newDevice;
                boolean oldSelectionFlag;
                oldSelectionFlag = devices.get(position).isSelected();
                // Asks the DeviceManager to flip the selection and stores the device it returns,
                // so later reads see the new flag.
                newDevice = deviceManager.setDeviceSelected(devices.get(position), !devices.get(position).isSelected());
                devices.set(position, newDevice);
                handleErrorState();

                // If the returned device still has the old flag, the toggle did not take, and the
                // user is told the device is lost and a rescan starts.
                if (newDevice.isSelected() == oldSelectionFlag) {
                    AppLog.error("temp3", "Position " + position + " device did not swap! Show disappearance popup!!!");
                    showDeviceLostDialog(position, oldSelectionFlag);
                }
            }
        });

        updateSetupText();
    } // handleInternetLost

    // METHOD that updates the list 'model'
    public void handleErrorState() {
        int devicesSize = devices.size();

        deviceList.clear();

        for (int index = 0; index < devicesSize; index++) {
            deviceList.add(devices.get(index));
        }

        updateSetupText();

        adapter.notifyDataSetChanged();
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * METHOD that updates the intro text based on the bands of the devices.
     * <p/>
     * <p/>
     * <p/>
     * <p/>
     * ******************************************************************************************************************************************************************/
    private void updateSetupText() {
        boolean localBandSeen, dualBandSeen;
        localBandSeen = false;
        dualBandSeen = false;

        // This reads the manager's list, not the devices field, so the text follows whatever the
        // DeviceManager holds now.
        List<SetupDevice> devices = deviceManager.getSetupDevices();

        for (int index = 0; index < devices.size(); index++) {
            if (devices.get(index).isDualBand() == true) {
                dualBandSeen = true;    // at least one of the devices is dual band
            } else {
                localBandSeen = true;    // at least one of the devices is single band
            }
        } // for (int index = 0; index < devices.size(); index++)

        boolean bDualBand = dualBandSeen;
        boolean bSingleBand = localBandSeen;
        AppLog.info("temp3", "Entered swapSetupTextInformation - bDualBand: " + bDualBand + ", bSingleBand: " + bSingleBand);

        boolean mixed = false;

        // Example: one dual-band and one single-band device makes mixed true; all dual-band, all
        // single-band or an empty list leaves it false.
        if (bDualBand && bSingleBand) {
            mixed = true;
        }

        // Besides changing the text, this sets dualBandSetup, which the Next button later reads in
        // its DUAL_BAND case.
        if (mixed) {
            statusText.setText(R.string.All_devices_will_be_setup_over);
            dualBandSetup = true;
        } // if (mixed)
        else {
            statusText.setText(R.string.The_following_PlayFi_devices_will_be_setup);
            dualBandSetup = false;
        }
    }

    /*******************************************************************************************************************************************************************
     * <p/>
     * Show a popup telling the user the device is no longer available for setup, then search for devices again.
     * <p/>
     * <p/>
     * <p/>
     * *****************************************************************************************************************************************************************
     */
    private void showDeviceLostDialog(int position, boolean oldSelectionFlag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(getApplicationContext().getText(R.string.Device_Lost));
        builder.setMessage(getApplicationContext().getText(R.string.Device_No_Longer_Available_For_Setup));
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                searchForDevices();
            }
        });

        builder.show();
    }


    /*******************************************************************************************************************************************************************
     * <p/>
     * Class that takes a list of devices and maps them to an ArrayAdapter.
     * <p/>
     * *****************************************************************************************************************************************************************
     */
    private class DeviceSelectionAdapter extends ArrayAdapter<SetupDevice> {

        private ArrayList<SetupDevice> devices;
        private int layoutResId;

        /**
         * The layout id given as textViewResourceId is kept and inflated for each new row in
         * getView.
         */
        public DeviceSelectionAdapter(Context context, int textViewResourceId, ArrayList<SetupDevice> device) {
            super(context, textViewResourceId, device);
            AppLog.debug(packageName, logPrefix + "constructor for DeviceSelectionAdapter called...");

            this.devices = device;
            this.layoutResId = textViewResourceId;
        }

        /***********************************************************************************************************************************************************************************
         *
         *
         * METHOD that returns a list of views based on the contents of the 'set'
         *
         *
         *
         **********************************************************************************************************************************************************************************/
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            AppLog.debug(packageName, logPrefix + "getView called... " + position);

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the row is not attached here; the ListView attaches
                // the returned view.
                view = vi.inflate(layoutResId, null);
            } // if (view == null)

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            SetupDevice device = devices.get(position);

            // A null entry is logged and the row is returned as inflated or recycled, which can
            // leave a recycled row showing older content.
            if (device == null) {
                AppLog.error(packageName, logPrefix + "device as position " + position + " was NULL!");
            } else {
                // Initialize the checkbox for this row in the ListView.
                if (device.isSelected()) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                // Display the name of the device.
                TextView nameTextView = (TextView) view.findViewById(R.id.text1);
                nameTextView.setText(device.getName());

                // Initialize the 'dual band' text appropriately.
                TextView typeAndMac = (TextView) view.findViewById(R.id.text2);
                // Made visible each time so a reused row always shows the band text.
                typeAndMac.setVisibility(View.VISIBLE);

                if (device.isDualBand()) // dualband is true
                {
                    // Example: a dual-band device shows the Dual_Band string followed by its
                    // identifier in parentheses; single-band devices use Single_Band the same way.
                    typeAndMac.setText(getResources().getText(R.string.Dual_Band) + " (" + device.getIdentifier() + ")");
                } else {
                    typeAndMac.setText(getResources().getText(R.string.Single_Band) + " (" + device.getIdentifier() + ")");
                }
            } // else if (device != null)
            return view;
        }

    } // private class DeviceSelectionAdapter extends ArrayAdapter<SetupDevice>
}
