/*
 * Obtains a GCM token on the IntentService worker thread and registers it with
 * PushNotificationManager. When no token is obtained or registration reports failure, it schedules
 * a retry with the same force flag.
 */
package com.solrovia.playfi.pushnotification.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pushnotification.PushNotificationManager;
import com.polk.playfi.R;

import java.io.IOException;

public class PlayFiRegistrationIntentService extends IntentService {

    public PlayFiRegistrationIntentService() {
        super("PlayFiRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false if getToken throws, so an IOException falls through to the scheduled retry
        // below.
        boolean registered = false;
        PushNotificationManager pushManager = PushNotificationManager.getInstance(getApplicationContext());

        boolean forceRegistration = false;
        if (intent != null) {
            forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
        }

        // Retrieve the InstanceId
        InstanceID instanceId = InstanceID.getInstance(this);
        try {
            // The sender id comes from the gcm_defaultSenderId string resource and the scope is
            // "GCM". The call can block, which is why it runs in onHandleIntent.
            String token = instanceId.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            AppLog.debug("PlayFiRegistrationIntentService", "Registration Token received");

            registered = pushManager.register(token, PushNotificationManager.PushPlatform.GCM, forceRegistration);
        } catch (IOException e) {/*noop - let it retry*/}

        if (!registered) {
            pushManager.scheduleRegistration(forceRegistration);
        }
    }

}
