/*
 * Runs a device software update on screen: it checks a storage-write permission, starts the
 * update, then polls the update manager once a second and redraws one progress row per device.
 * startUpdateCheck sizes the per-device arrays and starts a PollingThread whose ticks reach onPoll
 * through PollHandler. onPoll counts finished devices, sets a success, exit, timeout or failure
 * flag, and passes control to checkUpdateProgress, which leaves the screen, opens a dialog, or
 * refreshes the list. The dialogShown and leaving flags stop the poll from stacking dialogs or
 * leaving twice. Because the fragment is retained, onDetach records and dismisses open dialogs and
 * the next onAttach reopens one of them.
 */
package com.solrovia.playfi.speaker.ui.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateState;
import com.solrovia.playfi.sdk.update.UpdateStatus;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The list rows come from getThemeResId, which setItems receives through refreshList on every poll
 * tick and every explicit refresh.
 */
public class UpdateFragment extends DummyTaskListFragment {
    /**
     * Once true, none of the show methods displays its dialog, and the success branch of
     * checkUpdateProgress cannot run again; the success path and the non-mandatory cancel buttons
     * set it.
     */
    private boolean leaving = false;
    /**
     * Fixed in onCreate; decides whether a dialog's cancel button exits the application or only
     * pops back to the module screen.
     */
    private boolean mandatoryUpdate;
    /**
     * Set by onPoll when the update must end with the connect dialog; checkUpdateProgress clears
     * it when it shows that dialog.
     */
    private boolean exitDialogNeeded;
    /**
     * Set by onPoll when every unfinished device has timed out; cleared by checkUpdateProgress
     * when the device-not-found dialog opens.
     */
    private boolean timeoutNeeded;
    /**
     * Set by onPoll when a device failed; cleared by checkUpdateProgress when the update-failed
     * dialog opens.
     */
    private boolean failureNeeded;
    /**
     * True while a poll-driven dialog is up, so later ticks do not open another; each button
     * handler clears it before acting.
     */
    private boolean dialogShown;
    /**
     * One entry per device, indexed like updatingDevices; an entry becomes true the first time
     * that device reports RECOVERY_CREATED and stays true, which raises that row's progress
     * floors.
     */
    private boolean[] recoveryCreated;
    /**
     * Last progress drawn for each row; getThemeResId reads it back so most statuses only raise a
     * bar through their floors instead of resetting it.
     */
    private int[] progressValues;
    /**
     * Index of the single device the countdown applies to, or -1; derived by findRebootingPosition
     * on each progress check.
     */
    private int countdownPosition;
    private UpdateManager updateManager;
    private Context context;
    /**
     * Replaced from updateManager.getUpdates() on each poll; its indexes are assumed to line up
     * with recoveryCreated and progressValues, which are sized once per startUpdateCheck.
     */
    private List<UpdateState> updatingDevices;
    private PollingThread pollingThread;
    private PollHandler pollHandler;
    private boolean updateSucceeded;
    private PlayFiController controller;
    private RuntimePermissionsHelper permissionRequester;
    private LocalBroadcastManager broadcastManager;
    /**
     * Number of devices whose status is not DEVICE_UNAVAILABLE; onPoll compares finished devices
     * against it, and countFinishedDevices resyncs it when the list changes.
     */
    private int deviceCount;
    /**
     * Non-null only between onDetach and the next onAttach, where it carries which dialogs were
     * open plus the permission helper's state.
     */
    private Bundle savedDialogState;

    private AlertDialog exitDialog, pairingFailureDialog, timeoutDialog, failureDialog;
    /**
     * Makes onViewCreated start the update check only on the first view; a retained fragment gets
     * a new view after each configuration change.
     */
    private boolean needsPermissionCheck;


    //Start of Update List Fragment
    // Fragment Lifecycle
    @Override
    public void onAttach(final Context context) {
        AppLog.verbose(getLogTag(),"onAttach()");
        super.onAttach(context);
        // The context must be stored before restoreDialogState runs, because every show method
        // skips building its dialog when context is null.
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        // A retained fragment keeps this bundle across detach and reattach; on the first attach it
        // is null and nothing is restored.
        if (savedDialogState != null) {
            restoreDialogState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.verbose(getLogTag(),"onCreate()");
        super.onCreate(savedInstanceState);
        // Keeps this instance, its polling thread and its flags alive across activity recreation,
        // so onCreate runs once and only onAttach, onDetach and the view callbacks repeat.
        setRetainInstance(true);
        controller = PlayFiController.getInstance();
        updateManager = UpdateManager.getInstance();

        // These callbacks fire only when the helper had to ask for the permission; a grant retries
        // startUpdateCheck, and a denial or a declined rationale shows a toast and pops back to
        // the module screen.
        RuntimePermissionsCallbacks permissionCallbacks = new RuntimePermissionsCallbacks() {

            @Override
            public void onPermissionsGranted() {
                AppLog.verbose(getLogTag(),"Permission - onRuntimePermissionsGranted");
                // startUpdateCheck checks the permission again through the helper before it starts
                // the update.
                startUpdateCheck();
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.verbose(getLogTag(),"Permission - onRuntimePermissionsDenied");
                Activity activity = getActivity();
                // The toast needs an attached activity; the pop broadcast below is skipped by
                // sendPopToModuleBroadcast itself when broadcastManager has been cleared.
                if ( activity != null ) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
                sendPopToModuleBroadcast();
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.verbose(getLogTag(),"Permission - onRuntimePermissionsRationaleCanceled");
                Activity activity = getActivity();
                if ( activity != null ) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
                sendPopToModuleBroadcast();
            }
        };

        // Created once for the fragment's life; saveDialogState and restoreDialogState carry its
        // state across detach, so a request in progress survives a rotation.
        permissionRequester = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallbacks, true, "com.solrovia.playfi.update.UpdatePlayFiDeviceSoftwareFragment");
        dialogShown = false;
        updateSucceeded = false;
        exitDialogNeeded = false;
        timeoutNeeded = false;
        failureNeeded = false;
        // The update type is read once, with a null device, so later changes to it do not change
        // how the cancel buttons behave on this screen.
        mandatoryUpdate = updateManager.getUpdateStatusFor((Device)null) == UpdateType.MANDATORY_UPDATE;
        // -1 means no row has a countdown until the first call to findRebootingPosition.
        countdownPosition = -1;
        needsPermissionCheck = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to the helper, which then calls one of the callbacks built in
        // onCreate.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected RuntimePermissionsHelper getPermissionRequester() {
        return permissionRequester;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clearing the flag before calling keeps a recreated view from starting a second update or
        // a second permission request.
        if (needsPermissionCheck) {
            needsPermissionCheck = false;
            startUpdateCheck();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.verbose(getLogTag(),"onDestroy()");
        super.onDestroy();
        // Stopping the thread first keeps a late tick from reaching onPoll after the dialogs are
        // gone and the update is cancelled.
        if ( pollingThread != null ) {
            pollingThread.stopPolling();
            pollingThread = null;
        }

        // Dialogs are dismissed and dropped here so none stays on screen after the fragment is
        // gone.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }

        if (pairingFailureDialog != null) {
            pairingFailureDialog.dismiss();
            pairingFailureDialog = null;
        }

        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if (failureDialog != null) {
            failureDialog.dismiss();
            failureDialog = null;
        }

        // Cancels the update in the update manager once the screen is destroyed.
        updateManager.cancel();
    }

    @Override
    public void onDetach() {
        AppLog.verbose(getLogTag(),"onDetach()");
        super.onDetach();
        // With context cleared, any tick that calls a show method while detached builds no dialog,
        // and sendPopToModuleBroadcast becomes a no-op.
        context = null;
        broadcastManager = null;
        // Runs after context is cleared; it only reads the dialog fields and the permission
        // helper.
        saveDialogState();
    }

    private static final String EXIT_UPDATE_DIALOG = "com.solrovia.playfi.speaker.ui.update.exit_update_dialog";
    private static final String PAIRING_FAILURE_DIALOG = "com.solrovia.playfi.speaker.ui.update.pairing_failure_dialog";
    private static final String UPDATE_TIMEOUT_DIALOG = "com.solrovia.playfi.speaker.ui.update.update_timeout_dialog";
    private static final String UPDATE_FAILURE_DIALOG = "com.solrovia.playfi.speaker.ui.update.update_failure_dialog";

    /**
     * Records whether each dialog was showing, then dismisses and drops it because it was built on
     * the detaching Context; a dialog that was created but hidden is stored as false.
     */
    private void saveDialogState() {
        savedDialogState = new Bundle();
        if (exitDialog != null) {
            savedDialogState.putBoolean(EXIT_UPDATE_DIALOG, exitDialog.isShowing());
            exitDialog.dismiss();
            exitDialog = null;
        }

        if (pairingFailureDialog != null) {
            savedDialogState.putBoolean(PAIRING_FAILURE_DIALOG, pairingFailureDialog.isShowing());
            pairingFailureDialog.dismiss();
            pairingFailureDialog = null;
        }

        if (timeoutDialog != null) {
            savedDialogState.putBoolean(UPDATE_TIMEOUT_DIALOG, timeoutDialog.isShowing());
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }

        if (failureDialog != null) {
            savedDialogState.putBoolean(UPDATE_FAILURE_DIALOG, failureDialog.isShowing());
            failureDialog.dismiss();
            failureDialog = null;
        }
        // Stored in the same bundle so restoreDialogState can hand it back to the helper on
        // reattach.
        permissionRequester.saveState(savedDialogState);
    }

    private void restoreDialogState() {
        // A missing key reads as false, so a dialog that was never created is not reopened.
        boolean exitDialog = savedDialogState.getBoolean(EXIT_UPDATE_DIALOG, false);
        boolean pairingFailureDialog = savedDialogState.getBoolean(PAIRING_FAILURE_DIALOG, false);
        boolean timeoutDialog = savedDialogState.getBoolean(UPDATE_TIMEOUT_DIALOG, false);
        boolean failureDialog = savedDialogState.getBoolean(UPDATE_FAILURE_DIALOG, false);
        permissionRequester.restoreState(savedDialogState);
        // Clearing and dropping the bundle makes sure a later attach without a matching detach
        // reopens nothing.
        savedDialogState.clear();
        savedDialogState = null;
        // Only one dialog is reopened, in the order exit, pairing failure, timeout, failure;
        // dialogShown is left as it was before the detach.
        if (exitDialog) {
            showExitDialog();
        } else if (pairingFailureDialog) {
            showPairingFailureDialog();
        } else if (timeoutDialog) {
            showDeviceNotFoundDialog();
        } else if (failureDialog) {
            showUpdateFailedDialog();
        }
    }

    /**
     * This function is used by the base class to set the different resource id's for the various layouts
     */
    @Override
    protected int getLayoutResId(){
        // Layout
        return R.layout.generic_loading_list_with_header_text;
    }

    /**
     * Builds the fragment's content view and fills its header text with the update messages.
     *
     * @param context the context used to build the view.
     *
     * @param container the parent view that the fragment's UI should be attached to.
     *
     * @param savedInstanceState bundle that contains the state of the app.
     * @return the content view with the header text set.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState){
        // The header text is the first two messages joined by a space, then a blank line, then the
        // third message.
        View fragmentView = super.createContentView(context, container, savedInstanceState);
        TextView text1 = (TextView) fragmentView.findViewById(R.id.text1);
        String blurb = getString(R.string.Update_Message_1) + " ";
        blurb = blurb + getString(R.string.Update_Message_2);
        blurb = blurb + "\n\n";
        blurb = blurb + getString(R.string.Update_Message_3);
        text1.setText(blurb);
        return fragmentView;
    }


    @Override
    protected List<ListItemData> getThemeResId() {
        // Builds one disabled row per device in updatingDevices order, so a row's position matches
        // its index in progressValues and recoveryCreated.
        ArrayList<ListItemData> listData = new ArrayList<ListItemData>();
        // Returns an empty list before the first startUpdateCheck or while no activity is
        // attached, because the labels below come from getString.
        if( ( updatingDevices != null ) && ( getActivity() != null ) ){
            for( int i = 0; i < updatingDevices.size(); i++ ){
                UpdateState device = updatingDevices.get(i);
                ListItemData data = new ListItemData( ListItemType.LIST_ITEM_TEXT_SUBTEXT_PROGRESSBAR_ICON);
                data.setTitle( device.getName() );
                data.setEnabled( false );

                // Starts from the progress drawn last time for this row, or 0 when the array is
                // missing or shorter than the list.
                int offsetProgress = 0;
                if ( progressValues != null && i < progressValues.length ) {
                    try {
                        offsetProgress = progressValues[i];
                    } catch ( ArrayIndexOutOfBoundsException e ){
                        AppLog.error(logTag, "caught exception in getting mProgress[ position ]", e);
                    }
                }
                // Each status picks a label and sets sortOrder to either 0 or a drawable id;
                // statuses in progress get an empty label and a bar offset, finished ones get a
                // text label and -333.
                switch ( device.getStatus() ) {
                    case NOT_UPDATING:
                    case PLEASE_WAIT:
                        data.setLabel(   getString(R.string.Please_Wait) );
                        data.setSortOrder( 0 );
                        // Rows that are not in progress get -333 as their offset instead of a
                        // progress value.
                        data.setOffset( -333 );
                        break;

                    case UPDATE_FAILED_TO_INITIALIZE:
                        data.setLabel( getString(R.string.Pairing_Failed ) );
                        // Here sortOrder carries the drawable id of the row's icon rather than a
                        // number.
                        data.setSortOrder(R.drawable.setup_list_icon_failed_error);
                        data.setOffset( -333 );
                        break;

                    case DEVICE_UNAVAILABLE:
                        data.setLabel( getString(R.string.In_Use ) );
                        data.setSortOrder(R.drawable.setup_list_icon_failed_unavailable);
                        data.setOffset( -333 );
                        break;

                    case CONNECTING_DEVICE_FOR_UPDATE:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );
                        // Connecting gets a floor of 10, or 30 if the device already created its
                        // recovery; with a stored 25 and no recovery the bar stays at 25, and with
                        // recovery it jumps to 30.
                        boolean recoveryCreatedOnConnect = (recoveryCreated != null && i < recoveryCreated.length) ? recoveryCreated[i] : false;
                        if ( recoveryCreatedOnConnect ) {
                            if (offsetProgress < 30) {
                                offsetProgress = 30;
                            }
                        } else {
                            if (offsetProgress < 10) {
                                offsetProgress = 10;
                            }
                        }
                        data.setOffset(offsetProgress);
                        break;

                    case PLEASE_WAIT_FOR_FINAL:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );
                        // Same floors as the connecting case: 10 normally, 30 once recovery has
                        // been seen for this device.
                        boolean recoveryCreatedOnSending = (recoveryCreated != null && i < recoveryCreated.length) ? recoveryCreated[i] : false;
                        if ( recoveryCreatedOnSending ) {
                            if (offsetProgress < 30) {
                                offsetProgress = 30;
                            }
                        } else {
                            if (offsetProgress < 10) {
                                offsetProgress = 10;
                            }
                        }
                        data.setOffset( offsetProgress );
                        break;

                    case CREATING_RECOVERY:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );
                        // A device creating its recovery is shown at no less than 20.
                        if (offsetProgress < 20) {
                            offsetProgress = 20;
                        }
                        data.setOffset( offsetProgress );
                        break;

                    case RECOVERY_CREATED:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );
                        // Once recovery exists the bar is held at no less than 30, the value where
                        // the download range starts.
                        if (offsetProgress < 30) {
                            offsetProgress = 30;
                        }
                        data.setOffset( offsetProgress );
                        break;

                    case DOWNLOADING:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );

                        // The download percentage is mapped into 30..70 and overrides the stored
                        // value: 0 gives 30, 50 gives 50, 100 gives 70, and 37 gives 30 + 14.8,
                        // truncated to 44.
                        offsetProgress = (int)(30 + ( device.getProgress() / 2.5 ));
                        data.setOffset( offsetProgress );
                        break;

                    case INSTALLING:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );

                        // Just keep the progress where it is
                        data.setOffset( offsetProgress );
                        break;

                    case MCU_UPDATE:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );
                        // The MCU stage is shown at no less than 90.
                        if (offsetProgress < 90) {
                            offsetProgress = 90;
                        }
                        data.setOffset( offsetProgress );
                        break;

                    case REBOOTING:
                        data.setLabel(   getString(R.string.Empty_String) );
                        // Force the ListItemType data to be a progress bar
                        data.setSortOrder( 0 );

                        // Rebooting is floored at 80 when recovery was seen for this device and at
                        // 30 otherwise, so a device that skipped recovery can sit lower in the
                        // bar.
                        boolean recoveryCreatedOnReboot = (recoveryCreated != null && i < recoveryCreated.length) ? recoveryCreated[i] : false;
                        if ( recoveryCreatedOnReboot ) {
                            if (offsetProgress < 80) {
                                offsetProgress = 80;
                            }
                        } else {
                            if (offsetProgress < 30) {
                                offsetProgress = 30;
                            }
                        }

                        data.setOffset( offsetProgress );
                        break;

                    case COMPLETE:
                        data.setLabel( getString(R.string.Update_Complete ) );
                        data.setSortOrder(R.drawable.setup_list_icon_check_mark);
                        data.setOffset( -333 );
                        break;

                    case FAILURE:
                        data.setLabel( getString(R.string.Update_Failed)
                                + " - "
                                + getString(R.string.Try_Again) );
                        data.setSortOrder(R.drawable.setup_list_icon_failed_error);
                        data.setOffset( -333 );
                        break;

                    // Only logged: no label or offset is set, so the row keeps whatever defaults
                    // ListItemData gives it, and the stored progress is written back unchanged.
                    case TIMEOUT:
                        AppLog.error(logTag, "Received Timeout!! Device: " + device.getVersion() + ", Status: " + device.getStatus() + ", Download Percentage: " + device.getProgress());
                        break;
                    default:
                        break;
                }

                // Stores the value just drawn so the next tick's floors compare against it.
                if ( progressValues != null && i < progressValues.length ) {
                    try {
                        progressValues[ i ] = offsetProgress;
                    } catch ( ArrayIndexOutOfBoundsException e ){
                        AppLog.error(logTag, "caught exception in setting mProgress[ position ]", e);
                    }
                }

                listData.add(data);
            }
        }
        return listData;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData obj) {}

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    protected String getLogTag() {
        return "UpdatePlayFiDeviceSoftwareFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Updating_PlayFi_Software);
    }

    @Override
    protected boolean getPageChangeListener(){
        return true;
    }

    private void refreshList(){
        // Rebuilds every row from the current updatingDevices, progressValues and recoveryCreated.
        setItems(getThemeResId());
    }

    /**
     * Does nothing while detached, because broadcastManager is cleared in onDetach.
     */
    private void sendPopToModuleBroadcast() {
        // Asks the listener of this local broadcast to pop back to the module fragment tag;
        // nothing is sent once onDetach has cleared broadcastManager.
        Intent sendBroadcastIntent = new Intent();
        sendBroadcastIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        sendBroadcastIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(sendBroadcastIntent);
        }
    }

    /**
     * Resets every outcome flag first, so a retry from a dialog starts with no pending exit,
     * timeout, failure or success.
     */
    private void startUpdateCheck() {
        updateSucceeded = false;
        exitDialogNeeded = false;
        timeoutNeeded = false;
        failureNeeded = false;
        deviceCount = 0;
        RuntimePermissionsHelper requester = getPermissionRequester();
        // Returns false while the permission is still being requested; the grant callback then
        // calls this method again.
        if (requester.checkAndRequestPermissions(R.string.Runtime_Permission_Update_Requirement)) {
            // If the update cannot be started, the pairing-failure dialog opens and no polling
            // starts.
            if ( updateManager.startUpdate() ) {
                updatingDevices = updateManager.getUpdates();
                final int numberOfUpdatingDevices = updatingDevices.size();
                AppLog.debug(logTag, "numberOfUpdatingDevices: " + numberOfUpdatingDevices);
                controller.trackAnalyticsEvent("CapricaUpdateStart", "com.polk.playfi", "3.0.0.3223 (20170822) (Play Store)", numberOfUpdatingDevices);
                // The arrays are sized once from this list; a later poll that returns more devices
                // leaves the extra rows without stored progress or recovery marks.
                recoveryCreated = new boolean[numberOfUpdatingDevices];
                progressValues = new int[numberOfUpdatingDevices];
                deviceCount = 0;
                // Only reachable devices count toward the total: with three devices, one of them
                // DEVICE_UNAVAILABLE, deviceCount becomes 2.
                for(int i=0;i<updatingDevices.size();i++){
                    if( updatingDevices.get(i).getStatus() != UpdateStatus.DEVICE_UNAVAILABLE ) {
                        deviceCount++;
                    }
                }
                AppLog.info(logTag, "Number of Devices to Update: " + deviceCount);
                refreshList(); // Just refresh, do not exit
                // Stops any thread left from an earlier attempt so two threads never drive onPoll
                // at once.
                if ( pollingThread != null ) {
                    pollingThread.stopPolling();
                    pollingThread = null;
                }
                // One handler is kept for the fragment's life and reused by each new polling
                // thread.
                if ( pollHandler == null ) {
                    pollHandler = new PollHandler(this);
                }
                if ( pollingThread == null ) {
                    // Ticks every 1000 ms, and each tick reaches onPoll through pollHandler.
                    pollingThread = new PollingThread(pollHandler, 1000L, "UpdatePlayFiDeviceSoftwareFragment PollingThread");
                    pollingThread.start();
                }
            } else {
                showPairingFailureDialog();
            }
        }
    }

    /**
     * Routes each polling tick onto the Looper of the thread that created the handler and from
     * there into onPoll.
     */
    private static class PollHandler extends Handler {
        /**
         * Holding the fragment weakly keeps the handler from keeping it alive; ticks that arrive
         * after it is collected do nothing.
         */
        private final WeakReference<UpdateFragment> activityRef;

        private PollHandler(UpdateFragment context) {
            activityRef = new WeakReference<UpdateFragment>(context);
        }
        @Override
        public void handleMessage( Message msg ) {
            UpdateFragment context = activityRef.get();
            if ( context != null ) {
                context.onPoll();
            }
        }
    }

    private void onPoll(){
        boolean allFailedToInitialized = true;
        AppLog.verbose(logTag,"onPoll()");
        // The device list is fetched fresh on every tick, so statuses and list size can change
        // between ticks.
        updatingDevices = updateManager.getUpdates();
        AppLog.debug(logTag,"3 - mListOfUpdatingDevices.size(): " + updatingDevices.size());
        for (int i=0; i < updatingDevices.size(); i++) {
            // Logs each device's version, type, status, download percentage and recovery mark for
            // this tick.
            boolean showRecoveryCreated = recoveryCreated != null && i < recoveryCreated.length ? recoveryCreated[i] : false;
            try {
                UpdateState state = updatingDevices.get(i);
                if( state != null ) {
                    AppLog.warn("temp4","Update::ProgressThread check print - "
                            + state.getVersion()
                            + ", type: " + state.getUpdateType()
                            + ", status: " + state.getStatus()
                            + ", download: " + state.getProgress()
                            + ", recovery complete: " + showRecoveryCreated );
                }
            } catch( IndexOutOfBoundsException e ) {
                AppLog.error(logTag,"IndexOutOfBoundsException on mListOfUpdatingDevices",e);
            }
        }

        // countFinishedDevices can rewrite deviceCount, and the result is stored first, so the
        // comparison below uses the resynced total.
        int numberOfCompletedFailedOrTimeout = countFinishedDevices( updatingDevices );
        if ( numberOfCompletedFailedOrTimeout == deviceCount ) {

            AppLog.info("temp4","Update ProgressThread - found: " + numberOfCompletedFailedOrTimeout + ", total: " + deviceCount );
            sendUpdateAnalytics( updatingDevices );

            boolean timeoutExists = allIncompleteDevicesTimedOut( updatingDevices );
            boolean failureExists = anyDeviceFailed( updatingDevices );
            AppLog.info("temp4","Update ProgressThread - timeoutExists: " + timeoutExists + ", failureExists: " + failureExists );
            // Zero finished with the totals equal means no reachable device remains (for example
            // every device is DEVICE_UNAVAILABLE), so polling stops and the connect dialog is
            // requested.
            if( numberOfCompletedFailedOrTimeout == 0 ){
                exitDialogNeeded = true;
                if ( pollingThread != null ) {
                    pollingThread.stopPolling();
                    pollingThread = null;
                }
            } else if ( timeoutExists ) {
                timeoutNeeded = true;
                if ( pollingThread != null ) {
                    pollingThread.stopPolling();
                    pollingThread = null;
                }
            } else if ( failureExists ) {
                failureNeeded = true;
                if ( pollingThread != null ) {
                    pollingThread.stopPolling();
                    pollingThread = null;
                }
            } else {
                // Polling is not stopped here; checkUpdateProgress stops it when it takes the
                // success path.
                updateSucceeded = true;
            }
            checkUpdateProgress();
        } else {
            for (int i = 0; i < updatingDevices.size(); i++) {
                if(updatingDevices.get(i).getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE){
                    allFailedToInitialized = false;
                }
            }
            try {
                if (!exitDialogNeeded) {
                    if (allFailedToInitialized) {
                        exitDialogNeeded = true;
                    }
                }
            } catch(IndexOutOfBoundsException e){
                AppLog.error(logTag,"IndexOutOfBoundsException",e);
            }
            // While devices are still working, this tick only updates recovery marks, the
            // countdown position and the list, unless a dialog flag is pending.
            checkUpdateProgress();
        }
    }

    /**
     * Synchronized so two overlapping calls cannot both act on the same flag.
     */
    private synchronized void checkUpdateProgress() {
        boolean activeAccount = controller.isAccountActive();
        // Without an active account, every call only pops back to the module screen and the list
        // is not refreshed.
        if (!activeAccount) {
            sendPopToModuleBroadcast();
        } else {
            // leaving makes this branch run once; it stops polling, pops back, and then hands any
            // discovered devices to the next screen.
            if ( !leaving && updateSucceeded ) {
                leaving = true;
                updateSucceeded = false;
                if ( pollingThread != null ) {
                    pollingThread.stopPolling();
                    pollingThread = null;
                }

                sendPopToModuleBroadcast();

                ApplicationSingleton app = ApplicationSingleton.getInstance();
                // The discovered devices are copied before the singleton's list is cleared, so the
                // broadcast below still carries them and a later run starts empty.
                ArrayList<Object> alexaList = new ArrayList<Object>(app.getDiscoveredDevices());
                app.clearDiscoveredDevices();
                if ( alexaList.size() > 0 ) {
                    AppLog.verbose(logTag, "sending Alexa intent action");
                    Intent alexaIntent = new Intent();
                    alexaIntent.setAction("com.solrovia.playfi.settings.amazon_alexa");
                    alexaIntent.putExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", true);
                    alexaIntent.putExtra("com.solrovia.playfi.alexa.ui.playfi_setup_device_list", alexaList);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(alexaIntent);
                }
            } else if ( !dialogShown && exitDialogNeeded ) {
                // At most one dialog is opened per call, in the order exit, timeout, failure;
                // dialogShown blocks the rest until a button handler clears it.
                dialogShown = true;
                exitDialogNeeded = false;
                showExitDialog();
            } else if ( !dialogShown && timeoutNeeded) {
                dialogShown = true;
                timeoutNeeded = false;
                showDeviceNotFoundDialog();
            } else if ( !dialogShown && failureNeeded ) {
                dialogShown = true;
                failureNeeded = false;
                showUpdateFailedDialog();
            }

            int position;
            // Marks are only ever set here, never cleared, so a device that passed
            // RECOVERY_CREATED keeps its higher floors in getThemeResId.
            if ( recoveryCreated != null ) {
                for (position = 0; position < recoveryCreated.length; position++) {
                    if (position < updatingDevices.size()) {
                        if (updatingDevices.get(position).getStatus() == UpdateStatus.RECOVERY_CREATED) {
                            recoveryCreated[position] = true;
                        }
                    }
                }
            }

            // Runs on every call with an active account, after any dialog decision, so the
            // countdown row follows the latest statuses.
            position = findRebootingPosition(updatingDevices);
            countdownPosition = position;

            refreshList();
        }
    }

    private void sendUpdateAnalytics(List<UpdateState> stateList) {
        // Sends one analytics event per device in the list, including unavailable ones, which get
        // -1.
        int updateResult;

        for (int i = 0; i < stateList.size(); i++) {
            UpdateState state = stateList.get(i);
            UpdateStatus status = state.getStatus();
            String deviceId = state.getPlayerId();
            // The version text is the update manager's value for this device's version, followed
            // by " - " and the overall update progress.
            String oldToNew = updateManager.getProgressFor(state.getVersion()) + " - " + updateManager.getUpdateProgress();
            // Result codes are 0 complete, 1 failure, 2 failed to initialize, 3 timeout, and -1
            // for any other status.
            switch (status) {
                case COMPLETE:
                    updateResult = 0;
                    break;
                case FAILURE:
                    updateResult = 1;
                    break;
                case UPDATE_FAILED_TO_INITIALIZE:
                    updateResult = 2;
                    break;
                case TIMEOUT:
                    updateResult = 3;
                    break;
                default:
                    updateResult = -1;
                    break;
            }
            AppLog.debug(logTag, "sendAnalyticsForCapricaUpdateStatus - deviceId: " + deviceId
                    + ", capricaUpdateOldToNew: " + oldToNew
                    + ", errorStatus: " + updateResult);
            controller.trackAnalyticsEvent("CapricaUpdateStatus", deviceId, oldToNew, updateResult);
        }
    }

    private int countFinishedDevices( List<UpdateState> listOfDevices ) {
        // Finished means COMPLETE, FAILURE, UPDATE_FAILED_TO_INITIALIZE or TIMEOUT; none of these
        // is DEVICE_UNAVAILABLE, so the count never exceeds the reachable total found in the same
        // pass.
        int numberFinished = 0;
        int newDeviceCount = 0;

        for( int i = 0; i < listOfDevices.size(); i++ ) {
            if( listOfDevices.get(i).getStatus() == UpdateStatus.COMPLETE ) {
                numberFinished++;
            } else if ( listOfDevices.get(i).getStatus() == UpdateStatus.FAILURE ) {
                numberFinished++;
            } else if ( listOfDevices.get(i).getStatus() == UpdateStatus.UPDATE_FAILED_TO_INITIALIZE ) {
                numberFinished++;
            } else if ( listOfDevices.get(i).getStatus() == UpdateStatus.TIMEOUT ) {
                numberFinished++;
            }

            if( listOfDevices.get(i).getStatus() != UpdateStatus.DEVICE_UNAVAILABLE ) {
                newDeviceCount++;
            }
        }

        // When devices appear or become unavailable, deviceCount is replaced by the fresh count,
        // which onPoll then compares against.
        if ( newDeviceCount != deviceCount ) {
            AppLog.warn(logTag, "Number of Devices to Update was not the same!!! New: " + newDeviceCount + " != Old: " + deviceCount);
            deviceCount = newDeviceCount;
        }

        return numberFinished;
    }

    private boolean allIncompleteDevicesTimedOut( List<UpdateState> listOfDevices ) {
        // True only if at least one device timed out and every other device is complete, failed,
        // failed to initialize or unavailable.
        boolean timeoutExists = false;
        int numberOfTimeoutDevices = 0;
        int numberOfCompletedInuseOrFailed = 0;

        for( int i = 0; i < listOfDevices.size(); i++ ) {
            UpdateState state = listOfDevices.get(i);
            if ( state.getStatus() == UpdateStatus.COMPLETE ) {
                numberOfCompletedInuseOrFailed++;
            } else if ( state.getStatus() == UpdateStatus.FAILURE ) {
                numberOfCompletedInuseOrFailed++;
            } else if ( state.getStatus() == UpdateStatus.UPDATE_FAILED_TO_INITIALIZE ) {
                numberOfCompletedInuseOrFailed++;
            } else if ( state.getStatus() == UpdateStatus.DEVICE_UNAVAILABLE ) {
                numberOfCompletedInuseOrFailed++;
            } else if ( state.getStatus() == UpdateStatus.TIMEOUT ) {
                numberOfTimeoutDevices++;
            }
        }

        // Example: one TIMEOUT, one COMPLETE and one DEVICE_UNAVAILABLE gives 1 + 2 == 3, so true;
        // one TIMEOUT with one DOWNLOADING gives 1 + 0 != 2, so false.
        if ( numberOfTimeoutDevices != 0 ) {
            if ( numberOfCompletedInuseOrFailed + numberOfTimeoutDevices == listOfDevices.size() ) {
                AppLog.warn(logTag, "allIncompleteDevicesTimedOut -- numberOfCompletedInuseOrFailed: " + numberOfCompletedInuseOrFailed + ", numberOfTimeoutDevices: " + numberOfTimeoutDevices + ", total: " + listOfDevices.size() );
                timeoutExists = true;
            }
        }
        return timeoutExists;
    }

    private boolean anyDeviceFailed( List<UpdateState> listOfDevices ) {
        boolean failureExists = false;
        // Stops at the first device that failed or failed to initialize; an empty list gives
        // false.
        for( int i = 0; i < listOfDevices.size(); i++ ) {
            if( (listOfDevices.get(i).getStatus() == UpdateStatus.FAILURE) || (listOfDevices.get(i).getStatus() == UpdateStatus.UPDATE_FAILED_TO_INITIALIZE) ) {
                failureExists = true;
                break;
            }
        }
        return failureExists;
    }

    private int findRebootingPosition( List<UpdateState> listOfDevices ) {
        // Locks on the list object itself, which only orders this loop against other code that
        // locks the same list.
        synchronized( listOfDevices ){
            // Returns the index of the last REBOOTING device only when every unfinished device is
            // rebooting; any other unfinished status returns -1.
            int rebootingPosition = -1;
            for (int i = 0; i < listOfDevices.size(); i++) {
                UpdateState state;
                try {
                    state = listOfDevices.get(i);
                } catch( IndexOutOfBoundsException e ) {
                    AppLog.error(logTag,"Caught IndexOutOfBoundsException",e);
                    break;
                }

                AppLog.info(logTag,"determinePositionToShowTimeoutCountdown - Device(" + i + "): " + state.getStatus());
                // TIMEOUT is not in this finished set, so a timed-out device stops the scan with
                // -1.
                if ((state.getStatus() != UpdateStatus.COMPLETE)
                        && (state.getStatus() != UpdateStatus.FAILURE)
                        && (state.getStatus() != UpdateStatus.DEVICE_UNAVAILABLE)
                        && (state.getStatus() != UpdateStatus.UPDATE_FAILED_TO_INITIALIZE)) {
                    // Example: statuses COMPLETE, REBOOTING, REBOOTING give 2; REBOOTING,
                    // DOWNLOADING give -1 because the scan stops at the downloading device.
                    if (state.getStatus() == UpdateStatus.REBOOTING) {
                        rebootingPosition = i;
                    } else {
                        AppLog.info(logTag, "determinePositionToShowTimeoutCountdown - Device(" + i + "): is not rebooting and not finished/failed!");
                        rebootingPosition = -1;
                        break;
                    }
                }
            }
            return rebootingPosition;
        }
    }

    /**
     * Asks the user to retry or give up after no device could be reached; like the other show
     * methods, it pops back instead when the account is inactive and builds nothing while
     * detached.
     */
    private void showExitDialog(){
        boolean activeAccount = controller.isAccountActive();
        if (!activeAccount) {
            sendPopToModuleBroadcast();
        } else if (context != null) {
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled with Back; only its buttons close it.
            builderDialog.setCancelable(false);
            builderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key so that key cannot act while the
                    // dialog is up.
                    return  ( keyCode == android.view.KeyEvent.KEYCODE_SEARCH ) && ( event.getRepeatCount() == 0 );
                }
            });
            builderDialog.setIcon(R.drawable.warning_icon_yellow);
            builderDialog.setTitle(R.string.Unable_To_Connect_For_Update);
            builderDialog.setMessage(R.string.Unable_To_Connect_For_Update_Verbose);
            builderDialog.setPositiveButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On a mandatory update this button exits the application when the
                            // context is a MainMenuActivity and does nothing else otherwise; on an
                            // optional one it marks the fragment as leaving and pops back.
                            if( mandatoryUpdate ) {
                                if ((context != null) && (context instanceof MainMenuActivity)) {
                                    ((MainMenuActivity) context).exitApplication();
                                }
                            } else {
                                dialogShown = false;
                                leaving = true;
                                sendPopToModuleBroadcast();
                            }
                        }
                    });
            builderDialog.setNegativeButton(R.string.Try_Again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                            // Retry resets the flags and the device arrays, then starts a new
                            // polling thread through startUpdateCheck.
                            startUpdateCheck();
                        }
                    });
            // The field is set even when the dialog is not shown, so saveDialogState still finds
            // it and records it as not showing.
            exitDialog = builderDialog.create();
            // Once leaving is set, or the activity is finishing, the dialog is created but never
            // shown; a failure to show pops back to the module screen.
            if (!leaving && !getActivity().isFinishing()) {
                try {
                    exitDialog.show();
                } catch (Exception e) {
                    AppLog.error(logTag, "An issue occurred with the exit dialog!", e);
                    sendPopToModuleBroadcast();
                }
            }
        }
    }

    /**
     * Opened when updateManager.startUpdate() fails, or on reattach; its buttons follow the same
     * cancel and retry rules as the exit dialog.
     */
    private void showPairingFailureDialog(){
        boolean activeAccount = controller.isAccountActive();
        if (!activeAccount) {
            sendPopToModuleBroadcast();
        } else if (context != null) {
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
            builderDialog.setCancelable(false);
            builderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return  ( keyCode == android.view.KeyEvent.KEYCODE_SEARCH ) && ( event.getRepeatCount() == 0 );
                }
            });
            builderDialog.setIcon(R.drawable.warning_icon_yellow);
            builderDialog.setTitle(R.string.Unable_To_Pair_For_Update);
            builderDialog.setMessage(R.string.Unable_To_Pair_For_Update_Verbose);
            builderDialog.setPositiveButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if( mandatoryUpdate ) {
                                if ((context != null) && (context instanceof MainMenuActivity)) {
                                    ((MainMenuActivity) context).exitApplication();
                                }
                            } else {
                                dialogShown = false;
                                leaving = true;
                                sendPopToModuleBroadcast();
                            }
                        }
                    });
            builderDialog.setNegativeButton(R.string.Try_Again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                            startUpdateCheck();
                        }
                    });
            pairingFailureDialog = builderDialog.create();
            if (!leaving && !getActivity().isFinishing()) {
                try {
                    pairingFailureDialog.show();
                } catch (Exception e) {
                    AppLog.error(logTag, "An issue occurred with the exit dialog!", e);
                    sendPopToModuleBroadcast();
                }
            }
        }
    }

    /**
     * Opened when every unfinished device timed out; it offers to give up or search again.
     */
    private void showDeviceNotFoundDialog(){
        boolean activeAccount = controller.isAccountActive();
        if (!activeAccount) {
            sendPopToModuleBroadcast();
        } else if (context != null) {
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
            builderDialog.setCancelable(false);
            builderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
                }
            });
            builderDialog.setIcon(R.drawable.warning_icon_yellow);
            builderDialog.setTitle(R.string.Device_Not_Found);
            builderDialog.setMessage(R.string.Updated_Device_Not_Found);
            builderDialog.setPositiveButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared first so both branches below start from no dialog open; the
                            // failure branch sets it again before opening the next dialog.
                            dialogShown = false;
                            if (mandatoryUpdate) {
                                if ((context != null) && (context instanceof MainMenuActivity)) {
                                    ((MainMenuActivity) context).exitApplication();
                                }
                            } else {
                                // After a timeout is dismissed on an optional update, a device
                                // that also failed still gets the failure dialog before the user
                                // is sent back.
                                if ( anyDeviceFailed( updatingDevices ) ) {
                                    dialogShown = true;
                                    showUpdateFailedDialog();
                                } else {
                                    leaving = true;
                                    sendPopToModuleBroadcast();
                                }
                            }
                        }
                    });
            builderDialog.setNegativeButton(R.string.Search_Again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                            // The list is passed through the update manager's filter, then checked
                            // again: still all timed out reopens this dialog, a failure opens the
                            // failure dialog, and otherwise the fragment leaves.
                            updatingDevices = updateManager.filterUpdates(updatingDevices);
                            if( allIncompleteDevicesTimedOut( updatingDevices ) ) {
                                dialogShown = true;
                                showDeviceNotFoundDialog();
                            } else if( anyDeviceFailed(updatingDevices) ) {
                                dialogShown = true;
                                showUpdateFailedDialog();
                            } else {
                                leaving = true;
                                sendPopToModuleBroadcast();
                            }
                        }
                    });
            timeoutDialog = builderDialog.create();
            if (!leaving && !getActivity().isFinishing()) {
                try {
                    timeoutDialog.show();
                } catch (Exception e) {
                    AppLog.error(logTag, "An issue occurred with the exit dialog!", e);
                    sendPopToModuleBroadcast();
                }
            }
        }
    }

    /**
     * Shown when at least one device failed; it offers retry, the troubleshooting page, or cancel.
     */
    private void showUpdateFailedDialog(){
        boolean activeAccount = controller.isAccountActive();
        if (!activeAccount) {
            sendPopToModuleBroadcast();
        } else if (context != null) {
            AlertDialog.Builder builderDialog = new AlertDialog.Builder(context);
            builderDialog.setCancelable(false);
            builderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
                }
            });
            builderDialog.setIcon(R.drawable.warning_icon_blue);
            builderDialog.setTitle(R.string.Update_Failed);
            builderDialog.setMessage(R.string.Update_Failed_Verbose);
            builderDialog.setPositiveButton(R.string.Try_Again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogShown = false;
                    startUpdateCheck();
                }
            });
            builderDialog.setNeutralButton(R.string.FAQ, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogShown = false;
                    // Opens the troubleshooting page, then rebuilds and shows this same dialog,
                    // since clicking any button dismisses the current one.
                    ApplicationSingleton.openUri(context, Uri.parse(ApplicationSingleton.getInstance().getTroubleshootingUrl(2)));
                    dialogShown = true;
                    showUpdateFailedDialog();
                }
            });
            builderDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On a mandatory update cancel only exits when the context is a
                    // MainMenuActivity, with dialogShown left set; on an optional one it leaves
                    // and pops back.
                    if (mandatoryUpdate) {
                        if ((context != null) && (context instanceof MainMenuActivity)) {
                            ((MainMenuActivity) context).exitApplication();
                        }
                    } else {
                        dialogShown = false;
                        leaving = true;
                        sendPopToModuleBroadcast();
                    }
                }
            });
            // Stored so saveDialogState can record whether it was showing and dismiss it on
            // detach.
            failureDialog = builderDialog.create();
            if (!leaving && !getActivity().isFinishing()) {
                try {
                    failureDialog.show();
                } catch (Exception e) {
                    AppLog.error(logTag, "An issue occurred with the exit dialog!", e);
                    sendPopToModuleBroadcast();
                }
            }
        }
    }
}
