/*
 * Watches one zone and tries to restore its pairing, polling about once a second until terminate
 * clears running. In idle mode, while the zone is paired, it asks PlayFiSingleton why the zone was
 * lost. On primary-device or Wi-Fi loss, with a reconnect and a search in progress and Wi-Fi on,
 * it switches to attempt mode. Attempt mode sends one pair request for a previously paired device
 * when PlayFiSingleton knows it, then waits for isPaired. After 25 passes without success it marks
 * communication lost and stops reconnection. On success it sets reconnected, so the next idle pass
 * relinks the zone and clears the pending-reconnect and volume-lock flags.
 */
package com.solrovia.playfi.sdk.controller;

import java.util.List;

class ReconnectionThread extends Thread {

    /**
     * Volatile because terminate writes it from another thread. run sets it to true on entry, so
     * terminate only stops a run that has already started.
     */
    private volatile boolean running = false;
    private PlayFiController controllerSdkHelper = PlayFiController.getInstance();

    /**
     * attemptingReconnect chooses between attempt mode and idle mode. reconnectRequestSent limits
     * each attempt to one pair request. reconnected carries a success into the next idle pass.
     * reconnectCounter counts attempt-mode passes toward the 25-pass limit.
     */
    private boolean attemptingReconnect = false;
    private boolean reconnectRequestSent = false;
    private boolean reconnected = false;
    private int reconnectCounter = 0;
    private int zoneId;
    private SpeakerEnums.ZoneLayout pairedZoneHandle;

    ReconnectionThread(final int zoneId){
        // Looked up once here and reused for every isPaired check in run.
        pairedZoneHandle = PlayFiController.getInstance().getZoneFromId(zoneId);
        this.zoneId = zoneId;
    }

    @Override
    public void run() {
        Logger.verbose("ReconnectionThread" + zoneId, "Execute Thread");
        running = true;
        try {
            // Each pass ends with a one-second sleep. An InterruptedException in any sleep is only
            // logged, so interrupting the thread does not stop it; only running turning false
            // does, checked at the top of the next pass.
            while(running){
                if(attemptingReconnect) {
                    Logger.warning("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications - mCurrentReconnectCounter == " + reconnectCounter);
                    PlayFiSingleton.getInstance().setReconnectStarted(true, zoneId);
                    boolean controllerSDKReportsToBeConnected = controllerSdkHelper.isPaired(pairedZoneHandle);
                    // Success clears the attempt flags. The counter set to 0 here becomes 1 after
                    // the end-of-pass increment.
                    if (controllerSDKReportsToBeConnected) {
                        attemptingReconnect = false;
                        reconnectRequestSent = false;
                        reconnected = true;
                        reconnectCounter = 0;
                    } else if (reconnectRequestSent && !controllerSDKReportsToBeConnected) {
                        if (reconnectCounter >= 25) {
                            Logger.warning("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications - mbSentReconnect - mCurrentReconnectCounter >= 25");
                            // The give-up sequence, used in three places, clears
                            // reconnect-started, marks communication lost, stops reconnection,
                            // then reports the loss through communicationLost.
                            attemptingReconnect = false;
                            reconnectRequestSent = false;
                            PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                            PlayFiSingleton.getInstance().markCommunicationLost(zoneId);
                            PlayFiSingleton.getInstance().stopReconnection(zoneId);
                            reconnectCounter = 0;
                            PlayFiSingleton.getInstance().communicationLost(zoneId, false);
                        }
                    } else {
                        // No request has been sent yet. Sending one needs a non-empty list of
                        // previously paired devices and PlayFiSingleton knowing the device for
                        // this zone.
                        final List<Device> devices = controllerSdkHelper.getPreviouslyPairedDevices();
                        if (devices != null && devices.size() > 0) {
                            if (PlayFiSingleton.getInstance().isDeviceKnown(zoneId) && !reconnectRequestSent) {
                                reconnectRequestSent = true;
                                PlayFiSingleton.getInstance().attemptToPairPreviouslyPaired(zoneId);
                                PlayFiSingleton.getInstance().setReconnectStarted(true, zoneId);
                                Logger.warning("ReconnectionThread" + zoneId, "previouslyPairedSpeakerExistsInTheCurrentNetwork - resetting timer for pairing check!");
                                reconnectCounter = 0;
                            } else if (reconnectCounter >= 25) {
                                Logger.debug("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications mCurrentReconnectCounter >= 25 (1)");
                                attemptingReconnect = false;
                                reconnectRequestSent = false;
                                PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                                PlayFiSingleton.getInstance().markCommunicationLost(zoneId);
                                PlayFiSingleton.getInstance().stopReconnection(zoneId);
                                reconnectCounter = 0;
                                Logger.info("ReconnectionThread" + zoneId, "mControllerSdk.numberOfPairedZones(): " + controllerSdkHelper.numberOfPairedZones());
                                PlayFiSingleton.getInstance().communicationLost(zoneId, false);
                            } else {
                                Logger.debug("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications setIsTryingToReconnect( true ) (1)");
                                PlayFiSingleton.getInstance().setReconnectStarted(true, zoneId);
                            }
                        } else {
                            // Empty or null device list: keep waiting up to the same 25-pass
                            // limit.
                            if (reconnectCounter >= 25) {
                                Logger.debug("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications mCurrentReconnectCounter >= 25 (2)");
                                attemptingReconnect = false;
                                reconnectRequestSent = false;
                                PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                                PlayFiSingleton.getInstance().markCommunicationLost(zoneId);
                                PlayFiSingleton.getInstance().stopReconnection(zoneId);
                                reconnectCounter = 0;
                                Logger.info("ReconnectionThread" + zoneId, "mControllerSdk.numberOfPairedZones(): " + controllerSdkHelper.numberOfPairedZones());
                                PlayFiSingleton.getInstance().communicationLost(zoneId, false);
                            } else {
                                Logger.debug("ReconnectionThread" + zoneId, "mbCurrentlyAttemptingToReEstablishCommunications setIsTryingToReconnect( true ) (2)");
                                PlayFiSingleton.getInstance().setReconnectStarted(true, zoneId);
                            }
                        }
                    }
                    // Runs on every attempt-mode pass, including the success and give-up passes,
                    // so their reset to 0 ends as 1.
                    reconnectCounter++;
                } else {
                    // Idle mode acts only while the zone is still paired. Otherwise it just clears
                    // the attempt state.
                    if (controllerSdkHelper.isPaired(pairedZoneHandle)) {
                        // Runs after a reconnect succeeded in attempt mode, or when
                        // PlayFiSingleton has a pending reconnect with the volume locked.
                        if(reconnected || (PlayFiSingleton.getInstance().isReconnectPending() && PlayFiSingleton.getInstance().isVolumeLocked())){
                            PlayFiSingleton.getInstance().notifyZoneChanged(zoneId);
                            reconnected = false;
                            PlayFiSingleton.getInstance().relinkPreviouslyLinked(zoneId);
                            PlayFiSingleton.getInstance().setPendingReconnect(false);
                            PlayFiSingleton.getInstance().setVolumeLocked(false);
                        }
                        final RequestResult status = PlayFiSingleton.getInstance().getZoneLossReason(true, zoneId);
                        // Only primary-device loss and Wi-Fi loss or access-point change start
                        // recovery. Any other result falls to the reset in the else below.
                        if (RequestResult.PRIMARY_PLAYFI_DEVICE_LOST == status || RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED == status) {
                            Logger.info("ReconnectionThread" + zoneId, "Speaker Status - Lost! Status: " + status);
                            if (RequestResult.WIFI_LOST_OR_ACCESS_POINT_CHANGED == status) {
                                Logger.info("ReconnectionThread" + zoneId, "Speaker Status - WIFI_LOST_OR_ACCESS_POINT_CHANGED! Attempt thread sleep to try and wait for connection to try to establish.");
                                try {
                                    // Gives the Wi-Fi connection 5 s to return before the checks
                                    // below.
                                    Thread.sleep(5000);
                                } catch (final InterruptedException e) {
                                    Logger.error("com.playfi", "PlayFiActivity - Thread Interrupted -3 " + e);
                                }
                            }
                            // Recovery needs both a reconnect in progress for this zone and an
                            // active search.
                            if (PlayFiSingleton.getInstance().isReconnecting(zoneId) && PlayFiSingleton.getInstance().isSearching()) {
                                if (controllerSdkHelper.isWifiEnabled()) {
                                    Logger.warning("ReconnectionThread" + zoneId, "Wifi is Enabled - About to set Attempt Reconnect to TRUE!");
                                    // Attempt mode starts on the next pass. reconnectCounter is
                                    // not reset here.
                                    attemptingReconnect = true;
                                    PlayFiSingleton.getInstance().setReconnectStarted(true, zoneId);
                                    PlayFiSingleton.getInstance().resetZone(zoneId);
                                    Logger.info("ReconnectionThread" + zoneId, "mControllerSdk.numberOfPairedZones(): " + controllerSdkHelper.numberOfPairedZones());
                                    // With no paired zones left, a new search is started and the
                                    // wait below is 20 s instead of 5 s.
                                    if (controllerSdkHelper.numberOfPairedZones() == 0) {
                                        Logger.debug("ReconnectionThread" + zoneId, "wifiIsEnabled() - startSearchingForPlayFiDevices()");
                                        controllerSdkHelper.startSearchingForPlayFiDevices();
                                    }
                                    try {
                                        if (controllerSdkHelper.numberOfPairedZones() == 0) {
                                            Logger.debug("ReconnectionThread" + zoneId, "About to reconnect. Sleep for " + 20000);
                                            Thread.sleep(20000);
                                        } else {
                                            Logger.debug("ReconnectionThread" + zoneId, "About to reconnect. Sleep for " + 5000);
                                            Thread.sleep(5000);
                                        }
                                    } catch (final InterruptedException e) {
                                        Logger.error("com.playfi", "PlayFiActivity - Thread Interrupted -2 " + e);
                                    }
                                } else {
                                    // Wi-Fi is off, so the search is stopped and the zone is
                                    // marked lost without entering attempt mode.
                                    Logger.warning("ReconnectionThread" + zoneId, "Not going to reconnect! (1)");
                                    PlayFiSingleton.getInstance().resetZone(zoneId);
                                    Logger.debug("ReconnectionThread" + zoneId, "!wifiIsEnabled() - stopSearchingForPlayFiDevices");
                                    controllerSdkHelper.stopSearchingForDevices();
                                    attemptingReconnect = false;
                                    PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                                    PlayFiSingleton.getInstance().markCommunicationLost(zoneId);
                                    PlayFiSingleton.getInstance().stopReconnection(zoneId);
                                    reconnectCounter = 0;
                                }
                            } else {
                                if (controllerSdkHelper.isWifiEnabled()) {
                                    Logger.warning("ReconnectionThread" + zoneId, "Not going to reconnect! (2)");
                                    PlayFiSingleton.getInstance().resetZone(zoneId);
                                    Logger.info("ReconnectionThread" + zoneId, "mControllerSdk.numberOfPairedZones(): " + controllerSdkHelper.numberOfPairedZones());
                                    if (controllerSdkHelper.numberOfPairedZones() == 0) {
                                        Logger.debug("ReconnectionThread" + zoneId, "wifiIsEnabled(2) - startSearchingForPlayFiDevices()");
                                        controllerSdkHelper.startSearchingForPlayFiDevices();
                                    }
                                } else {
                                    Logger.warning("ReconnectionThread" + zoneId, "Not going to reconnect! (3)");
                                    PlayFiSingleton.getInstance().resetZone(zoneId);
                                    Logger.debug("ReconnectionThread" + zoneId, "!wifiIsEnabled(2) stopSearchingForPlayFiDevices()");
                                    controllerSdkHelper.stopSearchingForDevices();
                                }
                                attemptingReconnect = false;
                                PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                                PlayFiSingleton.getInstance().markCommunicationLost(zoneId);
                                PlayFiSingleton.getInstance().stopReconnection(zoneId);
                                reconnectCounter = 0;
                            }
                        } else {
                            // The loss reason is neither of the two above, so there is nothing to
                            // recover and only attempt state is cleared.
                            attemptingReconnect = false;
                            PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                            reconnectCounter = 0;
                        }
                    } else {
                        attemptingReconnect = false;
                        PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
                        reconnectCounter = 0;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                    Logger.error("ReconnectionThread" + zoneId, "Interrupted Exception");
                }
            }
        } catch(final Exception e ) {
            // Any other exception escaping a pass ends the loop. The lines after it still clear
            // running and report reconnect-started as false.
            Logger.error("ReconnectionThread" + zoneId, "Exception occured!", e);
        }
        running = false;
        PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
    }

    /**
     * Reconnect-started is cleared at once here and again when run exits. The loop itself stops
     * only after any sleep in progress ends, which can be 1 s, or 5 s and 20 s during recovery.
     */
    void terminate() {
        Logger.verbose("ReconnectionThread" + zoneId, "Terminate Thread");
        running = false;
        PlayFiSingleton.getInstance().setReconnectStarted(false, zoneId);
    }
}
