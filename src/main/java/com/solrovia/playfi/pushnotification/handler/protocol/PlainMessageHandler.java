package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.os.Bundle;

import com.solrovia.playfi.pushnotification.handler.NotificationHelper;

/**
 * Processes bundles with a basic 'message' field. This is the 'default' bundle processor called when the protocol
 * version does not match any known version.
 */
class PlainMessageHandler extends AbstractMessageHandler {

    @Override
    boolean accepts(Bundle bundle) {
        // Only checks that the key exists; its value may still be null or not a String.
        return bundle.containsKey("message");
    }

    @Override
    void process(Context context, Bundle bundle) {
        String message = bundle.getString("message", null);
        // getString gives null for a null or non-String value, so no notification is shown in that
        // case.
        if (message != null) {
            NotificationHelper.showMainMenuNotification(context, message);
        }
    }
}
