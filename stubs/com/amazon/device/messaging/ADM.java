/*
 * Stand-in for Amazon Device Messaging (not served here): the device's registration. The id is
 * kept in the app's preferences; startRegister makes one and delivers it to the app's handler
 * service (see ADMMessageHandlerBase).
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final Context context;
    private final SharedPreferences preferences;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("standin.adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return preferences.getString("registration_id", null);
    }

    public void startRegister() {
        String id = "amzn1.adm-registration.v3." + UUID.randomUUID();
        preferences.edit().putString("registration_id", id).apply();
        Class<? extends ADMMessageHandlerBase> handler = ADMMessageHandlerBase.handlerClass;
        if (handler != null) {
            context.startService(new Intent(context, handler).putExtra("registration_id", id));
        }
    }
}
