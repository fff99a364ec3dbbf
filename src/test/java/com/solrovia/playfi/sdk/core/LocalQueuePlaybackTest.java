package com.solrovia.playfi.sdk.core;

import static com.solrovia.playfi.TestSupport.await;
import static com.solrovia.playfi.TestSupport.pairSpeaker;
import static com.solrovia.playfi.TestSupport.playing;
import static com.solrovia.playfi.TestSupport.startController;
import static com.solrovia.playfi.TestSupport.stopController;
import static com.solrovia.playfi.TestSupport.wav;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.stubs.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own songs played on a stand-in speaker's zone: the queue moves on to the next song
 * when one ends, and keeps to repeat.
 */
/* The plain Application: the app's own one starts the whole app. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class LocalQueuePlaybackTest {
    /**
     * 20 s per wait, enough for a whole song to play out.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final ZoneLayout ZONE = ZoneLayout.ZONE_0;

    private StandInSpeaker speaker;
    private File dir;
    private PlayerManager player;
    private QueueManager queue;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered before any song is inserted, since addSong writes through the
        // ContentResolver.
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        dir = Files.createTempDirectory("music").toFile();
        addSong(app, wav(dir, "Alpha.wav", 2), "Alpha");
        addSong(app, wav(dir, "Beta.wav", 2), "Beta");

        player = PlayerManager.getInstance();
        startController(new ArrayList<Channel>());
        speaker = pairSpeaker("127.0.0.60", "Kitchen", ZONE);

        queue = QueueManager.getInstance();
        // init comes after both songs are in the media store.
        queue.init(app);
    }

    @After
    public void tearDown() {
        // Unpairs the zone and closes the speaker.
        stopController(ZONE, speaker);
    }

    @Test
    public void theNextSongPlaysWhenOneEndsAndRepeatOneReplaysIt() throws Exception {
        // getRemote(true) gives the songs, as MediaLibraryTest also shows.
        List<MediaItem> songs = queue.getRemote(true);
        assertEquals(2, songs.size());

        assertEquals(PlayerTypes.PlayerError.NO_ERROR, queue.setQueue(songs, 0, ZONE));
        await("Alpha", TIMEOUT_MS, () -> "Alpha".equals(playing(ZONE)));
        // Nothing skips ahead, so Beta playing means Alpha ended and the queue moved on by itself.
        await("Beta after Alpha", TIMEOUT_MS, () -> "Beta".equals(playing(ZONE)));

        // Repeat cycles off, all, one.
        queue.advance();
        queue.advance();
        assertEquals(RepeatMode.REPEAT_ONE, queue.getState());
        // The position is first seen at one second or more, and only then below one, so a true
        // restart is seen rather than Beta's first start.
        await("Beta a second in", TIMEOUT_MS, () -> "Beta".equals(playing(ZONE)) && player.getPositionSeconds(ZONE) >= 1);
        await("Beta from its start again", TIMEOUT_MS, () -> "Beta".equals(playing(ZONE)) && player.getPositionSeconds(ZONE) < 1);
    }

    private static void addSong(Application app, File file, String title) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, file.getPath());
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, "The Testers");
        song.put(MediaStore.Audio.Media.ALBUM, "Loops");
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

}
