package com.solrovia.playfi.beatsmusic.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.MainMenuActivity;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInBeatsApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Beats has no tile: its screens open when the zone plays Beats media and the user taps the
 * zone's album art on the main menu (ApplicationSingleton.launchNowPlaying).
 */
@Config(qualifiers = "w411dp-h2000dp-normal")
public class BeatsScreenTest extends ScreenTest {

    /** Ends what a test started: the sign-in and the playing it left on the zone. */
    @After
    public void signOut() {
        BeatsMusicManager.getInstance().logout();
        StandInBeatsApi.setSubscribed(false);
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

    /** Kitchen's zone plays Beats' "Open Road", and the user opens Beats from the zone card. */
    private void openFromTheZone() throws Exception {
        launch();
        connectKitchen();
        BeatsMusicManager beats = BeatsMusicManager.getInstance();
        beats.init(RuntimeEnvironment.getApplication());
        StandInBeatsApi.setSubscribed(true);
        beats.setCredentials("tester@example.com", "secret1");
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, beats.playTrack("bt1", "Open Road", "June Harbor", ZoneLayout.ZONE_0));
        await("the track on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Open Road".equals(kitchen.getMetadata().get("title"));
        });
        await("Beats", TIMEOUT_MS, () -> {
            if (app.current() instanceof MainMenuActivity) {
                app.tap("album_art");
            }
            app.settle(1000);
            return app.current() instanceof BeatsMusicActivity;
        });
    }

    @Test
    public void playATrack() throws Exception {
        openFromTheZone();
        awaitShows("trackTitleText");
        assertEquals("Open Road", ((TextView) app.find("trackTitleText")).getText().toString());
        assertEquals("June Harbor", ((TextView) app.find("trackArtistText")).getText().toString());
        assertEquals("BEATS_MEDIA", String.valueOf(PlayerManager.getInstance().getMediaType(ZoneLayout.ZONE_0)));
    }
}
