/*
 * Starts Wi-Fi setup for the scanned devices marked as selected, and shows each one's live setup
 * status in a list. onCreate starts setup through DeviceManager and builds the row labels. It then
 * launches a background poller that re-reads the setup devices every second and sends a message to
 * a main-looper handler, which redraws the list. Once the finished count reaches deviceCount, the
 * poller raises shouldRefresh and stops. The handler then counts completed devices and starts a
 * second background wait of up to 90 polls for that many devices to be found, after which
 * navigateAfterSearch picks the next screen. The fields connectingDevices, shouldRefresh,
 * successfulDevices, devicesFound and foundDevices are shared between those threads and the main
 * thread.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.solrovia.playfi.sdk.setup.SetupStatus2;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SetupConnectingActivity extends PlayFiAppCompatActivityWithOptions {

    private final String logPackage = "com.solrovia.playfi";
    private final String logTag = "SpeakerConnectingActivity - ";

    private ApplicationSingleton appState;

    private DeviceManager setupManager;
    private ArrayList<String> deviceNames;
    private List<SetupDevice> connectingDevices;
    /**
     * Number of scanned devices whose isSelected() is true. It decides the heading wording, the
     * number of row labels, and the finished count the poller waits for.
     */
    private int deviceCount;
    private SetupConnectingActivity.StatusAdapter adapter;
    /**
     * Stays null when startSetup fails, which is why onDestroy checks it before stopping.
     */
    private SetupConnectingActivity.StatusPollerThread statusThread;

    /**
     * Count of COMPLETED setup devices, taken once on the main thread after polling ends. The
     * search thread compares the found count against it.
     */
    private int successfulDevices;
    /**
     * Reset and written by the search thread in waitForDevices, then read by navigateAfterSearch
     * on that same thread.
     */
    private int devicesFound;
    private List<Device> foundDevices;

    private int highlightColor;

    /**
     * Raised by the poller on the poll where every device has finished, and consumed once by
     * uiHandler so the device search starts a single time.
     */
    private boolean shouldRefresh;

    /*
    This is the Handler that is used to refresh the UI Views.
    Another thread can post UI Updates so that they can be handled on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared before waitForDevices runs, so any later message cannot open a
            // second search dialog or thread.
            if (shouldRefresh) {
                shouldRefresh = false;
                // Counted here on the main thread, before the search thread starts reading it.
                successfulDevices = countCompleted(connectingDevices);
                waitForDevices();
            }
            // Every message redraws the list, including the final one, so the last statuses are
            // visible behind the search dialog.
            refreshAdapter();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.info(logPackage, logTag + "onCreate()");
        // A NullPointerException from the base onCreate or from setContentView is only logged, and
        // onCreate carries on.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.setup_activity_connecting_device);
        } catch (NullPointerException e) {
            AppLog.error(logPackage, logTag + e.getMessage());
        }

        setupActionBar();
        resolveHighlightColor();

        appState = ApplicationSingleton.getInstance();
        setupManager = DeviceManager.getInstance();
        // The count comes from the scanned list before startSetup. Later code indexes
        // connectingDevices from getSetupDevices at positions 0 to deviceCount - 1, so that list
        // must hold at least that many entries in matching order.
        deviceCount = countReady(setupManager.getScannedDevices());
        String networkName;
        // In device-selection mode, the pending info list supplies the network name at index 1,
        // while index 0 is passed to startSetup as its first argument. Otherwise the SSID of the
        // selected device is used.
        if (appState.isDeviceSelectionMode()) {
            networkName = appState.getPendingDeviceInfo().get(1);
        } else {
            networkName = appState.getSelectedDevice().getSsid();
        }

        TextView textView1 = (TextView) findViewById(R.id.text1);
        assert textView1 != null;

        // The network name is HTML-escaped and wrapped in a font tag colored with the resolved
        // highlight color, then parsed by Html.fromHtml. Exactly one device gets the singular
        // wording; any other count, zero included, gets the plural.
        String htmlInput;
        if (deviceCount == 1)
            htmlInput = getString(R.string.The_PlayFi_device_is_now_attempting_to_connect_to, "<font color=\"" + ContextCompat.getColor(this, highlightColor) + "\">" + TextUtils.htmlEncode(String.valueOf(networkName)) + "</font>");
        else
            htmlInput = getString(R.string.Each_device_is_now_attempting_to_connect_to, "<font color=\"" + ContextCompat.getColor(this, highlightColor) + "\">" + TextUtils.htmlEncode(String.valueOf(networkName)) + "</font>");
        textView1.setText(Html.fromHtml(htmlInput));

        deviceNames = new ArrayList<>();

        boolean setup_started;
        if (appState.isDeviceSelectionMode()) {
            setup_started = setupManager.startSetup(appState.getPendingDeviceInfo().get(0), appState.getPendingDeviceInfo().get(1), appState.getNetworkPassword());
        } else {
            setup_started = setupManager.startSetup(appState.getSelectedDevice(), appState.getNetworkPassword());
        }

        if (setup_started) {
            connectingDevices = setupManager.getSetupDevices();
            // With several devices, each label gets a 1-based suffix; for example, three devices
            // named Kitchen give "Kitchen (1)", "Kitchen (2)" and "Kitchen (3)". A single device
            // shows its bare name, and zero devices leave the list empty.
            if (deviceCount > 1) {
                for (int i = 0; i < deviceCount; i++) {
                    deviceNames.add(connectingDevices.get(i).getName() + " (" + (i + 1) + ")");
                }
            } else if (deviceCount == 1) {
                deviceNames.add(connectingDevices.get(0).getName());
            }

            // The adapter is bound before the poller starts, so the first handler message has an
            // adapter to notify.
            refreshState();

            // The poller is given uiHandler so its messages are handled on the main looper, where
            // the views may be touched.
            statusThread = new SetupConnectingActivity.StatusPollerThread(uiHandler);
            statusThread.start();
        } else {
            // When startSetup returns false, the poller is never started, a toast tells the user
            // to rescan, and the activity closes.
            AppLog.error(logPackage, logTag + "ERROR! Setup did not start correctly");
            AppLog.verbose(logPackage, logTag + "ERROR! Setup did not start correctly");
            AppLog.warn(logPackage, logTag + "ERROR! Setup did not start correctly");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Device_Lost) + ", " + getResources().getString(R.string.Rescan), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Stores the resource id that the theme attribute highlight_text_color resolves to, not a
     * color value. The heading turns it into a color with ContextCompat.getColor.
     */
    private void resolveHighlightColor() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
        highlightColor = typedValue.resourceId;
    }

    @Override
    protected void onResume() {
        AppLog.info(logPackage, logTag + "onResume() called");
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.info(logPackage, logTag + "onDestroy()");
        super.onDestroy();

        // stopPolling only clears the loop flag, so the thread ends after its current sleep and
        // may send one more message first.
        if (statusThread != null) {
            statusThread.stopPolling();
        }
    }

    /**
     * Back does not leave directly; it asks for confirmation. The key listener consumes only the
     * first press of the search key, and the cancel button simply closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.warning_icon_blue);
        builder.setTitle(R.string.Stop_PlayFi_Setup);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        builder.setNegativeButton(R.string.Home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Home cancels the running setup, then opens the main menu with a boolean extra
                // whose key is logPackage followed by ".ResetToMainMenu", and closes this screen.
                setupManager.cancelSetup();
                Bundle bundle = new Bundle();
                bundle.putBoolean(logPackage + ".ResetToMainMenu", true);
                navigateToMainMenu(bundle);
                finish();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info(logPackage, logTag + "onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 4001 from a started activity is passed on to this activity's caller and this
        // screen closes. Any other code is ignored.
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
     * The adapter is created only once, over deviceNames. Later status changes reach the list
     * through notifyDataSetChanged in refreshAdapter.
     */
    private void refreshState() {
        if (adapter == null) {
            adapter = new SetupConnectingActivity.StatusAdapter(this, R.layout.setup_list_item_status, deviceNames);
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        assert listView != null;
        listView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row labels come from deviceNames, while the status of row i is read from connectingDevices
     * at the same index, so both lists must share device order.
     */
    private class StatusAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private int layoutRes;

        StatusAdapter(Context context, int layoutRes, ArrayList<String> arrayList) {
            super(context, layoutRes, arrayList);
            this.items = arrayList;
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so no icon or
            // visibility state carries over from a recycled row.
            LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(layoutRes, null);

            TextView deviceStringView = (TextView) v.findViewById(R.id.text1);
            deviceStringView.setText(items.get(position));

            TextView statusStringView = (TextView) v.findViewById(R.id.text2);
            ImageView statusImageView = (ImageView) v.findViewById(R.id.image1);
            ProgressBar statusProgressView = (ProgressBar) v.findViewById(R.id.progress1);

            // Rows with a matching setup device keep the spinner during the waiting and progress
            // states. COMPLETED and FAILURE swap the spinner for a check or error icon. Statuses
            // not listed leave the row as inflated.
            if (position <= deviceCount) {
                statusProgressView.setVisibility(View.VISIBLE);
                if (position < connectingDevices.size()) {
                    switch (connectingDevices.get(position).getStatus()) {
                        case WAITING_TO_CONNECT:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.generic_textview_list_item_primary_grayed_color));
                            statusStringView.setText("");
                            break;
                        case CONNECTING_TO_DEVICE:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.setup_progress_color));
                            statusStringView.setText(R.string.Connecting_to_Device);
                            break;
                        case CONNECTED_TO_DEVICE:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.setup_progress_color));
                            statusStringView.setText(R.string.Connected_to_Device);
                            break;
                        case SENDING_WIFI_DATA:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.setup_progress_color));
                            statusStringView.setText(R.string.Sending_Password);
                            break;
                        case COMPLETED:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.generic_textview_list_item_primary_color));
                            statusStringView.setText(R.string.Completed_Setup);
                            statusImageView.setImageResource(R.drawable.setup_list_icon_check_mark);
                            statusImageView.setVisibility(View.VISIBLE);
                            statusProgressView.setVisibility(View.INVISIBLE);
                            break;
                        case FAILURE:
                            statusStringView.setTextColor(ContextCompat.getColor(SetupConnectingActivity.this, R.color.setup_failure_color));
                            statusStringView.setText(R.string.Failed_To_Setup);
                            statusImageView.setImageResource(R.drawable.setup_list_icon_failed_error);
                            statusImageView.setVisibility(View.VISIBLE);
                            statusProgressView.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                statusProgressView.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }

    /**
     * Polls once a second until stopPolling clears running. The field is volatile so a stop
     * requested from the main thread in onDestroy is seen by the loop.
     */
    private class StatusPollerThread extends Thread {
        volatile int running;
        Handler handler;

        StatusPollerThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            running = 1;
            shouldRefresh = false;
            while (running == 1) {
                try {
                    // An interrupt is only logged, and that poll goes ahead early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLog.error(logPackage, logTag + "InterruptedException when trying to Thread.sleep.");
                }
                // The list is replaced from this thread while getView reads it on the main thread.
                connectingDevices = setupManager.getSetupDevices();
                // countFinished counts every COMPLETED or FAILURE entry of the setup list. For
                // example, with deviceCount 3, two completed devices and one failed device give 3
                // and end polling; successfulDevices later becomes 2.
                if (countFinished(connectingDevices) == deviceCount) {
                    shouldRefresh = true;
                    stopPolling();
                }
                // The message is sent after shouldRefresh is raised, so the handler sees the flag
                // on the final poll.
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }

        public void stopPolling() {
            running = 0;
        }
    }

    /**
     * Shows a non-cancelable indeterminate dialog, then polls getFoundDevices once a second on a
     * background thread. It stops early when the found count equals successfulDevices; either way
     * it dismisses the dialog and calls navigateAfterSearch from that thread. Returns at once if
     * the activity is already finishing.
     */
    private void waitForDevices() {
        if (this.isFinishing()) {
            AppLog.verbose(logPackage, logTag + "Activity isFinishing() - return from searchForSetupSpeakers()");
            return;
        }
        final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.Search_For_Devices) + ". " + getString(R.string.This_may_take_up_to_a_minute), true, false);
        new Thread(new Runnable() {

            boolean found = false;
            int elapsedTime = 0;

            @Override
            public void run() {
                // Reset so that, if getFoundDevices keeps returning null, the count stays 0 and
                // routing goes to the not-found screen.
                devicesFound = 0;
                elapsedTime = 0;
                while (elapsedTime < 90) {
                    try {
                        Thread.sleep(1000);
                        // Only an uninterrupted sleep advances elapsedTime, so an interrupted poll
                        // does not count toward the 90-poll limit.
                        elapsedTime++;
                        AppLog.verbose("temp3", "searchForSetupSpeakers - seconds: " + elapsedTime);
                    } catch (InterruptedException e) {
                        AppLog.error(logPackage, logTag + " InterruptedException when trying to Thread.sleep in SetupConnectingActivity ", e);
                    }
                    foundDevices = setupManager.getFoundDevices();
                    if(foundDevices != null) {
                        devicesFound = foundDevices.size();
                    }
                    AppLog.warn("temp3", "mNumberSetupDevicesFound: " + devicesFound + ", mNumberOfSuccessfulDevices: " + successfulDevices);
                    // Only equality ends the wait early. With successfulDevices 2 and three
                    // devices found, the loop runs all 90 polls and then takes the
                    // found-at-least-successful branch. With successfulDevices 0, a first poll
                    // finding nothing ends the wait at once.
                    if (devicesFound == successfulDevices) {
                        found = true;
                    }
                    if (found) {
                        pd.dismiss();
                        navigateAfterSearch();
                        return;
                    }
                }
                // After the limit, routing uses the count from the last poll.
                pd.dismiss();
                navigateAfterSearch();
            }
        }).start();
    }

    /**
     * Routing after the search: none found leads to the not-found screen. If the found count is at
     * least the successful count, one device goes to the choose-name screen and several go to the
     * naming page. Fewer found leads to the partial-detection screen. FLAG_ACTIVITY_FORWARD_RESULT
     * hands the next screen's result to whoever started this one.
     */
    private void navigateAfterSearch() {
        if (devicesFound == 0) {
            Intent intent = new Intent(getApplicationContext(), SetupDevicesNotFoundActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else {
            if (devicesFound >= successfulDevices) {
                if (devicesFound == 1) {    // One found, go to choosing its name
                    // Set only on the single-device path. SetupCustomNameActivity reads this flag
                    // on the same singleton to decide whether to open the success screen.
                    appState.setSetupCompleted(true);
                    Intent intent = new Intent(getApplicationContext(), SetupChooseNameActivity.class);
                    intent.putExtra("renameSpeakersFromVolumePage", false);
                    // The ID passed on is the first composite ID of the first found device, left
                    // empty when that device has none. No ID extra is added when foundDevices is
                    // null or empty.
                    if (foundDevices != null && foundDevices.size() > 0) {
                        List<String> deviceIds = foundDevices.get(0).getCompositeIds();
                        String theIDOfTheDeviceToRename = "";
                        if (deviceIds.size() > 0) {
                            theIDOfTheDeviceToRename = deviceIds.get(0);
                        }
                        intent.putExtra("theIDOfTheDeviceToRename", theIDOfTheDeviceToRename);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                } else { // Multiple found, go to setup naming page
                    Intent intent = new Intent(getApplicationContext(), SetupNameDeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
            } else {   // didn't find all devices
                Intent intent = new Intent(getApplicationContext(), SetupSomeDetectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Counts entries with isSelected() true; an empty list gives 0.
     */
    private int countReady(List<SetupDevice> connectingDevices) {
        int count = 0;
        for (int i = 0; i < connectingDevices.size(); i++) {
            if (connectingDevices.get(i).isSelected()) count++;
        }
        return count;
    }

    /**
     * Counts only COMPLETED entries; FAILURE and in-progress states are not counted.
     */
    private int countCompleted(List<SetupDevice> connectingDevices) {
        int count = 0;
        for (int i = 0; i < connectingDevices.size(); i++) {
            if (connectingDevices.get(i).getStatus() == SetupStatus2.COMPLETED) count++;
        }
        return count;
    }

    /**
     * COMPLETED and FAILURE each count once. For example, statuses COMPLETED, SENDING_WIFI_DATA
     * and FAILURE give 2.
     */
    private int countFinished(List<SetupDevice> connectingDevices) {
        int count = 0;
        for (int i = 0; i < connectingDevices.size(); i++) {
            if (connectingDevices.get(i).getStatus() == SetupStatus2.COMPLETED) {
                count++;
            } else if (connectingDevices.get(i).getStatus() == SetupStatus2.FAILURE) {
                count++;
            }
        }
        return count;
    }
}
