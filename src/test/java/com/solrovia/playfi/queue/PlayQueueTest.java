/*
 * Plain JUnit tests of PlayQueue's rules, run against RecordingService, a ServiceCallback that
 * records every song name and zone the queue asks it to play and counts stop calls. setUp gives
 * each test a fresh queue and service. Each test builds items with tracks, then drives setQueue,
 * next, previous, repeat, shuffle and edits. It checks the returned PlayQueueResult, the queue's
 * order and current index, and what the service played last.
 */
package com.solrovia.playfi.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pair;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The play queue's rules: which item plays next under repeat and shuffle, and edits of the queue. */
public class PlayQueueTest {

    /** A service that records what the queue asks it to play. */
    private static class RecordingService implements ServiceCallback {
        /**
         * played and zones both grow by one entry per playItem call, so the same index in each
         * describes the same call.
         */
        final List<String> played = new ArrayList<>();
        final List<ZoneLayout> zones = new ArrayList<>();
        /**
         * Starts stopped, so isActive reports false until the queue has played something.
         */
        boolean stopped = true;
        int stops;

        /**
         * Every call succeeds, so the tests exercise only the queue's own logic, never playback
         * failures.
         */
        @Override
        public PlayQueueResult playItem(MediaItem item, ZoneLayout zone) {
            played.add(item.getSongName());
            zones.add(zone);
            stopped = false;
            return PlayQueueResult.NO_ERROR;
        }

        @Override
        public void stop(ZoneLayout zone) {
            stops++;
            stopped = true;
        }

        @Override
        public int getElapsedTime(ZoneLayout zone) {
            return 0;
        }

        @Override
        public boolean isActive(ZoneLayout zone) {
            return !stopped;
        }

        @Override
        public boolean isCurrentService(ZoneLayout zone) {
            return true;
        }

        @Override
        public boolean isStopped(ZoneLayout zone) {
            return stopped;
        }

        /**
         * Throws if nothing has played yet; each caller asks only after at least one play.
         */
        String last() {
            return played.get(played.size() - 1);
        }
    }

    private RecordingService service;
    private PlayQueue queue;

    /**
     * Only the name, track number and path differ between items: the fourth argument list entry
     * "b" becomes track 2 at "/music/b.mp3", and every other field is the same for all.
     */
    private static List<MediaItem> tracks(String... names) {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            items.add(new MediaItem("genre", "7", "artist", "1", "album", "2", null, i + 1, names[i], "/music/" + names[i] + ".mp3"));
        }
        return items;
    }

    @Before
    public void setUp() {
        service = new RecordingService();
        queue = new PlayQueue("test", service);
    }

    @Test
    public void nextPlaysTheFollowingItemOnTheZoneAndStopsAtTheEnd() {
        // Start index 1 plays "b" at once, so the following next plays "c", the second recorded
        // play.
        assertEquals(PlayQueueResult.NO_ERROR, queue.setQueue(tracks("a", "b", "c"), 1, ZoneLayout.ZONE_1));
        assertEquals(PlayQueueResult.NO_ERROR, queue.next(false, ZoneLayout.ZONE_1));
        assertEquals("c", service.last());
        assertEquals(ZoneLayout.ZONE_1, service.zones.get(1));
        assertEquals(2, queue.getCurrentIndex());

        // At the last item, next plays nothing and reports the end, so played still holds only "b"
        // and "c".
        assertEquals(PlayQueueResult.END_OF_PLAY_QUEUE, queue.next(false, ZoneLayout.ZONE_1));
        assertEquals(2, service.played.size());
        // From "c" at index 2, previous goes back to "b" at index 1.
        assertEquals(PlayQueueResult.NO_ERROR, queue.previous(ZoneLayout.ZONE_1));
        assertEquals("b", service.last());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysOnlyWhenTheTrackEndsByItself() {
        // Starting on "b", the last of two items, REPEAT_ALL makes next wrap around to "a".
        queue.setQueue(tracks("a", "b"), 1, ZoneLayout.ZONE_0);
        queue.setRepeatMode(RepeatMode.REPEAT_ALL);
        queue.next(false, ZoneLayout.ZONE_0);
        assertEquals("a", service.last());

        queue.setRepeatMode(RepeatMode.REPEAT_ONE);
        // Under REPEAT_ONE, next with false replays "a", while next with true moves on to "b".
        queue.next(false, ZoneLayout.ZONE_0);
        assertEquals("a", service.last());
        queue.next(true, ZoneLayout.ZONE_0);
        assertEquals("b", service.last());
    }

    @Test
    public void shuffleKeepsThePlayingItemFirstAndUnshuffleRestoresTheOrder() {
        List<MediaItem> items = tracks("a", "b", "c", "d", "e", "f");
        // Index 3 of a to f starts on "d".
        queue.setQueue(items, 3, ZoneLayout.ZONE_0);
        queue.setShuffle(true);
        assertTrue(queue.isShuffle());
        // Shuffling moves the playing item to index 0 and keeps every item, compared here as sets.
        assertEquals(0, queue.getCurrentIndex());
        assertEquals("d", queue.getQueue().get(0).getSongName());
        assertEquals(new HashSet<>(items), new HashSet<>(queue.getQueue()));

        // Every item plays once before the end of the shuffled queue.
        HashSet<String> seen = new HashSet<>();
        seen.add("d");
        // The loop stops at the first result other than NO_ERROR; with "d" already counted, the
        // five other names must each play before the end for seen to reach 6.
        while (queue.next(true, ZoneLayout.ZONE_0) == PlayQueueResult.NO_ERROR) {
            seen.add(service.last());
        }
        assertEquals(6, seen.size());

        String playing = service.last();
        queue.setShuffle(false);
        assertEquals(items, queue.getQueue());
        // Unshuffling restores the original order, and the current index follows the item that was
        // playing.
        assertEquals(playing, queue.getQueue().get(queue.getCurrentIndex()).getSongName());
    }

    @Test
    public void removingThePlayingItemPlaysTheNextOneOrReportsTheEnd() {
        queue.setQueue(tracks("a", "b", "c"), 1, ZoneLayout.ZONE_0);
        // getTrack removes the item at index 1 and returns it. Because "b" was playing, "c" starts
        // and the flag is true.
        Pair<MediaItem, Boolean> removed = queue.getTrack(1, ZoneLayout.ZONE_0);
        assertEquals("b", removed.first.getSongName());
        assertTrue(removed.second);
        assertEquals("c", service.last());

        // Now "c" is both playing and last, so removing it starts nothing and the flag is false.
        removed = queue.getTrack(1, ZoneLayout.ZONE_0);
        assertEquals("c", removed.first.getSongName());
        assertFalse(removed.second);
        // An index past the end returns a pair with a null item.
        assertNull(queue.getTrack(5, ZoneLayout.ZONE_0).first);
    }

    @Test
    public void insertGoesAfterThePlayingItemAndAddToAnEmptyQueueStartsIt() {
        // Adding to an empty queue starts that item at once.
        assertEquals(PlayQueueResult.NO_ERROR, queue.add(tracks("x").get(0), ZoneLayout.ZONE_2));
        assertEquals("x", service.last());
        queue.add(tracks("z").get(0), ZoneLayout.ZONE_2);
        // insert places "y" right after the playing "x", ahead of the earlier-added "z".
        queue.insert(tracks("y").get(0), ZoneLayout.ZONE_2);
        assertEquals("y", queue.getQueue().get(1).getSongName());
        queue.next(true, ZoneLayout.ZONE_2);
        assertEquals("y", service.last());

        // The queue is x, y, z with y playing at index 1. Moving z to the front gives z, x, y, and
        // the current index follows y to 2.
        queue.move(2, 0);
        assertEquals("y", queue.getQueue().get(queue.getCurrentIndex()).getSongName());
    }

    @Test
    public void resetStopsTheServicesPlaybackAndEmptiesTheQueue() {
        queue.setQueue(tracks("a", "b"), 0, ZoneLayout.ZONE_0);
        // Resetting stops the service once, empties the queue and returns the repeat mode to
        // REPEAT_OFF, so next on the empty queue reports the end.
        queue.reset(null);
        assertEquals(1, service.stops);
        assertTrue(queue.getQueue().isEmpty());
        assertEquals(PlayQueueResult.END_OF_PLAY_QUEUE, queue.next(true, ZoneLayout.ZONE_0));
        assertSame(RepeatMode.REPEAT_OFF, queue.getRepeatMode());
    }
}
