package com.solrovia.playfi.pandora.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.config.ControllerManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Pandora's jobs from its tile on Kitchen's connected zone (a tall screen: every list row shows). */
@Config(qualifiers = "w360dp-h1400dp")
public class PandoraScreenTest extends ScreenTest {

    @After
    public void newProcess() throws Exception {
        // signed out as the app's log out does, and as a new process would: the next launch is the app's first run again
        ControllerManager.getInstance().stop();
        ApplicationSingleton.getInstance().cleanup();
    }

    /** Opens Pandora from Kitchen's tile (the phone-state permission granted, as the user does when asked). */
    private void open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        openService("Pandora", PandoraActivity.class);
    }

    private void logIn(String password) throws Exception {
        open();
        awaitShows("username_edittext");
        app.type("username_edittext", "p@example.com");
        app.type("password_edittext", password);
        app.tap("button1");
    }

    /** Picks the list row that shows this text. */
    private void pick(String text) {
        View view = app.find(text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void logInListsMyStations() throws Exception {
        logIn("pw");
        awaitShows("Miles Avenue Radio");
        assertTrue(shows("Coastline Radio") && shows("Shared Favourites"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("nope");
        awaitShows("status_text");
        app.settle(2000);
        assertTrue(shows("username_edittext") && !shows("Miles Avenue Radio"));
        assertTrue(((TextView) app.find("status_text")).getText().toString().startsWith("Login failed"));
    }

    @Test
    public void playAStation() throws Exception {
        logIn("pw");
        awaitShows("Coastline Radio");
        pick("Coastline Radio");
        await("Kitchen playing Coastline Radio", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Coastline Radio".equals(kitchen.getMetadata().get("station"));
        });
        assertEquals("Coastline", kitchen.getMetadata().get("artist"));
        assertEquals("Low Tide", kitchen.getMetadata().get("title"));
        assertTrue(shows("now_playing_controls_holder"));
        awaitShows("Low Tide");
        assertEquals("Coastline", ((TextView) app.find("trackArtistText")).getText().toString());
    }

    @Test
    public void resetPasswordSendsTheEmail() throws Exception {
        open();
        awaitShows("forgot_password_textview");
        app.tap("forgot_password_textview");
        awaitShows("Reset password");
        app.type("username_edittext", "p@example.com");
        app.tap("Reset password");
        await("the e-mail sent", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Email sent".equals(ShadowToast.getTextOfLatestToast()) && shows("password_edittext");
        });
    }

    @Test
    public void activateANewAccountShowsCodeAndUrl() throws Exception {
        open();
        awaitShows("button2");
        app.tap("button2");
        awaitShows("uniqueIDTextView");
        await("the activation code", TIMEOUT_MS, () -> {
            app.settle(100);
            return ((TextView) app.find("uniqueIDTextView")).getText().toString().startsWith("ACT-");
        });
        assertTrue(((TextView) app.find("createAccountMessageTextView")).getText().toString().contains("/pandora/activate"));
    }
}
