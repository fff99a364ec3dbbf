package com.solrovia.playfi.sdk.playback;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * QQ Music through LibraryManager, against the stand-in QQ Music SDK: the sign-in through the QQ
 * Music app reaching the session, and a song list played from an index on a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryManagerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private LibraryManager qq;
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        startController(new ArrayList<Channel>());
        qq = LibraryManager.getInstance();
        qq.init(app);
    }

    @After
    public void tearDown() {
        // Runs connect, then reset, on the singleton before the controller and speaker are
        // stopped.
        qq.connect();
        qq.reset();
        stopController(ZONE, speaker);
    }

    /** Signs in as the login screen does: the token's observer, then the user's parameters' observer. */
    private HashMap<String, String> signIn() {
        // Filled by the inner observer; the list lets the anonymous class hand back a result from
        // its callback.
        final List<HashMap<String, String>> userParams = new ArrayList<>();
        // The second observer is added only once the first succeeds, the same order the login
        // screen uses.
        qq.addListener(new Answer() {
            @Override
            public void onSuccess(Object response) {
                qq.addListener(new Answer() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object response) {
                        qq.setParams((HashMap<String, String>) response);
                        userParams.add((HashMap<String, String>) response);
                    }
                });
            }
        });
        // Starts the sign-in from a Robolectric activity with request code 1.
        qq.start(Robolectric.buildActivity(Activity.class).get(), 1);
        // Runs the callbacks posted to the main looper; without this neither observer has fired
        // yet and signIn returns null.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the sign-in never delivered user parameters, for example after a failure,
        // which Answer ignores.
        return userParams.isEmpty() ? null : userParams.get(0);
    }

    @Test
    public void theSignInThroughTheQQMusicAppReachesTheSession() throws Exception {
        assertFalse(qq.isConnected());

        HashMap<String, String> userParams = signIn();

        assertTrue(qq.isConnected());
        assertEquals("Listener", userParams.get("nickname"));
        // the signed-in user's own music is now to be had: the favourites, then the own playlists
        assertEquals("Evening", qq.getServiceInfo().getPlaylists()[1].getName());
    }

    @Test
    public void aSongListPlaysFromItsIndexOnTheSpeaker() throws Exception {
        speaker = pairSpeaker("127.0.17.2", "QQ Kitchen", ZONE);
        // A sort-order code plus two numeric arguments select the song list; its songs are then
        // played as one list.
        Song[] songs = qq.findItemById(LibraryManager.SortOrder.JAPANESE_KOREAN.getCode(), 20, 0).getSongs();

        // Starts the list at index 1; the test expects the song there to be "Paper Moon", id s4.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, qq.playSongs(songs, 1, ZONE));

        PlayerManager player = PlayerManager.getInstance();
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        assertEquals("Paper Moon", player.getCurrentTrack(ZONE).getSongName());
        assertEquals(StandInMusicServer.start().audioUrl("qqs4"), player.getCurrentTrack(ZONE).getSongURI().replaceAll("\\?0*$", ""));
        assertEquals("s4", qq.getCurrentSong().getId());
    }

    /** An observer that only cares about success. */
    private abstract static class Answer implements Observer {
        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
        }

        @Override
        public void onCancel(int flag) {
        }
    }
}
