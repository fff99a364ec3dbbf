/*
 * Keeps the app in the foreground with the player singleton's notification while an intent is
 * being handled. onCreate registers a receiver that re-posts the notification on an update action.
 * onHandleIntent posts it, then parks the worker thread until onDestroy clears the volatile flag,
 * which happens after the receiver and the foreground notification are removed.
 */
package com.solrovia.playfi.sdk.player;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class StreamingService extends IntentService {

    private IntentFilter updateFilter;
    private BroadcastReceiver updateReceiver;
    /**
     * Written by onDestroy on the main thread and read by the worker loop, hence volatile.
     */
    private volatile boolean foregroundActive;

    public StreamingService() {
        super("StreamingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Cleared so registerUpdateReceiver builds a fresh receiver and filter for this service
        // instance.
        updateReceiver = null;
        registerUpdateReceiver();
    }

    @Override
    public void onDestroy() {
        // Allows the notification again and clears the player's mute before dropping the foreground and ending
        // the worker loop.
        super.onDestroy();
        PlayerManager.getInstance().allowNotification();
        PlayerSingleton.getInstance().setMuted(false);
        unregisterUpdateReceiver();

        // Clear the foreground
        stopForeground(true);
        foregroundActive = false;
    }
    
    private void startNotification() {
        Notification note = PlayerSingleton.getInstance().getNotification();
        if(note != null) {
            // Calling startForeground again with the same id replaces the shown notification; a
            // null notification is skipped and the foreground state is left unchanged.
            startForeground(109901, note);
        }
    }
    
    private void registerUpdateReceiver() {
        if(updateReceiver == null) {
            updateFilter = new IntentFilter();
            // This action has a space between the package name and the action text, so the sender
            // must build the identical string.
            updateFilter.addAction(getPackageName() + " solrovia.intent.action.PLAYFI_NOTIFICATION_UPDATE");
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if((getPackageName() + " solrovia.intent.action.PLAYFI_NOTIFICATION_UPDATE").equals(action)) {
                        startNotification();
                    }
                }
            };
        }
        registerReceiver(updateReceiver, updateFilter);
    }
    
    private void unregisterUpdateReceiver() {
        if(updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stay in the foreground until onDestroy clears the flag
        foregroundActive = true;
        startNotification();
        do {
            synchronized(this) {
                try {
                    // wait needs the monitor, hence the synchronized block. Nothing notifies, so
                    // each pass waits the full 400 ms and exit can lag the flag by up to that. Any
                    // exception, interruption included, is swallowed.
                    wait(400L);
                } catch(Exception e) { }
            }
        } while(foregroundActive);
    }
}
