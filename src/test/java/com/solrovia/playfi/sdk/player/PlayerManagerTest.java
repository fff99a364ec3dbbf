package com.solrovia.playfi.sdk.player;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.stubs.StandInSpeaker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Playback through PlayerManager on the zone of a stand-in speaker on loopback: the stream is a WAV
 * file served by a loopback HTTP server (or a local file), the audio engine is the stand-in
 * MediaRecorderGst, and the speaker pulls the track's data as a real one does. A plain
 * Application, so that nothing but the test drives the controller and the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerManagerTest {
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;
    private static int nextAddress = 42;

    private StandInSpeaker speaker;
    private HttpServer server;
    private File dir;
    private PlayFiController controller;
    private PlayerManager player;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("tracks").toFile();
        // Port 0 lets the system pick a free port; serve reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so a request for "/song.wav" maps to dir/song.wav.
            File file = new File(dir, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                // HEAD reports the file length in the header but sends no body, since -1 marks an
                // empty response.
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Sending the exact length makes the response use a fixed length instead of
                // chunked encoding.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();

        player = PlayerManager.getInstance();
        controller = PlayFiController.getInstance();
        startController(new ArrayList<Channel>());
        // a new address each test, so nothing left of the last test reaches this speaker
        speaker = pairSpeaker("127.0.22." + nextAddress++, "Kitchen", ZONE);
    }

    /**
     * Each reset is guarded because setUp may fail before the player or controller is assigned.
     */
    @After
    public void tearDown() {
        try {
            if (player != null) {
                player.clearZone(ZONE);
                player.reset();
            }
            if (controller != null) {
                controller.resetZone(ZONE);
                controller.stopSearchingForDevices();
                controller.resetPlayFi();
            }
        } finally {
            if (speaker != null) {
                speaker.close();
            }
            server.stop(0);
            System.clearProperty("playfi.broadcast.address");
        }
    }

    @Test
    public void playsAUrlWithItsMetadata() throws Exception {
        // A 4-second WAV, the length later checked through getDuration.
        String url = serve("song.wav", 4);

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, player.loadTrack(url, "First Song", "The Artist", "The Album",
                null, PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, ZONE));

        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        MediaItem playing = player.getCurrentTrack(ZONE);
        assertEquals("First Song", playing.getSongName());
        assertEquals("The Artist", playing.getArtistName());
        assertEquals("The Album", playing.getAlbumName());
        assertEquals(PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, player.getMusicService(ZONE));
        assertEquals(4, player.getDuration(ZONE));
        // the speaker shows the track
        await("the metadata on the speaker", TIMEOUT_MS, () -> "First Song".equals(speaker.getMetadata().get("title")));
        assertEquals("The Artist", speaker.getMetadata().get("artist"));
        assertEquals("The Album", speaker.getMetadata().get("album"));
    }

    @Test
    public void pauseThenResume() throws Exception {
        player.loadTrack(serve("song.wav", 8), "Song", "Artist", "Album", null,
                PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, ZONE);
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));

        player.pause(ZONE);
        await("paused", TIMEOUT_MS, () -> player.isPaused(ZONE));

        assertTrue(player.resume(ZONE));
        await("playing again", TIMEOUT_MS, () -> player.isPlaying(ZONE));
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        player.loadTrack(serve("long.wav", 10), "Song", "Artist", "Album", null,
                PlayerTypes.MusicService.EXTERNAL_STREAMING_MEDIA, ZONE);
        await("playing", TIMEOUT_MS, () -> player.isPlaying(ZONE));
        // Checked before seeking so that the later position of 6 s or more can only come from the
        // seek, not from playback that was already there.
        assertTrue(player.getPositionSeconds(ZONE) < 5);

        // The app's seek bar seeks through setVolume and reads the position through getVolumeLimit
        player.setVolume(6, ZONE);

        await("the position at 6 s", TIMEOUT_MS, () -> player.getPositionSeconds(ZONE) >= 6);
        // Checks the position the player reports and the engine's chunk time in milliseconds; 6 s
        // becomes 6000.
        await("the engine at 6 s", TIMEOUT_MS, () -> player.getChunkTimeMillis(ZONE) >= 6000);
    }

    @Test
    public void endOfTrackStartsTheNextInTheQueue() throws Exception {
        final LinkedList<MediaItem> queue = new LinkedList<>();
        // Queued as a local file path; the first item in the queue is what playNext will load.
        queue.add(new MediaItem(wav(dir, "second.wav", 3).getPath(), "Second", "Artist", "Album", null));
        // The zone's local-media player, registered the way the media browser registers its own
        player.invokeCommand(ZONE, 3917404, new Object[]{new QueuePlayer(queue)});

        assertEquals(PlayerTypes.PlayerError.NO_ERROR,
                player.loadMedia(new MediaItem(wav(dir, "first.wav", 2).getPath(), "First", "Artist", "Album", null), ZONE));
        await("the first track", TIMEOUT_MS, () -> player.isPlaying(ZONE)
                && "First".equals(player.getCurrentTrack(ZONE).getSongName()));

        await("the second track", TIMEOUT_MS, () -> player.getCurrentTrack(ZONE) != null
                && "Second".equals(player.getCurrentTrack(ZONE).getSongName()) && player.isPlaying(ZONE));
        // The empty queue shows that playNext was the path that started the second track.
        assertTrue(queue.isEmpty());
    }

    @Test
    public void unreachableStreamIsReportedAsInvalidMetadata() throws Exception {
        // Binds a loopback port and closes it straight away, which leaves a port number with no
        // listener.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }

        // The test expects a refused connection to be reported as INVALID_METADATA, and playback
        // not to start.
        assertEquals(PlayerTypes.PlayerError.INVALID_METADATA, player.loadTrack("http://127.0.0.1:" + port + "/gone.wav",
                "Gone", "Artist", "Album", null, PlayerTypes.MusicService.DLNA_MEDIA, ZONE));
        assertTrue(!player.isPlaying(ZONE));
    }

    /** A local-media player that plays the next item of its queue when the zone asks for it. */
    private final class QueuePlayer implements PlaybackSessionListener {
        private final LinkedList<MediaItem> queue;

        QueuePlayer(LinkedList<MediaItem> queue) {
            this.queue = queue;
        }

        @Override
        public boolean playNext(boolean isPlay, ZoneLayout layout) {
            // poll returns null on an empty queue, and the && then stops before any load, so
            // playNext returns false.
            MediaItem next = queue.poll();
            return next != null && player.loadMedia(next, layout) == PlayerTypes.PlayerError.NO_ERROR;
        }

        @Override
        public boolean enqueue(ZoneLayout layout) {
            return false;
        }

        @Override
        public boolean enqueueWithOptions(PlayerTypes.MusicService musicService, ZoneLayout layout, boolean atFront) {
            return false;
        }

        @Override
        public void skip() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public boolean setShuffle(boolean repeat, ZoneLayout layout) {
            return false;
        }

        @Override
        public RepeatMode getSession() {
            return RepeatMode.REPEAT_OFF;
        }

        @Override
        public boolean play(ZoneLayout layout) {
            return false;
        }

        @Override
        public boolean playWithOptions(PlayerTypes.MusicService musicService, ZoneLayout layout, boolean useDelegate) {
            return false;
        }

        @Override
        public boolean isShuffleEnabled() {
            return false;
        }

        @Override
        public void toggleShuffle() {
        }

        @Override
        public void toggleRepeat() {
        }
    }

    /**
     * Writes a WAV of the given seconds into dir and returns its URL on the server's chosen port.
     */
    private String serve(String name, int seconds) throws IOException {
        wav(dir, name, seconds);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

}
