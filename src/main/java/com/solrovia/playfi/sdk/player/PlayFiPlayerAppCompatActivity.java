/*
 * Base AppCompat activity that links the shared PlayerManager to the lifecycle and handles the
 * playback notification's close button. Resume registers a receiver for the close action and
 * checks the player singleton for a close that came while in the background; if so, it calls
 * onCloseFromBackground. Pause unregisters the receiver. A close received while resumed goes
 * through onNotificationClosed. Both hooks are protected so subclasses can change the response.
 */
package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;

public class PlayFiPlayerAppCompatActivity extends PlayFiAppCompatActivity {

    protected PlayerManager playerManager;
    private IntentFilter closeFilter;
    private BroadcastReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerManager = PlayerManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen for the notification close button
        handleInternetLost();
        playerManager.isBusy();

        PlayerSingleton playerService = PlayerSingleton.getInstance();
        if(playerService.consumeMetadataPending()) {
            onCloseFromBackground();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handleErrorState();
    }

    private void handleInternetLost() {
        if(closeFilter == null) {
            closeFilter = new IntentFilter();
            closeFilter.addAction(getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
        }
        if(closeReceiver == null) {
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The expected action is the package name followed directly by the action text
                    // with no separator, the same string the filter was built with.
                    if((getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON").equals(action)) {
                        PlayerLog.d("com.solrovia.playfi.sdk.player", "[" + this + "] received solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
                        PlayerSingleton playbackService = PlayerSingleton.getInstance();
                        playbackService.consumeMetadataPending();
                        // The result of consumeMetadataPending is not used before handing off to
                        // the overridable hook.
                        onNotificationClosed();
                    }
                }
            };
        }
        getApplicationContext().registerReceiver(closeReceiver, closeFilter);
    }

    private void handleErrorState() {
        // The field stays set after unregistering, so the same receiver object is reused on the
        // next resume.
        if(closeReceiver != null) {
            getApplicationContext().unregisterReceiver(closeReceiver);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event on this activity restarts the player manager's clock.
        playerManager.resetClock();
    }

    @Override
    public void onExitCleanup() {
    }

    @Override
    public void onDevicesRefreshed() {
        // By default this method does nothing.
    }

    /**
     * Exits from PlayFi: resets the player, then exits.
     */
    @Override
    public void exitAppWithCleanup() {
        // Resets the player, then runs the empty onExitCleanup hook, then the inherited cleanup
        // exit, so a subclass hook sees an already reset player.
        playerManager.reset();
        onExitCleanup();
        super.exitAppWithCleanup();
    }

    /**
     * Called when the notification close button is caught. If this is the launcher activity
     * {@link #exitAppWithCleanup()} is called, otherwise {@link #exitApplication()}.
     */
    protected void onNotificationClosed() {
        if (isLauncherActivity()) {
            exitAppWithCleanup();
        } else {
            exitApplication();
        }
    }

    /**
     * Called on resume when the notification was closed in the background. The default is to reset
     * the UI and start searching for PlayFi devices.
     */
    protected void onCloseFromBackground() {
        resetUIBackToMainMenu();
        PlayerLog.d(PlayFiPlayerAppCompatActivity.class.getSimpleName(), "onCloseApplicationFromBackground() - startSearchingForPlayFiDevices()");
        controllerSdk.startSearchingForPlayFiDevices();
    }
}
