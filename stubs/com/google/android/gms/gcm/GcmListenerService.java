/*
 * Stand-in for Google Play services' message receiver (gcm, not served here): a push message
 * arrives as a start of this service whose extras are the message ("from": the sender); each is
 * handed to onMessageReceived on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        }
    }
}
