/*
 * Drives DlnaManager against the media servers found on the network under Robolectric. Each test
 * starts the controller and pairs a StandInSpeaker at a fixed loopback address as ZONE, and
 * teardown stops both. The test waits for discovery, selects a server and walks its folders down
 * to an album with browse. It then plays the album from its second track and waits until the
 * player moves on to the next one.
 */
package com.solrovia.playfi.sdk.dlna;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.playing;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInSpeaker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Media servers through DlnaManager: the servers found on the network, a server's folders
 * browsed, and an album's tracks played from a position on a stand-in speaker, the next track
 * following when one ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DlnaTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        startController(new ArrayList<Channel>());
        speaker = pairSpeaker("127.0.20.3", "Kitchen", ZONE);
    }

    @After
    public void tearDown() {
        stopController(ZONE, speaker);
    }

    @Test
    public void anAlbumOnAFoundServerPlaysFromAPositionAndMovesOn() throws Exception {
        DlnaManager dlna = DlnaManager.getInstance();
        dlna.initialize(RuntimeEnvironment.getApplication());
        List<MediaServer> servers = new ArrayList<>();
        // getMediaServers is polled and the list is cleared each round, so repeated calls don't
        // pile up duplicates; the wait ends once exactly two servers are known.
        await("the media servers", TIMEOUT_MS, () -> {
            servers.clear();
            servers.addAll(dlna.getMediaServers(true));
            return servers.size() == 2;
        });
        assertEquals("Living Room NAS", servers.get(0).getDeviceName());
        // Later browse calls go to the server set here, so it must be set before them.
        dlna.setMediaServer(servers.get(0));

        // Content id "0" is the root; each browse asks for up to 50 entries starting at offset 0.
        BrowseContentSuperSet root = dlna.browse("0", 0, 50);
        assertEquals(BrowseResult.SUCCESS, root.getResponseError());
        assertEquals(2, root.getBrowseResponse().getContentIds().length);
        // The root's first container is browsed, and that container's first child must be an
        // album.
        BrowseContentSuperSet music = dlna.browse(root.getBrowseResponse().getContentIds()[0].getContentId(), 0, 50);
        BrowseContentId album = music.getBrowseResponse().getContentIds()[0];
        assertEquals(ItemClassType.ALBUM, album.getClassType());
        ItemId[] tracks = dlna.browse(album.getContentId(), 0, 50).getBrowseResponse().getItemIds();
        assertEquals(3, tracks.length);
        // A folder without audio items reports NO_AUDIO_FOUND in the result rather than by
        // throwing.
        assertEquals(BrowseResult.NO_AUDIO_FOUND, dlna.browse("2", 0, 50).getResponseError());

        // Index 1 starts at the album's second track, so the awaits below see that track and then
        // the one after it.
        assertEquals(PlayerTypes.PlayerError.NO_ERROR, dlna.playItems(tracks, 1, ZONE));
        await("Paper Boats", TIMEOUT_MS, () -> "Paper Boats".equals(playing(ZONE)));
        assertEquals("Paper Boats", dlna.getSelectedItem().getTitleName());
        await("Lanterns after Paper Boats", TIMEOUT_MS, () -> "Lanterns".equals(playing(ZONE)));
    }
}
