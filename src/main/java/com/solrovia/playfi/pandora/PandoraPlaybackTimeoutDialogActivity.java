package com.solrovia.playfi.pandora;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.PlayFiActivityWithOptions;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

/**
 * This activity will pop up when the Pandora Playback Timeout period has elapsed and the System needs to ask the
 * user whether they still want to listen to their Pandora Station.
 */
public class PandoraPlaybackTimeoutDialogActivity extends PlayFiActivityWithOptions {

    /**
     * Also acts as a shown-once flag. onResume builds the dialog only while this is null, so
     * coming back to the activity does not stack a second prompt.
     */
    private AlertDialog.Builder dialogBuilder;

    @Override
    protected void onResume() {
        super.onResume();
        if (dialogBuilder == null) {
            showTimeoutDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every exit, including after Continue Listening calls finish(). It restarts
        // monitoring, stops all players and unmutes, so the mute applied by the timer never
        // outlives this screen.
        PandoraInteractionTimer.resumeTimer();
        PlayerManager.getInstance().allowNotification();
        ControllerManager.getInstance().setMuted(false);
    }

    /**
     * This builds the dialog that pops up once the Pandora playback timeout period has elapsed. The purpose of the dialog
     * is to tell the user that playback has been stopped and request confirmation to continue since they haven't
     * interacted with the Pandora Module in a while.
     */
    private void showTimeoutDialog() {
        // The zone is captured when the dialog is built, falling back to the default zone when
        // none is current. Continue resets this captured zone even if the current zone has changed
        // since.
        final SpeakerEnums.ZoneLayout currentZone = ControllerManager.getInstance().getCurrentZone() == null ? PlayFiController.getInstance().getZone() : ControllerManager.getInstance().getCurrentZone();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Pandora);
        builder.setMessage(R.string.Are_You_Still_There);
        // Not cancelable, so only the Continue button finishes the activity.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        // Consumes only the first search key press; repeats return false and are
                        // passed on.
                        return event.getRepeatCount() == 0;
                }
                return false;
            }

        });
        builder.setPositiveButton(R.string.Continue_Listening, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Monitoring restarts before playback is reset, and unmuting comes after the zone
                // reset.
                PandoraInteractionTimer.resumeTimer();
                ControllerManager.getInstance().releaseHttpClient();
                PlayerManager.getInstance().resetZone(currentZone);
                ControllerManager.getInstance().setMuted(false);
                finish();
            }

        });

        dialogBuilder = builder;
        dialogBuilder.show();
    }
}
