package com.solrovia.playfi.pushnotification;

import android.app.IntentService;
import android.content.Intent;

import com.solrovia.playfi.ApplicationSingleton;

/**
 * Subclass of {@link IntentService} that is responsible for unregistering from
 * supported push platforms.
 *
 * @see PushNotificationManager
 */
public class PushNotificationUnregisterService extends IntentService {

    private PushNotificationManager registrationManager;

    public PushNotificationUnregisterService() {
        super("PushNotificationUnregisterService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registrationManager = PushNotificationManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The default is true, so a missing preference never unregisters; only an explicit false
        // does.
        final boolean preference = ApplicationSingleton.getInstance().getBooleanPref("com.solrovia.playfi.preference.push_notification_preference", true);
        if (!preference) {
            // we want to unregister the app with any/all push notification services.
            final String token = intent.getStringExtra("com.solrovia.playfi.pushnotification.token_string_extra");
            final boolean success = registrationManager.unregister(token);
            // A failed unregister is retried later with the same token.
            if (!success) {
                registrationManager.scheduleUnregister(token);
            }
        }
    }
}
