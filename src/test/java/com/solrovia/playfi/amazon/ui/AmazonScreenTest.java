package com.solrovia.playfi.amazon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.TestSupport;
import com.solrovia.playfi.sdk.amazon.AmazonManager;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.ShadowPlayFiAmazonSDKJNI;

import java.util.ArrayList;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Amazon's screens, on a tall screen so that a list lays out all its rows. In name order: the zone's
 * player keeps its last source between tests, and a station already playing opens without a new
 * start to report, so the station's own test comes last. The open without a subscription comes
 * first, signed out as a new user is: signed in, the catalog's root is asked for at once, and its
 * error could come before the screen is in front to show it.
 */
@Config(qualifiers = "w360dp-h1600dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AmazonScreenTest extends ScreenTest {

    /** Ends what a test started: the subscription it gave, an error left unshown and the playing left on the zone. */
    @After
    public void noSubscription() {
        ShadowPlayFiAmazonSDKJNI.setSubscription(false);
        AmazonManager.getInstance().resetGeneralError();
        PlayerManager.getInstance().stopPlayback(ApplicationSingleton.getInstance().getActiveZone());
    }

    /** Opens Amazon with a subscription; the stand-in signs in by itself and the catalog's root shows. */
    private void openAmazon() throws Exception {
        ShadowPlayFiAmazonSDKJNI.setSubscription(true);
        openService("Amazon music", AmazonActivity.class);
        awaitShows("list");
        frame();
        awaitRow("Road Trip");
    }

    /** Taps the visible control with this description (the now playing screen's buttons). */
    private void control(String description) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        frame();
    }

    private void signOut() throws Exception {
        pickRow("Settings");
        pickRow("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitShows("renew_subscription_button");
    }

    @Test
    public void signInFromTheLaunchScreen() throws Exception {
        openAmazon();
        signOut();
        app.tap("renew_subscription_button");
        awaitRow("Road Trip");
        assertTrue(shows("Blue Hour"));
    }

    @Test
    public void openWithoutASubscriptionOffersOne() throws Exception {
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            openService("Amazon music", AmazonActivity.class);
            awaitShows("This account has no Amazon Music subscription.");
            app.settle(1000);
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("NotFoundException"));
    }

    @Test
    public void playlistOpensFromBrowseAndPreviousStepsBack() throws Exception {
        openAmazon();
        pickRow("Road Trip");
        awaitRow("Open Highway");
        assertTrue(shows("Rest Stop") && shows("Night Drive"));
        // the playlist's third track: Previous within 3 s plays its second (not the first, a restart)
        pickRow("Night Drive");
        awaitShows("trackTitleText");
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Night Drive".equals(kitchen.getMetadata().get("title")));
        control("Previous");
        // the first track the speaker gets next (a restart's first track would hand on to the second after its 3 s)
        assertEquals("Rest Stop", awaitKitchenLeaves("Night Drive"));
        TestSupport.await("Rest Stop on screen", TIMEOUT_MS, () -> {
            frame();
            return "Rest Stop".equals(((TextView) app.find("trackTitleText")).getText().toString());
        });
    }

    @Test
    public void playATrackAndSeek() throws Exception {
        openAmazon();
        pickRow("Blue Hour");
        pickRow("Streetlights");
        awaitShows("trackTitleText");
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Streetlights".equals(kitchen.getMetadata().get("title")));
        int before = ShadowPlayFiAmazonSDKJNI.reports().size();
        // the seek bar dragged to the middle of the 20 s track (a tap on the art shows it once the overlay hid)
        TestSupport.await("the seek bar", TIMEOUT_MS, () -> {
            if (!shows("progressSeekBar")) {
                app.tap("albumArtImageView");
            }
            app.settle(100);
            return shows("progressSeekBar") && PlayerManager.getInstance().getVolume(ApplicationSingleton.getInstance().getActiveZone()) >= 20;
        });
        SeekBar bar = (SeekBar) app.find("progressSeekBar");
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();
        TestSupport.await("the track streamed from 10 s", 5000, () -> {
            app.settle(100);
            return PlayerManager.getInstance().getChunkTimeMillis(zone) >= 10000;
        });
        // the clock runs on from there: the speaker's reported position followed the seek
        TestSupport.await("the clock past 10 s", 3000, () -> {
            app.settle(100);
            return ((TextView) app.find("timeElapsedTextView")).getText().toString().compareTo("00:11") >= 0;
        });
        TestSupport.await("the seek reported", TIMEOUT_MS, () -> ShadowPlayFiAmazonSDKJNI.reports().stream().skip(before)
                .anyMatch(report -> report.startsWith("0/5/10000 albums/blue-hour/tracks/")));
        assertEquals("Streetlights", ((TextView) app.find("trackTitleText")).getText().toString());
    }

    @Test
    public void playATrackPausedFromTheNotificationAndByACall() throws Exception {
        openAmazon();
        pickRow("Blue Hour");
        pickRow("Streetlights");
        ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();
        TestSupport.await("playing", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(zone) && notificationOffers("action_pause"));
        notificationButton("action_pause");
        // paused once the speaker answered the pause; the notification then offers play
        TestSupport.await("paused", TIMEOUT_MS, () -> PlayerManager.getInstance().isPaused(zone) && notificationOffers("action_play"));
        app.settle(600); // a second press within 500 ms counts as the same press
        notificationButton("action_play");
        TestSupport.await("playing again", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(zone) && notificationOffers("action_pause"));
        TelephonyManager phone = (TelephonyManager) app.current().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        TestSupport.await("paused for the call", TIMEOUT_MS, () -> PlayerManager.getInstance().isPaused(zone));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestSupport.await("playing after the call", TIMEOUT_MS, () -> PlayerManager.getInstance().isPlaying(zone));
        app.settle(1500); // a refresh of the screen: the user's own pause and play are no take-over
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("controlled by another device"));
    }

    /** The player's notification (shown while a zone plays) and its buttons. */
    private Notification.Action[] notificationButtons() {
        NotificationManager manager = (NotificationManager) app.current().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(109901);
        return notification == null || notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    private boolean notificationOffers(String title) throws Exception {
        app.settle(100);
        for (Notification.Action action : notificationButtons()) {
            if (title.contentEquals(action.title)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the button with this title on the player's notification. */
    private void notificationButton(String title) throws Exception {
        for (Notification.Action action : notificationButtons()) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                app.settle(200);
                return;
            }
        }
        throw new AssertionError("no notification button " + title);
    }

    @Test
    public void playATrackWithRepeat() throws Exception {
        openAmazon();
        pickRow("Blue Hour");
        pickRow("Streetlights");
        awaitShows("trackTitleText");
        assertEquals("Streetlights", ((TextView) app.find("trackTitleText")).getText().toString());
        TestSupport.await("the track on the speaker", TIMEOUT_MS, () -> "Streetlights".equals(kitchen.getMetadata().get("title")));
        control("Repeat");
        TestSupport.await("repeat all", TIMEOUT_MS, () -> AmazonService.getInstance().getRepeatMode() == RepeatMode.REPEAT_ALL);
        // the clock keeps in step with the position the speaker reports, past 00:04
        TextView clock = app.current().findViewById(com.polk.playfi.R.id.timeElapsedTextView);
        TestSupport.await("the elapsed time past 00:05", TIMEOUT_MS, () -> {
            app.settle(100);
            return clock.getText().toString().compareTo("00:05") > 0;
        });
    }

    @Test
    public void stationThumbsDownSkips() throws Exception {
        openAmazon();
        pickRow("Classic Rock");
        awaitShows("Gravel Road");
        TestSupport.await("the station on the speaker", TIMEOUT_MS, () -> "Gravel Road".equals(kitchen.getMetadata().get("title")));
        control("Thumbs up");
        assertEquals("Thanks for your rating", ShadowToast.getTextOfLatestToast());
        control("Thumbs down");
        TestSupport.await("the next track on the speaker", TIMEOUT_MS, () -> "Thunder County".equals(kitchen.getMetadata().get("title")));
    }

    @Test
    public void settingsSignOut() throws Exception {
        openAmazon();
        pickRow("Settings");
        assertTrue(shows("standin@com.polk.playfi"));
        pickRow("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitShows("renew_subscription_button");
        assertFalse(AmazonService.getInstance().isReady());
    }

    @Test
    public void playbackEventsAreReported() throws Exception {
        openAmazon();
        int before = ShadowPlayFiAmazonSDKJNI.reports().size();
        pickRow("Classic Rock");
        awaitShows("trackTitleText");
        control("Thumbs down");
        TestSupport.await("the station's tracks reported", TIMEOUT_MS, () -> ShadowPlayFiAmazonSDKJNI.reports()
                .stream().skip(before).anyMatch(report -> report.contains(" stations/classic-rock/tracks/ events/amz-30")));
    }
}
