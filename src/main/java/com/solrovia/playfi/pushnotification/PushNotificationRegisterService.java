/*
 * Chooses a push platform and starts registration on the IntentService worker thread, but only
 * when the push notification preference is on, read with false as its default. Google Play
 * services availability decides the path. When available, registration is delegated to the GCM
 * registration service; for the listed recoverable errors a retry is scheduled through
 * PushNotificationManager. For any other result it falls back to ADM if the device supports it.
 * The force flag from the incoming intent is passed along to whichever path runs.
 */
package com.solrovia.playfi.pushnotification;

import android.app.IntentService;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.pushnotification.adm.PlayFiAmazonMessageHandlerService;
import com.solrovia.playfi.pushnotification.gcm.PlayFiRegistrationIntentService;

/**
 * Subclass of {@link IntentService} that is responsible for registering with
 * supported push platforms (GCM or {@link PushNotificationManager.PushPlatform#ADM}).
 *
 * @see PushNotificationManager
 */
public class PushNotificationRegisterService extends IntentService {

    /**
     * Taken in onCreate, which runs before any onHandleIntent call.
     */
    private PushNotificationManager registrationManager;

    public PushNotificationRegisterService() {
        super("PushNotificationRegisterService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registrationManager = PushNotificationManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final boolean preference = ApplicationSingleton.getInstance().getBooleanPref("com.solrovia.playfi.preference.push_notification_preference", false);
        if (preference) {
            final boolean forceRegistration;
            // IntentService may pass a null intent, in which case the force flag defaults to
            // false.
            if (intent != null) {
                forceRegistration = intent.getBooleanExtra("force_registration_intent_extra", false);
            } else {
                forceRegistration = false;
            }

            // Try to register with GCM first, if it's available.
            boolean tryAdm = true;
            boolean tryAgain = false;
            boolean tryGcm = false;
            // Results not listed, such as SERVICE_MISSING, keep the defaults, so only then is ADM
            // tried.
            switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)) {
                case ConnectionResult.SUCCESS:
                    // Yes! We can use GCM
                    tryGcm = true;
                    tryAdm = false;
                    tryAgain = false;
                    break;
                // These results may clear up later, for example after an update, so neither
                // platform is tried now and a retry is scheduled instead.
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.SERVICE_UPDATING:
                    tryGcm = false;
                    tryAdm = false;
                    tryAgain = true;
                    break;
            }

            if (tryGcm) {
                final Intent registrationIntent = new Intent(this, PlayFiRegistrationIntentService.class);
                registrationIntent.putExtra("force_registration_intent_extra", forceRegistration);
                startService(registrationIntent);
            } else if (tryAdm) {
                // If ADM is not available either, nothing is registered and no retry is scheduled.
                if (ApplicationSingleton.isAmazonDeviceMessagingAvailable()) {
                    // Start the ADM message handler service.
                    final Intent amazonMessageHandler = new Intent(this, PlayFiAmazonMessageHandlerService.class);
                    amazonMessageHandler.putExtra("force_registration_intent_extra", forceRegistration);
                    // The ADM handler service is started before the registration id is read,
                    // carrying the same force flag.
                    startService(amazonMessageHandler);
                    ADM adm = new ADM(this);
                    String registrationId = adm.getRegistrationId();
                    AppLog.i(
                            "PushNotificationRegisterService",
                            "Registration Id [" + (registrationId != null ? "present" : "null") + "]");
                    // A null id means the device has no ADM registration yet, so registration is
                    // requested from ADM. Otherwise the existing id is registered with
                    // PushNotificationManager.
                    if (registrationId == null) {
                        adm.startRegister();
                    } else {
                        final boolean registerSuccess = registrationManager.register(registrationId, PushNotificationManager.PushPlatform.ADM, forceRegistration);
                        if (!registerSuccess) {
                            // A failed registration falls through to the scheduled retry below.
                            tryAgain = true;
                        }
                    }
                }
            }

            if (tryAgain) {
                // Schedules a later attempt with the same force flag, both for the recoverable
                // Play services errors and for a failed ADM registration.
                registrationManager.scheduleRegistration(forceRegistration);
            }

        }
    }
}
