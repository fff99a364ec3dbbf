package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.os.Bundle;

/**
 * Common super class for bundle handlers.
 */
abstract class AbstractMessageHandler implements BundleHandler {

    /**
     * Final so every subclass goes through accepts first. A bundle it rejects is dropped without
     * notice, and process can rely on the keys that accepts checked.
     */
    @Override
    public final void handle(Context context, Bundle bundle) {
        if (accepts(bundle)) {
            process(context, bundle);
        }
    }

    /**
     * Checks if the handler applies to a given bundle.
     * @param bundle the bundle to check
     * @return true if this object handles this type of bundle, false otherwise
     */
    abstract boolean accepts(Bundle bundle);

    /**
     * Process this notification.
     * @param context ApplicationContext to process in
     * @param bundle Bundle with message data that needs to be processed
     */
    abstract void process(Context context, Bundle bundle);
}
