/*
 * Has no visible screen: on creation it marks the player singleton's state as pending and finishes
 * at once.
 */
package com.solrovia.playfi.sdk.player;

import android.app.Activity;
import android.os.Bundle;

public class DummyNotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerSingleton.getInstance().markStatePending();
        finish();
    }
}
