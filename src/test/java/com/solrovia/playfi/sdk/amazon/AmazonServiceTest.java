/*
 * Drives AmazonService under Robolectric against ShadowPlayFiAmazonSDKJNI, whose subscription flag
 * each test sets before signing in. AmazonService and AmazonManager are shared singletons. For
 * that reason setUp re-initialises the service, resets it when it reports ready and clears
 * AmazonManager's general error, so one test's session or error does not reach the next. Browse
 * results feed the later calls. A node's browse path joined with the text resolveUrl returns opens
 * that node, and a Playable taken from a listing is handed to play, playTrack or rateTrack. The
 * speaker test also starts a controller with the service's modules and pairs a speaker, which
 * tearDown stops.
 */
package com.solrovia.playfi.sdk.amazon;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.ShadowPlayFiAmazonSDKJNI;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Amazon through AmazonService against the stand-in Amazon (the JNI class's shadow and its catalog,
 * Login with Amazon's stand-in): sign-in and browse, the subscription refusal, a station rated
 * thumbs down on a stand-in speaker, and an expired track. Each test starts signed out with no
 * subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmazonServiceTest {
    /**
     * Upper bound for each await poll on player state or server reports, which change
     * asynchronously.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    /**
     * Last octet of the next speaker address. connectSpeaker uses it and then increments it, so
     * the first speaker paired is 127.0.14.2.
     */
    private static int nextAddress = 2;

    static {
        // the device clock instead of the time servers
        System.setProperty("playfi.amazon.ntp", "");
    }

    /**
     * A single instance serves every test, which is why setUp resets it instead of building a new
     * one.
     */
    private final AmazonService amazon = AmazonService.getInstance();
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        // Every test starts without a subscription, and tests that need one switch it on before
        // signIn.
        ShadowPlayFiAmazonSDKJNI.setSubscription(false);
        amazon.init(RuntimeEnvironment.getApplication());
        // Reset runs only when an earlier test left the service ready, returning it to the
        // signed-out start.
        if (amazon.isReady()) {
            amazon.reset();
        }
        // The subscription test leaves an error in AmazonManager, and clearing it keeps getError
        // from carrying over.
        AmazonManager.getInstance().resetGeneralError();
    }

    @After
    public void tearDown() {
        // Only the speaker test pairs a speaker, so the other tests skip stopping the controller.
        if (speaker != null) {
            stopController(ZONE, speaker);
        }
    }

    @Test
    public void signedInTheRootAndAPlaylistNodeAreBrowsed() {
        ShadowPlayFiAmazonSDKJNI.setSubscription(true);
        signIn();
        assertTrue(amazon.isReady());

        ItemDescription[] root = amazon.browse("", "", "").getNodeDescription().getItems().getItemsList();
        // The root lists three items: the Road Trip node first, and at index 2 a playable station
        // with no navigation summary but a natural track pointer.
        assertEquals(3, root.length);
        assertEquals("Road Trip", root[0].getItemLabel());
        assertNull(root[2].getNavigationNodeSummary());
        assertNotNull(root[2].getPlayable().getNaturalTrackPointer());

        // a node is opened as the browse fragment does: its summary's path plus its description's
        NavigationNodeSummary playlist = root[0].getNavigationNodeSummary();
        AtomicReference<String> title = new AtomicReference<>();
        // resolveUrl returns the path suffix and writes the node title into the AtomicReference,
        // and both go into the next browse call.
        String path = playlist.getBrowsePath() + amazon.resolveUrl(playlist.getDescription(), title);
        NavigationNodeDescription node = amazon.browse(path, title.get(), "").getNodeDescription();
        assertEquals("Road Trip", node.getSelfSummary().getTitle());
        ItemDescription[] tracks = node.getItems().getItemsList();
        assertEquals(3, tracks.length);
        assertEquals("Rest Stop", tracks[1].getPlayable().getTrackDefinition().getTitle());
        // Each track carries, as its browse path, the path it was listed under.
        assertEquals(path, tracks[1].getPlayable().getBrowsePath());
    }

    @Test
    public void withoutASubscriptionTheRootAnswersAServerErrorThatSignsOut() {
        signIn();
        AtomicReference<com.solrovia.playfi.sdk.amazon.Error> heard = new AtomicReference<>();
        // The listener captures the error AmazonManager reports, so it can be compared with
        // getError afterwards.
        AmazonManager.getInstance().setErrorListener(heard::set);

        BrowseSuperSet root = amazon.browse("", "", "");

        assertNull(root.getNodeDescription());
        assertEquals("Subscribe", root.getServerError().getOptions()[0].getLabel());
        assertTrue(heard.get().shouldLogout());
        // The reported error asks for logout, and the same instance is kept as the manager's
        // current error.
        assertEquals(heard.get(), AmazonManager.getInstance().getError());
        // Cleared because the manager outlives this test and would otherwise keep calling the
        // listener.
        AmazonManager.getInstance().setErrorListener(null);
    }

    @Test
    public void aThumbsDownSkipsToTheNextStationTrackOnTheSpeaker() throws Exception {
        ShadowPlayFiAmazonSDKJNI.setSubscription(true);
        connectSpeaker();
        // init runs again here after the controller has started with the service's modules,
        // because setUp's call ran before any controller existed.
        amazon.init(RuntimeEnvironment.getApplication());
        signIn();
        Playable station = amazon.browse("", "", "").getNodeDescription().getItems().getItemsList()[2].getPlayable();

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, amazon.play(station, ZONE));
        PlayerManager player = PlayerManager.getInstance();
        // play returns before playback starts, so the test polls isPlaying up to TIMEOUT_MS.
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Gravel Road", player.getCurrentTrack(ZONE).getSongName());
        // During station playback the account title is the station's name.
        assertEquals("Classic Rock", amazon.getAccount().getTitle());

        TrackRatingResponse answer = amazon.rateTrack(AmazonTrackRating.THUMBS_DOWN, amazon.getCurrentTrack());

        assertTrue(answer.getShouldSkip());
        // The service's current track moves on at once, while the speaker's track is awaited on
        // the next line.
        assertEquals("Thunder County", amazon.getCurrentTrack().getTrackDefinition().getTitle());
        await("the next track", TIMEOUT_MS, () -> "Thunder County".equals(player.getCurrentTrack(ZONE).getSongName()));
        // The song URI is compared after stripping a trailing question mark followed only by
        // zeros. For example, a URI ending amz-302?000 becomes one ending amz-302, which equals
        // the audioUrl built for item amz-302.
        assertEquals(StandInMusicServer.start().audioUrl("amz-302"), player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        // the skipped track's stop reached the server as a user advance
        String stop = AmazonPlaylistRef.STOP.getValue() + "/" + AmazonTrackRef.USER_ADVANCE_STOP.getValue() + "/";
        // The report arrives asynchronously. A match must begin with the stop prefix built above
        // and end with the station path and the skipped track amz-301.
        await("the stop report", TIMEOUT_MS, () -> ShadowPlayFiAmazonSDKJNI.reports().stream().anyMatch(
                report -> report.startsWith(stop) && report.endsWith(" stations/classic-rock/tracks/ events/amz-301/")));
    }

    @Test
    public void anExpiredTrackIsRefusedAsExpired() {
        ShadowPlayFiAmazonSDKJNI.setSubscription(true);
        signIn();
        // Index 1 of the root is an album node, and the third track under it is the expired one.
        ItemDescription album = amazon.browse("", "", "").getNodeDescription().getItems().getItemsList()[1];
        AtomicReference<String> title = new AtomicReference<>();
        String path = album.getNavigationNodeSummary().getBrowsePath() + amazon.resolveUrl(album.getNavigationNodeSummary().getDescription(), title);
        Playable lastBus = amazon.browse(path, title.get(), "").getNodeDescription().getItems().getItemsList()[2].getPlayable();

        try {
            // Only an AmazonException with the expired code passes, and a normal return fails the
            // test.
            amazon.playTrack(lastBus, ZONE, false, path);
            fail("played an expired track");
        } catch (AmazonException e) {
            assertEquals(AmazonErrorCode.PLAYFI_AMAZON_TRACK_EXPIRED, e.getErrorEnum());
        }
    }

    /**
     * outcome is read right after addListener with no wait, so the assertion needs the listener to
     * be called during that call. Any other outcome, such as an error with its AuthError text,
     * fails with that text shown.
     */
    private void signIn() {
        AtomicReference<String> outcome = new AtomicReference<>();
        amazon.addListener(new AmazonAuthListener() {
            @Override
            public void onSuccess(Bundle response) {
                outcome.set("signed in");
            }

            @Override
            public void onError(AuthError error) {
                outcome.set("error " + error);
            }

            @Override
            public void onCancel(Bundle response) {
                outcome.set("cancelled");
            }
        });
        assertEquals("signed in", outcome.get());
    }

    private void connectSpeaker() throws Exception {
        // The controller gets the service's modules as its channels, then a speaker named Kitchen
        // is paired in ZONE.
        startController(new ArrayList<Channel>(amazon.getModules()));
        speaker = pairSpeaker("127.0.14." + nextAddress++, "Kitchen", ZONE);
    }
}
