package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.os.Bundle;

/**
 * Interface implemented by classes that handle message objects.
 */
interface BundleHandler {

    /**
     * Handle a given Bundle.
     * @param context the ApplicationContext to run in
     * @param bundle the notification bundle
     */
    void handle(Context context, Bundle bundle);
}
