package com.solrovia.playfi.pushnotification.handler.protocol;

import android.content.Context;
import android.os.Bundle;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.DefaultValueMap;

import java.util.Map;

/**
 * Dispatches a Bundle to the correct Handler code based on protocol version.
 */
public class ProtocolDispatcher {

    private static final Map<String, BundleHandler> HANDLERS;

    static {
        BundleHandler plain = new PlainMessageHandler();
        // plain is the map's default value; only "1.1" and "1.2" get their own handlers.
        HANDLERS = new DefaultValueMap<>(plain);
        HANDLERS.put("1.1", new ActionMessageHandler());
        HANDLERS.put("1.2", new WebViewMessageHandler());
    }

    /**
     * Dispatch a given Bundle to the correct handler code based on protocol version.
     * @param context the ApplicationContext to execute in
     * @param bundle the notification bundle.
     */
    public static void dispatch(Context context, Bundle bundle) {
        // A missing version becomes "", which is never registered as a key.
        String version = bundle.getString("protocol_version", "");
        // Any handler exception, such as a NumberFormatException from a bad app_version, is logged
        // here and never leaves dispatch.
        try {
            BundleHandler h = HANDLERS.get(version);
            h.handle(context, bundle);
        } catch (Exception ex) {
            // failures are only logged
            AppLog.logException(ex);
        }

    }
}
