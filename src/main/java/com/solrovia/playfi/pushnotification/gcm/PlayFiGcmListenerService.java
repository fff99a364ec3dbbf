/*
 * Receives GCM messages and passes each message's extras to ProtocolDispatcher, the same path the
 * ADM handler uses; the sender argument is ignored.
 */
package com.solrovia.playfi.pushnotification.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.solrovia.playfi.pushnotification.handler.protocol.ProtocolDispatcher;

public class PlayFiGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        ProtocolDispatcher.dispatch(this, extras);
    }
}
