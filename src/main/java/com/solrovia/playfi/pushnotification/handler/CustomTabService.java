/*
 * Started service that holds a custom tabs binding while its notification is pending. Each start
 * first releases the binding from the previous start, then asks CustomTabLauncher to bind for the
 * new URL and description. It stops itself when only the fallback notification was posted, and
 * destruction also releases the binding.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CustomTabService extends Service {
    /**
     * True when the latest start bound a custom tabs service; closeCustomTab unbinds only in that
     * case.
     */
    private boolean customTabOpened;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Bind is not supported");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        closeCustomTab();
        if (intent != null) {
            customTabOpened = CustomTabLauncher.openCustomTabOrFallback(this,
                    intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Url"),
                    intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Desc"));
            if (!customTabOpened) {
                stopSelf();
            }
        }
        // Not sticky, so a killed process does not bring the service back until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeCustomTab();
        super.onDestroy();
    }

    private void closeCustomTab() {
        if (customTabOpened) CustomTabLauncher.unbindCustomTabService(this);
    }
}
