package com.solrovia.playfi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Test;

/**
 * The app's start as Android starts it (the manifest's application and launcher activity): the
 * launcher intent opens the main menu, which shows both stand-in speakers on the network.
 */
public class MainMenuActivityTest extends ScreenTest {

    private StandInSpeaker office;

    @After
    public void closeOffice() {
        if (office != null) {
            office.close();
        }
    }

    @Test
    public void theLauncherOpensTheMainMenuWithBothSpeakers() throws Exception {
        office = StandInSpeaker.start("127.0.21.3", "Office", 20);
        launch();
        awaitScreen(MainMenuActivity.class, "Kitchen", "Office");
        assertTrue(app.current().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
