package com.solrovia.playfi.alexa.ui;

import static org.junit.Assert.assertEquals;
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
        app.row("list", 1);
        awaitScreen(AlexaActivity.class, "Alexa things to try", "Done");
        assertEquals("Setup complete", ShadowToast.getTextOfLatestToast());
        // the speaker now holds its sign-in: it offers no new one
        assertTrue(PlayFiController.getInstance().isAmazonAlexaRegistered(PlayFiController.getInstance().getDevices().get(0)));
    }
}
