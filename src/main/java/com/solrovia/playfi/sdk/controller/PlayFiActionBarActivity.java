/*
 * Keeps a PlayFi speaker zone's connection state reflected in the UI and unwinds the activity
 * stack when that state calls for it. While the activity is resumed, a background thread wakes
 * every second and posts a message to a main-thread handler. The handler runs updateUiState, which
 * checks error, network and reconnect flags held in PlayFiSingleton and pairing, auxiliary-input
 * and Bluetooth state from PlayFiController. Non-launcher activities react by setting a result
 * code and finishing. Each parent's onActivityResult then re-raises that code until the launcher
 * activity is reached, and the launcher clears the matching flag instead. Volume keys are
 * intercepted and sent to the controller for the current zone.
 */
package com.solrovia.playfi.sdk.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class PlayFiActionBarActivity extends ActionBarActivity {
    private boolean attemptingAudioRestart;
    private BroadcastReceiver broadcastReceiver;
    /**
     * The controller calls use this zone, while the singleton lookups use zoneIndex; onCreate sets
     * them to ZONE_0 and 0, and the two must name the same zone.
     */
    private SpeakerEnums.ZoneLayout currentZone;
    public PlayFiController controllerSdk;
    private boolean exitRequested;
    /**
     * Selects the activity's role: false makes it finish with result codes, true makes it handle
     * those codes by clearing singleton state. The constructor sets it to false.
     */
    private boolean isLauncherActivity;
    /**
     * Built lazily by showReconnectingDialog and set back to null by hide or onDestroy, so null
     * means no dialog object exists.
     */
    private ProgressDialog reconnectingDialog;
    private final int reconnectTimeout;
    /**
     * Counts refresh ticks while a reconnect waits on the singleton's send-request flag;
     * updateUiState gives up once it exceeds six.
     */
    private int reconnectAttempts;
    /**
     * Set by startReconnect; while it is true, updateUiState only advances the reconnect counter
     * and skips the per-zone checks.
     */
    private boolean reconnectPending;
    private boolean sentReconnect;
    /**
     * Non-null only between onResume and onPause or onDestroy, which stop the thread and drop the
     * reference.
     */
    private RefreshThread refreshThread;
    public UiHandler uiHandler;
    private int zoneIndex;

    /**
     * Called from dispatchKeyEvent when a key is released; being protected, subclasses can replace
     * the volume handling.
     */
    protected void handleVolumeDown(KeyEvent event) {
        controllerSdk.decreaseVolume(currentZone);
    }

    protected void handleVolumeUp(KeyEvent event) {
        controllerSdk.increaseVolume(currentZone);
    }

    public PlayFiActionBarActivity() {
        reconnectTimeout = 1000;
        isLauncherActivity = false;
    }

    /**
     * Hook for when the viewed zone goes away; the default returns to the main menu, which only
     * logs on the launcher activity.
     */
    protected void onZoneLost() {
        resetToMainMenu();
    }

    /**
     * Builds the spinner dialog on first use and reuses it afterwards. The message comes from the
     * string resource registered with the singleton, or from a literal fallback when the id is -1.
     * The dialog cannot be cancelled, so only hideReconnectingDialog or onDestroy removes it.
     */
    private void showReconnectingDialog() {
        Logger.debug("ReconnectionThread" + zoneIndex, "PlayFiActionBarActivity: " + getLocalClassName() + " - showReconnectingDialog()");
        if(reconnectingDialog == null) {
            try {
                reconnectingDialog = new ProgressDialog(this);
                reconnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if(PlayFiSingleton.getInstance().getPleaseWaitReconnectingStringId() != -1) {
                    reconnectingDialog.setMessage(getResources().getText(PlayFiSingleton.getInstance().getPleaseWaitReconnectingStringId()));
                } else {
                    reconnectingDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in PlayFiControllerSDK.initializeSDK");
                }
                reconnectingDialog.setCancelable(false);
            } catch(Exception e) {
                Logger.error("PlayFiActionBarActivity: ", "Error trying to show the dialog. Error == " + e);
            }
        }
        // Any exception from show is caught and logged, including one raised when the construction
        // above failed and left the field null.
        try {
            reconnectingDialog.show();
        } catch(Exception e) {
            Logger.error("PlayFiActionBarActivity: ", "Error trying to show the dialog. Error == " + e);
            Logger.warn("PlayFiActionBarActivity: ", "Error trying to show the dialog. Error == " + e);
            Logger.info("PlayFiActionBarActivity: ", "Error trying to show the dialog. Error == " + e);
            Logger.debug("PlayFiActionBarActivity: ", "Error trying to show the dialog. Error == " + e);
        }
    }

    /**
     * Dismisses and clears the dialog so the next show builds a fresh one; if dismiss throws, the
     * exception is swallowed and the field keeps its old value.
     */
    private void hideReconnectingDialog() {
        if(reconnectingDialog != null) {
            try {
                if(reconnectingDialog.isShowing()) {
                    Logger.debug("ReconnectionThread", "PlayFiActionBarActivity: " + getLocalClassName() + " - hideReconnectingDialog()");
                }
                reconnectingDialog.dismiss();
                reconnectingDialog = null;
            } catch(Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!isLauncherActivity) {
            if(resultCode == 666) {
                finishWithExitResult();
            } else if(resultCode == 667) {
                resetToMainMenu();
            } else if(resultCode == 669) {
                resetToMainMenuAndShowWifiLostDialog();
            } else if(resultCode == 674) {
                setResult(674);
                finishWithMessage("onActivityResult - RESET_APPLICATION_TO_VOLUME_CONTROL_SCREEN_INTENT_RESULT_VALUE");
            } else if(resultCode == 675) {
            	setResult(675);
            	finishWithMessage("onActivityResult - RESET_APPLICATION_TO_PRIMARY_SELECTION_SCREEN_INTENT_RESULT_VALUE");
            } else if(resultCode == 676) {
                setResult(676);
                finishWithMessage("onActivityResult - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
			} else if (resultCode == 673) {
				setResult(673);
				finishWithMessage("onActivityResult - RESET_APPLICATION_TO_GOOGLE_PLAY_MUSIC_LOGIN_SCREEN_INTENT_RESULT_VALUE");
			}
        } else {
            // The launcher ends the chain. It exits on the finishWithExitResult code, clears the
            // wifi-lost flag on the wifi-lost code, and clears the zone error on the error-dialog
            // code.
            if(resultCode == 666) {
                exitApplication();
            } else if(resultCode == 669) {
                resumePlayback();
            } else if(resultCode == 676) {
                clearError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
            }
        }
    }

    public void onSessionReset() {}
    protected void onPairedBluetoothConnected() {}

    /**
     * The order matters: exitRequested is set and the SDK cleaned up before the onSessionReset
     * hook runs. Finishing comes last and hands the exit code to the parent, which passes it up
     * until the launcher calls exitApplication itself.
     */
    public void exitApplication() {
        exitRequested = true;
        controllerSdk.cleanupSDK();
        onSessionReset();
        finishWithExitResult();
    }

    public void finishWithExitResult() {
        setResult(666);
        finishWithMessage("exitApplication - EXIT_APPLICATION_INTENT_RESULT_VALUE");
    }

    /**
     * Finishes with the main-menu code only when this is not the launcher; on the launcher it just
     * logs, because that activity is the screen everything returns to.
     */
    public void resetToMainMenu() {
        Logger.info("temp3", "PlayFiActionBarActivity - " + this.getLocalClassName() + " - resetUIBackToMainMenu() - !thisActivityIsTheLauncherActivity(): " + !isLauncherActivity());
        if(!isLauncherActivity()) {
            Logger.info("temp3", "Finishing from resetUIBackToMainMenu with result: RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
            setResult(667);
            finishWithMessage("resetUIBackToMainMenu - RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
        }
    }

    protected void onResetRequested() {
        resetToMainMenu();
    }

    /**
     * Drops the current zone's pairing, restarts discovery when no paired zone remains so devices
     * can be found again, and then returns to the main menu.
     */
    protected void disconnectCurrentZone() {
        controllerSdk.resetZone(currentZone);
        if(controllerSdk.numberOfPairedZones() == 0) {
            controllerSdk.startSearchingForPlayFiDevices();
        }
        resetToMainMenu();
    }

    /**
     * Unwinds with the wifi-lost code, or on the launcher clears the wifi-lost flag through
     * resumePlayback. The internet-lost and error variants below follow the same launcher and
     * non-launcher split, each with its own code and flag.
     */
    public void resetToMainMenuAndShowWifiLostDialog() {
        if(!isLauncherActivity()) {
            setResult(669);
            finishWithMessage("resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_WIFI_LOST_DIALOG_INTENT_RESULT_VALUE");
        } else {
            resumePlayback();
        }
    }

    /**
     * Maps 0 to 3 onto ZONE_0 to ZONE_3, 4 onto the redistribution zone and 5 onto the
     * rear-channel zone; any other index, such as 6 or -1, keeps the ZONE_0 default.
     */
    public SpeakerEnums.ZoneLayout zoneForIndex(int zoneIndex) {
        SpeakerEnums.ZoneLayout zone = SpeakerEnums.ZoneLayout.ZONE_0;
        switch(zoneIndex) {
            case 0:
                zone = SpeakerEnums.ZoneLayout.ZONE_0;
                break;
            case 1:
                zone = SpeakerEnums.ZoneLayout.ZONE_1;
                break;
            case 2:
                zone = SpeakerEnums.ZoneLayout.ZONE_2;
                break;
            case 3:
                zone = SpeakerEnums.ZoneLayout.ZONE_3;
                break;
            case 4:
                zone = SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE;
                break;
            case 5:
                zone = SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE;
        }
        return zone;
    }

    public void stopPlaybackSession() {
        PlayFiSingleton.getInstance().clearInternetLost();
    }

    public void onReconnectFinished() {}

    public void resetToMainMenuAndShowInternetLostDialog() {
        if(!isLauncherActivity()) {
            setResult(670);
            finishWithMessage("resetUIBackToMainMenuAndShowInternetConnectionLostDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_INTERNET_CONNECTION_LOST_DIALOG_INTENT_RESULT_VALUE");
        } else {
            stopPlaybackSession();
        }
    }

    public void resetToMainMenuAndShowErrorDialog() {
        if(!isLauncherActivity()) {
            setResult(676);
            finishWithMessage("resetUIBackToMainMenuAndShowErrorDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
        } else {
            clearError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
        }
    }

    /**
     * Clears the error the singleton holds for this activity's zoneIndex.
     */
    public void clearError(SpeakerEnums.ErrorType error) {
        PlayFiSingleton.getInstance().clearErrorForZone(zoneIndex);
    }

    /**
     * Only clears the singleton's wifi-lost flag; the launcher uses it as its response to the
     * wifi-lost result.
     */
    public void resumePlayback() {
        PlayFiSingleton.getInstance().clearWifiLost();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentZone = SpeakerEnums.ZoneLayout.ZONE_0;
        zoneIndex = 0;
        broadcastReceiver = null;
        reconnectingDialog = null;
        controllerSdk = PlayFiController.getInstance();
        super.onCreate(savedInstanceState);

        // Set up UI thread handler
        uiHandler = new UiHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        ActivityTracker.getInstance().clearCurrentActivity();
        super.onPause();

        if (refreshThread != null) {
            refreshThread.stopRefreshing();
            refreshThread = null;
        }
        if(controllerSdk.numberOfPairedZones() == 0 && controllerSdk.isSearchingForDevices()) {
            controllerSdk.stopSearchingForDevices();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        ActivityTracker.getInstance().setCurrentActivity(this);

        if (refreshThread == null) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }

        super.onResume();

        // A wifi loss recorded while this activity was away starts the reconnect countdown
        // straight away.
        if(PlayFiSingleton.getInstance().isWifiLost()) {
            startReconnect();
        }
        // Discovery starts only when nothing is paired and neither the controller nor the
        // singleton reports a search in progress, so resuming does not start a second search.
        if(controllerSdk.numberOfPairedZones() == 0 && !controllerSdk.isSearchingForDevices() && !PlayFiSingleton.getInstance().isSearchingForDevices()) {
            controllerSdk.startSearchingForPlayFiDevices();
        }
    }
    
    protected void logFinish(String caller) {
    	Logger.info("temp3", "Finishing due to [" + caller + "] this [" + this + "]");
    }
    
    /**
     * Final, so every finish path logs its caller before finishing.
     */
    protected final void finishWithMessage(String callerMessage) {
    	logFinish(callerMessage);    
    	finish();
    }

    @Override
    public void onDestroy() {
        if (reconnectingDialog != null) {
            reconnectingDialog.dismiss();
            reconnectingDialog = null;
        }
        if (refreshThread != null) {
            refreshThread.stopRefreshing();
            refreshThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean eventHandled = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case 25: {
                if(action == 1) {
                    handleVolumeDown(event);
                }
                break;
            }
            case 24: {
                if(action == 1) {
                    handleVolumeUp(event);
                }
                break;
            }
            default:
                eventHandled = super.dispatchKeyEvent(event);
        }
        return eventHandled;
    }

    protected boolean isLauncherActivity() {
        return isLauncherActivity;
    }
    
    /**
     * Arms the reconnect countdown by raising the singleton's send-request flag, resetting the
     * counter and showing the dialog. updateUiState then counts ticks until the flag is cleared or
     * the limit is passed.
     */
    public void startReconnect() {
        reconnectPending = true;
        reconnectAttempts = 0;
        PlayFiSingleton.getInstance().setSendRequested(true);
        showReconnectingDialog();
    }

    /**
     * Resets all six zones, indexes 0 through 5 through zoneForIndex, and restarts discovery. It
     * then either unwinds with the wifi-lost code or, on the launcher, clears the wifi-lost flag.
     */
    public void reconnectAllZones() {
        for(int zoneIndex = 0; zoneIndex < 6; zoneIndex++) {
            controllerSdk.resetZone(zoneForIndex(zoneIndex));
        }

        controllerSdk.startSearchingForPlayFiDevices();
        if(!isLauncherActivity()) {
            resetToMainMenuAndShowWifiLostDialog();
        } else {
            resumePlayback();
        }
    }

    private void handleInternetLost() {
        if(!isLauncherActivity()) {
            resetToMainMenuAndShowInternetLostDialog();
        } else {
            stopPlaybackSession();
        }
    }

    private void handleError() {
        if(!isLauncherActivity()) {
            resetToMainMenuAndShowErrorDialog();
        } else {
            clearError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if(reconnectingDialog != null) {
    		outState.putBoolean("isAttemptingToReconnectDialogShowing", reconnectingDialog.isShowing());		
    	}
    	
    	outState.putBoolean("mbSentReconnect", sentReconnect);
    	outState.putBoolean("mbAttemptingToRestartAudioPlayback", attemptingAudioRestart);
    	
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	boolean isAttemptingToReconnectDialogShowing = savedInstanceState.getBoolean("isAttemptingToReconnectDialogShowing");
    	sentReconnect = savedInstanceState.getBoolean("mbSentReconnect");
    	attemptingAudioRestart = savedInstanceState.getBoolean("mbAttemptingToRestartAudioPlayback");
    	
    	// The saved flag alone is not enough: the dialog returns only if the singleton still
    	// reports this zone as reconnecting.
    	if( isAttemptingToReconnectDialogShowing && PlayFiSingleton.getInstance().isReconnecting(zoneIndex) ) {
    		showReconnectingDialog();
    	}
    }

    /**
     * Runs on the UI thread once per refresh tick and checks state in a fixed priority. A zone
     * error comes first, then the singleton's isNetworkReady result, then a pending reconnect, and
     * only then the per-zone pairing checks. The first of these cases that applies shuts out the
     * rest for that tick.
     */
    private void updateUiState() {
        if(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex) != SpeakerEnums.ErrorType.NO_ERROR) {
            handleError();
        } else {
            if(PlayFiSingleton.getInstance().isNetworkReady()) {
                handleInternetLost();
            } else {
                // Worked example: after startReconnect, each tick with the send-request flag still
                // set raises the counter, so ticks 1 to 7 give 1 to 7. The seventh, being above 6,
                // resets every zone through reconnectAllZones, about seven seconds after the
                // reconnect began. If the flag is cleared first, the counter returns to 0 and the
                // countdown ends without a reset.
                if(reconnectPending) {
                    if(!PlayFiSingleton.getInstance().isSendRequested()) {
                        reconnectPending = false;
                        reconnectAttempts = 0;
                    } else {
                        reconnectAttempts++;
                    }
                    if(reconnectAttempts > 6) {
                        reconnectPending = false;
                        reconnectAttempts = 0;
                        reconnectAllZones();
                    }
                } else {
                    // Read on every tick; the Boolean in the pair's first slot is unboxed, and a
                    // true value calls onResetRequested below, after the dialog state has been
                    // set.
                    boolean isResetRequired = PlayFiSingleton.getInstance().takeConnectedDevice(zoneIndex).first.booleanValue();

                    // The dialog mirrors the singleton's reconnecting flag for this zone on each
                    // tick.
                    if(PlayFiSingleton.getInstance().isReconnecting(zoneIndex)) {
                        showReconnectingDialog();
                    } else {
                        hideReconnectingDialog();
                    }

                    if(isResetRequired) {
                        onResetRequested();
                    }

                    // A true result disconnects the current zone, which also finishes a
                    // non-launcher activity.
                    if(PlayFiSingleton.getInstance().consumePending(zoneIndex)) {
                        disconnectCurrentZone();
                    }

                    if(controllerSdk.isPaired(currentZone)) {

                        // An auxiliary cable in a primary with the speaker role ends the zone. A
                        // short toast names the speaker, the zone is reset, discovery restarts if
                        // nothing else is paired, and onZoneLost runs; the checks below still run
                        // in the same tick.
                        if(controllerSdk.isAuxiliaryPluggedIntoDevice(controllerSdk.getPrimaryDevice(currentZone)) && SpeakerEnums.DeviceRole.SPEAKER == controllerSdk.getPrimaryDevice(currentZone).getRole()) {
                            String miniJackClipMessage = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";
                            if(PlayFiSingleton.getInstance().getMiniJackMessageStringId() != -1) {
                                miniJackClipMessage = getResources().getString(PlayFiSingleton.getInstance().getMiniJackMessageStringId()) + " " + controllerSdk.getPrimaryDevice(currentZone).getName();
                            }
                            Toast.makeText(getApplicationContext(), miniJackClipMessage, Toast.LENGTH_SHORT).show();

                            controllerSdk.resetZone(currentZone);
                            if(controllerSdk.numberOfPairedZones() == 0) {
                                controllerSdk.startSearchingForPlayFiDevices();
                            }
                            onZoneLost();
                        }

                        // A null device list counts as zero devices, so the loop body never runs.
                        List<Device> zoneDevices = controllerSdk.getDevices(currentZone, true);
                        int zoneDeviceCount = 0;
                        if(zoneDevices != null) {
                            zoneDeviceCount = zoneDevices.size();
                        }
                        for(int index = 0; index < zoneDeviceCount; index++) {

                            Device device = zoneDevices.get(index);
                            if(controllerSdk != null) {
                                Device primaryCurrent = controllerSdk.getPrimaryDevice(currentZone);
                                boolean obtrudedIsConnected = false;
                                // The primary is recognized by a case-insensitive ID match and
                                // excluded, since its auxiliary case was handled above; a null ID
                                // on either side means no match.
                                if(primaryCurrent != null && device != null) {
                                    String primaryId = primaryCurrent.getId();
                                    String orId = device.getId();
                                    if(!(primaryId == null || orId == null || !primaryId.equalsIgnoreCase(orId))) {
                                        obtrudedIsConnected = true;
                                    }
                                }
                                // A non-primary device in this zone with an auxiliary cable and
                                // the speaker role gets the controller command below and a short
                                // toast naming it; devices with other roles are left alone.
                                if(!obtrudedIsConnected && device != null && controllerSdk.isDeviceInZone(device, currentZone) && controllerSdk.isAuxiliaryPluggedIntoDevice(device)) {
                                    if(SpeakerEnums.DeviceRole.SPEAKER == device.getRole()) {

                                        controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, currentZone);

                                        String miniJackClipMessage = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";
                                        if(PlayFiSingleton.getInstance().getMiniJackMessageStringId() != -1) {
                                            miniJackClipMessage = getResources().getString(PlayFiSingleton.getInstance().getMiniJackMessageStringId()) + " " + device.getName();
                                        }
                                        Toast.makeText(getApplicationContext(), miniJackClipMessage, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else if(controllerSdk == null) {
                                Logger.error("PlayFiActionBarActivity: ", "an error occured! mControllerSdk==null!");
                            } else if(controllerSdk.getPrimaryDevice(currentZone) == null) {
                                Logger.error("PlayFiActionBarActivity: ", "an error occured! mControllerSdk.getPrimaryDevice()==null!");
                            } else if(controllerSdk.getPrimaryDevice(currentZone).getId() == null) {
                                Logger.error("PlayFiActionBarActivity: ", "an error occured! mControllerSdk.getPrimaryDevice().getId()==null!");
                            }
                        }

                        // The zone-loss reason chooses one of three paths: primary device lost,
                        // wifi lost or access point changed, or, when neither applies and the zone
                        // is still paired, the Bluetooth checks.
                        RequestResult sendResult = controllerSdk.getZoneLossReason(currentZone);

                        if(RequestResult.PRIMARY_PLAYFI_DEVICE_LOST == sendResult) {
                            // onZoneLost runs only while the zone is reconnecting, a search is
                            // running and no pairing attempt is in progress for this zone.
                            if(PlayFiSingleton.getInstance().isReconnecting(zoneIndex) && PlayFiSingleton.getInstance().isSearching() && !controllerSdk.isAttemptingToPair(currentZone)) {
                                onZoneLost();
                            }
                        } else if(RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED == sendResult) {
                            // From the next tick on, updateUiState takes the pending-reconnect
                            // path and no longer reaches this point.
                            startReconnect();
                        } else if(controllerSdk.isPaired(currentZone)) {
                            Device connectedPrimary = controllerSdk.getPrimaryDevice(currentZone);
                            // Skipped when no primary exists or the singleton's user flag is set.
                            // A primary connected over Bluetooth to another device resets the zone
                            // and calls onResetRequested. One connected over Bluetooth to a paired
                            // device resets the zone and calls the onPairedBluetoothConnected
                            // hook.
                            if(connectedPrimary != null && !PlayFiSingleton.getInstance().isUserFlag()) {
                                if(controllerSdk.getLinkStateForDevices(connectedPrimary, currentZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) {
                                    Logger.error("PlayFiActionBarActivity", "PlayFiActionBarActivity - CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE");
                                    controllerSdk.resetZone(currentZone);
                                    if(controllerSdk.numberOfPairedZones() == 0) {
                                        controllerSdk.startSearchingForPlayFiDevices();
                                    }
                                    onResetRequested();
                                } else if(controllerSdk.getLinkStateForDevices(connectedPrimary, currentZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE) {
                                    Logger.error("PlayFiActionBarActivity", "PlayFiActionBarActivity - CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE");
                                    controllerSdk.resetZone(currentZone);
                                    if(controllerSdk.numberOfPairedZones() == 0) {
                                        controllerSdk.startSearchingForPlayFiDevices();
                                    }
                                    onPairedBluetoothConnected();
                                }

                                // The list is fetched again after any reset above. Each in-zone
                                // device other than the primary that is on either kind of
                                // Bluetooth connection gets the controller command and a long
                                // take-over toast.
                                List<Device> connectedZoneDevices = controllerSdk.getDevices(currentZone, true);

                                if(connectedZoneDevices != null && connectedZoneDevices.size() > 0) {
                                    Iterator<Device> iterator = connectedZoneDevices.iterator();
                                    while(iterator.hasNext()) {
                                        Device availableDevice = iterator.next();

                                        if(availableDevice != null && !availableDevice.getId().contentEquals(connectedPrimary.getId())) {
                                            if(controllerSdk.isDeviceInZone(availableDevice, currentZone)) {
                                                Logger.debug("bluetooth-playfi", availableDevice.getName() + " mControllerSdk.deviceAvailability( primaryDevice, mCurrentlyViewedZoneEnum ): " + controllerSdk.getLinkStateForDevices(connectedPrimary, currentZone));
                                            }

                                            if(controllerSdk.getLinkStateForDevices(availableDevice, currentZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE || controllerSdk.getLinkStateForDevices(availableDevice, currentZone) == SpeakerEnums.PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) {

                                                if(controllerSdk.isDeviceInZone(availableDevice, currentZone)) {

                                                    controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", availableDevice, currentZone);

                                                    String obtrudeClipMessage = "Error: Please provide resource for takeOverMessageStringId in PlayFiControllerSDK.initializeSDK";
                                                    if(PlayFiSingleton.getInstance().getTakeOverMessageStringId() != -1) {
                                                        obtrudeClipMessage = availableDevice.getName() + " " + getResources().getText(PlayFiSingleton.getInstance().getTakeOverMessageStringId());
                                                    }
                                                    Toast.makeText(getApplicationContext(), obtrudeClipMessage, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if(connectedPrimary != null) {
                                    SpeakerEnums.PairingState currentSpeakerState = controllerSdk.getLinkStateForDevices(connectedPrimary, currentZone);
                                    if(currentSpeakerState != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK) {
                                    }
                                }
                            }
                        }
                    } else {
                        // Unpaired zone: once the singleton no longer reports reconnecting, the
                        // dialog is hidden, and if clearCommunicationLost returns true the zone is
                        // treated as lost.
                        if(!PlayFiSingleton.getInstance().isReconnecting(zoneIndex)) {
                            hideReconnectingDialog();
                            if(!controllerSdk.isPaired(currentZone)) {
                                if(PlayFiSingleton.getInstance().clearCommunicationLost(zoneIndex)) {
                                    onZoneLost();
                                }
                            }
                        }
                    }
                    // Runs after either pairing branch: a non-null take-over name from the
                    // singleton is shown in a long toast, with fallback text when no string
                    // resource was registered.
                    String takeOverMessage = PlayFiSingleton.getInstance().getTakeOverDeviceName(zoneIndex);
                    if(takeOverMessage != null) {
                        String takeOverClipMessage = "Error: Please provide resource for takeOverMessageStringId in PlayFiControllerSDK.initializeSDK";
                        if(PlayFiSingleton.getInstance().getTakeOverMessageStringId() != -1) {
                            takeOverClipMessage = takeOverMessage + " " + getResources().getText(PlayFiSingleton.getInstance().getTakeOverMessageStringId());
                        }
                        Toast.makeText(getApplicationContext(), takeOverClipMessage, Toast.LENGTH_LONG).show();
                    }
                    // Subclass hook called at the end of every tick that reaches the per-zone
                    // checks, whether or not anything changed.
                    onReconnectFinished();
                }
            }
        }
    }

    /**
     * Called from RefreshThread off the main thread; Handler.sendMessage is thread-safe, so the
     * empty message is queued and updateUiState then runs on the main thread.
     */
    public void sendRefreshMessage() {
    	Message msg = uiHandler.obtainMessage();
    	uiHandler.sendMessage(msg);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity in memory;
     * once the activity has been collected, incoming messages are dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<PlayFiActionBarActivity> activityRef;

        private UiHandler(PlayFiActionBarActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayFiActionBarActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateUiState();
            }
        }
    }

    /**
     * A non-static inner thread, so it can call the outer activity's sendRefreshMessage. The
     * running flag is read and written only inside synchronized(this) on the thread object, which
     * makes the write in stopRefreshing visible to run.
     */
    private class RefreshThread extends Thread {
        int running;

        public RefreshThread() {
            synchronized (this) {
                running = 1;
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeping first sets the one-second period and delays the first refresh. An
                    // interrupt only cuts the sleep short and is logged, so the loop keeps going
                    // until stopRefreshing.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Logger.error("playfi", "PlayFiActionBarActivity - Thread Interrupted" + e);
                }
                // If stopRefreshing lands after this check, at most one more message is posted
                // before the loop ends.
                synchronized (this) {
                    if (running == 0) {
                        break;
                    }
                }
                sendRefreshMessage();
            }
        }

        public void stopRefreshing() {
            synchronized (this) {
                running = 0;
            }
        }
    }

}
