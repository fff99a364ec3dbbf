/*
 * Launches the app with Kitchen, opens the Alexa screen by broadcasting its settings action, and
 * sets Alexa up on the speaker from a list row. The test then checks that the speaker holds a
 * sign-in, signs out through the confirmation dialog, and checks that the sign-in is gone.
 */
package com.solrovia.playfi.alexa.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.PlayFiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Alexa on a speaker, as the update and setup screens open it from the main menu. */
public class AlexaScreenTest extends ScreenTest {

    @Test
    public void alexaIsSetUpOnASpeakerThroughTheAmazonSignIn() throws Exception {
        launch();
        LocalBroadcastManager.getInstance(app.current()).sendBroadcast(new Intent("com.solrovia.playfi.settings.amazon_alexa"));
        awaitScreen(AlexaActivity.class, "Kitchen");
        // Positions are zero-based, so this picks the list's second row once Kitchen shows.
        app.row("list", 1);
        awaitScreen(AlexaActivity.class, "Things to try", "action_sign_out");
        // Only the latest toast is read, so any toast shown after setup would fail this check.
        assertEquals("Setup complete", ShadowToast.getTextOfLatestToast());
        // the speaker now holds its sign-in: it offers no new one
        assertTrue(PlayFiController.getInstance().isAmazonAlexaRegistered(PlayFiController.getInstance().getDevices().get(0)));

        app.tap("action_sign_out");
        awaitShows("Are you sure you want to sign out of Alexa?");
        app.tap("OK");
        // Polls the toast rather than the speaker; settling on each pass lets the main looper
        // deliver the sign-out's answer.
        await("the speaker signed out", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Alexa sign out successful".equals(ShadowToast.getTextOfLatestToast());
        });
        assertFalse(PlayFiController.getInstance().isAmazonAlexaRegistered(PlayFiController.getInstance().getDevices().get(0)));
    }
}
