package com.solrovia.playfi.siriusxm;

import static com.solrovia.playfi.TestSupport.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.polk.playfi.R;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.stubs.StandInSiriusXmApi;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// a tall phone: the generic list screens stack their header views above the list
@Config(qualifiers = "w411dp-h2000dp-normal")
public class SiriusXmScreenTest extends ScreenTest {

    /** Picks row n of the list once it has loaded, and waits for the next screen to show the text. */
    private void pick(int row, String next) throws Exception {
        // The settle gives the list time to load, so that row n exists before it is tapped.
        app.settle(1500);
        app.row("list", row);
        awaitShows(next);
    }

    /** Opens SiriusXM and logs in with the stand-in account, given a subscription. */
    private void logIn() throws Exception {
        // The subscription must be set before the sign-in tap, or the sign-in is refused as in
        // logInAndTheSignUpPage.
        StandInSiriusXmApi.setSubscribed(true);
        openService("SiriusXM", SiriusXmActivity.class);
        awaitShows("username_edittext");
        app.type("username_edittext", "sxm");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("Shows and on demand");
    }

    /**
     * Walks the whole sign-in screen: button2 opens the sign-up page, a wrong password is
     * rejected, an account without a subscription is refused, and the same credentials pass once
     * the subscription is set.
     */
    @Test
    public void logInAndTheSignUpPage() throws Exception {
        openService("SiriusXM", SiriusXmActivity.class);
        awaitShows("username_edittext");
        assertTrue(shows("Listen now"));
        app.tap("button2");
        awaitShows("signUp_call_button");
        assertTrue(shows("SiriusXM sign up"));
        app.back();
        awaitShows("username_edittext");
        app.type("username_edittext", "sxm");
        // With only the username typed, the sign-in button stays disabled.
        assertFalse(app.find("button1").isEnabled());
        app.type("password_edittext", "wrong");
        app.tap("button1");
        awaitShows("Password is not valid");
        app.type("password_edittext", "pw");
        // an account without a subscription is refused at sign-in
        app.tap("button1");
        awaitShows("This account has no streaming subscription. SiriusXM can't be played with this account.");
        // The subscription flag is changed mid-test, so the next tap with the same credentials
        // reaches the shows and on-demand screen.
        StandInSiriusXmApi.setSubscribed(true);
        app.tap("button1");
        awaitShows("Shows and on demand");
        assertTrue(shows("Channels"));
    }

    /** The password shows as dots with Show password unticked, and in clear once it is ticked. */
    @Test
    public void showPassword() throws Exception {
        openService("SiriusXM", SiriusXmActivity.class);
        awaitShows("username_edittext");
        app.type("password_edittext", "pw");
        EditText password = (EditText) app.find("password_edittext");
        assertFalse(((CheckBox) app.find("sign_in_password_checkbox")).isChecked());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        app.tap("sign_in_password_checkbox");
        assertNull(password.getTransformationMethod());
    }

    /** The keyboard's Next in the password field leaves the sign-in screen as it was. */
    @Test
    public void keyboardNextInThePasswordField() throws Exception {
        openService("SiriusXM", SiriusXmActivity.class);
        awaitShows("username_edittext");
        app.type("password_edittext", "pw");
        ((EditText) app.find("password_edittext")).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // One frame lets the editor action run before the screen is checked.
        frame();
        assertTrue(shows("username_edittext"));
    }

    /**
     * In this list path, row 1 is Pop, row 2 is SiriusXM Hits 1, and row 1 of the channel's own
     * screen starts playback.
     */
    @Test
    public void playALiveChannelFromACategory() throws Exception {
        logIn();
        pick(1, "Pop");
        pick(2, "SiriusXM Hits 1");
        app.settle(1500);
        app.row("list", 1);
        // Polls with short settles until the kitchen speaker announces both the station and the
        // radio source.
        await("Hits 1 on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "SiriusXM Hits 1".equals(kitchen.getMetadata().get("station"))
                    && "Siriusxm_Radio".equals(kitchen.getMetadata().get("source"));
        });
        // The now-playing title must match the station announced to the speaker.
        assertEquals("SiriusXM Hits 1", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    /**
     * Settings is row 4 of the first list, and row 1 of the settings list is the log out that asks
     * for confirmation.
     */
    @Test
    public void settingsShowTheModeAndLogOut() throws Exception {
        logIn();
        pick(4, "Logout");
        assertTrue(shows("Bypass and failover mode is OFF"));
        app.row("list", 1);
        // The confirmation's Confirm label sits on the negative button, so BUTTON_NEGATIVE is the
        // one tapped.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE, "Confirm");
        awaitShows("username_edittext");
        assertTrue(shows("SiriusXM sign in"));
    }

    /**
     * Row 3 of the first list holds the favourites: Hits 1 is listed under a CHANNELS header, and
     * BPM is not.
     */
    @Test
    public void playAFavouriteChannel() throws Exception {
        logIn();
        pick(3, "SiriusXM Hits 1");
        assertTrue(shows("CHANNELS"));
        assertFalse(shows("BPM"));
        pick(1, "trackTitleText");
        await("Hits 1 on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "SiriusXM Hits 1".equals(kitchen.getMetadata().get("station"))
                    && "Siriusxm_Radio".equals(kitchen.getMetadata().get("source"));
        });
    }

    /**
     * Ticking the sign-in screen's check box before signing in turns bypass and failover mode on,
     * and settings then reports ON.
     */
    @Test
    public void settingsStreamModeIsChosenAtLogIn() throws Exception {
        openService("SiriusXM", SiriusXmActivity.class);
        awaitShows("username_edittext");
        ((CheckBox) app.find("checkbox")).setChecked(true);
        StandInSiriusXmApi.setSubscribed(true);
        app.type("username_edittext", "sxm");
        app.type("password_edittext", "pw");
        app.tap("button1");
        awaitShows("Shows and on demand");
        pick(4, "Logout");
        assertTrue(shows("Bypass and failover mode is ON"));
        // Row 2 refuses to change the mode while signed in and shows a toast instead.
        app.row("list", 2);
        assertEquals("Log out to change the mode", ShadowToast.getTextOfLatestToast());
        // The stream quality is set back to CONFIG_PROD on the singleton, which keeps its value
        // after this test.
        SiriusXmService.getInstance().setStreamQuality(ApiConstants.HeaderKey.CONFIG_PROD);
    }

    /**
     * Adds BPM to the favourites through its row menu in the Pop category, then removes it from
     * the favourites list.
     */
    @Test
    public void addAFavouriteChannelAndRemoveIt() throws Exception {
        logIn();
        pick(1, "Pop");
        pick(2, "BPM");
        app.settle(1500);
        // Row 2 of the Pop channel list is BPM, so this opens BPM's row menu.
        tapRowMenu(2);
        awaitShows("addChannelToFavorite");
        app.tap("addChannelToFavorite");
        app.settle(1500);
        // The two backs return to the first list, where row 3 opens the favourites.
        app.back();
        app.back();
        pick(3, "BPM");
        tapRowMenu(2);
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE, "Confirm");
        await("BPM no longer a favourite", TIMEOUT_MS, () -> {
            app.settle(100);
            return !shows("BPM");
        });
    }

    /**
     * Each way of browsing shows is filtered: a channel lists only its own shows, a category lists
     * only its own, and a show lists its episodes.
     */
    @Test
    public void showsByChannelCategoryOrName() throws Exception {
        logIn();
        pick(2, "Featured shows");
        pickRow("Shows by channel");
        awaitRow("laugh");
        // The laugh channel must appear exactly once among the texts on screen.
        assertEquals(1, java.util.Collections.frequency(texts(), "laugh"));
        pickRow("laugh");
        awaitRow("The Laugh Hour");
        assertFalse(shows("The Morning Mash Up"));
        // backTo presses back until the screen shows the wanted row, then picks it.
        backTo("Shows by category");
        pickRow("Music");
        awaitRow("The Morning Mash Up");
        assertFalse(shows("The Laugh Hour"));
        backTo("Shows by show name");
        pickRow("The Laugh Hour");
        awaitRow("Road stories");
        assertTrue(shows("Expires in 30+ days"));
    }

    /** Shows by channel, opened a second time, lists the channels again. */
    @Test
    public void showsByChannelOpenedAgain() throws Exception {
        logIn();
        pick(2, "Featured shows");
        pickRow("Shows by channel");
        awaitRow("laugh");
        // Going back and opening the same list again must load the channels a second time.
        app.back();
        pickRow("Shows by channel");
        awaitRow("laugh");
    }

    @Test
    public void playAFeaturedEpisode() throws Exception {
        logIn();
        pick(2, "Featured shows");
        pickRow("Featured shows");
        // Waits for the episode row before checking that the archive episode is absent.
        awaitRow("Mash Up: Monday");
        // the archive episode is neither featured nor still offered
        assertFalse(shows("Mash Up: Last Year"));
        pickRow("Mash Up: Monday");
        // An episode announces the episode source, not the radio source.
        awaitOnKitchen("Mash Up: Monday", "Siriusxm_Episode");
        awaitShows("trackTitleText");
    }

    /**
     * The pause-point question is asked once, and its don't-show-again choice holds for the next
     * channel change.
     */
    @Test
    public void pausePointChoiceIsKept() throws Exception {
        logIn();
        pick(1, "Pop");
        pick(2, "SiriusXM Hits 1");
        pickRow("SiriusXM Hits 1");
        awaitPlaying("SiriusXM Hits 1");
        app.back();
        // another channel loses the pause point: asked, and told not to ask again
        pickRow("BPM");
        awaitShows("dontShowAgainCheckBox");
        ((CheckBox) app.find("dontShowAgainCheckBox")).setChecked(true);
        // Continue is the negative button, and the check box is ticked first so the choice is
        // saved.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE, "Continue");
        awaitPlaying("BPM");
        app.back();
        // No dialog is awaited here, because the saved choice lets Hits 1 play at once.
        pickRow("SiriusXM Hits 1");
        awaitPlaying("SiriusXM Hits 1");
    }

    /** Waits for the live channel on Kitchen and its zone playing. */
    private void awaitPlaying(String channel) throws Exception {
        awaitOnKitchen(channel, "Siriusxm_Radio");
        await(channel + " playing", TIMEOUT_MS, () -> {
            app.settle(100);
            // Playback counts as started only once the player reports the active zone as active.
            return PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone());
        });
    }

    /**
     * Waits until the kitchen speaker announces both this station and this source, settling the
     * app between checks.
     */
    private void awaitOnKitchen(String station, String source) throws Exception {
        await(station + " on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return station.equals(kitchen.getMetadata().get("station")) && source.equals(kitchen.getMetadata().get("source"));
        });
    }

    /** Goes back until the screen shows the text, then picks its row. */
    private void backTo(String row) throws Exception {
        // Each back is followed by a settle, so that the earlier screen is drawn before shows is
        // checked again.
        while (!shows(row)) {
            app.back();
            app.settle(300);
        }
        pickRow(row);
    }

    /** Taps the menu icon of row n of the list. */
    private void tapRowMenu(int row) {
        // ListView children cover only the visible rows, so the child index is the row minus the
        // first visible position. For example, row 2 with position 1 first visible is child 1.
        ListView list = (ListView) app.find("list");
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.context_menu).performClick();
    }

    /** Waits for the dialog whose button shows this text, and taps that button. */
    private void tapDialogButton(int which, String text) throws Exception {
        // An earlier dialog can still be the latest one, so the wait also requires an AlertDialog
        // that is showing and has this text on the chosen button.
        await("a dialog with " + text, TIMEOUT_MS, () -> {
            app.settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && text.contentEquals(((AlertDialog) dialog).getButton(which).getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /**
     * Runs after each test to clear the subscription and mark the session inactive, so the next
     * test starts signed out.
     */
    @After
    public void noSubscription() throws Exception {
        StandInSiriusXmApi.setSubscribed(false);
        SiriusXMSessionState.getInstance().setActive(false);
        // a session left open ends as the settings' log out ends it
        if (SiriusXmService.getInstance().isAuthorized()) {
            SiriusXmService.getInstance().refreshSession();
        }
    }
}
