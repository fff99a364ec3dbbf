package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.PlayFiActivity;

/**
 * Player base activity. It links the notification close button to a disconnect or finish, and
 * resets the player before disconnecting.
 */
public class PlayFiPlayerActivity extends PlayFiActivity {

    protected PlayerManager playerManager;
    private IntentFilter closeFilter;
    private BroadcastReceiver closeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerManager = PlayerManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listen for the notification close button
        showReconnectingDialog();
        playerManager.isBusy();

        PlayerSingleton playerService = PlayerSingleton.getInstance();
        // Handles a close that arrived while paused. Override routeToSetup to change what follows.
        if(playerService.consumeMetadataPending()) {
            routeToSetup();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        routeToZoneError();
    }

    /**
     * Creates the filter and receiver once and registers them on every resume. routeToZoneError
     * undoes the registration in onPause, so keep the two paired.
     */
    private void showReconnectingDialog() {
        if(closeFilter == null) {
            closeFilter = new IntentFilter();
            closeFilter.addAction(getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
        }
        if(closeReceiver == null) {
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The package name prefix keeps other packages' close broadcasts from
                    // matching.
                    if((getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON").equals(action)) {
                        PlayerLog.d("com.solrovia.playfi.sdk.player", "[" + this + "] received solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
                        PlayerSingleton playbackService = PlayerSingleton.getInstance();
                        // The flag is consumed here so onResume does not route a second time for
                        // this close.
                        playbackService.consumeMetadataPending();
                        // Subclasses overriding hideReconnectingDialog change what the close
                        // button does.
                        hideReconnectingDialog();
                    }
                }
            };
        }
        getApplicationContext().registerReceiver(closeReceiver, closeFilter);
    }

    /**
     * Runs from onPause. The receiver is unregistered but kept, so onResume can register it again.
     */
    private void routeToZoneError() {
        if(closeReceiver != null) {
            getApplicationContext().unregisterReceiver(closeReceiver);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        playerManager.resetClock();
    }
    
    @Override
    public void onPlayFiReset() {
    }

    @Override
    public void onStateRefreshed() {
        // By default this method does nothing.
    }

    /**
     * Exits from PlayFi: resets the player, then disconnects and finishes.
     */
    @Override
    public void disconnectAndFinish() {
        // Order: reset the player, run the subclass hook, then disconnect and finish in the base
        // class.
        playerManager.reset();
        onPlayFiReset();
        super.disconnectAndFinish();
    }

    /**
     * Called when the notification close button is caught. If this is the launcher activity
     * {@link #disconnectAndFinish()} is called, otherwise the activity finishes.
     */
    protected void hideReconnectingDialog() {
        if (isLauncherActivity()) {
            disconnectAndFinish();
        } else {
            finishSuccess();
        }
    }

    /**
     * Called on resume when the notification was closed in the background. The default is to reset
     * the UI to the main menu and start searching for PlayFi devices.
     */
    protected void routeToSetup() {
        resetUiToMainMenu();
        controllerSdk.startSearchingForPlayFiDevices();
    }
}
