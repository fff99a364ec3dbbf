/*
 * Keeps a shared base activity in step with speaker zones that can drop, reconnect or change
 * state. While the activity is resumed, a RefreshThread wakes every pollIntervalMs and posts an
 * empty message to RefreshHandler, which runs refreshState() on the thread that created the
 * handler. refreshState() reads shared singleton state and the controller SDK for the currently
 * viewed zone, then calls overridable hooks such as handleDevicesLost(), handleDeviceRemoved() and
 * onDevicesRefreshed(). Reset requests go back through the stack as activity result codes: each
 * non-launcher activity passes the code on and finishes until the launcher handles it. Subclasses
 * must call setCurrentlyViewedZone() to leave the ZONE_0/index 0 defaults, and the launcher must
 * call setLauncherActivity().
 */
package com.solrovia.playfi.sdk.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * PlayFiAppCompatActivity is responsible for handling general state such as
 * receiving a power transition or device becoming unavailable. To support these
 * events, general code of this nature should be added to the PlayFiAppCompatActivity, while
 * code specific to functions available to a particular screen should be
 * implemented in inherited classes to enforce separation of concerns.
 *
 */
public class PlayFiAppCompatActivity extends AppCompatActivity {

    /**
     * Shared controller SDK instance taken in onCreate(); volume keys, zone resets, device
     * searches and every zone query in refreshState() go through it.
     */
    public PlayFiController controllerSdk;

    /**
     * Created in onCreate() on the UI thread, so the messages RefreshThread posts through
     * sendRefreshMessage() run refreshState() on that thread.
     */
    public RefreshHandler handler;

    /**
     * Non-null only between onResume() and onPause() or onDestroy(), so polling runs only while
     * the activity is in the foreground.
     */
    private RefreshThread refreshThread;

    /**
     * True from startReconnecting() until refreshState() sees the send request cleared or gives up
     * after too many ticks; while true, the device checks in refreshState() are skipped.
     */
    private boolean reconnecting;
    /**
     * Counts refresh ticks spent reconnecting while a send is still requested; refreshState()
     * gives up once it goes past 6.
     */
    private int reconnectAttempts;
    /**
     * Sleep between refresh ticks, so reconnectAttempts above 6 means about seven seconds of
     * waiting.
     */
    private final int pollIntervalMs = 1000;

    /**
     * Only written to and read from the saved instance state bundle in this class.
     */
    private boolean sentReconnect;
    private boolean attemptingAudioRestart;
    /**
     * Built lazily by showReconnectingDialog() and set back to null on hide or destroy, so the
     * next show builds a new dialog.
     */
    private ProgressDialog reconnectDialog;

    /**
     * The zone whose state refreshState() watches and whose volume the hardware keys change; kept
     * together with its index, which the singleton calls use.
     */
    private SpeakerEnums.ZoneLayout currentlyViewedZone;
    private int currentlyViewedZoneIndex;

    private BroadcastReceiver wifiReceiver;

    /**
     * Changes how the reset methods and onActivityResult() act: the launcher shows dialogs itself,
     * while any other activity finishes with a result code.
     */
    private boolean launcherActivity = false;
    /**
     * Set by exitAppWithCleanup() and reported by isExiting(); setLauncherActivity() sets it back
     * to false.
     */
    private boolean exitRequested;

    //
    // onCreate
    //

    @Override
    @SuppressWarnings("unused")
    protected void onCreate(Bundle savedInstanceState) {
        // The zone defaults are set before super.onCreate() so that anything the framework calls
        // during creation already finds a valid zone and index.
        currentlyViewedZone = SpeakerEnums.ZoneLayout.ZONE_0;
        currentlyViewedZoneIndex = 0;
        wifiReceiver = null;
        reconnectDialog = null;

        // Taken before super.onCreate() so that controllerSdk is already set when any subclass or
        // framework callback needs it.
        controllerSdk = PlayFiController.getInstance();

        super.onCreate(savedInstanceState);

        // A Handler built with no looper argument binds to the current thread's looper, here the
        // UI thread, so refreshState() may touch views and dialogs.
        handler = new RefreshHandler(this);
    }

    //
    // onStart
    //

    @Override
    protected void onStart() {
        super.onStart();
    }

    //
    // onPause
    //

    @Override
    protected void onPause() {
        // Clearing the tracked activity before pausing means no paused screen stays registered as
        // current; onResume() registers it again.
        ActivityTracker.getInstance().clearCurrentActivity();
        super.onPause();

        // Stopping the poller here means no refresh ticks are sent while another activity is in
        // front; onResume() starts a new thread.
        if (refreshThread != null) {
            refreshThread.stopRunning();
            refreshThread = null;
        }

        // A device search is stopped only when no zone is paired, so a search that keeps existing
        // zones going is not stopped.
        if (controllerSdk.numberOfPairedZones() == 0 && controllerSdk.isSearchingForDevices()){
            Logger.debug("PlayFiAppCompatActivity", "onPause() - stopSearchingForPlayFiDevices()");
            controllerSdk.stopSearchingForDevices();
        }
    }

    //
    // onStop
    //

    @Override
    protected void onStop() {
        super.onStop();
    }

    //
    // onResume
    //

    @Override
    protected void onResume() {
        // Registers this activity as current first, so code that asks for the current activity
        // sees it before the refresh loop starts.
        ActivityTracker.getInstance().setCurrentActivity(this);

        // The null check keeps a single poller per activity even if onResume() runs twice without
        // an onPause() in between.
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }

        super.onResume();


        // A reconnect that was requested while this activity was not in front starts here, which
        // shows the reconnect dialog and arms the attempt counter.
        if (PlayFiSingleton.getInstance().isReconnectPending()) {
            startReconnecting();
        }

        // No connected zones: the search stopped on pause starts again.
        if (controllerSdk.numberOfPairedZones() == 0 && !controllerSdk.isSearchingForDevices()) {
            // Even with nothing connected, no search starts when searching is disabled globally
            // or isSearchSuppressed() returns true.
            if (!PlayFiSingleton.getInstance().isSearchDisabled() && !isSearchSuppressed()) {
                Logger.debug("PlayFiAppCompatActivity", "onResume() - startSearchingForPlayFiDevices()");
                controllerSdk.startSearchingForPlayFiDevices();
            }
        }

    }

    /**
     * @return True if this activity should not start searching for devices on resume
     * when there are no active devices.
     */
    protected boolean isSearchSuppressed() {
        return false;
    }

    /**
     * Hook for subclasses to change how a finish is logged; finishWithReason() is final, so it
     * always calls this and then finish().
     */
    protected void logFinish(String finishReason) {
        Logger.info("PlayFiAppCompatActivity", "Finishing due to [" + finishReason + "] this [" + this + "]");
    }

    protected final void finishWithReason(String finishReason) {
        logFinish(finishReason);
        finish();
    }

    //
    // onDestroy
    //

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the window goes away, and stops the poller in case
        // onPause() did not already do so.
        if (reconnectDialog != null) {
            reconnectDialog.dismiss();
            reconnectDialog = null;
        }
        if (refreshThread != null) {
            refreshThread.stopRunning();
            refreshThread = null;
        }

        super.onDestroy();
    }

    //
    // dispatchKeyEvent
    //

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both ACTION_DOWN and ACTION_UP of the volume keys are consumed, so the system volume
        // panel never reacts, but the zone volume changes only on ACTION_UP. A press and release
        // gives one step, and a held key, which repeats as ACTION_DOWN, still gives one step when
        // released.
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeUpKey(event);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeDownKey(event);
                }
                return true;

            default:
                // Every other key goes through normal dispatch.
                return super.dispatchKeyEvent(event);
        }
    }

    //
    // onVolumeUpKey
    //

    protected void onVolumeUpKey(KeyEvent event) {
        // Changes the volume of the zone last set by setCurrentlyViewedZone(), not the device's
        // media stream; subclasses may override this.
        controllerSdk.increaseVolume(currentlyViewedZone);
    }

    //
    // onVolumeDownKey
    //

    protected void onVolumeDownKey(KeyEvent event) {
        controllerSdk.decreaseVolume(currentlyViewedZone);
    }

    /**
     * Result codes from a child activity: a non-launcher sets the same code and finishes, so the
     * request moves one activity down the stack each time. The launcher acts on codes 666, 669 and
     * 676 only, and any code not listed in a branch is ignored.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // For example, code 674 from a child makes this activity also finish with 674, and the
        // chain goes on until the launcher, which has no branch for it.
        if(!isLauncherActivity()) {
            if (resultCode == 666) {
                exitApplication();
            } else if (resultCode == 667) {
                resetUIBackToMainMenu();
            } else if (resultCode == 669) {
                resetToWifiLostDialog();
            } else if (resultCode == 674) {
                setResult(674);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_VOLUME_CONTROL_SCREEN_INTENT_RESULT_VALUE");
            } else if (resultCode == 675) {
                setResult(675);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_PRIMARY_SELECTION_SCREEN_INTENT_RESULT_VALUE");
            } else if (resultCode == 676) {
                setResult(676);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
            } else if (resultCode == 673) {
                setResult(673);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_GOOGLE_PLAY_MUSIC_LOGIN_SCREEN_INTENT_RESULT_VALUE");
            }
        } else {
            // This activity is the launcher.
            if(resultCode == 666) {
                // In the launcher an exit also cleans up the SDK; exitAppWithCleanup() then sets
                // 666 and finishes the launcher itself.
                exitAppWithCleanup();
            } else if( resultCode == 669) {
                Logger.debug("PlayFiAppCompatActivity", "showWifiLostDialog() - resultCode");
                showWifiLostDialog();
            } else if( resultCode == 676) {
                // Passes the error stored for the viewed zone; the base showErrorDialog() only
                // clears that stored error.
                showErrorDialog(PlayFiSingleton.getInstance().getErrorForZone(currentlyViewedZoneIndex), currentlyViewedZone);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    //
    // onSaveInstanceState
    //

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dialog flag is written only when a dialog exists; otherwise getBoolean() on restore
        // returns false and no dialog comes back.
        if (reconnectDialog != null)
            outState.putBoolean("isAttemptingToReconnectDialogShowing", reconnectDialog.isShowing());
        outState.putBoolean("mbSentReconnect", sentReconnect);
        outState.putBoolean("mbAttemptingToRestartAudioPlayback", attemptingAudioRestart);
        super.onSaveInstanceState(outState);
    }

    //
    // onRestoreInstanceState
    //

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate() and onStart(), so currentlyViewedZoneIndex holds whatever was set
        // during onCreate(), by default index 0.
        boolean isAttemptingToReconnectDialogShowing = savedInstanceState.getBoolean("isAttemptingToReconnectDialogShowing");
        sentReconnect = savedInstanceState.getBoolean("mbSentReconnect");
        attemptingAudioRestart = savedInstanceState.getBoolean("mbAttemptingToRestartAudioPlayback");
        // After a configuration change the dialog is shown again only if the zone is still
        // reconnecting, so no stale spinner comes back.
        if (isAttemptingToReconnectDialogShowing) {
            if (PlayFiSingleton.getInstance().isReconnecting(currentlyViewedZoneIndex))
                showReconnectingDialog();
        }
    }

    //
    // setLauncherActivity / isLauncherActivity
    //

    protected void setLauncherActivity() {
        // Marking the launcher also clears any earlier exit request.
        exitRequested = false;
        launcherActivity = true;
    }
    protected boolean isLauncherActivity() {
        return launcherActivity;
    }

    //
    // onExitCleanup
    //

    public void onExitCleanup() {
    }

    //
    // exitAppWithCleanup
    //

    public void exitAppWithCleanup() {
        // Set first so isExiting() is already true while the SDK cleanup and the subclass hook
        // run.
        exitRequested = true;

        // SDK cleanup runs before onExitCleanup() and before the finish, so the subclass hook runs
        // after the SDK is torn down.
        controllerSdk.cleanupSDK();
        onExitCleanup();

        exitApplication();
    }

    public boolean isExiting() {
        return exitRequested;
    }

    //
    // exitApplication
    //

    public void exitApplication() {
        // Code 666 makes every non-launcher activity below also finish through onActivityResult(),
        // down to the launcher.
        setResult(666);
        finishWithReason("exitApplication - EXIT_APPLICATION_INTENT_RESULT_VALUE");
    }

    //
    // resetUIBackToMainMenu // This does nothing in the launcher activity
    //

    @Deprecated
    public void resetUIBackToMainMenu() {
        Logger.info("PlayFiAppCompatActivity", this.getLocalClassName() + " - resetUIBackToMainMenu() - !thisActivityIsTheLauncherActivity(): " + !isLauncherActivity());
        // The launcher is the end of the chain, so there this method only logs and does nothing
        // else.
        if(!isLauncherActivity()) {
            Logger.info("PlayFiAppCompatActivity", "Finishing from resetUIBackToMainMenu with result: RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
            setResult(667);
            finishWithReason("resetUIBackToMainMenu - RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
        }
    }

    /**
     * The default for a device removal is to go back to the main menu; refreshState() calls it
     * when no specific reason was given.
     */
    protected void handleDeviceRemoved() {
        resetUIBackToMainMenu();
    }

    /**
     * Called by refreshState() when the disconnect reason is "remoteclose"; by default it does the
     * same as a plain removal.
     */
    protected void handleRemoteClose() {
        resetUIBackToMainMenu();
    }

    /**
     * Called by refreshState() when the disconnect reason is "mcu"; by default it does the same as
     * a plain removal.
     */
    protected void handleMcuReset() {
        resetUIBackToMainMenu();
    }

    /**
     * Sends command 4000009 with a fixed argument for the device that was taken over in the viewed
     * zone, then shows the takeover toast with that device's name.
     */
    private void notifyDeviceTakeover(Device device) {
        controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, currentlyViewedZone);
        showToast(device.getName());
    }

    protected void showToast(String newDeviceName) {
        String messageString;
        // A string id of -1 means no resource was registered, so a fixed error text is shown in
        // its place.
        int tempId = PlayFiSingleton.getInstance().getTakeOverMessageStringId();
        // The device name comes first, then a space, then the resource text; for example "Kitchen"
        // gives "Kitchen " followed by the registered text.
        if (tempId != -1)
            messageString = newDeviceName + " " + getResources().getText(
                    PlayFiSingleton.getInstance().getTakeOverMessageStringId());
        else
            messageString = "Error: Please provide resource for takeOverMessageStringId in PlayFiControllerSDK.initializeSDK";

        Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_LONG).show();
    }

    protected void handlePowerTransition() {
        // Only the viewed zone is reset; a search starts again only if that reset left no paired
        // zones at all.
        controllerSdk.resetZone( currentlyViewedZone );
        if(controllerSdk.numberOfPairedZones() == 0) {
            Logger.debug("PlayFiAppCompatActivity", "handlePowerTransitionOfPrimaryDevice() - startSearchingForPlayFiDevices()");
            controllerSdk.startSearchingForPlayFiDevices();
        }

        // The UI reset comes last, so it runs after the zone state has already been cleared.
        resetUIBackToMainMenu();
    }

    /**
     * Called when devices of the viewed zone are lost. By default it resets back to the main menu.
     */
    protected void handleDevicesLost() {
         resetUIBackToMainMenu();
    }

    /**
     * Runs when the primary device of the viewed zone reports the auxiliary jack in speaker role:
     * it shows a toast, resets the zone, searches again if no zones remain, and then treats the
     * devices as lost.
     */
    protected void handleAuxiliaryPluggedIn(Device primaryDevice) {
        String messageString;
        int tempId = PlayFiSingleton.getInstance().getMiniJackMessageStringId();
        // Here the resource text comes first and the device name after it, the opposite order to
        // showToast().
        if (tempId != -1)
            messageString = getResources().getString(
                    PlayFiSingleton.getInstance().getMiniJackMessageStringId()) + " " + primaryDevice.getName();
        else
            messageString = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";

        // The toast uses the application context so it can outlive this activity if the reset that
        // follows finishes it.
        Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_SHORT).show();

        controllerSdk.resetZone( currentlyViewedZone );
        if(controllerSdk.numberOfPairedZones() == 0 ){
            Logger.debug("PlayFiAppCompatActivity", "handlePrimaryAuxiliaryPluggedIntoSpeaker() - startSearchingForPlayFiDevices()");
            controllerSdk.startSearchingForPlayFiDevices();
        }

        Logger.debug("PlayFiAppCompatActivity", "handleDevicesLost() - handlePrimaryAuxiliaryPluggedIntoSpeaker");
        // handleDevicesLost() runs last, after the zone reset, so an override sees the zone
        // already cleared.
        handleDevicesLost();
    }

    /**
     * Unlike handleAuxiliaryPluggedIn(), this leaves the zone as it is: it only sends command
     * 4000009 for that device and shows a short toast.
     */
    protected void showMiniJackMessage(Device device){
        controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, currentlyViewedZone);

        String messageString;

        int tempId = PlayFiSingleton.getInstance().getMiniJackMessageStringId();
        if (tempId != -1)
            messageString = getResources().getString(
                    PlayFiSingleton.getInstance().getMiniJackMessageStringId()) + " " + device.getName();
        else
            messageString = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";

        Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_SHORT).show();
    }

    //
    // showReconnectingDialog
    //

    protected void showReconnectingDialog() {
        Logger.debug("ReconnectionThread" + currentlyViewedZoneIndex, "PlayFiAppCompatActivity: " + this.getLocalClassName() + " - showReconnectingDialog()");
        // The dialog is built only once per show/hide cycle; refreshState() may call this on every
        // tick while reconnecting.
        if(reconnectDialog == null) {
            try {
                reconnectDialog = new ProgressDialog(this);
                reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if(PlayFiSingleton.getInstance().getPleaseWaitReconnectingStringId() != -1) {
                    reconnectDialog.setMessage(getResources().getText(PlayFiSingleton.getInstance().getPleaseWaitReconnectingStringId()));
                }
                else {
                    reconnectDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in PlayFiControllerSDK.initializeSDK");
                }
                // Not cancelable, so the back key cannot dismiss it; only hideReconnectingDialog()
                // or onDestroy() removes it.
                reconnectDialog.setCancelable(false);
            } catch( Exception showException ) {
                Logger.error("PlayFiAppCompatActivity: ", "Error trying to show the dialog. Error == " + showException);
            }
        }
        // Any exception from show(), including when the dialog could not be built above, is logged
        // and dropped so the refresh loop keeps running.
        try {
            reconnectDialog.show();
        } catch( Exception showException ) {
            Logger.error("PlayFiAppCompatActivity: ", "Error trying to show the dialog. Error == " + showException);
            Logger.warn("PlayFiAppCompatActivity: ", "Error trying to show the dialog. Error == " + showException);
            Logger.info("PlayFiAppCompatActivity: ", "Error trying to show the dialog. Error == " + showException);
            Logger.debug("PlayFiAppCompatActivity: ", "Error trying to show the dialog. Error == " + showException);
        }
    }

    //
    // hideReconnectingDialog
    //

    protected void hideReconnectingDialog() {
        // Dismissing and setting the field to null means the next showReconnectingDialog() builds
        // a new dialog; exceptions from dismiss() are dropped.
        if(reconnectDialog != null){
            try {
                if(reconnectDialog.isShowing() == true){
                    Logger.debug("ReconnectionThread", "PlayFiAppCompatActivity: " + this.getLocalClassName() + " - hideReconnectingDialog()");
                }
                reconnectDialog.dismiss();
                reconnectDialog = null;
            } catch( Exception hideException ) {

            }
        }
    }

    /**
     * Hook called at the end of each full device-check tick of refreshState(); it is not reached
     * when a tick ends early.
     */
    public void onDevicesRefreshed(){};

    /**
     * Resets the UI to return to the main menu when the application lost WiFi.
     */
    public void resetToWifiLostDialog() {
        // Code 669 makes each non-launcher activity finish in turn; the launcher then calls
        // showWifiLostDialog() from onActivityResult().
        if (!isLauncherActivity()) {
            setResult(669);
            finishWithReason("resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_WIFI_LOST_DIALOG_INTENT_RESULT_VALUE");
        }
        else {
            Logger.debug("PlayFiAppCompatActivity", "showWifiLostDialog() - resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog");
            showWifiLostDialog();
        }
    }

    /**
     * Resets the UI to return to the main menu when the application lost the internet connection.
     */
    public void resetToInternetLostDialog() {
        // Code 670 has no branch in onActivityResult(), so there the chain stops at the next
        // activity down.
        if (!isLauncherActivity()) {
            setResult(670);
            finishWithReason("resetUIBackToMainMenuAndShowInternetConnectionLostDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_INTERNET_CONNECTION_LOST_DIALOG_INTENT_RESULT_VALUE");
        }
        else {
            showInternetLostDialog();
        }
    }

    /**
     * Resets the UI to return to the main menu and show an error dialog.
     */
    public void resetToErrorDialog() {
        // Code 676 goes down the stack; the launcher shows the error for the viewed zone when it
        // arrives.
        if (!isLauncherActivity()) {
            setResult(676);
            finishWithReason("resetUIBackToMainMenuAndShowErrorDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
        }
        else {
            showErrorDialog(PlayFiSingleton.getInstance().getErrorForZone(currentlyViewedZoneIndex), currentlyViewedZone);
        }
    }

    /**
     * Starts the reconnect countdown that refreshState() advances on each tick, and shows the
     * spinner.
     */
    public void startReconnecting() {
        reconnecting = true;

        // Reset the number of reconnect attempts to 0
        reconnectAttempts = 0;
        // refreshState() counts attempts only while this send request stays set; once something
        // clears it, reconnecting ends without a failure.
        PlayFiSingleton.getInstance().setSendRequested( true );
        showReconnectingDialog();
    }
    public void handleWifiWasActuallyLost() {
        // Indexes 0 to 5 cover all six values zoneForIndex() maps, so every zone is reset, not
        // only the viewed one.
        for( int controllerCount = 0; controllerCount < 6; ++controllerCount ) {
            controllerSdk.resetZone( zoneForIndex( controllerCount ) );
        }

        Logger.debug("PlayFiAppCompatActivity", "handleWifiWasActuallyLost() - startSearchingForPlayFiDevices()");
        controllerSdk.startSearchingForPlayFiDevices();

        // A non-launcher sends the Wi-Fi-lost code down the stack; the launcher shows the dialog
        // itself.
        if (!isLauncherActivity()) {
            resetToWifiLostDialog();
        }
        else {
            Logger.debug("PlayFiAppCompatActivity", "showWifiLostDialog() - handleWifiWasActuallyLost");
            showWifiLostDialog();
        }
    }

    /**
     * Called by refreshState() ahead of the reconnect and device checks; it picks between passing
     * the request down the stack and showing the dialog here.
     */
    private void handleInternetLost() {
        if (!isLauncherActivity()) {
            resetToInternetLostDialog();
        }
        else {
            showInternetLostDialog();
        }
    }

    /**
     * Called on every tick while the viewed zone has an error; the launcher's showErrorDialog()
     * clears that error, which stops the repeats.
     */
    private void handleErrorState() {
        if (!isLauncherActivity()) {
            resetToErrorDialog();
        }
        else {
            showErrorDialog(PlayFiSingleton.getInstance().getErrorForZone(currentlyViewedZoneIndex),currentlyViewedZone);
        }
    }

    /**
     * The base version only notifies the shared state; subclasses may override it to show an
     * actual dialog.
     */
    public void showInternetLostDialog() {
        PlayFiSingleton.getInstance().notifyInternetLost();
    }

    /**
     * The error type is not used here; the zone is turned into its controller index, which can
     * differ from currentlyViewedZoneIndex when another zone is passed.
     */
    public void showErrorDialog(SpeakerEnums.ErrorType errorType, SpeakerEnums.ZoneLayout zone) {
        int controllerIndex = PlayFiController.getInstance().getZoneId( zone );
        // Clearing the stored error stops refreshState() from calling handleErrorState() again on
        // the next tick.
        PlayFiSingleton.getInstance().clearErrorForZone( controllerIndex );
    }

    /**
     * Clears the communication-lost flag for the viewed zone, so the not-paired branch of
     * refreshState() does not also call handleDevicesLost() for it.
     */
    public void showWifiLostDialog() {
        PlayFiSingleton.getInstance().clearCommunicationLost(currentlyViewedZoneIndex);
        PlayFiSingleton.getInstance().notifyWifiLost();
    }

    //
    // onPairedBluetoothConnected
    //

    protected void onPairedBluetoothConnected() {

    }

    /**
     * Both the enum and its index must be updated together, because refreshState() uses the enum
     * for controller queries and the index for singleton queries.
     */
    public void setCurrentlyViewedZone( SpeakerEnums.ZoneLayout zoneLayout ) {
        currentlyViewedZone = zoneLayout;
        // Look up the index of this zone
        currentlyViewedZoneIndex = PlayFiController.getInstance().getZoneId( currentlyViewedZone );
        Logger.warn("MultiZone", "PlayFiAppCompatActivity: " + this.getLocalClassName() + " - setCurrentlyViewedZone : " + currentlyViewedZoneIndex);
    }

    /**
     * Maps 0 to 3 to ZONE_0 to ZONE_3, 4 to REDISTRIBUTION_ZONE and 5 to REAR_CHANNEL_ZONE; any
     * other value, such as -1 or 6, falls back to ZONE_0.
     */
    public SpeakerEnums.ZoneLayout zoneForIndex(int zoneIndex) {
        SpeakerEnums.ZoneLayout zoneEnum = SpeakerEnums.ZoneLayout.ZONE_0;
        switch(zoneIndex) {
            case 0:
                zoneEnum = SpeakerEnums.ZoneLayout.ZONE_0;
                break;
            case 1:
                zoneEnum = SpeakerEnums.ZoneLayout.ZONE_1;
                break;
            case 2:
                zoneEnum = SpeakerEnums.ZoneLayout.ZONE_2;
                break;
            case 3:
                zoneEnum = SpeakerEnums.ZoneLayout.ZONE_3;
                break;
            case 4:
                zoneEnum = SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE;
                break;
            case 5:
                zoneEnum = SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE;
                break;
        }
        return zoneEnum;
    }

    /**
     * Runs once per poll tick on the UI thread; exactly one of the four top-level branches runs
     * per tick, and in the last one several handlers can fire on the same tick.
     */
    private void refreshState() {
        // Zone errors and a lost internet connection are handled before the device checks
        if(PlayFiSingleton.getInstance().getErrorForZone(currentlyViewedZoneIndex) != SpeakerEnums.ErrorType.NO_ERROR) {
            handleErrorState();
        }
        else if(PlayFiSingleton.getInstance().isNetworkReady()) {
            handleInternetLost();
        }
        // Check to see if we're in the process of reconnecting
        else if(reconnecting) {

            // Check to make sure we actually requested to send data
            if( PlayFiSingleton.getInstance().isSendRequested() == false ) {
                // The send request was cleared, so reconnecting ends and the counter goes back to
                // 0 without treating Wi-Fi as lost.
                reconnecting = false;

                // Reset the number of reconnect attempts to 0
                reconnectAttempts = 0;
            } else {
                // Each tick with the send still requested counts as one attempt.
                ++reconnectAttempts;
            }

            // With a 1000 ms poll, attempts go 1, 2 … 7 on successive ticks, so Wi-Fi is treated
            // as lost on the seventh tick, about seven seconds after startReconnecting().
            if(reconnectAttempts > 6) {
                // Stop trying to reconnect after too many failed attempts
                reconnecting = false;

                // Reset the number of reconnect attempts to 0
                reconnectAttempts = 0;

                // The flags are reset before the Wi-Fi-lost handling, so the next tick does not
                // count again while the UI is being reset.
                handleWifiWasActuallyLost();
            }
        }
        else {
            boolean deviceDisconnected = false;

            //Check to see if we previously had a current ZoneDeviceFacade
            Pair<Boolean, String> deviceConnected =
                    PlayFiSingleton.getInstance().takeConnectedDevice(currentlyViewedZoneIndex);
            // The first value of the pair says whether a device was disconnected; the second, when
            // not null, gives the reason used below.
            deviceDisconnected = deviceConnected.first;

            // The spinner follows the reconnecting state of the viewed zone on every tick, so it
            // appears and disappears without any other call.
            if( PlayFiSingleton.getInstance().isReconnecting( currentlyViewedZoneIndex ) ) {
                showReconnectingDialog();
            } else {
                hideReconnectingDialog();
            }

            // A device was removed; the reason decides which handler runs
            if( deviceDisconnected ) {
                boolean removedPairedGroupOwner = false;
                if (deviceConnected.second != null ) {
                    // Only the reasons "mcu" and "remoteclose" have their own handlers; a null or
                    // any other reason falls through to handleDeviceRemoved().
                    switch ( deviceConnected.second ) {
                        case "mcu":
                            removedPairedGroupOwner = true;
                            handleMcuReset();
                            break;
                        case "remoteclose":
                            removedPairedGroupOwner = true;
                            handleRemoteClose();
                            break;
                    }
                }
                // The flag makes sure exactly one of the three removal handlers runs for a
                // disconnect.
                if (!removedPairedGroupOwner)
                    handleDeviceRemoved();
            }

            // Check for a pending power transition of the viewed zone
            if( PlayFiSingleton.getInstance().consumePending(currentlyViewedZoneIndex)) {
                // A power transition is checked even when a removal was just handled on the same
                // tick, so both handlers can run one after the other.
                handlePowerTransition();
            }

            List<Device> allZoneDeviceFacades = null;

            // Paired zone: check for auxiliary jack use and Bluetooth links, and act on the zone
            // loss reason. Not paired: the else branch below handles a failed reconnect.
            if( controllerSdk.isPaired( currentlyViewedZone ) == true ) {

                Device primaryDevice = controllerSdk.getPrimaryDevice( currentlyViewedZone );

                // A missing primary device ends the tick early, so the toggle toast and
                // onDevicesRefreshed() are skipped for that tick.
                if( primaryDevice != null ) {
                    // Check to see if the primary device is running in auxiliary jack mode
                    if (controllerSdk.isAuxiliaryPluggedIntoDevice(primaryDevice) &&
                            SpeakerEnums.DeviceRole.SPEAKER == primaryDevice.getRole()) {
                        handleAuxiliaryPluggedIn(primaryDevice);
                    }

                    // Fetches the zone's devices again for the jack check; a null list is treated
                    // as empty.
                    allZoneDeviceFacades = controllerSdk.getDevices(currentlyViewedZone, true);
                    int numDevices = allZoneDeviceFacades != null ? allZoneDeviceFacades.size() : 0;
                    for (int deviceCount = 0; deviceCount < numDevices; ++deviceCount) {
                        final Device zoneDeviceFacade = allZoneDeviceFacades.get(deviceCount);
                        // Check the other devices of this zone, skipping the primary device
                        if (controllerSdk != null) {
                            // The primary device is skipped by case-insensitive id; if either id
                            // is null, the device is still checked.
                            if (zoneDeviceFacade == null || primaryDevice == null ||
                                    (primaryDevice.getId() == null || zoneDeviceFacade.getId() == null) ||
                                    primaryDevice.getId().equalsIgnoreCase( zoneDeviceFacade.getId() ) != true) {
                                // Check to see if the device is in an ecosystem and in auxiliary jack mode
                                if (zoneDeviceFacade != null &&
                                        controllerSdk.isDeviceInZone(zoneDeviceFacade, currentlyViewedZone) &&
                                        controllerSdk.isAuxiliaryPluggedIntoDevice(zoneDeviceFacade) &&
                                        SpeakerEnums.DeviceRole.SPEAKER == zoneDeviceFacade.getRole()) {
                                    // Secondary devices only get the mini-jack toast and command;
                                    // the zone is not reset as it is for the primary device.
                                    showMiniJackMessage(zoneDeviceFacade);
                                }
                            }
                        }
                        else {
                            if (controllerSdk == null) {
                                Logger.error("PlayFiAppCompatActivity: ", "an error occured! mControllerSdk==null!");
                            }
                        }
                    }
                } else {
                    // Without a primary device the zone loss reason and Bluetooth checks below
                    // cannot run.
                    Logger.error("PlayFiAppCompatActivity: ", "an error occured! mControllerSdk.getPrimaryDevice()==null!");
                    return;
                }

                // Check to see if the GroupOwner was reconnected or discovered
                RequestResult groupOwnerResult = controllerSdk.getZoneLossReason( currentlyViewedZone );
                // A lost primary device leads to handleDevicesLost() only while the zone is
                // reconnecting, a search is running and no device has been found yet. Otherwise
                // this tick waits for the next one.
                if(RequestResult.PRIMARY_PLAYFI_DEVICE_LOST == groupOwnerResult )
                {
                    if( PlayFiSingleton.getInstance().isReconnecting( currentlyViewedZoneIndex ) && PlayFiSingleton.getInstance().isSearching() ) {
                        if( controllerSdk.isAttemptingToPair( currentlyViewedZone ) == false ) {
                            Logger.debug( "PlayFiAppCompatActivity", "handleDevicesLost() - PRIMARY_PLAYFI_DEVICE_LOST");
                            handleDevicesLost();
                        }
                    }
                } else if(RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED == groupOwnerResult) {
                    // Starting a reconnect sets reconnecting, so on later ticks refreshState()
                    // takes the reconnect branch until it succeeds or gives up.
                    startReconnecting();
                } else {
                    // If the primary device was found
                    if( controllerSdk.isPaired( currentlyViewedZone ) == true ) {

                        // The Bluetooth checks run only while isUserFlag() returns false.
                        if( PlayFiSingleton.getInstance().isUserFlag() == false ) {

                            //Check to see if we are connected to other devices over Bluetooth
                            if (controllerSdk.getLinkStateForDevices(primaryDevice, currentlyViewedZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) {
                                // The primary device being linked over Bluetooth to another device
                                // counts as a removal: the zone is reset and, if nothing is left
                                // paired, a search starts.
                                Logger.error("PlayFiAppCompatActivity", "PlayFiAppCompatActivity - CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE");
                                controllerSdk.resetZone(currentlyViewedZone);
                                if (controllerSdk.numberOfPairedZones() == 0) {
                                    Logger.debug("PlayFiAppCompatActivity", "handleConnectivityCheck(2) - startSearchingForPlayFiDevices()");
                                    controllerSdk.startSearchingForPlayFiDevices();
                                }

                                // handleDeviceRemoved() runs after the reset, so an override sees
                                // the zone already cleared.
                                handleDeviceRemoved();
                            } else if (controllerSdk.getLinkStateForDevices(primaryDevice, currentlyViewedZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE) {
                                Logger.error("PlayFiAppCompatActivity", "PlayFiAppCompatActivity - CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE");
                                controllerSdk.resetZone(currentlyViewedZone);
                                if (controllerSdk.numberOfPairedZones() == 0) {
                                    Logger.debug("PlayFiAppCompatActivity", "handleConnectivityCheck(3) - startSearchingForPlayFiDevices()");
                                    controllerSdk.startSearchingForPlayFiDevices();
                                }

                                // A Bluetooth link to the paired device also resets the zone but
                                // calls a separate hook, which does nothing by default.
                                onPairedBluetoothConnected();
                            }

                            // Check to see if any other device of the zone is connected over Bluetooth.
                            allZoneDeviceFacades = controllerSdk.getDevices(currentlyViewedZone, true);
                            // The list is fetched again because the zone may just have been reset
                            // above.
                            if (allZoneDeviceFacades != null && allZoneDeviceFacades.size() > 0) {
                                for (Device zoneDeviceFacade : allZoneDeviceFacades) {
                                    if (zoneDeviceFacade != null) {
                                        // The primary device is skipped by exact id match; this
                                        // loop calls getId() on each device without a null check.
                                        if (zoneDeviceFacade.getId().contentEquals(primaryDevice.getId())) {
                                            continue;
                                        }
                                        if (controllerSdk.isDeviceInZone(zoneDeviceFacade, currentlyViewedZone)) {
                                            Logger.debug("bluetooth-playfi",
                                                    zoneDeviceFacade.getName() + " mControllerSdk.deviceAvailability( primaryDevice, mCurrentlyViewedZoneEnum ): " +
                                                            controllerSdk.getLinkStateForDevices(primaryDevice, currentlyViewedZone));
                                        }
                                        // Any other device of the zone linked over Bluetooth, to
                                        // either the paired device or another one, gets the
                                        // takeover command and toast.
                                        if ((controllerSdk.getLinkStateForDevices(zoneDeviceFacade, currentlyViewedZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE ||
                                                controllerSdk.getLinkStateForDevices(zoneDeviceFacade, currentlyViewedZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) &&
                                                controllerSdk.isDeviceInZone(zoneDeviceFacade, currentlyViewedZone)) {
                                            // This can run on every tick while the link state
                                            // stays the same, so the toast may show again each
                                            // second.
                                            notifyDeviceTakeover(zoneDeviceFacade);
                                        }
                                    }
                                }
                            }
                        } else {
                            if( controllerSdk.getLinkStateForDevices( primaryDevice, currentlyViewedZone ) != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK ) {
                                // Device is not available to the user yet.
                            }
                        }
                    }
                }
            } else {
                // Once the zone is no longer connected and not reconnecting, the dialog is hidden.
                // handleDevicesLost() runs only when clearCommunicationLost() returns true for
                // the viewed zone.
                if( PlayFiSingleton.getInstance().isReconnecting( currentlyViewedZoneIndex ) == false ) {
                    hideReconnectingDialog();

                    // Device disconnected and the reconnect didn't occur at this point.
                    if( controllerSdk.isPaired( currentlyViewedZone ) == false ) {
                        if( PlayFiSingleton.getInstance().clearCommunicationLost( currentlyViewedZoneIndex )) {
                            Logger.debug( "PlayFiAppCompatActivity", "handleDevicesLost() - reconnectFailedOnDeviceLost");
                            handleDevicesLost();
                        }
                    }
                }
            }
            // A non-null result is shown as a toast through showToast(), which puts it in front of
            // the takeover text.
            String togglePlayPauseResult = PlayFiSingleton.getInstance().getTogglePlayPauseResult( currentlyViewedZoneIndex );
            if( togglePlayPauseResult != null ) {
                showToast( togglePlayPauseResult );
            }
            // Subclasses refresh their own views here, after all the state handling of this tick.
            onDevicesRefreshed();
        }
    }

    /**
     * Called from RefreshThread's background thread; the message carries no data, since
     * RefreshHandler only uses its arrival to run refreshState().
     */
    public void sendRefreshMessage() {
        Message newMessage = handler.obtainMessage();
        handler.sendMessage( newMessage );
    }

    /**
     * Inner class, so it reads pollIntervalMs and calls sendRefreshMessage() on the enclosing
     * activity.
     */
    private class RefreshThread extends Thread {
        /**
         * 1 while running, 0 once stopRunning() is called; read and written only while holding the
         * thread object's lock.
         */
        int running;

        public RefreshThread() {
            synchronized( this ) {
                running = 1;
            }
        }

        /**
         * Sleeps first and then checks the flag, so a stop takes effect within one poll interval
         * and the first refresh comes one interval after start.
         */
        public void run() {

            for(;;) {
                try {
                    // An interrupt is only logged; the loop still checks the flag and goes on, so
                    // only stopRunning() ends the thread.
                    Thread.sleep( pollIntervalMs );
                } catch( InterruptedException interruptedException ) {
                    Logger.error( "playfi", "PlayFiAppCompatActivity - Thread Interrupted" + interruptedException );
                }

                // The running flag is read under the same lock stopRunning() takes, so the write
                // from the UI thread is seen here.
                synchronized( this ) {
                    if( running == 0 ) {
                        break;
                    }
                }

                // Posting to the handler, rather than calling refreshState() here, keeps all state
                // and UI work on the UI thread.
                sendRefreshMessage();
            }
        }

        /**
         * Only sets the flag; the thread ends at its next check after the current sleep, and the
         * caller does not wait for it.
         */
        public void stopRunning() {
            synchronized( this ) {
                running = 0;
            }
        }
    }

    // Calls refreshState() on the activity, which it holds weakly.
    private static class RefreshHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity in memory; ticks
         * after it is collected do nothing.
         */
        private final WeakReference<PlayFiAppCompatActivity> activityRef;
        private RefreshHandler( final PlayFiAppCompatActivity activity ) {
            activityRef = new WeakReference<>( activity );
        }

        @Override
        public void handleMessage( Message msg ) {
            // refreshState() runs only when the activity is still reachable; a cleared reference
            // drops the message.
            PlayFiAppCompatActivity activity = activityRef.get();
            if( activity != null ) {
                activity.refreshState();
            }
        }
    }
}
