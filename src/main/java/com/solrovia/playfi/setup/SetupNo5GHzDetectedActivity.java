/*
 * Checks for 5 GHz access points before setup continues, then routes on the result. onCreate hides
 * the content and starts searchFor5GHzNetwork, whose worker thread checks DeviceManager's access
 * point list once a second for up to five checks. The worker stores the outcome in the static
 * found5GHz and posts an empty message. WeakActivityHandler then either opens the network list
 * limited to 5 GHz and finishes, or reveals the message and the two buttons. The search button
 * repeats the search, the other button forwards to SetupMultipleDevicesDetectedActivity, and a
 * child result of 4001 closes this screen.
 */
package com.solrovia.playfi.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SetupNo5GHzDetectedActivity extends PlayFiAppCompatActivityWithOptions {
    
    private Context context;    
    private TextView messageText;
    private Button searchButton;
    private Button multipleDevicesButton;
    private DeviceManager networkManager;
    
    /**
     * Created in onCreate on the main thread, so messages posted by the search thread are handled
     * on the main thread.
     */
    private WeakActivityHandler resultHandler;
    /**
     * Static, so it is shared by every instance of this screen; the search thread writes it just
     * before posting, and the handler reads it instead of anything in the message.
     */
    private static boolean found5GHz;


    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupNo5GHzDetectedActivity - ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreate()");

        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            AppLog.error(logTag, logPrefix + e.getMessage());
        }

        //set main layout
        setContentView(R.layout.setup_activity_no_5ghz_detected);

        // set up the action bar
        handleErrorState();

        // Source of the access point list that has5GHzNetwork scans on each check.
        networkManager = DeviceManager.getInstance();

        //Assign values 
        context = this;

        // Create a handler that will receive messages
        resultHandler = new WeakActivityHandler(this);        

        //View items
        messageText = (TextView) findViewById(R.id.text1);    

        // A retry runs the full search again with a new dialog and thread; unlike the first
        // search, it does not hide the content, so the views stay shown behind the dialog.
        searchButton = (Button) findViewById(R.id.button1);
        searchButton.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                //Perform the search
                searchFor5GHzNetwork();
            }
        });

        multipleDevicesButton = (Button) findViewById(R.id.button2);
        multipleDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call multiple devices found activity
                Intent intent = new Intent(v.getContext(), SetupMultipleDevicesDetectedActivity.class);
                // FORWARD_RESULT hands this screen's result target to the new activity. If that
                // activity is already in the task, CLEAR_TOP closes the screens above it and
                // SINGLE_TOP delivers the intent to the existing instance. This screen then
                // finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });        

        // Reset here because, being static, it may still hold the outcome from an earlier
        // instance.
        found5GHz = false;

        // hide content
        refreshState();

        // search for 5 GHz networks
        searchFor5GHzNetwork();
    }

    /**
     * Hides the home icon and shows the up arrow; refreshState then hides the whole action bar
     * until the first search ends.
     */
    private void handleErrorState() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Result 4001 from a child is passed up, and this screen closes.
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
     * Hide all Views
     */
    private void refreshState() {
        // hide actionbar
        getSupportActionBar().hide();

        // hide views, not remove
        messageText.setVisibility(View.INVISIBLE);

        searchButton.setVisibility(View.INVISIBLE);        
        multipleDevicesButton.setVisibility(View.INVISIBLE);  
    }

    /**
     * Show all Views
     */
    private void showContent() {
        // show actionbar
        getSupportActionBar().show();

        // show views
        messageText.setVisibility(View.VISIBLE);

        searchButton.setVisibility(View.VISIBLE);        
        multipleDevicesButton.setVisibility(View.VISIBLE);    
    }

    /**
     *  wait 5 seconds trying to get the network list
     */
    private void searchFor5GHzNetwork() {
        // show a progress dialog while searching for 5GHz networks
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.Searching), true, false);

        // The count lives in this Runnable, so each search gets its own five checks.
        new Thread(new Runnable() {
            int searchCount = 0;

            @Override
            public void run() {
                searchCount = 0;
                // Each pass sleeps first and then checks, so the first check comes after one
                // second; for example, an access point that appears at 2.5 seconds is found on the
                // third check.
                while (searchCount < 5) {
                    try {
                        // sleep before we check for 5GHz
                        Thread.sleep(1000);
                        AppLog.debug(logTag, logPrefix + "searchFor5GHzNetwork, slept for " + searchCount);

                        searchCount++;

                    } catch (InterruptedException ex) {
                        // An interrupted sleep skips the increment above, so that pass does not
                        // count toward the five.
                        AppLog.error(logTag, logPrefix + " InterruptedException when trying to Thread.sleep in SetupNo5GHzDetected ", ex);
                    }

                    // On a hit the flag is set before the message is posted, because the handler
                    // reads only the flag.
                    if (has5GHzNetwork()) {
                    	progressDialog.dismiss();
                        found5GHz = true;

                        Message msg = resultHandler.obtainMessage();
                        resultHandler.sendMessage(msg);  

                        // Returning here skips the failure path below, so each search posts one
                        // message.
                        return;
                    }
                }

                // dismiss after 5 iterations
                progressDialog.dismiss();
                AppLog.debug(logTag, logPrefix + "dismiss after 5 iterations");

                found5GHz = false;

                Message msg = resultHandler.obtainMessage();
                resultHandler.sendMessage(msg);                 
            }
        }).start();
    }

    /**
     * Stops at the first access point on Band.GHZ_5; an empty list gives false.
     */
    private boolean has5GHzNetwork() {
        boolean has5Ghz = false;
        List<AccessPoint> results = networkManager.getAccessPoints();

        for (int iii = 0; iii < results.size(); iii++) {
            if (results.get(iii).getBand() == Band.GHZ_5) {
                has5Ghz = true;
                break;
            }
        }
        return has5Ghz;
    }

    // Called only from Handler
    private void openSelectNetwork() {
        // setup has 5GHz networks, open the network selection screen
        Intent intent = new Intent(context, SetupSelectNetworkActivity.class);
        // The selection screen answers this screen's caller, and this screen finishes, so it
        // leaves the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Asks the selection screen to list only 5 GHz networks.
        intent.putExtra("showOnly5GHzNetworks", true);
        startActivity(intent);
        finish();
    }

    /** 
     * Instances of static inner classes do not hold an implicit reference to their outer class.
     */
    private static class WeakActivityHandler extends Handler {
    	
        // using a WeakReference to fetch the objects related to the activity.
        private final WeakReference<SetupNo5GHzDetectedActivity> activityRef;

        private WeakActivityHandler(SetupNo5GHzDetectedActivity activity) {
            activityRef = new WeakReference<SetupNo5GHzDetectedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null reference means the activity has been collected, and the message is dropped.
            SetupNo5GHzDetectedActivity activity = activityRef.get();            
            if (activity != null) {
                // The outcome comes from the static flag, not the message, which carries no data.
                if (found5GHz) {
                    activity.openSelectNetwork();
                }
                else {
                    // show the content
                    activity.showContent();
                }
            }
        }        
    }
}
