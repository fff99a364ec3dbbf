/*
 * Handles bundles whose "action" is "launch_external_browser" or "prompt_app_update". accepts
 * checks that each action's required keys are present, and the inherited handle runs process only
 * after that check passes; process then passes the values to NotificationHelper.
 */
package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.os.Bundle;

import com.solrovia.playfi.pushnotification.handler.NotificationHelper;

/**
 * Processes bundles with an action value.
 */
class ActionMessageHandler extends AbstractMessageHandler {

    @Override
    boolean accepts(Bundle bundle) {
        final String action = bundle.getString("action");
        if (action == null) {
            return false;
        }
        switch (action) {
            case "launch_external_browser":
                // Only checks that the keys exist, so a key present with a null value still
                // passes.
                return bundle.containsKey("url") && bundle.containsKey("description");
            case "prompt_app_update":
                return bundle.containsKey("description") && bundle.containsKey("app_version");
            default:
                return false;
        }
    }

    @Override
    void process(Context context, Bundle bundle) {
        String action = bundle.getString("action");
        if (action == null) {
            return;
        }

        switch (action) {
            case "launch_external_browser": {
                String url = bundle.getString("url");
                String message = bundle.getString("description");
                NotificationHelper.dispatchNotificationAction(action, message, context, url);
                break;
            }

            case "prompt_app_update": {
                String message = bundle.getString("description");
                String remote = bundle.getString("app_version");
                bundle.getString("app_feature");
                // version code of the installed app
                int local = 3003223;
                // A non-numeric app_version throws NumberFormatException here; ProtocolDispatcher
                // catches and logs it. For example, "3003224" is above 3003223, so a notification
                // is shown, while "3003223" or anything lower shows nothing.
                int remoteVersion = Integer.parseInt(remote);
                if (local < remoteVersion) {
                    NotificationHelper.dispatchNotificationAction(action, message, context);
                }
                break;
            }
            default:
                break;
        }
    }
}
