/*
 * Started by tapping the web view notification. It passes the URL extra to
 * CustomTabLauncher.launchCustomTab, which also stops CustomTabService, and finishes in onCreate
 * so nothing of it stays on screen.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens the custom tab for the notification's URL and finishes right away.
 */
public class PushNotificationWebViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String messageAction = intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Action");
        // Only "launch_internal_webview" is acted on; any other action just reaches finish.
        switch(messageAction) {
            case "launch_internal_webview":
                CustomTabLauncher.launchCustomTab(this, intent.getStringExtra("com.solrovia.playfi.pushnotification.messagehandler.Url"));
                break;
        }

        finish();
    }
}
