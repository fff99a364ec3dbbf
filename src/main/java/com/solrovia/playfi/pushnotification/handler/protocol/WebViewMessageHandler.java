/*
 * Opens a page from a push notification. accepts only takes "launch_internal_webview" bundles that
 * carry both url and description, and process puts those two values into an Intent that starts
 * CustomTabService.
 */
package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.pushnotification.handler.CustomTabService;

/**
 * Processes bundles that open a webview from a notification.
 */
class WebViewMessageHandler extends AbstractMessageHandler {

    @Override
    boolean accepts(Bundle bundle) {
        final String action = bundle.getString("action");
        if (action == null) {
            return false;
        }
        switch (action) {
            case "launch_internal_webview":
                // Any other action, including the "launch_external_browser" that
                // ActionMessageHandler handles, is rejected here.
                return bundle.containsKey("url") && bundle.containsKey("description");
            default:
                return false;
        }
    }

    @Override
    void process(Context context, Bundle bundle) {
        String action = bundle.getString("action");
        // This guard matters only when process is called directly, since handle has already run
        // accepts.
        if (action == null) {
            return;
        }

        switch (action) {
            case "launch_internal_webview": {
                String url = bundle.getString("url");
                String message = bundle.getString("description");

                // The service does the actual page opening, so this handler returns as soon as
                // startService is called.
                Intent key = new Intent(context, CustomTabService.class);
                key.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Url", url);
                key.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Desc", message);
                context.startService(key);
                break;
            }
            default:
                break;
        }
    }
}
