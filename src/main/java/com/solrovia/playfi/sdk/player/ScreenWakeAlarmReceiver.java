/*
 * Forwards each broadcast it receives, whatever its action, to the player singleton's wake-lock
 * pulse with the receiving context.
 */
package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenWakeAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlayerSingleton.getInstance().pulseWakeLock(context);
    }
}
