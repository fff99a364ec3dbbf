/*
 * Sets up player screens built on PlayFiPlayerActivity: their lifecycle bookkeeping, a local close
 * broadcast, disconnect handling and navigation to MainMenuActivity. onCreate registers a receiver
 * that can finish the screen and then either initializes the app singleton or, on a first run,
 * reinitializes the SDK and leaves. After that it records a hosted timestamp under the key from
 * processStateUpdates(). onNewIntent refreshes that timestamp and onDestroy removes it along with
 * the receiver. The disconnect, error and close callbacks all end in one of two ActivityLauncher
 * calls: one with a bundle, one with the default bundle.
 */
package com.solrovia.playfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayFiPlayerActivity;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.update.UpdateManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for player screens. Disconnect and error callbacks send the user to
 * MainMenuActivity with one boolean flag in the bundle, unless isLauncherActivity() is
 * true. Service-root subclasses override isServiceRootActivated() and processStateUpdates() to get
 * a hosted timestamp and back-to-main-menu handling.
 */
public class PlayFiActivityWithOptions extends PlayFiPlayerActivity {

    /**
     * Used as the log tag in the AppLog calls, not read from the Android context.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "PlayFiActivityWithOptions - ";
    private ApplicationSingleton app;
    /**
     * sdkManager and updateManager are only read when showReconnectingDialog passes them to
     * reinitializeSDK3.
     */
    private DeviceManager sdkManager;
    private UpdateManager updateManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * lives exactly as long as this activity instance.
     */
    private BroadcastReceiver closeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationSingleton.getInstance();
        sdkManager = DeviceManager.getInstance();
        updateManager = UpdateManager.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Finishes this screen on a close_activity broadcast. A broadcast with no extra closes
        // every such screen that is not already finishing. A non-null extra closes only the screen
        // whose processStateUpdates() value equals it: with key "A", extra "A" finishes it, while
        // extra "B" or a null key leaves it open.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {

                    case "com.solrovia.playfi.action.close_activity":
                        {
                            String mExtra = intent.getStringExtra("com.solrovia.playfi.extra.close_activity");
                            final String processStateUpdates = processStateUpdates();
                            AppLog.info(packageName, getLocalClassName() + " PlayFiApplicationConstants.CLOSE_ACTIVITY_BROADCAST_ACTION - extra " +
                                    mExtra + ", serviceRootActivityKey: "+processStateUpdates +", isFinishing(): "+isFinishing());
                            // Skips screens already finishing, so a second broadcast does not call
                            // finishWithReason on them again.
                            if (!isFinishing()) {
                                if(mExtra == null)
                                    finishWithReason("com.solrovia.playfi.action.close_activity with NULL extra.");
                                else if (processStateUpdates != null && mExtra.contentEquals(processStateUpdates))
                                    finishWithReason("com.solrovia.playfi.action.close_activity with non-NULL extra.");
                            }
                        }
                        break;
                }
            }
        };

        // Registration happens before the first-run branch below returns early, so onDestroy
        // always has a registered receiver to remove.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.action.close_activity");
        broadcastManager.registerReceiver(closeReceiver, filter);

        // The launcher screen initializes the singleton itself. Any other screen checks the
        // first-run flag, and when it is set, reinitializes the SDK and returns to the main menu.
        if (isLauncherActivity())
            app.init(getApplicationContext());
        else if (app.checkAndClearFirstRun())
        {
            showReconnectingDialog();
            returnToMainMenu();
            // Returning here skips the hosted-timestamp step, so a first-run screen records
            // nothing under its key.
            return;
        }

        // Both conditions are required; the base class returns false and null, so only overriding
        // subclasses record a timestamp.
        if(isServiceRootActivated() && processStateUpdates() != null) {
            AppLog.trace(packageName,"onCreate() - " + getLocalClassName() + ", mApp.putServiceRootActivated()");
            app.putHostedTimestamp(processStateUpdates(),System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guards against a null manager, which happens if onCreate never reached the assignment.
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(closeReceiver);

        // Removes under the same processStateUpdates() key used in onCreate and onNewIntent, so
        // that key must not change during the activity's life.
        if(isServiceRootActivated() && processStateUpdates() != null) {
            AppLog.trace(packageName, "onDestroy() - " + getLocalClassName() + ", mApp.removeServiceRootActivated()");
            app.removeHostedTimestamp(processStateUpdates());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.info(packageName, logPrefix + "onNewIntent() - " + getLocalClassName());
        super.onNewIntent(intent);

        // The transition is handled before the timestamp is refreshed, which happens under the
        // same key as in onCreate with the current time.
        ApplicationSingleton.handleTransition(this, intent);

        if(isServiceRootActivated() && processStateUpdates() != null) {
            AppLog.trace(packageName, "onNewIntent() - " + getLocalClassName() + ", mApp.putServiceRootActivated()");
            app.putHostedTimestamp(processStateUpdates(),System.currentTimeMillis());
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font injection applies to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /********************************************************************************
     ** Disconnect Code
     ********************************************************************************/
    @Override
    protected void onConnectionLost() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasTakenOver()"+"... our class name is: "+getLocalClassName());
        // On the launcher screen this callback does nothing; elsewhere the main menu receives a
        // single thePrimaryDeviceWasTaken flag with the ZOOM_OUT transition.
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDeviceWasTaken", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void onRemoteClose() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasRemoteClosed()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDeviceWasRemoteClosed", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void onZoneDisconnected() {
        AppLog.debug("temp3", logPrefix + "handlePowerTransitionOfPrimaryDevice()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDevicePowerTransition", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void exitToMainMenu() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            // exitToMainMenu and onPrimaryDeviceLost put the same theConnectionWasLost flag, so
            // the main menu cannot tell them apart from the bundle.
            bundle.putBoolean("theConnectionWasLost", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void exitToSetup() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowInternetConnectionLostDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.playfi.ShowInternetConnectionLost", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void exitWithZoneError() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowErrorDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.playfi.ShowErrorMessage", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void onPairedBluetoothConnected() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasTakenOverByOurBluetooth()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryWasTakenByOurBluetooth",true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void onPrimaryDeviceLost() {
        AppLog.debug("temp3", logPrefix + "handleDevicesLost()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("theConnectionWasLost", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void onPlayFiReset() {
        // Only flushes the log; it performs no navigation or teardown here.
        AppLog.flush();
    }

    void showReconnectingDialog() {
        AppLog.trace(packageName, logPrefix + "reinitializeSDK()");
        // The singleton is given the application context before reinitializeSDK3 receives the
        // controller, player, update and device managers along with this activity.
        app.init(getApplicationContext());
        app.reinitializeSDK3(controllerSdk, playerManager, updateManager, sdkManager, this, true);
    }

    @Override
    protected void onResume() {
        // Captured before super.onResume(), so anything the superclass does during resume cannot
        // change the value this method acts on.
        boolean bTransitionFromNotification = playerManager.isTransitionFromNotification();
        super.onResume();
        if(bTransitionFromNotification) {
            SpeakerEnums.ZoneLayout notificationZone = playerManager.getCurrentlyShownNotificationZone();
            // Compares the notification's zone with the active zone. On a match, this screen jumps
            // to now-playing for its own zone. Otherwise it switches the active zone first, so
            // NowPlaying opens for the tapped zone's current source.
            if (notificationZone == app.getActiveZone()) {
                //Go to now playing because there was a notification tap on the same zone as we are already showing now.
                onGoToOtherMenuButtonClicked(null);
            } else {
                //Launch NowPlaying because there was a notification tap on a zone other than the one we are showing now playing for
                app.setActiveZone(notificationZone);
                app.launchNowPlaying(this, playerManager.getCurrentSource(notificationZone));
            }
        }
    }

    public void onGoToOtherMenuButtonClicked(View view) {
        // Does nothing unless the active zone is playing or paused, and it also stops if that zone
        // reports no current source.
        if (playerManager.isPlaying(app.getActiveZone())
                || playerManager.isPaused(app.getActiveZone())) {
            PlayerTypes.MusicService source = playerManager.getCurrentSource(app.getActiveZone());

            if (source != null) {
                app.launchNowPlayingWithTransition(this, source, ActivityLauncher.TransitionType.NO_ANIMATION);
            }
        }
    }

    @Override
    protected final void handleVolumeUp(KeyEvent event) {
        // While isSolroviaOverride() is true, the key is not passed to the superclass. The method is
        // final so subclasses cannot change this.
        if(!ApplicationSingleton.isSolroviaOverride())
            super.handleVolumeUp(event);
    }

    @Override
    protected final void handleVolumeDown(KeyEvent event) {
        // Same rule as volume up: the key is passed on to the superclass only while the override
        // is off.
        if(!ApplicationSingleton.isSolroviaOverride())
            super.handleVolumeDown(event);
    }

    @Override
    protected void hideReconnectingDialog(){
        AppLog.info(packageName,logPrefix + "onCloseApplication()");
        Bundle bundle = new Bundle();
        // Unlike the disconnect callbacks, this ignores isLauncherActivity().
        bundle.putBoolean("com.solrovia.playfi.ExitApplication", true);
        // Uses DEVICE_DEFAULT rather than the ZOOM_OUT transition used by the disconnect
        // callbacks.
        navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType.DEVICE_DEFAULT, bundle);
    }

    @Override
    protected void routeToSetup() {
        AppLog.trace(packageName, logPrefix +"onCloseApplicationFromBackground() - startSearchingForPlayFiDevices()");
        // Device search starts before the main menu is launched, so discovery is already running
        // when that screen opens.
        controllerSdk.startSearchingForPlayFiDevices();
        navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.DEVICE_DEFAULT);
    }

    protected boolean isServiceRootActivated(){
        // Defaults to false; with false, back falls through to the normal behaviour and no hosted
        // timestamp is kept.
        return false;
    }

    protected String processStateUpdates() {
        // The key used for the hosted timestamp and matched against the close broadcast's extra;
        // null disables both.
        return null;
    }

    @Override
    public void onBackPressed() {
        // A screen flagged as service root goes back to the main menu with ZOOM_OUT instead of
        // popping the back stack.
        if(isServiceRootActivated()) {
            navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.ZOOM_OUT);
        }
        else {
            super.onBackPressed();
        }
    }

    protected void returnToMainMenu(){
        // Starts the main menu with the default bundle, so none of the disconnect flags are set.
        navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.ZOOM_OUT);
    }

    protected void navigateToMainMenu(Bundle bundle){
        navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType.ZOOM_OUT, bundle);
    }

    protected void navigateToMainMenuWithTransition(ActivityLauncher.TransitionType transitionType){
        // startActivityWithDefaultBundle is used for bundle-less routing, and
        // startActivityWithTransition for the flagged routes below.
        ActivityLauncher.startActivityWithDefaultBundle(this, MainMenuActivity.class, transitionType);
    }

    protected void navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType transitionType, Bundle bundle){
        ActivityLauncher.startActivityWithTransition(this, MainMenuActivity.class, transitionType, bundle);
    }
}
