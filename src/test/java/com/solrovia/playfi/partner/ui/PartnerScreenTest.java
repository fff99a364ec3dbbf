package com.solrovia.playfi.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;

import org.junit.Test;

/** The partner hand-off screen (TIDAL, partner 60001), started from the main menu. */
public class PartnerScreenTest extends ScreenTest {

    private void openPartner() throws Exception {
        Activity menu = app.current();
        menu.startActivity(new Intent(menu, PartnerActivity.class).putExtra("com.solrovia.playfi.partner.partner_id", 60001));
    }

    @Test
    public void thePartnerScreenHandsOffToThePartnersAppAndCanBeSkippedNextTime() throws Exception {
        launch();
        openPartner();
        awaitScreen(PartnerActivity.class, "Tidal plays in its own app: choose your speakers there.", "Open Tidal");
        app.tap("Don't show this message again for Tidal");
        app.tap("Open Tidal");
        awaitScreen(MainMenuActivity.class, "Kitchen");
        assertEquals("market://details?id=com.aspiro.tidal", app.otherApps.get(0).getDataString());

        openPartner();
        app.settle(500);
        // the message hidden: straight on to the partner's app (its store page), the main menu left showing
        assertEquals(2, app.otherApps.size());
        assertEquals("market://details?id=com.aspiro.tidal", app.otherApps.get(1).getDataString());
        assertTrue(app.current() instanceof MainMenuActivity);
    }
}
