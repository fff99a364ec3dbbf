/*
 * Adds a shared layer to app-compat player screens: lifecycle bookkeeping, a local close
 * broadcast, action-bar home handling, disconnect handling and navigation to MainMenuActivity.
 * onCreate registers a receiver that can finish the screen, initializes or reinitializes the app
 * singleton, and records a hosted timestamp under getServiceRootActivityKey(). onNewIntent
 * refreshes that timestamp and onDestroy removes it with the receiver. Each disconnect or error
 * callback, except on the launcher screen, starts the main menu with its own flag plus
 * ResetToMainMenu. onResume first handles a notification tap, then compares the active zone's
 * service types with getCurrentService() and may call closeNowPlayingUIIfNeeded().
 */
package com.solrovia.playfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayFiPlayerAppCompatActivity;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.update.UpdateManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlayFiAppCompatActivityWithOptions extends PlayFiPlayerAppCompatActivity {

    /**
     * Used as the AppLog tag, not taken from the Android context.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "PlayFiAppCompatActivityWithOptions - ";

    private ApplicationSingleton app;
    /**
     * sdkManager and updateManager are only read when reinitializeSDK2 hands them to
     * reinitializeSDK3.
     */
    private DeviceManager sdkManager;
    private UpdateManager updateManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Lives from registration in onCreate to unregistration in onDestroy.
     */
    private BroadcastReceiver closeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationSingleton.getInstance();
        sdkManager = DeviceManager.getInstance();
        updateManager = UpdateManager.getInstance();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // A close_activity broadcast without an extra finishes every such screen that is not
        // already finishing. With an extra, it finishes only the screen whose
        // getServiceRootActivityKey() equals it: key "A" and extra "A" finish it, while extra "B"
        // or a null key do not.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {

                    case "com.solrovia.playfi.action.close_activity":
                        {
                            String mExtra = intent.getStringExtra("com.solrovia.playfi.extra.close_activity");
                            final String serviceRootActivityKey = getServiceRootActivityKey();
                            AppLog.info(packageName, getLocalClassName() + " PlayFiApplicationConstants.CLOSE_ACTIVITY_BROADCAST_ACTION - extra " + mExtra + ", "
                                    +"isFinishing(): "+isFinishing());
                            // A screen already finishing is left alone, so repeated broadcasts do
                            // not finish it again.
                            if (!isFinishing()) {
                                if(mExtra == null) {
                                   finishWithReason("com.solrovia.playfi.action.close_activity with NULL extra.");
                                }
                                else if (serviceRootActivityKey != null && mExtra.contentEquals(serviceRootActivityKey)) {
                                    finishWithReason("com.solrovia.playfi.action.close_activity with non-NULL extra.");
                                }
                            }
                        }
                        break;
                }
            }
        };

        // The receiver is registered before the first-run branch can return, which keeps
        // onDestroy's unregister call matched.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.action.close_activity");
        broadcastManager.registerReceiver(closeReceiver, filter);

        // The launcher screen initializes the singleton. Any other screen that sees the first-run
        // flag set reinitializes the SDK, returns to the main menu, and skips the timestamp below.
        if (isLauncherActivity())
            app.init(getApplicationContext());
        else if (app.checkAndClearFirstRun())
        {
            reinitializeSDK2();
            returnToMainMenu();
            return;
        }

        // Only subclasses that return true and a non-null key record a timestamp; the defaults
        // here return false and null.
        if(isServiceRootActivated() && getServiceRootActivityKey() != null) {
            AppLog.trace(packageName,"onCreate() - " + getLocalClassName() + ", mApp.putServiceRootActivated()");
            app.putHostedTimestamp(getServiceRootActivityKey(),System.currentTimeMillis());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers an onCreate that ended before the manager was assigned.
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(closeReceiver);

        // The removal uses the same key as the put in onCreate and onNewIntent, so the key has to
        // stay fixed for this activity's lifetime.
        if(isServiceRootActivated() && getServiceRootActivityKey() != null) {
            AppLog.trace(packageName, "onDestroy() - " + getLocalClassName() + ", mApp.removeServiceRootActivated()");
            app.removeHostedTimestamp(getServiceRootActivityKey());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.info(packageName, logPrefix + "onNewIntent() - " + getLocalClassName());
        super.onNewIntent(intent);

        // Handles the transition first, then records a fresh timestamp under the same key.
        ApplicationSingleton.handleTransition(this, intent);

        if(isServiceRootActivated() && getServiceRootActivityKey() != null) {
            AppLog.trace(packageName, "onNewIntent() - " + getLocalClassName() + ", mApp.putServiceRootActivated()");
            app.putHostedTimestamp(getServiceRootActivityKey(), System.currentTimeMillis());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its font injection reaches the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //action bar back button handling
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bSuccess;
        // The action-bar home item is routed through onBackPressed, so service-root screens go to
        // the main menu there too; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                AppLog.verbose("temp3","onOptionsItemSelected - android.R.id.home called");
                onBackPressed();
                bSuccess = true;
                break;
        default:
            bSuccess = super.onOptionsItemSelected(item);
        }

        return bSuccess;
    }

    /********************************************************************************
     ** Disconnect Code
     ********************************************************************************/
    @Override
    protected void handleDeviceRemoved() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasTakenOver()"+"... our class name is: "+getLocalClassName());
        // On the launcher screen nothing happens. Elsewhere the bundle carries the event flag plus
        // ResetToMainMenu, and is sent with ZOOM_OUT.
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDeviceWasTaken", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void handleRemoteClose() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasRemoteClosed()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDeviceWasRemoteClosed", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void handleMcuReset() {
        AppLog.debug("temp3", logPrefix + "handlePrimarySourceSwitch()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            // This is the only callback that sets thePrimaryDeviceWasTakenByExternalInput.
            bundle.putBoolean("thePrimaryDeviceWasTakenByExternalInput", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void handlePowerTransition() {
        AppLog.debug("temp3", logPrefix + "handlePowerTransitionOfPrimaryDevice()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryDevicePowerTransition", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void resetToWifiLostDialog() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            // This shares theConnectionWasLost with handleDevicesLost, so the main menu receives
            // the same bundle for both.
            bundle.putBoolean("theConnectionWasLost", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void resetToInternetLostDialog() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowInternetConnectionLostDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.playfi.ShowInternetConnectionLost", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void resetToErrorDialog() {
        AppLog.info(packageName, logPrefix + "resetUIBackToMainMenuAndShowErrorDialog()");
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.playfi.ShowErrorMessage", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void onPairedBluetoothConnected() {
        AppLog.debug("temp3", logPrefix + "handlePrimaryDeviceWasTakenOverByOurBluetooth()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("thePrimaryWasTakenByOurBluetooth",true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    protected void handleDevicesLost() {
        // Logs under packageName, while the other device callbacks use the temp3 tag.
        AppLog.debug(packageName, logPrefix + "handleDevicesLost()"+"... our class name is: "+getLocalClassName());
        if (!isLauncherActivity()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("theConnectionWasLost", true);
            bundle.putBoolean("com.solrovia.playfi.ResetToMainMenu", true);
            navigateToMainMenu(bundle);
        }
    }

    @Override
    public void onExitCleanup() {
        // Only flushes the log; no navigation happens here.
        AppLog.flush();
    }

    void reinitializeSDK2() {
        AppLog.trace(packageName, logPrefix + "reinitializeSDK()");
        // The application context goes to init before reinitializeSDK3 receives the SDK objects
        // and this activity.
        app.init(getApplicationContext());
        app.reinitializeSDK3(controllerSdk, playerManager, updateManager, sdkManager, this, true);
    }

    @Override
    protected void onResume() {
        // Read before super.onResume(), so superclass resume work cannot alter the value used
        // below.
        boolean bTransitionFromNotification = playerManager.isTransitionFromNotification();
        super.onResume();
        AppLog.trace(packageName, logPrefix + "onResume() - bTransitionFromNotification: "+bTransitionFromNotification);
        if(bTransitionFromNotification) {
            SpeakerEnums.ZoneLayout notificationZone = playerManager.getCurrentlyShownNotificationZone();
            AppLog.trace(packageName, logPrefix + "onResume() - currentlyShownNotificationZone: "+notificationZone);
            AppLog.trace(packageName, logPrefix + "onResume() - mApp.getCurrentZone(): "+app.getActiveZone());
            // When the notification is for the zone already shown, this screen opens its own
            // now-playing. Otherwise it switches the active zone before launching NowPlaying for
            // that zone's source.
            if (notificationZone == app.getActiveZone()) {
                //Go to now playing because there was a notification tap on the same zone as we are already showing now.
                onGoToOtherMenuButtonClicked(null);
            } else {
                //Launch NowPlaying because there was a notification tap on a zone other than the one we are showing now playing for
                app.setActiveZone(notificationZone);
                app.launchNowPlaying(this, playerManager.getCurrentSource(notificationZone));
            }
        }

        // This check runs after the notification handling above, so it uses whatever active zone
        // that step left.
        SpeakerEnums.ZoneLayout zoneEnum = app.getActiveZone();
        PlayerTypes.MusicService sourceEnum = playerManager.getCurrentSource(zoneEnum);
        ApplicationSingleton.ServiceType serviceEnum = ApplicationSingleton.getServiceType(sourceEnum);
        PlayerTypes.MusicService previousSourceEnum = playerManager.getPreviousSource(zoneEnum);
        ApplicationSingleton.ServiceType previousServiceEnum = ApplicationSingleton.getServiceType(previousSourceEnum);
        boolean bWeArePlaying =  playerManager.isPlaying(zoneEnum);
        boolean bWeArePaused =  playerManager.isPaused(zoneEnum);

        boolean bWeArePlayingOrPaused = bWeArePlaying || bWeArePaused;
        boolean bWeAreNeitherPlayingNorPaused = !bWeArePlaying && !bWeArePaused;
        // Because getCurrentService() returns null unless overridden, this is true whenever the
        // source maps to any service type.
        boolean bWeArePlayingAnotherService = serviceEnum != null && !serviceEnum.equals(getCurrentService());
        // Compares the previous source's service type with getCurrentService(). It is only used
        // when the zone is idle.
        boolean bWeHavePlayedServiceBefore = previousServiceEnum != null && !previousServiceEnum.equals(getCurrentService());

        AppLog.trace(packageName,"onResume() - "+getLocalClassName() +", zoneEnum: "+zoneEnum
                +", bWeArePlaying: "+bWeArePlaying
                +", bWeArePaused: "+bWeArePaused
                +", sourceEnum: "+sourceEnum
                +", serviceEnum: "+serviceEnum
                +", previousSourceEnum: "+previousSourceEnum
                +", previousServiceEnum: "+previousServiceEnum
                +", bWeArePlayingAnotherService: " + bWeArePlayingAnotherService
                +", bWeHavePlayedServiceBefore: " + bWeHavePlayedServiceBefore
                +", bWeArePlayingOrPaused: " + bWeArePlayingOrPaused
                +", bWeAreNeitherPlayingNorPaused: " + bWeAreNeitherPlayingNorPaused);
        // Clauses one and three together fire whenever bWeArePlayingAnotherService is true, since
        // exactly one of playing-or-paused and neither holds. For example, if the subclass returns
        // service S1 and the zone is paused on a source of service S2, the check fires. An idle
        // zone whose previous source was S2 also triggers it, and a NO_MEDIA source always does.
        if((bWeArePlayingOrPaused && bWeArePlayingAnotherService)
            || (bWeAreNeitherPlayingNorPaused && bWeHavePlayedServiceBefore)
            || (bWeAreNeitherPlayingNorPaused && bWeArePlayingAnotherService)
            || sourceEnum == PlayerTypes.MusicService.NO_MEDIA)
        {
            AppLog.trace(packageName,"onResume() - closeNowPlayingUIIfNeeded()");
            closeNowPlayingUIIfNeeded();
        }
    }

    public void onGoToOtherMenuButtonClicked(View view) {
        // Does nothing unless the active zone is playing or paused and reports a non-null current
        // source.
        if (playerManager.isPlaying(app.getActiveZone())
                || playerManager.isPaused(app.getActiveZone())) {
            PlayerTypes.MusicService source = playerManager.getCurrentSource(app.getActiveZone());

            if (source != null) {
                app.launchNowPlayingWithTransition(this, source, ActivityLauncher.TransitionType.NO_ANIMATION);
            }
        }
    }


    @Override
    protected final void onVolumeUpKey(KeyEvent event) {
        // While isSolroviaOverride() is true, the key is not passed to the superclass. The method is
        // final so subclasses cannot change this.
        if(!ApplicationSingleton.isSolroviaOverride())
            super.onVolumeUpKey(event);
    }

    @Override
    protected final void onVolumeDownKey(KeyEvent event) {
        // As with volume up, the key goes to the superclass only while the override is off.
        if(!ApplicationSingleton.isSolroviaOverride())
            super.onVolumeDownKey(event);
    }

    @Override
    protected void onNotificationClosed(){
        AppLog.info(packageName,logPrefix + "onCloseApplication()");
        Bundle bundle = new Bundle();
        // Unlike the disconnect callbacks, this ignores isLauncherActivity().
        bundle.putBoolean("com.solrovia.playfi.ExitApplication", true);
        // DEVICE_DEFAULT is used here, unlike the ZOOM_OUT transition of the disconnect callbacks.
        navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType.DEVICE_DEFAULT, bundle);
    }

    @Override
    protected void onCloseFromBackground(){
        AppLog.trace(packageName, logPrefix +"onCloseApplicationFromBackground() - startSearchingForPlayFiDevices()");
        // Device search begins before the main menu launches.
        controllerSdk.startSearchingForPlayFiDevices();
        navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.DEVICE_DEFAULT);
    }

    protected boolean isServiceRootActivated(){
        // With the default false, back and home use normal behaviour and no hosted timestamp is
        // kept.
        return false;
    }

    protected String getServiceRootActivityKey() {
        // The hosted-timestamp key and the value matched against the close broadcast's extra; null
        // disables both.
        return null;
    }

    protected ApplicationSingleton.ServiceType getCurrentService(){
        // The value compared against the zone's current and previous service types in onResume.
        return null; //Should be overridden to return a ServiceType enum
    }

    protected void closeNowPlayingUIIfNeeded() {
        // The base version only logs; subclasses decide what closing means.
        AppLog.info(packageName, getLocalClassName() + " - " + getCurrentService() + " - closeNowPlayingUIIfNeeded()");
    }

    @Override
    public void onBackPressed() {
        // Service-root screens go to the main menu with ZOOM_OUT instead of popping the back
        // stack.
        if(isServiceRootActivated()) {
            navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.ZOOM_OUT);
        }
        else {
            super.onBackPressed();
        }
    }

    public void returnToMainMenu(){
        // Unlike the protected version in the other base class, this one is public. It uses the
        // default bundle, so no disconnect flags are set.
        navigateToMainMenuWithTransition(ActivityLauncher.TransitionType.ZOOM_OUT);
    }

    protected void navigateToMainMenu(Bundle bundle){
        navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType.ZOOM_OUT, bundle);
    }

    protected void navigateToMainMenuWithTransition(ActivityLauncher.TransitionType transitionType){
        // Bundle-less routes use startActivityWithDefaultBundle, and the flagged routes use
        // startActivityWithTransition.
        ActivityLauncher.startActivityWithDefaultBundle(this, MainMenuActivity.class, transitionType);
    }

    protected void navigateToMainMenuWithTransitionAndBundle(ActivityLauncher.TransitionType transitionType, Bundle bundle){
        ActivityLauncher.startActivityWithTransition(this, MainMenuActivity.class, transitionType, bundle);
    }

}
