package com.solrovia.playfi.settings.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.webserver.WebServerManager;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays the Troubleshooting menu items.
 */
public class TroubleshootingFragment extends DummyTaskListFragment implements LoaderManager.LoaderCallbacks {

    // ******************************************************************************************************
    // Constants
    // ******************************************************************************************************


    /**
     * Tag for our instance state dialog.
     */
    private static final String SIS_PLEASE_WAIT_DIALOG = "please_wait_dialog";

    /**
     * Tag for our instance state loader.
     */
    private static final String SIS_LOADER_INITIALIZED = "loader_initialized";

    /**
     * The ID of this Loader
     */
    private static final int ID_REBOOT_LOADER = 1001;

    /**
     * The list item type used to identify the FAQ item from among the rest.
     */
    private static final int LIST_ITEM_FAQ = 0;

    /**
     * The list item type used to identify the Reboot item from among the rest.
     */
    private static final int LIST_ITEM_REBOOT = 1;

    /**
     * The list item type used to identify the internal test item that logs the hosted web server content.
     */
    private static final int LIST_ITEM_FORCE_APP_UPDATE = 100;

    // ******************************************************************************************************
    // Data Members
    // ******************************************************************************************************

    /**
     * The "Please Wait" dialog shown while the reboot runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Whether the reboot loader has been started.
     */
    private boolean loaderRunning;

    /**
     * A reference to the {@link LocalBroadcastManager} used to send broadcasts.
     */
    private LocalBroadcastManager broadcastManager;


    // ******************************************************************************************************
    // Lifecycle Methods
    // ******************************************************************************************************

    @Override
    public void onAttach(final Context context) {
        // loaderRunning starts false on every attach. When saved state exists, restoreResultSet
        // overwrites it afterwards.
        super.onAttach(context);

        // Collect broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(context);

        //Init
        loaderRunning = false;
    }

    /**
     * The dialog is dismissed here so it cannot outlive the fragment. saveResultSet has already
     * recorded whether it was showing, so it can be recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ******************************************************************************************************
    // Instance State Methods
    // ******************************************************************************************************

    @Override
    protected void saveResultSet(final Bundle outState, @NonNull final String logTag) {
        // The key is written only while a dialog exists. When it is absent, restoreResultSet reads
        // the default false.
        if (progressDialog != null) {
            outState.putBoolean(SIS_PLEASE_WAIT_DIALOG, progressDialog.isShowing());
        }

        outState.putBoolean(SIS_LOADER_INITIALIZED, loaderRunning);
    }

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, @NonNull final String logTag) {
        // The dialog is shown before the loader is reattached. If initLoader then creates a new
        // loader, onCreateLoader calls showPleaseWait again, which dismisses this dialog first, so
        // two never stack.
        if (savedInstanceState.getBoolean(SIS_PLEASE_WAIT_DIALOG, false)) {
            // Display the "Please Wait" dialog.
            showPleaseWait();
        }

        loaderRunning = savedInstanceState.getBoolean(SIS_LOADER_INITIALIZED);

        // initLoader reattaches the loader still registered under ID_REBOOT_LOADER, so its result
        // reaches onLoadFinished after recreation. One lost with the process is created anew and,
        // as RebootLoader does not start itself, is started here.
        if (loaderRunning) {
            // Restart the task.
            boolean reattached = getLoaderManager().getLoader(ID_REBOOT_LOADER) != null;
            Loader rebootLoader = getLoaderManager().initLoader(ID_REBOOT_LOADER, null, this);
            if (!reattached) {
                rebootLoader.forceLoad();
            }
        }
    }


    // ******************************************************************************************************
    // Abstract Method Implementations
    // ******************************************************************************************************

    @NonNull
    @Override
    protected List<ListItemData> getThemeResId() {
        // Only FAQ and Reboot are listed. Payloads are int constants that onItemSelected unboxes.
        ArrayList<ListItemData> listItems = new ArrayList<>();

        /*
         * FAQ
         */
        ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getString(R.string.FAQ));
        listItemData.setPayload(LIST_ITEM_FAQ);
        listItems.add(listItemData);

        /*
         * Reboot
         */
        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getString(R.string.Reboot_All));
        listItemData.setPayload(LIST_ITEM_REBOOT);
        listItems.add(listItemData);

        // Return the created List
        return listItems;
    }

    // ******************************************************************************************************
    // Overridden Method Implementations
    // ******************************************************************************************************

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, @NonNull ListItemData listItemData) {
        // Casting the Object payload to int unboxes an Integer. A null or non-Integer payload
        // throws here.
        switch ((int) listItemData.getPayload()) {
            case LIST_ITEM_FAQ:
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.settings.faq");
                broadcastManager.sendBroadcast(intent);
                break;

            case LIST_ITEM_REBOOT:
                // This is set before the loader starts so a state save during the reboot records
                // that the loader must be reattached. If the loader still exists, initLoader
                // returns it, and forceLoad cancels its current load and starts another.
                loaderRunning = true;

                // Initialize a new Loader instance
                getLoaderManager().initLoader(ID_REBOOT_LOADER, null, this).forceLoad();
                break;

            // Internal test item: logs the hosted web server files and service icon URLs.
            case LIST_ITEM_FORCE_APP_UPDATE:
                // Runs only for payload 100. It logs the hosted files and one icon URL per
                // ServiceType value.
                ApplicationSingleton singleton = ApplicationSingleton.getInstance();
                WebServerManager.getInstance().logHostedFiles();
                for (ApplicationSingleton.ServiceType type : ApplicationSingleton.ServiceType.values()) {
                    AppLog.d(logTag, "WebServerApp - " + singleton.getHostedServiceIconUrl(type));
                }
                break;
        }
    }


    @StyleRes
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings;

    }

    @NonNull
    @Override
    protected String getLogTag() {
        return "TroubleshootingFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Troubleshooting);
    }

    /**
     * @see com.solrovia.playfi.widget.BaseListFragment2#getPageChangeListener()
     */
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * @see com.solrovia.playfi.widget.BaseListFragment2#getCurrentItem()
     */
    @Nullable
    @Override
    protected Drawable getCurrentItem() {
        int backButtonResId = R.drawable.generic_noskin_ic_arrow_back_small;
        int controlsBadgeResId = R.drawable.ic_settings_troubleshooting;
        Drawable bitmapDrawable1 = ApplicationSingleton.getInstance().combineImages(this.getResources(), backButtonResId, controlsBadgeResId);
        bitmapDrawable1 = DrawableCompat.wrap(bitmapDrawable1.mutate());
        DrawableCompat.setTint(bitmapDrawable1, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return bitmapDrawable1;
    }

    // ******************************************************************************************************
    // LoaderCallbacks Implementation
    // ******************************************************************************************************

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        // The dialog is shown here, so it appears only when a new loader is created, not when
        // initLoader reuses an existing one.
        AppLog.d(logTag, "onCreateLoader called");

        // Set the progress dialog to shown while the loader is running.
        showPleaseWait();

        // Create a new AsyncTaskLoader.
        return new RebootLoader(getActivity());
    }

    /**
     * With raw callback types, data is the Integer returned by doReboot. Anything else would throw
     * ClassCastException here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleRebootResult(loader, (Integer) data);
    }

    /**
     * The dialog is dismissed and loaderRunning cleared before the result is handled. The loader
     * is destroyed so the next Reboot tap creates a fresh loader and shows the dialog again.
     */
    public void handleRebootResult(Loader<Integer> loader, Integer data) {
        AppLog.d(logTag, "onLoadFinished called");

        // Dismiss the displayed dialog.
        dismissPleaseWait();

        loaderRunning = false;
        getLoaderManager().destroyLoader(ID_REBOOT_LOADER);


        // Unboxing is safe because doReboot never returns null. A value outside the three codes
        // shows nothing.
        switch (data) {
            case RebootLoader.REBOOT_SUCCESS:
                // Send a broadcast indicating that we should exit the application now that we have completed the reboot.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.settings.exit_application");
                broadcastManager.sendBroadcast(intent);
                break;

            // getActivity() is assumed non-null when the result is delivered.
            case RebootLoader.REBOOT_NOPAIR:
                // Post a toast message indicating that no devices were found and reboot failed
                Toast.makeText(getActivity().getApplicationContext(), R.string.No_Devices_Detected, Toast.LENGTH_SHORT).show();
                break;

            case RebootLoader.REBOOT_FAILED:
                // Post a toast message indicating that the action failed
                Toast.makeText(getActivity().getApplicationContext(), R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Nothing from the loader is held here, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        AppLog.d(logTag, "onLoaderReset called");
    }

    /**
     * Displays the "Please Wait" dialog.
     */
    private void showPleaseWait() {
        // Any earlier dialog is dismissed first so that only one "Please Wait" dialog exists at a
        // time.
        dismissPleaseWait();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back does not close the dialog while the reboot runs.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it cannot act while the dialog is
                // up. Repeats and other keys pass through.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        progressDialog.show();
    }

    /**
     * Dismisses the "Please Wait" dialog.
     */
    private void dismissPleaseWait() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ******************************************************************************************************
    // AsyncTaskLoader
    // ******************************************************************************************************

    /**
     * This class performs the reboot of all devices in the background.
     */
    private static class RebootLoader extends AsyncTaskLoader {

        /**
         * The reboot was successfully executed.
         */
        public static final int REBOOT_SUCCESS = 0;

        /**
         * Pairing with a device for the reboot did not succeed.
         */
        public static final int REBOOT_NOPAIR = 1;

        /**
         * Some error occurred while executing the reboot.
         */
        public static final int REBOOT_FAILED = 2;

        /**
         * Reference to our singleton.
         */
        private PlayFiController controller = PlayFiController.getInstance();

        /**
         * The class is static nested, so it keeps no reference to the fragment across recreation.
         */
        RebootLoader(Context context) {
            super(context);
        }

        /**
         * Runs on a background thread. It blocks for up to about 22 seconds on the unpaired path:
         * 20 one-second polls plus a 2-second wait.
         */
        @Override
        public Object loadInBackground() {
            return doReboot();
        }

        /**
         * Returns one of the three REBOOT_ constants and never null. If the controller is not
         * ready, or is paired but has no devices, the default REBOOT_FAILED is returned.
         */
        public Integer doReboot() {
            // Create a default result assuming failure.
            Integer result = REBOOT_FAILED;

            final String logTag = "RebootAsyncTaskLoader";

            AppLog.d(logTag, "loadInBackground called");
            if (controller.isWifiConnected()) {
                if (controller.isPaired()) {
                    List<Device> devList = controller.getDevices();
                    if (devList != null && devList.size() > 0) {
                        AppLog.d(logTag, "Restarting " + devList.size() + " devices");
                        controller.restartDevices(devList);
                        // Wait briefly after sending the restart
                        try {
                            // An interrupt only shortens this wait. The result still becomes
                            // REBOOT_SUCCESS once restartDevices has been called.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            AppLog.error(logTag, "Thread Interrupted");
                        }
                        result = REBOOT_SUCCESS;
                    }
                } else {
                    // Assume a failure at restart.
                    result = REBOOT_FAILED;

                    // When unpaired, the app pairs with one device first and then restarts the
                    // whole list, not only that device.
                    List<Device> devList = controller.getDevices();
                    if (devList != null && devList.size() > 0) {
                        AppLog.d(logTag, "Restarting " + devList.size() + " devices");
                        Device dev = null;
                        // look for first non excluded speaker
                        for (Device tempDev : devList) {
                            // Only speakers are skipped when excluded. A device with any other
                            // role is picked even if it is excluded.
                            if (tempDev.getRole() == SpeakerEnums.DeviceRole.SPEAKER) {
                                if (controller.isExcludedDevice(tempDev)) {
                                    continue;
                                }
                            }
                            dev = tempDev;
                            break;
                        }
                        // If every device is an excluded speaker, dev stays null and REBOOT_FAILED
                        // is returned, not REBOOT_NOPAIR.
                        if (dev != null) {
                            AppLog.d(logTag, "Pairing for reboot to " + dev.getName());
                            // Pair the app to the device for reboot.
                            controller.executeCommand(4000000, "de23hn2207d99r74hkp169a3fyz035h633t65o94", dev);
                            // Wait up to 20 seconds for the pairing to complete
                            for (int i = 0; i < 20; i++) {
                                try {
                                    AppLog.d(logTag, "i - " + i);
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    AppLog.error(logTag, "Thread Interrupted");
                                }
                                // Pairing is checked after each one-second sleep. Pairing seen at
                                // i = 0 ends the wait after about 1 s, and never pairing waits the
                                // full 20 s.
                                if (controller.isPaired()) {
                                    AppLog.d(logTag, "weArePaired for reboot - " + i);
                                    break;
                                }
                            }

                            // Checked again because the loop may end on timeout. Still being
                            // unpaired after 20 polls yields REBOOT_NOPAIR.
                            if (controller.isPaired()) {
                                controller.restartDevices(devList);
                                // Wait briefly after sending the restart
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    AppLog.error(logTag, "Thread Interrupted");
                                }
                                result = REBOOT_SUCCESS;
                            } else {
                                result = REBOOT_NOPAIR;
                            }

                        }
                    }
                }
            }

            return result;
        }
    }
}
