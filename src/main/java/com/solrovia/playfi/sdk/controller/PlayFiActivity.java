/*
 * Base activity that keeps the UI in step with a PlayFi controller by polling its state about once
 * per second while the activity is resumed. onResume starts a PollingThread that posts an empty
 * message every pollIntervalMs. The ActivityHandler, created in onCreate, delivers that message to
 * processStateUpdates on the thread that created it. processStateUpdates reads shared state from
 * the PlayFiSingleton and the PlayFiController for zone 0 and turns errors, disconnects,
 * reconnects and speaker takeovers into hook calls, toasts or result codes. Non-launcher
 * activities pass those numeric result codes back through onActivityResult, so a stack of
 * activities unwinds to the launcher, which acts on them; onPause cancels the thread.
 */
package com.solrovia.playfi.sdk.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.DeviceRole;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ErrorType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.PairingState;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlayFiActivity extends FragmentActivity {

    /**
     * Shared controller singleton, fetched in onCreate and used by every poll and volume key
     * press.
     */
    public PlayFiController controllerSdk;
    /**
     * Null whenever no poll loop is running; onResume creates one only when this is null, so at
     * most one thread per activity is started.
     */
    private PollingThread pollingThread;
    /**
     * Created in onCreate, which runs on the main thread, so Handler binds to the main Looper and
     * poll work runs on the UI thread.
     */
    public ActivityHandler handler;
    /**
     * Only saved and restored across instance state; nothing else in this class reads it.
     */
    private boolean sentReconnect;
    private boolean restartingAudio;
    /**
     * Set by beginReconnect; while true, each poll only counts attempts and skips all other state
     * checks.
     */
    private boolean audioRestartPending;
    /**
     * Polls counted while a requested send is still outstanding; the restart gives up once this
     * exceeds 6.
     */
    private int audioRestartAttempts;
    private boolean disconnected;
    /**
     * currentZone and zoneIndex name the same zone in two forms: the enum goes to controllerSdk
     * calls and the index goes to PlayFiSingleton calls. Both stay at zone 0 in this class.
     */
    private ZoneLayout currentZone;
    private int zoneIndex;
    /**
     * Sleep between polls, so the 6-attempt reconnect limit is roughly seven seconds.
     */
    private final int pollIntervalMs = 1000;
    private BroadcastReceiver broadcastReceiver;
    private ProgressDialog reconnectDialog;
    /**
     * Never assigned here, so isLauncherActivity returns false unless a subclass overrides it.
     */
    private boolean launcherActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // These fields are set before super.onCreate, so any code that super.onCreate reaches
        // already sees a valid zone and controller.
        currentZone = ZoneLayout.ZONE_0;
        zoneIndex = 0;
        broadcastReceiver = null;
        reconnectDialog = null;
        controllerSdk = PlayFiController.getInstance();
        super.onCreate(savedInstanceState);
        handler = new ActivityHandler(this);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onPause(){
        // Unregisters this activity before the poll loop stops, so the tracker never points at a
        // paused screen.
        ActivityTracker.getInstance().clearCurrentActivity();
        super.onPause();
        if(pollingThread != null){
            // cancel only clears the running flag; the thread exits after its current sleep, at
            // most one interval later.
            pollingThread.cancel();
            pollingThread = null;
        }
        // Device discovery is stopped only when nothing is paired, since with paired zones the
        // search may be needed elsewhere.
        if(controllerSdk.numberOfPairedZones() == 0 && controllerSdk.isSearchingForDevices()){
            controllerSdk.stopSearchingForDevices();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onResume(){
        ActivityTracker.getInstance().setCurrentActivity(this);
        // A restarted activity gets a new thread, because onPause nulls the old one after
        // cancelling it.
        if(pollingThread == null){
            pollingThread = new PollingThread();
            pollingThread.start();
        }
        super.onResume();
        // A Wi-Fi loss flagged while paused shows the reconnect dialog at once instead of waiting
        // for a poll.
        if(PlayFiSingleton.getInstance().isWifiLost()){
            beginReconnect();
        }

        // Search starts only if no zone is paired and neither the controller nor the singleton
        // reports a running search, which avoids starting a second one.
        if(controllerSdk.numberOfPairedZones() == 0 && !controllerSdk.isSearchingForDevices()) {
            if(!PlayFiSingleton.getInstance().isSearchingForDevices()) {
                controllerSdk.startSearchingForPlayFiDevices();
            }
        }
    }

    protected void logFinishReason(String reason){
        // Logs the reason and this activity instance so a finish can be traced to a specific
        // screen.
        Logger.info("PlayFiActivity", "Finishing due to [" + reason + "] this [" + this  + "]");
    }

    /**
     * Final, so every reasoned finish is logged; subclasses change the logging by overriding
     * logFinishReason.
     */
    protected final void finishWithReason(String reason){
        logFinishReason(reason);
        finish();
    }

    @Override
    protected void onDestroy(){
        if(reconnectDialog != null){
            reconnectDialog.dismiss();
            reconnectDialog = null;
        }
        if(pollingThread != null){
            pollingThread.cancel();
            pollingThread = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean isAudioKeyPress = true;
        int keycode = event.getKeyCode();
        int action = event.getAction();

        // Volume keys are consumed on both press and release, but the zone volume changes only on
        // ACTION_UP, so one press gives one step.
        switch(keycode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(action == KeyEvent.ACTION_UP){
                    handleVolumeUp(event);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(action == KeyEvent.ACTION_UP){
                    handleVolumeDown(event);
                }
                break;
            default:
                isAudioKeyPress = false;
                break;
        }

        boolean superValue = false;
        // Only non-volume keys reach the default dispatch; for volume keys true is returned, so
        // the default handling never sees them.
        if(!isAudioKeyPress){
            superValue = super.dispatchKeyEvent(event);
        }
        else{
            superValue = isAudioKeyPress;
        }

        return superValue;
    }

    @SuppressWarnings("unused")
    protected void handleVolumeUp(KeyEvent event){
        // Adjusts the PlayFi zone volume, not the device's media stream.
        controllerSdk.increaseVolume(currentZone);
    }

    @SuppressWarnings("unused")
    protected void handleVolumeDown(KeyEvent event){
        controllerSdk.decreaseVolume(currentZone);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Non-launcher activities re-post the code as their own result and finish, so it climbs
        // the stack until the launcher handles it. Codes not listed here, such as 670 from
        // exitToSetup, are ignored and the chain stops at this activity.
        if(!isLauncherActivity()) {
            // Results are passed back down the calling chain of activities.
            if (resultCode == 666) {
                // finishSuccess sets 666 again, and resetUiToMainMenu and exitToMainMenu set 667
                // and 669 again, so these three branches also forward their code.
                finishSuccess();
            } else if (resultCode == 667) {
                resetUiToMainMenu();
            } else if (resultCode == 669) {
                exitToMainMenu();
            } else if (resultCode == 674) {
                setResult(674);
                finish();
            } else if (resultCode == 675) {
                setResult(675);
                finish();
            } else if (resultCode == 676) {
                setResult(676);
                finish();
            } else if (resultCode == 673) {
                setResult(673);
                finish();
            }

        }
        else{
            // In the launcher, 666 resets the controller and finishes, 669 clears the Wi-Fi-lost
            // flag and 676 clears the stored zone error.
            if (resultCode == 666) {
                disconnectAndFinish();
            } else if (resultCode == 669) {
                navigateToLauncher();
            } else if (resultCode == 676){
                handleZoneError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
            }
        }
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // The dialog flag is written only when a dialog object exists, and getBoolean returns
        // false when the key is absent, so "no dialog" restores as not showing.
        if(reconnectDialog != null){
            savedInstanceState.putBoolean("isAttemptingToReconnectDialogShowing", reconnectDialog.isShowing());
        }
        savedInstanceState.putBoolean("mbSentReconnect", sentReconnect);
        savedInstanceState.putBoolean("mbAttemptingToRestartAudioPlayback", restartingAudio);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        boolean isAttemptingToReconnectDialogShowing = savedInstanceState.getBoolean("isAttemptingToReconnectDialogShowing");

        sentReconnect = savedInstanceState.getBoolean("mbSentReconnect");
        restartingAudio = savedInstanceState.getBoolean("mbAttemptingToRestartAudioPlayback");

        // The dialog is rebuilt only if it was showing and the singleton no longer reports
        // reconnecting; otherwise the next poll decides whether to show it.
        if(isAttemptingToReconnectDialogShowing && !PlayFiSingleton.getInstance().isReconnecting(zoneIndex)){
            showReconnectingDialog();
        }
    }


    protected boolean isLauncherActivity(){
        return launcherActivity;
    }

    /**
     * Empty hook called by disconnectAndFinish right after resetPlayFi, before the activity
     * finishes.
     */
    @SuppressWarnings("unused")
    public void onPlayFiReset() {

    }

    // Disconnects the controller and finishes with result 666.
    public void disconnectAndFinish(){
        disconnected = true;
        // The controller is reset before the hook and finish, so overrides of onPlayFiReset see
        // the post-reset state.
        controllerSdk.resetPlayFi();
        onPlayFiReset();
        finishSuccess();
    }

    public void finishSuccess(){
        setResult(666);
        finish();
    }

    @Deprecated
    // Finishes with result 667 unless this is the launcher activity.
    public void resetUiToMainMenu(){
        // In the launcher activity this only logs and leaves the activity open, so the hooks that
        // call it do nothing visible there.
        Logger.info("temp3","PlayFiActivity - " + this.getLocalClassName() + " - resetUIBackToMainMenu() - !thisActivityIsTheLauncherActivity(): " + !isLauncherActivity());
        if(!isLauncherActivity()) {
            setResult(667);
            finish();
        }
    }

    // Connection lost; intended to be overridden
    protected void onConnectionLost(){
        // The default hooks below all unwind to the main menu; subclasses override them to react
        // differently.
        resetUiToMainMenu();
    }

    // PlayFi device requested disconnect
    protected void onRemoteClose(){
        resetUiToMainMenu();
    }


    // Zone was disconnected
    protected void onZoneDisconnected(){
        // The zone is reset before searching resumes, so numberOfPairedZones already excludes it.
        controllerSdk.resetZone(currentZone);
        if(controllerSdk.numberOfPairedZones() == 0) { // If we have no more active zones, resume polling
            controllerSdk.startSearchingForPlayFiDevices();
        }

        resetUiToMainMenu();
    }

    // PlayFi device lost
    protected void onPrimaryDeviceLost(){
        resetUiToMainMenu();
    }

    // Display Reconnecting dialog
    private void showReconnectingDialog(){
        Logger.debug("ReconnectionThread" + zoneIndex, getLocalClassName() + " - " + "showReconnectingDialog()");
        // The dialog is built once and reused until hideReconnectingDialog nulls it. When the
        // reconnecting string id is -1, a placeholder message is shown.
        if(reconnectDialog == null) {
            try {
                reconnectDialog = new ProgressDialog(this);
                reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // A string id of -1 means no resource was configured.
                if(PlayFiSingleton.getInstance().getReconnectingStringId() != -1) {
                    reconnectDialog.setMessage(this.getResources().getText(PlayFiSingleton.getInstance().getReconnectingStringId()));
                } else {
                    reconnectDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in PlayFiControllerSDK.initializeSDK");
                }

                reconnectDialog.setCancelable(false);

            } catch(Exception e){
                Logger.error("", "Error trying to show the dialog. Error == " + e);
            }
        }

        // Runs even when the dialog already exists, so repeated polls call show again on the same
        // dialog. If building failed and the field is still null, the call throws and is caught
        // here.
        try {
            reconnectDialog.show();
        } catch(Exception e){
            Logger.error("", "Error trying to show the dialog. Error == " + e);
            Logger.warning("", "Error trying to show the dialog. Error == " + e);
            Logger.info("", "Error trying to show the dialog. Error == " + e);
            Logger.debug("", "Error trying to show the dialog. Error == " + e);
        }
    }

    // Dismiss reconnecting dialog
    private void hideReconnectingDialog(){
        if(reconnectDialog != null){
            try {
                // The debug line is written only for a visible dialog, but dismiss and nulling
                // happen either way, so the next show builds a new dialog.
                if (reconnectDialog.isShowing()) {
                    Logger.debug("ReconnectionThread", getLocalClassName() + " - " + "hideReconnectingDialog()");
                }
                reconnectDialog.dismiss();
                reconnectDialog = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Empty hook run at the end of each poll that gets past the error, setup and reconnect checks.
     */
    public void onStateRefreshed() {

    }

    // Finishes with result 669, or in the launcher activity navigates to the launcher state.
    public void exitToMainMenu(){
        if(!isLauncherActivity()){
            setResult(669);
            finish();
        }
        else{
            navigateToLauncher();
        }
    }

    // Finishes with result 670, or in the launcher activity handles the setup navigation.
    public void exitToSetup(){
        // Result 670 is set here for the caller to read.
        if(!isLauncherActivity()){
            setResult(670);
            finish();
        }
        else{
            navigateToSetup();
        }
    }

    // Finishes with result 676, or in the launcher activity handles the zone error.
    public void exitWithZoneError(){
        // Result 676 is forwarded by non-launcher activities in onActivityResult, so the error
        // reaches the launcher's handleZoneError.
        if(!isLauncherActivity()){
            setResult(676);
            finish();
        }
        else{
            handleZoneError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
        }
    }

    // Starts a reconnect attempt and shows the reconnecting dialog.
    public void beginReconnect(){
        // The counter restarts at 0 and the singleton's send-requested flag is raised;
        // processStateUpdates watches that flag to see when the request is done.
        audioRestartPending = true;
        audioRestartAttempts = 0;
        PlayFiSingleton.getInstance().setSendRequested(true);
        showReconnectingDialog();
    }

    // This method disconnects from all zones and then
    // returns to the main menu.
    public void disconnectAllZones(){
        // Six indexes cover every value zoneForIndex maps: four numbered zones plus the
        // redistribution and rear-channel zones.
        for(int i = 0; i < 6; ++i){
            controllerSdk.resetZone(zoneForIndex(i));
        }
        // Search restarts because every zone was just reset.
        controllerSdk.startSearchingForPlayFiDevices();

        // exitToMainMenu makes the same launcher check, so both branches end in the same place.
        if(!isLauncherActivity()) {
            exitToMainMenu();
        }
        else{
            navigateToLauncher();
        }
    }

    /**
     * Called when the singleton reports the network ready during a poll.
     */
    private void routeToSetup(){
        if(!isLauncherActivity()) {
            exitToSetup();
        }
        else{
            navigateToSetup();
        }
    }

    /**
     * Called when a poll finds an error stored for zoneIndex.
     */
    private void routeToZoneError(){
        if(!isLauncherActivity()) {
            exitWithZoneError();
        }
        else{
            handleZoneError(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex));
        }
    }

    public void navigateToSetup(){
        // Clearing the flag stops processStateUpdates from routing to setup again on the next
        // poll.
        PlayFiSingleton.getInstance().clearNetworkReady();
    }

    // Clears the error for the current zone.
    public void handleZoneError(ErrorType error){
        // The error argument is not read; clearing the stored error lets the next poll move past
        // the error branch.
        PlayFiSingleton.getInstance().clearErrorForZone(zoneIndex);
    }

    public void navigateToLauncher(){
        // Clearing the flag keeps the next onResume from starting a reconnect.
        PlayFiSingleton.getInstance().clearWifiLost();
    }

    // Bluetooth paired device connected to another paired device
    protected void onPairedBluetoothConnected(){

    }

    // Returns the SDK zone enum for the given zone index.
    public ZoneLayout zoneForIndex(int zoneIndex){
        // Out-of-range indexes fall through the switch and keep this default, so for example 7 or
        // -1 returns ZONE_0.
        ZoneLayout zoneEnum = SpeakerEnums.ZoneLayout.ZONE_0;

        switch(zoneIndex){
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

    // Main polling and state change update method.
    private void processStateUpdates(){
        // Checks run in priority order, and each branch skips the ones below it: stored zone
        // error, network ready for setup, pending audio restart, then the full state refresh.
        if(PlayFiSingleton.getInstance().getErrorForZone(zoneIndex) != ErrorType.NO_ERROR){ // Error requires an exit.
            routeToZoneError();
        } else if(PlayFiSingleton.getInstance().isNetworkReady()){
            routeToSetup();
        } else if(audioRestartPending){
            // Once the singleton clears its send request, the restart is treated as done. While
            // the request is still set, each poll adds one attempt.
            if(!PlayFiSingleton.getInstance().isSendRequested()){
                audioRestartPending = false;
                audioRestartAttempts = 0;
            } else {
                ++audioRestartAttempts;
            }
            // The limit is 6: attempts reach 7 on the seventh poll with the request still set, and
            // every zone is then dropped. Just after a reset the counter is 0, so this cannot
            // trigger.
            if(audioRestartAttempts > 3*2){
                audioRestartPending = false;
                audioRestartAttempts = 0;
                disconnectAllZones();
            }
        } else {
            // The reconnect dialog tracks the singleton's reconnecting flag on every poll.
            if (PlayFiSingleton.getInstance().isReconnecting(zoneIndex)) {
                showReconnectingDialog();
            } else {
                hideReconnectingDialog();
            }

            // first is true when a disconnect was reported for this zone; second carries the cause
            // string, which may be null.
            Pair<Boolean, String> connectedDevice = PlayFiSingleton.getInstance().takeConnectedDevice(zoneIndex);

            if (connectedDevice.first) {
                boolean handledCause = false;
                if(connectedDevice.second != null){
                    // Only "remoteclose" has a dedicated hook; a null or any other cause uses the
                    // default handling.
                    switch(connectedDevice.second){
                        case "remoteclose":
                            handledCause = true;
                            onRemoteClose();
                            break;
                    }
                }

                if(!handledCause){
                    // Default disconnect handling.
                    onConnectionLost();
                }
            }

            // consumePending reports a pending zone disconnect for zoneIndex; when true, the zone
            // is reset and the UI unwinds.
            if(PlayFiSingleton.getInstance().consumePending(zoneIndex)){
                onZoneDisconnected();
            }

            if (controllerSdk.isPaired(currentZone)) { // Can access zone
                // An auxiliary input on a primary device in the speaker role ends the zone: a
                // toast names the device, the zone is reset and search restarts if no zone
                // remains.
                if ((controllerSdk.isAuxiliaryPluggedIntoDevice(controllerSdk.getPrimaryDevice(currentZone)))) { // Primary device
                    if(DeviceRole.SPEAKER == controllerSdk.getPrimaryDevice(currentZone).getRole()){ // Primary device is a speaker.
                        String takeOverMessage = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";

                        if(PlayFiSingleton.getInstance().getMiniJackStringId() != -1) {
                            takeOverMessage = this.getResources().getString(PlayFiSingleton.getInstance().getMiniJackStringId()) + " " + controllerSdk.getPrimaryDevice(currentZone).getName();
                        }

                        Toast.makeText(this.getApplicationContext(), takeOverMessage, Toast.LENGTH_SHORT).show();
                        controllerSdk.resetZone(currentZone);
                        if(controllerSdk.numberOfPairedZones() == 0) { // If we have no more active zones, resume polling
                            controllerSdk.startSearchingForPlayFiDevices();
                        }
                        onPrimaryDeviceLost();
                    }
                }
                //Iterate through Playfi devices in zone
                List<Device> deviceList = controllerSdk.getDevices(currentZone, true);  // Get devices available in current zone.
                int deviceListLength = 0;
                if(deviceList != null) { // Ensure list exists.
                    deviceListLength = deviceList.size();
                }
                for(int PlayFiDevice = 0; PlayFiDevice < deviceListLength; ++PlayFiDevice){

                    Device device = deviceList.get(PlayFiDevice);

                    if(controllerSdk != null){
                        Device primaryDevice = controllerSdk.getPrimaryDevice(currentZone);
                        if(primaryDevice != null && device != null){
                            String primaryId = primaryDevice.getId();
                            String deviceId = device.getId();
                            // The primary device is skipped by id, compared without regard to
                            // case; a null id on either side means no skip.
                            if(primaryId != null && deviceId != null && primaryId.equalsIgnoreCase(deviceId)){
                                continue; // Skip the primary device
                            }
                        }
                        // Each secondary speaker in the zone that has an auxiliary input plugged
                        // in is sent the fixed command, and a short toast names it.
                        if(device != null && controllerSdk.isDeviceInZone(device, currentZone) && controllerSdk.isAuxiliaryPluggedIntoDevice(device) && DeviceRole.SPEAKER == device.getRole()) { // Secondary device is a speaker.
                            controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, currentZone);
                            String takeOverMessage = "Error: Please provide resource for miniJackMessageStringId in PlayFiControllerSDK.initializeSDK";

                            if(PlayFiSingleton.getInstance().getMiniJackStringId() != -1) {
                                takeOverMessage = this.getResources().getString(PlayFiSingleton.getInstance().getMiniJackStringId()) + " " + device.getName();
                            }
                            Toast.makeText(this.getApplicationContext(), takeOverMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else if(controllerSdk == null){
                        Logger.error("", "an error occured! mControllerSdk==null!");
                    } else if(controllerSdk.getPrimaryDevice(currentZone) == null){
                        Logger.error("", "an error occured! mControllerSdk.getPrimaryDevice()==null!");
                    } else if(controllerSdk.getPrimaryDevice(currentZone).getId() == null){
                        Logger.error("", "an error occured! mControllerSdk.getPrimaryDevice().getId()==null!");
                    }
                }

                // The zone loss reason chooses the handling: a lost primary, a Wi-Fi or access
                // point change, or, when still paired, a Bluetooth link check.
                RequestResult zoneLossType = controllerSdk.getZoneLossReason(currentZone);
                if(RequestResult.PRIMARY_PLAYFI_DEVICE_LOST == zoneLossType){
                    // A lost primary ends the screen only while the singleton is reconnecting and
                    // searching and the controller is not trying to pair again.
                    if(PlayFiSingleton.getInstance().isReconnecting(zoneIndex) && PlayFiSingleton.getInstance().isSearching() && !controllerSdk.isAttemptingToPair(currentZone)){
                        onPrimaryDeviceLost();
                    }
                } else if(RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED == zoneLossType){
                    beginReconnect();
                } else if (controllerSdk.isPaired(currentZone)) {
                    Device primaryDevice = controllerSdk.getPrimaryDevice(currentZone);
                    // The Bluetooth checks run only when a primary exists and the singleton's user
                    // flag is off.
                    if(primaryDevice != null && !PlayFiSingleton.getInstance().isUserFlag()){
                        // A primary linked over Bluetooth to another device resets the zone and
                        // uses the connection-lost hook. A primary linked to a paired device uses
                        // onPairedBluetoothConnected instead.
                        if(controllerSdk.getLinkStateForDevices( primaryDevice, currentZone) == PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) {
                            Logger.error("PlayFiActivity", "PlayFiActivity - CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE");
                            controllerSdk.resetZone(currentZone);
                            if(controllerSdk.numberOfPairedZones() == 0) { // If we have no more active zones, resume polling
                                controllerSdk.startSearchingForPlayFiDevices();
                            }
                            onConnectionLost();
                        }
                        else if(controllerSdk.getLinkStateForDevices( primaryDevice, currentZone) == PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE){
                            Logger.error("PlayFiActivity", "PlayFiActivity - CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE");
                            controllerSdk.resetZone(currentZone);
                            if(controllerSdk.numberOfPairedZones() == 0) { // If we have no more active zones, resume polling
                                controllerSdk.startSearchingForPlayFiDevices();
                            }
                            onPairedBluetoothConnected(); // Bluetooth paired device connected to another paired device.
                        }

                        List<Device> deviceList2 = controllerSdk.getDevices(currentZone, true);
                        if(deviceList2 != null && deviceList2.size() > 0){
                            for(Device device : deviceList2) {
                                // If not primary device
                                if(device != null && !device.getId().contentEquals(primaryDevice.getId())){
                                    if( controllerSdk.isDeviceInZone( device, currentZone )) {
                                        Logger.debug("bluetooth-playfi", device.getName() + " mControllerSdk.deviceAvailability( primaryDevice, mCurrentlyViewedZoneEnum ): " + controllerSdk.getLinkStateForDevices( primaryDevice, currentZone ));
                                    }
                                    // A secondary in the zone with either Bluetooth link state is
                                    // sent the same fixed command as the auxiliary case, and a
                                    // long toast names it.
                                    if( (controllerSdk.getLinkStateForDevices( device, currentZone ) == PairingState.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE ||  controllerSdk.getLinkStateForDevices( device, currentZone ) == PairingState.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) &&  controllerSdk.isDeviceInZone( device, currentZone ) ) {
                                        controllerSdk.executeCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, currentZone);

                                        String takeOverMessage = "Error: Please provide resource for takeOverMessageStringId in PlayFiControllerSDK.initializeSDK";

                                        if(PlayFiSingleton.getInstance().getTakeOverStringId() != -1) {
                                            takeOverMessage = device.getName() + " " + this.getResources().getText(PlayFiSingleton.getInstance().getTakeOverStringId());
                                        }

                                        Toast.makeText(this.getApplicationContext(), takeOverMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                    } else if(primaryDevice != null && PairingState.AVAILABLE_TO_PAIR_OR_LINK != controllerSdk.getLinkStateForDevices( primaryDevice, currentZone )) {
                    }
                }
            } else if(!PlayFiSingleton.getInstance().isReconnecting(zoneIndex)){
                // Not paired and not reconnecting: the dialog is closed, and a communication loss
                // the singleton reports on clearing sends the UI back through onPrimaryDeviceLost.
                hideReconnectingDialog();

                if(!controllerSdk.isPaired(currentZone)){
                    if(PlayFiSingleton.getInstance().clearCommunicationLost(zoneIndex)){
                        onPrimaryDeviceLost();
                    }
                }
            }

            // A non-null zone message is shown as a long toast on every poll where the singleton
            // returns one.
            String zoneMessage = PlayFiSingleton.getInstance().getZoneMessage(zoneIndex);
            if(zoneMessage != null){
                String takeOverMessage = "Error: Please provide resource for takeOverMessageStringId in PlayFiControllerSDK.initializeSDK";

                if(PlayFiSingleton.getInstance().getTakeOverStringId() != -1) {
                    takeOverMessage = zoneMessage + " " + this.getResources().getText(PlayFiSingleton.getInstance().getTakeOverStringId());
                }

                Toast.makeText(this.getApplicationContext(), takeOverMessage, Toast.LENGTH_LONG).show();
            }

            // Runs last, so overrides see the state after all resets and hooks of this poll.
            onStateRefreshed();
        }
    }

    public void sendPollMessage() {
        // The message carries no data; its arrival alone triggers processStateUpdates.
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }

    protected class PollingThread extends Thread {
        /**
         * 1 while the loop should continue, 0 after cancel; reads and writes are synchronized on
         * the thread object.
         */
        int running;

        public PollingThread() {
            synchronized (this) {
                running = 1;
            }
        }

        @Override
        public void run() {
            for (;;) {
                try {
                    // An interrupt only cuts the sleep short and is logged; the loop continues to
                    // the running check.
                    Thread.sleep(pollIntervalMs);
                } catch(InterruptedException ex) {
                    Logger.error("playfi", "PlayFiActivity - Thread Interrupted" + ex);
                }
                // The flag is checked after each sleep and before posting, so a cancel made during
                // the sleep sends no further message.
                synchronized (this) {
                    if (running == 0)
                        break;
                }
                sendPollMessage();
            }
        }

        public void cancel() {
            synchronized (this) {
                running = 0;
            }
        }
    }

    private static class ActivityHandler extends Handler {

        /**
         * A weak reference lets the activity be collected even while poll messages are still
         * queued; a message arriving after that is dropped.
         */
        private final WeakReference<PlayFiActivity> activityRef;

        private ActivityHandler(PlayFiActivity activity){
            activityRef = new WeakReference<PlayFiActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayFiActivity activity = activityRef.get();
            if(activity != null){
                activity.processStateUpdates();
            }
        }
    }
}
