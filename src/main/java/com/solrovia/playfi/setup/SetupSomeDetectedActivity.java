package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows each speaker being set up with a check or an error icon, depending on whether
 * DeviceManager has added it. Search Again waits up to 10 s for the rest, then routes on; Next
 * routes with whatever was found.
 */
public class SetupSomeDetectedActivity extends PlayFiAppCompatActivityWithOptions {

    /////////////////////////////////////////////////////////////
    //                      ADAPTERS
    /////////////////////////////////////////////////////////////

    private class SpeakerListAdapter extends ArrayAdapter<String> {

        /**
         * Holds one display string per setup device, in getSetupDevices order; getView relies on
         * that order.
         */
        private ArrayList<String> items;
        private int layoutResId;

        public SpeakerListAdapter(Context context, int textViewResourceId,
                                  ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.layoutResId = textViewResourceId;
        }

        // Disable items as they shouldn't be clicked at this time.
        @Override
        public boolean isEnabled(int position) {
            // Rows show status only, so none can be selected or clicked.
            return false;
        }

        // Create the view that goes into each cell.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Output that we are populating the view.
            AppLog.debug("com.solrovia.playfi",  logPrefix + "getView called... ");

            View iv = convertView;
            if (iv == null) {
                // Inner class, so this is the activity's getSystemService.
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                iv = vi.inflate(layoutResId, null);
            }

            // Always set the proper path for the status indicator for the speaker.
            ImageView icon = (ImageView) iv.findViewById(R.id.icon);
            // position indexes getSetupDevices directly, so the rows must be rebuilt whenever that
            // list changes.
            try {
                if(isSpeakerDetected(position)) {
                    icon.setImageResource(R.drawable.setup_list_icon_check_mark);
                }
                else {
                    icon.setImageResource(R.drawable.setup_list_icon_failed_error);
                }
            }catch(NullPointerException npe){}


            TextView tt = (TextView) iv.findViewById(R.id.text1);
            TextView bt = (TextView) iv.findViewById(R.id.text2);
            // Only the first text line is used in this layout.
            bt.setVisibility(View.GONE);

            tt.setText(items.get(position));

            return iv;
        }
    }

    /////////////////////////////////////////////////////////////
    //                      HANDLERS
    /////////////////////////////////////////////////////////////

    private static class SpeakerSearchHandler extends Handler {
        /**
         * Weak so that a pending search result does not keep a finished activity reachable.
         */
        private final WeakReference<SetupSomeDetectedActivity> activityRef;

        private SpeakerSearchHandler(SetupSomeDetectedActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupSomeDetectedActivity activity = activityRef.get();
            if (activity != null) {
                // Routing happens here on the main thread rather than in the search thread.
                activity.routeAfterSearch();
            }
        }
    }


    /////////////////////////////////////////////////////////////
    //                     OVERRIDES
    /////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            setContentView(R.layout.setup_activity_some_detected);
        } catch(NullPointerException npe) {
            AppLog.error("com.solrovia.playfi", logPrefix + npe.getMessage());
        }

        // Setup action bar
        handleErrorState();

        // Set up our handlers for the various actions.
        handler = new SpeakerSearchHandler(this);

        AppLog.debug("com.solrovia.playfi",  logPrefix + "onCreate()");
        // Must be set before handleInternetLost at the end of onCreate and before any button
        // click, since all of them read deviceManager.
        appSingleton = ApplicationSingleton.getInstance();
        deviceManager = DeviceManager.getInstance();

        nextButton = (Button)findViewById(R.id.button1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counts the added devices. More than one goes to the naming list, exactly one
                // goes straight to naming that device, and zero does nothing. These screens use
                // startActivityForResult, so a 4001 result comes back here.
                int number = deviceManager.getAddedDevices().size();
                AppLog.trace("temp3", "number is " + number);

                if(number > 1){
                    Intent setupNameDeviceIntent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                    startActivityForResult(setupNameDeviceIntent, 0);
                }
                else if(number == 1){
                    appSingleton.setSetupCompleted(true);
                    Intent setupChooseNameIntent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                    setupChooseNameIntent.putExtra("renameSpeakersFromVolumePage", false);
                    // get(0) exists because this branch requires number == 1.
                    setupChooseNameIntent.putExtra("theIDOfTheDeviceToRename", deviceManager.getAddedDevices().get(0).getId());
                    startActivityForResult(setupChooseNameIntent, 0);
                }
            }
        });

        searchAgainButton = (Button)findViewById(R.id.button2);
        // Runs a new timed search rather than only redrawing the list.
        searchAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh the state.
                refreshState();
            }
        });



        // Populate the speaker list
        handleInternetLost();
    }

    /**
     * Shows the Up arrow without the app icon.
     */
    private void handleErrorState() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("com.solrovia.playfi",  logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // This allows us to cascade the finish() up if needed.
        if(resultCode == 4001) {
            // Passes 4001 on so the activity that started this one can close as well.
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
        // Back asks for confirmation instead of leaving. Home stops setup and returns to the main
        // menu; Cancel just closes the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSomeDetectedActivity.this);
        alertBuilder.setIcon(R.drawable.warning_icon_blue);
        alertBuilder.setTitle(R.string.Stop_PlayFi_Setup);

        // Set the listener on the dialog builder which is watching for key events
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            /**
             * Consumes the first press of the Search hardware button
             * while the alert dialog is being displayed to the user.
             *
             * @param dialog The dialog the user was attempting to close
             * @param keyCode the key being pressed
             * @param event The KeyEvent of what is being pressed
             * @return true if the event was the first Search key press
             */
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first Search press is consumed. Repeats and all other keys, Back
                // included, get the default dialog handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        alertBuilder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setup is stopped before leaving, and the ResetToMainMenu flag goes along to the
                // main menu.
                deviceManager.stopSetup();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
                navigateToMainMenu(bundle);
                finish();
            }
        });

        alertBuilder.setPositiveButton(android.R.string.cancel, null);

        // Display the alert to the user.
        alertBuilder.show();
    }

    /////////////////////////////////////////////////////////////
    //                          EVENT HANDLERS
    /////////////////////////////////////////////////////////////

    public void troubleshootButtonClicked(View v) {

        ApplicationSingleton.getInstance();
        ApplicationSingleton.openUri(this, Uri.parse(ApplicationSingleton.getInstance()
                .getTroubleshootingUrl(5)));
    }

    /////////////////////////////////////////////////////////////
    //                          MASTER UPDATER
    /////////////////////////////////////////////////////////////

    public void handleInternetLost() {

        // Put the name and id of each device being set up in a list for display.
        ArrayList<String> myList = new ArrayList<>();

        // Builds one row per setup device as "name (identifier)", then replaces the adapter.
        // Called at start, and again when a search ends with some speakers still missing.
        for (int temp = 0; temp < deviceManager.getSetupDevices().size(); temp++) {
            AppLog.debug("com.solrovia.playfi", logPrefix + "adding an item to the speaker views list...");
            myList.add(deviceManager.getSetupDevices().get(temp).getName() +
                    " (" + deviceManager.getSetupDevices().get(temp).getIdentifier() + ")");
        }

        speakerAdapter = new SpeakerListAdapter(this,
                R.layout.generic_list_item_text_subtext_right_icon,
                myList);

        ListView lv = (ListView) findViewById(android.R.id.list);

        lv.setAdapter(speakerAdapter);
    }

    // A setup device counts as detected when an added device's id contains its identifier.
    private boolean isSpeakerDetected(int index) {
        // Uses a substring match, not equality: an added id that merely contains the identifier
        // counts as detected. Returns false when nothing has been added yet.
        boolean isDetected = false;

        SetupDevice setupDevice = deviceManager.getSetupDevices().get(index);
        List<Device> addedDevices = deviceManager.getAddedDevices();
        for(int j = 0; j < addedDevices.size(); j++) {

            if (addedDevices.get(j).getId().contains(setupDevice.getIdentifier())) {
                isDetected = true;
                break;
            }
        }

        return isDetected;
    }

    private void refreshState() {

        // Not cancelable, so the user must wait; both exits of the thread below dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(SetupSomeDetectedActivity.this,
                "", getString(R.string.Search_For_Devices),
                true, false);

        // Starts a new thread to set a 10 second timeout
        Thread thread = new Thread(new Runnable() {
            // Counts completed one-second sleeps. An interrupted sleep is not counted, so the wait
            // can run past 10 s.
            int elapsedTime = 0;

            @Override
            public void run() {
                elapsedTime = 0;

                while (elapsedTime < 10) {
                    try {
                        Thread.sleep(1000L);
                        elapsedTime++;
                    } catch (InterruptedException io) {
                        AppLog.error("com.solrovia.playfi", logPrefix + " InterruptedException when trying to Thread.sleep in PowerOn ", io);
                    }

                    // Checked after every sleep, so the search ends as soon as every setup device
                    // has been added.
                    if (deviceManager.getAddedDevices().size() ==
                            deviceManager.getSetupDevices().size())
                    {
                        // Dialog.dismiss may be called from any thread, but routing still goes
                        // through handler to reach the main thread. Each search sends exactly one
                        // message, on either exit.
                        progressDialog.dismiss();
                        Message msg = handler.obtainMessage();
                        handler.sendMessage(msg);
                        return;
                    }
                }

                progressDialog.dismiss();
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        });
        thread.start();
    } // End refreshState()

    private void routeAfterSearch() {

        // Zero found goes to the not-found screen, all found goes on to naming, and some found
        // redraws the list. More added devices than setup devices matches no branch and leaves the
        // screen as it is.
        int numdetected = deviceManager.getAddedDevices().size();
        // Zero speakers found: show the screen that tells the user the devices were not found.
        if (numdetected == 0) {
            Intent setupDevicesNotFoundIntent = new Intent(getApplicationContext(), SetupDevicesNotFoundActivity.class);
            // With FLAG_ACTIVITY_FORWARD_RESULT and finish, the next screen's result goes straight
            // to whoever started this one, so a 4001 cascade skips this finished activity.
            setupDevicesNotFoundIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(setupDevicesNotFoundIntent);
            finish();
        }

        // We're good! Move onto renaming the devices.
        else if (deviceManager.getAddedDevices().size() ==
                deviceManager.getSetupDevices().size()) {

            // Same as the one-device path of the Next button.
            if(numdetected==1){
                appSingleton.setSetupCompleted(true);
                Intent setupChooseNameIntent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                setupChooseNameIntent.putExtra("renameSpeakersFromVolumePage", false);
                setupChooseNameIntent.putExtra("theIDOfTheDeviceToRename", deviceManager.getAddedDevices().get(0).getId());
                setupChooseNameIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(setupChooseNameIntent);
                finish();
            }
            // Directly move onto the next step where we need to name speakers.
            else {
                Intent setupNameDeviceIntent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                setupNameDeviceIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(setupNameDeviceIntent);
                finish();
            }
        }

        // Not all the speakers have been found yet.
        else if (numdetected < deviceManager.getSetupDevices().size()) {
            // Show the list of speakers that seem to have issues connecting.
            handleInternetLost();
        }

    } // End routeAfterSearch

    /////////////////////////////////////////////////////////////
    //                        DATA
    /////////////////////////////////////////////////////////////

    private SetupSomeDetectedActivity.SpeakerListAdapter speakerAdapter;
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix =  "SpeakerSomeDetectedActivity - ";
    private ApplicationSingleton appSingleton;
    private DeviceManager deviceManager;
    private Button nextButton;
    private SpeakerSearchHandler handler;
    private Button searchAgainButton;

}
