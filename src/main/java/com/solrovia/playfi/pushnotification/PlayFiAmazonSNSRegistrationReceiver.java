/*
 * Handles a broadcast by making sure the application singleton is initialised and then, when push
 * notifications are enabled, starting push registration with true as its flag.
 */
package com.solrovia.playfi.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solrovia.playfi.ApplicationSingleton;

public class PlayFiAmazonSNSRegistrationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize the application instance if it is not yet set up.
        final ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
        if(applicationSingleton.getContext() == null) {
            applicationSingleton.init(context.getApplicationContext());
        }

        // we need to refresh the registration token.
        final boolean pushNotificationEnabled = applicationSingleton.getBooleanPref("com.solrovia.playfi.preference.push_notification_preference",
                true);
        // The preference defaults to true here, so registration starts unless the user has turned
        // push notifications off.
        if (pushNotificationEnabled) {
            PushNotificationManager.startRegisterService(context, true);
        }
    }
}
