package com.solrovia.playfi.pandora;

import android.app.Activity;
import android.content.Intent;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.controller.ActivityTracker;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * This is a timer that monitors whether the user has been interacting with the app while playing a Pandora Station.
 * If the application has been in a playing state for longer than the playback timeout period
 * with no user interaction, it will stop the playback and ask the user whether they are still listening.
 */
public class PandoraInteractionTimer {

    /**
     * Only one monitoring thread is meant to exist; startTimer and resumeTimer create one only
     * while this is null.
     */
    private static volatile InteractionTimerThread timerThread;

    /**
     * Run flag read by the thread. When false, the loop exits after its current sleep rather than
     * immediately.
     */
    private static volatile boolean active;

    /**
     * Starts the timer if it isn't started already
     */
    public static void startTimer() {
        if (timerThread == null) {
            active = true;
            timerThread = new InteractionTimerThread();
            timerThread.start();
        }
    }

    /**
     * Stop the timer and release resources
     */
    private static void stopTimer() {
        // The thread is not interrupted. It notices the cleared flag only after waking, up to 30
        // seconds later.
        active = false;
        if (timerThread != null) {
            timerThread = null;
        }
    }

    /**
     * If the timer was paused this will resume the timer
     */
    public static void resumeTimer() {
        // Sets the flag even when a thread already exists, which resumes a thread that is still
        // sleeping.
        active = true;
        if (timerThread == null) {
            timerThread = new InteractionTimerThread();
            timerThread.start();
        }
    }


    /**
     * Thread that runs in the background monitoring when the timeout period has been reached
     */
    private static class InteractionTimerThread extends Thread {
        public void run() {

            while (true) {
                if (active) {
                    SpeakerEnums.ZoneLayout currentZone = ControllerManager.getInstance().getCurrentZone() == null ? PlayFiController.getInstance().getZone() : ControllerManager.getInstance().getCurrentZone();
                    if (PlayerManager.getInstance().isActive(currentZone)) {
                        // Only Pandora media playing in the resolved zone counts. With a duration
                        // of 0, the prompt fires once elapsed time passes 28,800,000 ms. Because
                        // of the 30 s poll, it can fire up to 30 s late.
                        if ((PlayerTypes.MusicService.PANDORA_MEDIA == PlayerManager.getInstance().getMediaType(currentZone))) {
                            // falls back to a timeout of 8 hours when no duration is set
                            if (ControllerManager.getInstance().getElapsedTime() > (ControllerManager.getInstance().getDuration() == 0 ? 28800000L : ControllerManager.getInstance().getDuration())) {

                                // Mute is set before stopping. The timeout dialog unmutes on
                                // Continue and again when it is destroyed.
                                ControllerManager.getInstance().setMuted(true);
                                PlayerManager.getInstance().stopPlayback(currentZone);

                                // With no foreground activity, no prompt appears, yet playback
                                // still stops and the timer still stops below.
                                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, PandoraPlaybackTimeoutDialogActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing dialog activity
                                    // instead of stacking another one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    activity.startActivityForResult(intent, 0);
                                }

                                // Clears the run flag, so the loop breaks after the sleep below.
                                PandoraInteractionTimer.stopTimer();
                            }

                        }
                    }
                }
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged. The loop continues unless the run flag is
                    // false.
                    AppLog.logError("", "thread.sleep exception in the InteractionTimerThread. Exception = " + e);
                }
                if (!active || timerThread != this) {
                    break;
                }
            }
        }
    }
}
