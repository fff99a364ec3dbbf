/*
 * Base activity that links the shared PlayerManager to the activity lifecycle and reacts to the
 * playback notification's close button. Each resume registers a close receiver and asks the player
 * singleton whether a close came while in the background; if so, it resets to the main menu and
 * restarts device search. Each pause unregisters the receiver. Exiting resets the player before
 * the subclass hook and the inherited exit.
 */
package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.PlayFiActionBarActivity;

@Deprecated
public class PlayFiPlayerActionBarActivity extends PlayFiActionBarActivity {

    /**
     * Set in onCreate; every later lifecycle method relies on it being non-null.
     */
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
        if(playerService.consumeMetadataPending()) {
            // A close that arrived while no receiver was registered is handled here on return
            // instead.
            resetToMainMenu();
            controllerSdk.startSearchingForPlayFiDevices();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        hideReconnectingDialog();
    }

    /**
     * Creates the filter and receiver once and reuses them, but registers them on the application
     * context on every resume. Each registration must be matched by hideReconnectingDialog in
     * onPause.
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
                    // The action is rebuilt from the package name with no separator and must equal
                    // the filter's action exactly. The result of consumeMetadataPending is not
                    // used here.
                    if((getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON").equals(action)) {
                        PlayerLog.d("com.solrovia.playfi.sdk.player", "[" + this + "] received solrovia.intent.action.PLAYFI_NOTIFICATION_CLOSE_BUTTON");
                        PlayerSingleton playbackService = PlayerSingleton.getInstance();
                        playbackService.consumeMetadataPending();
                        // The launcher activity exits the whole application; any other activity
                        // only finishes with an exit result.
                        if (isLauncherActivity()) {
                            exitApplication();
                        } else {
                            finishWithExitResult();
                        }
                    }
                }
            };
        }
        getApplicationContext().registerReceiver(closeReceiver, closeFilter);
    }

    private void hideReconnectingDialog() {
        // The field stays set after unregistering, so the next resume registers the same receiver
        // object again.
        if(closeReceiver != null) {
            getApplicationContext().unregisterReceiver(closeReceiver);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event restarts the player manager's clock.
        playerManager.resetClock();
    }

    @Override
    public void onSessionReset() {
    }

    @Override
    public void onReconnectFinished() {
        // By default this method does nothing
    }

    /**
     * Exits from PlayFi: resets the player, then exits.
     */
    @Override
    public void exitApplication() {
        // Player is reset first, then the empty onSessionReset hook runs for subclasses, then the
        // inherited exit.
        playerManager.reset();
        onSessionReset();
        super.exitApplication();
    }
}
