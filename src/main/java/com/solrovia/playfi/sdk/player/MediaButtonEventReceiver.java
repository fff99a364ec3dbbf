/*
 * Keeps only key-down presses of the media keys it knows and sends one broadcast for each.
 */
package com.solrovia.playfi.sdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media button presses routed to the player's media session and hands them on as the
 * broadcasts the player's notification buttons send.
 */
public class MediaButtonEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down passes, so a press and its release send one broadcast, not two; an intent
        // without a key event is ignored.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String button;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                button = "NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                button = "PREVIOUS";
                break;
            // Play, pause, play/pause and the headset hook all map to the same toggle broadcast.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                button = "PLAYPAUSE";
                break;
            // Any other key sends nothing.
            default:
                return;
        }
        // The action is the package name followed directly by the fixed text and the button word,
        // so the next key ends in PLAYFI_NOTIFICATION_NEXT_BUTTON.
        context.sendBroadcast(new Intent(context.getPackageName() + "solrovia.intent.action.PLAYFI_NOTIFICATION_" + button + "_BUTTON"));
    }
}
