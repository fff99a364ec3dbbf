package com.solrovia.playfi.dlna.ui;

import static com.solrovia.playfi.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.playfi.ScreenTest;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.stubs.StandInMusicServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Media servers (the "DLNA" tile): the servers found on the Wi-Fi, a chosen server's folders,
 * its tracks played on Kitchen and the queue. A tall screen: the lists sit below the master
 * volume and now playing bars.
 */
@Config(qualifiers = "h1600dp")
public class DlnaScreenTest extends ScreenTest {

    @Test
    public void findMediaServers() throws Exception {
        openService("DLNA", DlnaMainActivity.class);
        awaitShows("Living Room NAS");
        assertTrue(shows("Study PC"));
    }

    @Test
    public void noServerFoundShowsTheNetworkName() throws Exception {
        // Robolectric's shadows give the Wi-Fi manager a connection whose SSID is HomeNet, the
        // name the no-server text is expected to show.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeNet");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(home);
        // the media servers switched off for this test
        JsonObject network = StandInMusicServer.catalog("dlna");
        // The removed array is kept whole and the catalog gets an empty one, so the search finds
        // no server; the finally block restores the original even when the test fails.
        JsonElement servers = network.remove("servers");
        network.add("servers", new JsonArray());
        try {
            openService("DLNA", DlnaMainActivity.class);
            // This wait uses 40 s rather than TIMEOUT_MS, and each round settles 100 ms before
            // checking the text.
            await("the no-server screen", 40000, () -> {
                app.settle(100);
                return shows("No media server HomeNet");
            });
            assertTrue(shows("WiFi settings") && shows("Search again"));
        } finally {
            network.add("servers", servers);
        }
    }

    @Test
    public void aLoneServerThatAnswersLateIsOpened() throws Exception {
        JsonObject network = StandInMusicServer.catalog("dlna");
        // All servers are held back at the start, then only the first one is published after the
        // wait, so the search finds exactly one server and finds it late.
        JsonArray servers = network.remove("servers").getAsJsonArray();
        network.add("servers", new JsonArray());
        try {
            openService("DLNA", DlnaMainActivity.class);
            app.settle(12000); // past the search's 20th tick (10 s)
            JsonArray one = new JsonArray();
            one.add(servers.get(0));
            network.add("servers", one);
            // With a single server, the test expects that server's folders, such as Pictures, to
            // show without any pick of the server.
            awaitShows("Pictures");
        } finally {
            network.add("servers", servers);
        }
    }

    @Test
    public void chooseAServerConnectAndBrowseFolders() throws Exception {
        openService("DLNA", DlnaMainActivity.class);
        awaitShows("Living Room NAS");
        pick("Living Room NAS");
        awaitShows("Pictures");
        pick("Music");
        awaitShows("Blue Hour");
        assertTrue(shows("Morning Tide"));
        pick("Blue Hour");
        awaitShows("Lanterns");
        assertTrue(shows("Slow Current") && shows("Paper Boats"));
    }

    @Test
    public void openTheSecondServer() throws Exception {
        openService("DLNA", DlnaMainActivity.class);
        awaitShows("Study PC");
        pick("Study PC");
        awaitShows("Music");
        pick("Music");
        awaitShows("Field Notes");
    }

    @Test
    public void playItemsAndManageTheQueue() throws Exception {
        openService("DLNA", DlnaMainActivity.class);
        awaitShows("Living Room NAS");
        pick("Living Room NAS");
        awaitShows("Music");
        pick("Music");
        awaitShows("Blue Hour");
        pick("Blue Hour");
        awaitShows("Paper Boats");
        pick("Paper Boats");
        await("Paper Boats on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Paper Boats".equals(kitchen.getMetadata().get("title"));
        });
        assertEquals("The Northern Lamps", kitchen.getMetadata().get("artist"));
        // the queue (the album's tracks) opens while it plays; picking a track plays it
        await("playing", TIMEOUT_MS, () -> {
            app.settle(100);
            return PlayerManager.getInstance().isPlaying(ZoneLayout.ZONE_0);
        });
        assertEquals("Paper Boats", ((TextView) app.find("trackTitleText")).getText().toString());
        // Opens the queue from now playing; picking one of its rows must move Kitchen to that
        // track.
        app.tap("action_queue");
        awaitShows("Slow Current");
        assertTrue(shows("Lanterns"));
        pick("Slow Current");
        await("Slow Current on Kitchen", TIMEOUT_MS, () -> {
            app.settle(100);
            return "Slow Current".equals(kitchen.getMetadata().get("title"));
        });
    }

    @After
    public void stopPlaying() {
        // Clears zone 0 and resets the player singleton, so the next test does not start with this
        // test's playback.
        PlayerManager.getInstance().clearZone(ZoneLayout.ZONE_0);
        PlayerManager.getInstance().reset();
    }

    /** Picks the list row showing this text, as a tap on the row does. */
    private void pick(String text) {
        View view = app.find(text);
        // Climbs from the found view to the ancestor whose parent is the ListView, which is the
        // row itself; the text must sit inside a list row.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view.getParent();
        // The row's adapter position and item id are passed on, as a real tap delivers them to the
        // list's item click listener.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }
}
