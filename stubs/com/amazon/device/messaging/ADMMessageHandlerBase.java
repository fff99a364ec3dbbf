/*
 * Stand-in for Amazon Device Messaging (not served here): the app's message handler service.
 * A start whose intent carries "registration_id" reports a registration, "unregistered" an
 * unregistration, "error" a failed registration; a start with action RECEIVE is a message.
 * Each runs on a worker thread. The handler class is remembered on creation so that ADM can
 * deliver its registration to it.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    static volatile Class<? extends ADMMessageHandlerBase> handlerClass;

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerClass = getClass();
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("registration_id")) {
            onRegistered(intent.getStringExtra("registration_id"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(intent.getStringExtra("unregistered"));
        } else if (intent.hasExtra("error")) {
            onRegistrationError(intent.getStringExtra("error"));
        } else if (RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }
}
