package com.solrovia.playfi.setup;

import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Test;

/**
 * The app's start as Android starts it (the manifest's application and launcher activity): with
 * two stand-in speakers on the network, the splash screen leads to the main menu, which shows both
 * speakers.
 */
public class SplashScreenActivityTest extends ScreenTest {

    private StandInSpeaker office;

    @After
    public void closeOffice() {
        if (office != null) {
            office.close();
        }
    }

    @Test
    public void theLauncherReachesTheMainMenuWithBothSpeakers() throws Exception {
        office = StandInSpeaker.start("127.0.21.3", "Office", 20);
        launch();
        awaitScreen(MainMenuActivity.class, "Kitchen", "Office");
    }
}
