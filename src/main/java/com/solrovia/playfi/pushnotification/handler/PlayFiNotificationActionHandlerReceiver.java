/*
 * Handles taps on broadcast notifications. It reads the action extra set by NotificationHelper and
 * either opens the URL in an outside app or sends the user to this package's app store page,
 * falling back to a browser. NEW_TASK is passed because a receiver's context is not an activity,
 * and any other action does nothing.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solrovia.playfi.ApplicationSingleton;

public class PlayFiNotificationActionHandlerReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String messageAction = intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Action");
        switch(messageAction) {
            case "launch_external_browser":
                String launchURI = intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Url");
                ApplicationSingleton.openUriWithFlags(context, Uri.parse(launchURI), Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case "prompt_app_update":
                ApplicationSingleton.launchAppStoreOrBrowser(context, context.getPackageName(), Intent.FLAG_ACTIVITY_NEW_TASK, true);
                break;
        }
    }
}
