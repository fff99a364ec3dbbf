package com.solrovia.playfi.setup;

import static com.solrovia.playfi.TestSupport.await;

import com.solrovia.playfi.AppStart;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as Android starts it (the manifest's application and launcher activity): with
 * two stand-in speakers on the network, the splash screen leads to the main menu, which shows both
 * speakers.
 */
/* Native graphics as the start draws the app: a sandbox of its own, apart from the SDK tests. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private static final long TIMEOUT_MS = 20000;

    private StandInSpeaker kitchen;
    private StandInSpeaker office;
    private final AppStart app = new AppStart();

    @After
    public void tearDown() {
        try {
            app.close();
        } finally {
            PlayFiController.getInstance().stopSearchingForDevices();
            PlayFiController.getInstance().resetPlayFi();
            kitchen.close();
            office.close();
            System.clearProperty("playfi.broadcast.address");
        }
    }

    @Test
    public void theLauncherReachesTheMainMenuWithBothSpeakers() throws Exception {
        System.setProperty("playfi.broadcast.address", StandInSpeaker.LOOPBACK_BROADCAST);
        kitchen = StandInSpeaker.start("127.0.21.2", "Kitchen", 40);
        office = StandInSpeaker.start("127.0.21.3", "Office", 20);
        app.launch();
        await("the main menu with both speakers", TIMEOUT_MS, () -> {
            app.settle(100);
            return app.current() instanceof MainMenuActivity && shows(app, "Kitchen") && shows(app, "Office");
        });
    }

    private static boolean shows(AppStart app, String text) {
        try {
            return app.find(text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
