/*
 * Receives Amazon Device Messaging callbacks as a service. The start intent sets whether
 * registration is forced. Registration and unregistration go to the shared
 * PushNotificationManager, and a retry is scheduled when it reports failure. Each incoming
 * message's extras go to ProtocolDispatcher. onCreate must run before the registration callbacks,
 * since they use the manager it fetches.
 */
package com.solrovia.playfi.pushnotification.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pushnotification.PushNotificationManager;
import com.solrovia.playfi.pushnotification.handler.protocol.ProtocolDispatcher;

public class PlayFiAmazonMessageHandlerService extends ADMMessageHandlerBase {
    private PushNotificationManager pushManager;

    /**
     * Set from each non-null start intent and kept until the next one. It is false until then, so
     * a callback with no earlier flag is not forced.
     */
    private boolean forceRegistration;

    public PlayFiAmazonMessageHandlerService() {
        super(PlayFiAmazonMessageHandlerService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pushManager = PushNotificationManager.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The flag defaults to false when the extra is absent; a null intent leaves the
            // previous value in place.
            forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onRegistered(String registrationId) {
        AppLog.info("PlayFiAmazonMessageHandler", "Registration Id received");
        // A false result from register means registration did not go through, so a later attempt
        // is scheduled with the same force flag.
        if (!pushManager.register(registrationId, PushNotificationManager.PushPlatform.ADM, forceRegistration)) {
            pushManager.scheduleRegistration(forceRegistration);
        }
    }

    protected void onUnregistered(String registrationId) {
        // Same retry pattern as registration: a failed unregister is rescheduled for this same id.
        if (!pushManager.unregister(registrationId)) {
            pushManager.scheduleUnregister(registrationId);
        }
    }

    protected void onRegistrationError(String error) {
        AppLog.info("PlayFiAmazonMessageHandler", "ADM Registration Failed [" + error + "]");
    }

    protected void onMessage(Intent intent) {
        ProtocolDispatcher.dispatch(this, intent.getExtras());
    }
}
