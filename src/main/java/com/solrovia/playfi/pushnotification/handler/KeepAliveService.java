/*
 * Bound service that returns one shared Binder. launchCustomTab names it to the browser as the
 * keep-alive service, so the browser can hold a binding to the app while the tab is open.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
    private static final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
