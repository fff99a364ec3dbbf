package com.solrovia.playfi.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiActivityWithOptions;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The searching menu.  Shows a searching layout then
 * spawns a thread to check for devices that need setup.
 *
 */
public class SetupSearchingActivity extends PlayFiActivityWithOptions {
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "SetupSearchingActivity - ";
    /**
     * navigated makes sure only one navigation happens. timedOut is set by the poll thread and
     * cleared on the UI thread.
     */
    private DeviceManager deviceManager;
    private SearchPollThread pollThread;
    private SearchHandler handler;
    private boolean navigated;
    private boolean timedOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_layout_searching);

        deviceManager = DeviceManager.getInstance();
        handler = new SearchHandler(this);
        navigated = false;
        timedOut = false;

        // The poll thread keeps running until cancelled. onDestroy cancels it.
        pollThread = new SearchPollThread(handler);
        pollThread.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pollThread != null) {
            pollThread.cancel();
            pollThread = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(logTag, logPrefix + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed, so the user can't leave while searching.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //must launch setup... don't allow exit
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is shown here.
    	return false; // returns true if menu is to be displayed
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    /**
     * Counts of 1 and above both hand the caller's pending result on and finish this screen. A
     * count of 0 starts nothing.
     */
    private void navigateToDeviceSetup() {
        int numberOfDevices = deviceManager.getListOfDevicesThatNeedToBeSetup().size();

        if (numberOfDevices == 1) { // Only one to setup...
            Intent intent = new Intent(getApplicationContext(), SetupOneDeviceDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (numberOfDevices > 1) { // Multiple devices need setup...
            /**
             * Show Setup list
             */
            Intent intent = new Intent(getApplicationContext(), SetupMultipleDevicesDetectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    private void navigateToNoDevicesFound() {
        Intent intent = new Intent(getApplicationContext(), SetupNothingFoundToSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * Called on the UI thread for every poll tick. Goes to the not found
     * screen once the poll thread has timed out, otherwise goes to device
     * setup as soon as devices that need setup are found.
     */
    private void onSearchTick() {
        // if the search has timed out, go to the not found screen
        if (navigated == false && timedOut) {
            // timedOut is cleared so the flag is not acted on twice. navigated stops the device
            // branch from navigating later.
            timedOut = false;
            navigated = true;
            navigateToNoDevicesFound();
        } else {
            /*
             * We don't want to be doing multiple navigations. This will pick up
             * when a device is ready to be setup.
             */
            List<SetupDevice> setupDevices = deviceManager.getListOfDevicesThatNeedToBeSetup();
            if (navigated == false && setupDevices != null && setupDevices.size() > 0) {
                // The poll is cancelled first so that no more ticks arrive after navigating.
                if (pollThread != null) {
                    pollThread.cancel();
                }
                navigated = true;
                navigateToDeviceSetup();
            }
        }
    }

    /*  Polls every half second and sends a message to the handler
     *  to perform actions on the UI thread. Flags a timeout once more
     *  than maxTicks ticks have passed. The poll thread should be
     *  cancelled as soon as a device is found to prevent multiple calls.
     */
    private class SearchPollThread extends Thread {
        volatile int running;
        private int tickCount = 0;
        private int maxTicks = 10;
        Handler handler;

        SearchPollThread(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
            running = 1;

            while (running == 1) {
                try {
                    // Ticks every 500 ms. The 11th tick sets timedOut, about 5.5 seconds in. The
                    // count then resets, so the flag is raised again every 11 ticks until cancel.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    AppLog.error(logTag, logPrefix + "Thread Interrupted");
                }

                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);

                tickCount++;

                if (tickCount > maxTicks) {
                    tickCount = 0;
                    timedOut = true;
                }
            }
        }

        public void cancel() {
            running = 0;
        }

    }

    /**
     * Holds the activity weakly, so posted ticks don't keep it alive. Ticks that arrive after it
     * is collected are ignored.
     */
    private static class SearchHandler extends Handler {
        private final WeakReference<SetupSearchingActivity> activityRef;

        private SearchHandler(SetupSearchingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetupSearchingActivity activity = activityRef.get();

            if (activity != null) {
                activity.onSearchTick();
            }
        }
    }
}
