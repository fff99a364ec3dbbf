package com.solrovia.playfi.sdk.player;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Service related module's context should derive from {@link ServiceLoginNotifier ServiceLoginNotifier} which will be used to broadcast
 * events to the application on successful login.
 */
@Deprecated
public abstract class ServiceLoginNotifier {
    /**
     * The context must be usable by LocalBroadcastManager.getInstance when a broadcast is sent.
     */
    protected abstract Context getContext();

    /**
     * Sends a local broadcast indicating that the {@link PlayerTypes.MusicService service}
     * passed into this function has logged in a user.
     *
     * @param loggedInService PlayerTypes.MusicService of the service where an user just logged in
     */
    protected final void sendLoggedInBroadcast(PlayerTypes.MusicService loggedInService) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrovia.playfi.pushnotification.user_logged_in_intent_action");
        broadcastIntent.putExtra("com.solrovia.playfi.pushnotification.service_name_intent_extra", loggedInService);
        // The broadcast is local, so only receivers registered in this app see it. Their filter
        // action and extra key must match these strings exactly.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
    }
}
