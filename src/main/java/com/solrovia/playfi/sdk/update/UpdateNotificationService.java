package com.solrovia.playfi.sdk.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The UpdateNotificationService creates the notification for the update service.
 */
public class UpdateNotificationService extends Service {

    /**
     * No binding is offered; the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * Runs the service in the foreground with the update notification
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses a fixed notification id and the notification built by UpdateManager2, then keeps
        // the default start behaviour.
        startForeground(109902, UpdateManager2.getInstance().getNotification());
        return super.onStartCommand(intent, flags, startId);
    }
}
