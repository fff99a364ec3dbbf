/*
 * Shows the non-cancelable "are you still there" prompt raised by the idle timer and restores
 * SiriusXM playback state when it closes. onResume builds the dialog unless one is already
 * showing. Its only button resumes the timer, clears service state, allows notifications, resets
 * the zone and unmutes before finishing. onDestroy dismisses the dialog and repeats the resume,
 * notification and unmute steps, so leaving by any route undoes the timer's mute.
 */
package com.solrovia.playfi.siriusxm;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.polk.playfi.R;

public class SiriusXMPlaybackTimeoutDialogActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private AlertDialog mDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Stops a second dialog from being built when the activity resumes while the first is
        // still shown.
        if (mDialog == null || !mDialog.isShowing()) {
            startSpeakerSearch();
        }
    }

    @Override
    public void onDestroy() {
        if (mDialog != null) {
            // Dismissed before super.onDestroy so the dialog window is not left attached to a
            // finished activity.
            mDialog.dismiss();
        }
        super.onDestroy();
        // Also runs after the button already resumed the timer; resume starts a thread only when
        // none is referenced, so the repeat does not start a second one.
        SiriusXMIdleTimer.resume();
        PlayerManager.getInstance().allowNotification();
        SiriusXmService.getInstance().setMuted(false);
    }

    private void startSpeakerSearch() {
        final SpeakerEnums.ZoneLayout zone;
        // The zone is picked once, when the dialog is built, and the button listener later resets
        // that same zone.
        if (SiriusXmService.getInstance().getCurrentDevice() == null) {
            zone = PlayFiController.getInstance().getZone();
        } else {
            zone = SiriusXmService.getInstance().getCurrentDevice();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SiriusXm));

        builder.setMessage(getResources().getString(R.string.Are_You_Still_There));
        // Not cancelable, so back presses and outside touches leave it open; the button is the
        // only way to close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Continue_Listening, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                SiriusXMIdleTimer.resume();

                SiriusXmService.getInstance().clearState();
                PlayerManager.getInstance().allowNotification();
                PlayerManager.getInstance().resetZone(zone);
                SiriusXmService.getInstance().setMuted(false);
                finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key while the dialog is shown; repeats
                // and every other key pass through.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }
}
