/*
 * Handles dismissal of the push notification. When the dismissed one was a custom tab notification
 * and a session exists, it stops CustomTabService, whose destruction releases the browser binding.
 * Other dismissals do nothing.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PlayFiNotificationDismissHandlerReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String messageAction = intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Action");
        switch(messageAction) {
            case "notification_dismissed":
                String originalAction = intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Original_Action");
                if ("launch_internal_webview".equals(originalAction)) {
                    CustomTabLauncher.stopCustomTabService(context);
                }
                break;
        }
    }
}
