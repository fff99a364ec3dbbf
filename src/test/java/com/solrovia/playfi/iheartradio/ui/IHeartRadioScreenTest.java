package com.solrovia.playfi.iheartradio.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.solrovia.playfi.ScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class IHeartRadioScreenTest extends ScreenTest {

    /** The user has allowed location and phone state, and the phone knows where it is (Seattle). */
    @Before
    public void allowLocation() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
    }

    /** Picks row n of the list once it has loaded, and waits for the next screen to show the text. */
    private void pick(int row, String next) throws Exception {
        app.settle(1500);
        app.row("list", row);
        awaitShows(next);
    }

    /** Opens iHeartRadio and logs in with the stand-in account's e-mail and password. */
    private void logIn() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "ih@example.com");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("IHeartRadio for you");
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        openService("iHeartRadio", IHeartRadioActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "ih@example.com");
        assertFalse(app.find("button1").isEnabled());
        app.type("password_edittext", "wrong");
        app.tap("button1");
        awaitShows("IHeartRadio incorrect credentials");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("IHeartRadio for you");
        assertTrue(shows("IHeartRadio live radio"));
    }

    @Test
    public void playALiveStationByGenre() throws Exception {
        logIn();
        pick(4, "IHeartRadio music and entertainment");
        pick(3, "Rock");
        pick(1, "Harbor Rock 101.5");
        pick(1, "trackTitleText");
        awaitOnKitchen("Harbor Rock 101.5", "Iheartradio_Live_Radio");
        assertEquals("Harbor Rock 101.5", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    /** Waits until Kitchen has been sent this title from this source. */
    private void awaitOnKitchen(String title, String source) throws Exception {
        await(title + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return title.equals(kitchen.getMetadata().get("title")) && source.equals(kitchen.getMetadata().get("source"));
        });
    }
}
