/*
 * Runs one background thread that wakes every 30 seconds while enabled. It picks a zone, and if
 * that zone is active with Amazon track or radio media, it checks AmazonService's position. Once
 * the limit is passed, it turns shuffle on, restarts the service and stops the timer. start and
 * stop are synchronized on the class. The thread exits by itself once running is false or it is no
 * longer the current timerThread.
 */
package com.solrovia.playfi.amazon.ui;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Background timer that checks Amazon playback every 30 seconds and stops itself
 * once the Amazon position has passed 8 hours.
 */
class InteractionTimer {

    /**
     * Volatile so the polling thread sees changes made by start and stop on other threads.
     */
    private static volatile boolean running;
    /**
     * Cleared by stop, which lets start create a new thread; a thread that is no longer stored
     * here ends after its next sleep.
     */
    private static volatile InteractionTimerThread timerThread;

    /**
     * Stop running the timer
     */
    private static synchronized void stop(){
        running = false;

        if(null != timerThread){
            timerThread = null;
        }
    }
    /**
     * Start running the timer
     */
    static synchronized void start(){
        // A second start while a thread is stored does nothing, so at most one thread created here
        // is current at a time.
        if (null == timerThread) {

            running = true;

            timerThread = new InteractionTimerThread();
            timerThread.start();
        }
    }

    /**
     * Custom thread to run the timer and destroy the timer thread
     */
    private static class InteractionTimerThread extends Thread {

        @Override
        public void run() {
            while (true) {
                if(running){
                    SpeakerEnums.ZoneLayout zone ;
                    // The AmazonService listener zone is preferred, and the controller's zone is
                    // used only when there is no listener.
                    if(null == AmazonService.getInstance().getListener())
                        zone = PlayFiController.getInstance().getZone();
                    else
                        zone = AmazonService.getInstance().getListener();
                    if(PlayerManager.getInstance().isActive(zone)) {
                        if (PlayerTypes.MusicService.AMAZON_RADIO == PlayerManager.getInstance().getMediaType(zone)
                                || PlayerTypes.MusicService.AMAZON_TRACK == PlayerManager.getInstance().getMediaType(zone)) {
                            // 28800000 ms = 8 hours
                            if (AmazonService.getInstance().getPosition() > 28800000L) {
                                AmazonService.getInstance().setShuffle(true);
                                AmazonService.getInstance().restart();
                                // Called from inside the loop, so the thread leaves at the check
                                // after its next sleep.
                                stop();
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(30000); //Wait for 30s
                } catch (InterruptedException ie) {
                    // An interrupt only logs; the loop then falls through to the exit check
                    // instead of ending at once.
                    AppLog.logError("", "thread.sleep exception in the InteractionTimerThread. Exception = " + ie);
                }

                // Example: stop then start within one 30-second sleep sets running true again, but
                // the old thread sees a different timerThread and exits, leaving only the new one.
                if (!running || timerThread != this) break;
            }
        }
    }
}
