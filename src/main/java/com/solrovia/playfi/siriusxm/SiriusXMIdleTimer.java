/*
 * Background check that stops SiriusXM playback after the listener has been idle too long. A
 * single IdleTimerThread wakes every 30 seconds. If running is set and the chosen zone is playing
 * a SiriusXM radio or episode, it compares the service's elapsed time with its configured
 * duration. On timeout it mutes, stops playback, opens SiriusXMPlaybackTimeoutDialogActivity over
 * the current activity and calls stop, which ends the loop; the dialog activity later calls resume
 * to start a new thread. The static running flag and timerThread reference are shared between the
 * thread and its callers.
 */
package com.solrovia.playfi.siriusxm;

import android.app.Activity;
import android.content.Intent;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ActivityTracker;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;

class SiriusXMIdleTimer {
    private static volatile IdleTimerThread timerThread;
    private static volatile boolean running;
    private static SiriusXmService sessionManager;

    static void start() {
        // The service is captured on every call, even when a thread is already running.
        sessionManager = SiriusXmService.getInstance();
        // Only one thread is started; a second start while one is referenced just refreshes
        // sessionManager.
        if (timerThread == null) {
            running = true;
            timerThread = new IdleTimerThread();
            timerThread.start();
        }
    }

    /**
     * Only clears the flag and the reference. The thread exits after its current sleep, as it is
     * no longer the referenced thread.
     */
    private static void stop() {
        running = false;
        if (timerThread != null) {
            timerThread = null;
        }
    }

    static void resume() {
        // Unlike start, resume sets running even when a thread already exists, and it never sets
        // sessionManager, so start must have run first for the loop to read a duration.
        running = true;
        if (timerThread == null) {
            timerThread = new IdleTimerThread();
            timerThread.start();
        }
    }

    private static class IdleTimerThread extends Thread {
        public void run() {
            do {
                if (running) {
                    final SpeakerEnums.ZoneLayout zone;
                    // Uses the service's current device when one is set, otherwise the
                    // controller's zone; the dialog activity picks its zone the same way.
                    if (SiriusXmService.getInstance().getCurrentDevice() == null) {
                        zone = PlayFiController.getInstance().getZone();
                    } else {
                        zone = SiriusXmService.getInstance().getCurrentDevice();
                    }
                    if (PlayerManager.getInstance().isActive(zone) &&
                            (PlayerTypes.MusicService.SIRIUSXM_RADIO == PlayerManager.getInstance().getMediaType(zone) ||
                                    PlayerTypes.MusicService.SIRIUSXM_EPISODE == PlayerManager.getInstance().getMediaType(zone))) {
                        // A duration of 0 turns the timeout off. Example: duration 600 and elapsed
                        // 610 triggers it; because of the 30-second sleep, detection can lag the
                        // limit by up to one sleep interval.
                        if (sessionManager.getDuration() != 0 && SiriusXmService.getInstance().getElapsedTime() > sessionManager.getDuration()) {

                            AppLog.debug("SXM", "IDLE timeout: getMillisecondsSinceLastInteracted = " + SiriusXmService.getInstance().getElapsedTime() + ", getConfigMaxIdleTime = " + sessionManager.getDuration());
                            SiriusXmService.getInstance().setMuted(true);

                            PlayerManager.getInstance().stopPlayback(zone);

                            // With no tracked activity, playback is still stopped and stop still
                            // runs, but no dialog is shown.
                            Activity a = ActivityTracker.getInstance().getCurrentActivity();
                            if (a != null) {
                                Intent i = new Intent(a, SiriusXMPlaybackTimeoutDialogActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses a dialog activity already at
                                // the top instead of stacking a second one.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                a.startActivityForResult(i, 0);
                            }

                            // Once stop has run, the loop condition fails after the sleep below,
                            // so this thread then exits.
                            stop();
                        }
                    }
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    // An interruption is only logged. Whether the loop continues depends on
                    // running and on this thread still being the current timer thread.
                    AppLog.error("", "thread.sleep exception in the InteractionTimerThread. Exception = " + e);
                }
            } while (running && timerThread == this);
        }
    }

}
