package com.solrovia.playfi.queue;

import android.support.v4.util.Pair;

import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The play queue of one service (the local library, Qobuz, TuneIn): the items in play order, the
 * position of the one playing, shuffle and repeat. Every item is started through the service's
 * {@link ServiceCallback} on the zone the queue plays on, once the queue has left its monitor (the
 * service may ask the queue its state meanwhile, from another thread).
 *
 * Shuffling keeps the playing item and puts it first, the others in random order; turning shuffle
 * off restores the order the items were given in and keeps playing the same item. Repeat one
 * replays the item when it ends by itself; repeat all goes from the last item back to the first.
 */
public class PlayQueue {

    private final String tag;
    private final ServiceCallback callback;
    private final Random random = new Random();

    /** Items in play order. */
    private final List<MediaItem> queue = new ArrayList<>();
    /** The same items in the order they were given in. */
    private final List<MediaItem> original = new ArrayList<>();
    private int index = -1;
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    private SpeakerEnums.ZoneLayout zone;

    public PlayQueue(String tag, ServiceCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    /* Replacing the queue */

    /** Replaces the queue with the items and plays the one at index. */
    public PlayQueueResult setQueue(List<MediaItem> items, int index, SpeakerEnums.ZoneLayout zone) {
        MediaItem item;
        synchronized (this) {
            if (items == null || index < 0 || index >= items.size()) {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            original.clear();
            original.addAll(items);
            queue.clear();
            queue.addAll(items);
            this.index = index;
            if (shuffle) {
                shuffleAroundCurrent();
            }
            item = current(zone);
        }
        return start(item, zone);
    }

    public PlayQueueResult playList(List<MediaItem> items, int index, SpeakerEnums.ZoneLayout zone) {
        return setQueue(items, index, zone);
    }

    public PlayQueueResult play(List<MediaItem> items, int index, SpeakerEnums.ZoneLayout zone) {
        return setQueue(items, index, zone);
    }

    /** Stops the service's playback on the zone (the queue's own zone when null) and empties the queue. */
    public synchronized void reset(SpeakerEnums.ZoneLayout zone) {
        SpeakerEnums.ZoneLayout target = zone != null ? zone : this.zone;
        if (target != null && callback.isCurrentService(target) && !callback.isStopped(target)) {
            callback.stop(target);
        }
        queue.clear();
        original.clear();
        index = -1;
    }

    public void stop(SpeakerEnums.ZoneLayout zone) {
        reset(zone);
    }

    public synchronized void setZone(SpeakerEnums.ZoneLayout zone) {
        this.zone = zone;
    }

    /* Moving through the queue */

    /**
     * Plays the next item. An item that ended by itself (not user initiated) is replayed under
     * repeat one; after the last item, repeat all starts again at the first.
     */
    public PlayQueueResult next(boolean userInitiated, SpeakerEnums.ZoneLayout zone) {
        MediaItem item;
        synchronized (this) {
            if (queue.isEmpty()) {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            if (repeatMode == RepeatMode.REPEAT_ONE && !userInitiated && index >= 0) {
                // repeat one: the item that ended by itself plays again
            } else if (index + 1 < queue.size()) {
                index++;
            } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                index = 0;
            } else {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            item = current(zone);
        }
        return start(item, zone);
    }

    /** Plays the item after the one at position. */
    public PlayQueueResult next(int position, SpeakerEnums.ZoneLayout zone) {
        synchronized (this) {
            if (queue.isEmpty()) {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            index = Math.min(position, queue.size() - 1);
        }
        return next(true, zone);
    }

    public PlayQueueResult skip(boolean userInitiated, SpeakerEnums.ZoneLayout zone) {
        return next(userInitiated, zone);
    }

    /** Plays the item before the current one; at the first item the result is END_OF_PLAY_QUEUE. */
    public PlayQueueResult previous(SpeakerEnums.ZoneLayout zone) {
        MediaItem item;
        synchronized (this) {
            if (index <= 0 || queue.isEmpty()) {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            index--;
            item = current(zone);
        }
        return start(item, zone);
    }

    /** Moves forward or back one item. */
    public PlayQueueResult play(boolean forward, SpeakerEnums.ZoneLayout zone) {
        return forward ? next(true, zone) : previous(zone);
    }

    public PlayQueueResult playAtIndex(int position, SpeakerEnums.ZoneLayout zone) {
        MediaItem item;
        synchronized (this) {
            if (position < 0 || position >= queue.size()) {
                return PlayQueueResult.END_OF_PLAY_QUEUE;
            }
            index = position;
            item = current(zone);
        }
        return start(item, zone);
    }

    public PlayQueueResult playIndex(int position, SpeakerEnums.ZoneLayout zone) {
        return playAtIndex(position, zone);
    }

    /* Adding, removing and moving items; an item added to an empty queue starts playing */

    /** Adds the item at the end. */
    public PlayQueueResult add(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        MediaItem first;
        synchronized (this) {
            first = addAt(queue.size(), item, zone);
        }
        return start(first, zone);
    }

    public PlayQueueResult playTrack(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        return add(item, zone);
    }

    /** Adds the item right after the one playing. */
    public PlayQueueResult insert(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        MediaItem first;
        synchronized (this) {
            first = addAt(index + 1, item, zone);
        }
        return start(first, zone);
    }

    public PlayQueueResult enqueue(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        return insert(item, zone);
    }

    /** Adds the item at position (clamped to the queue). */
    public PlayQueueResult insert(MediaItem item, int position, SpeakerEnums.ZoneLayout zone) {
        MediaItem first;
        synchronized (this) {
            first = addAt(Math.max(0, Math.min(position, queue.size())), item, zone);
        }
        return start(first, zone);
    }

    /** Adds the items at the end. */
    public PlayQueueResult addAll(List<MediaItem> items, SpeakerEnums.ZoneLayout zone) {
        MediaItem first = null;
        synchronized (this) {
            boolean wasEmpty = queue.isEmpty();
            queue.addAll(items);
            original.addAll(items);
            if (wasEmpty && !queue.isEmpty()) {
                index = 0;
                first = current(zone);
            }
        }
        return start(first, zone);
    }

    /** Adds the items at the end without starting playback. */
    public synchronized PlayQueueResult appendAll(List<MediaItem> items, SpeakerEnums.ZoneLayout zone) {
        queue.addAll(items);
        original.addAll(items);
        return PlayQueueResult.NO_ERROR;
    }

    /**
     * Removes the item at position. Removing the playing item plays the one that takes its place;
     * the second value is false when there is none or it could not be played.
     */
    public Pair<MediaItem, Boolean> getTrack(int position, SpeakerEnums.ZoneLayout zone) {
        MediaItem removed;
        MediaItem next = null;
        boolean played = true;
        synchronized (this) {
            if (position < 0 || position >= queue.size()) {
                return new Pair<>(null, false);
            }
            removed = queue.remove(position);
            removeSame(original, removed);
            if (position < index) {
                index--;
            } else if (position == index) {
                if (index < queue.size()) {
                    next = current(zone);
                } else {
                    index = queue.size() - 1;
                    played = false;
                }
            }
        }
        return new Pair<>(removed, start(next, zone) == PlayQueueResult.NO_ERROR && played);
    }

    /** Moves the item at from to to; the playing item stays the playing item. */
    public synchronized void move(int from, int to) {
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size()) {
            return;
        }
        MediaItem item = queue.remove(from);
        queue.add(to, item);
        if (from == index) {
            index = to;
        } else if (from < index && to >= index) {
            index--;
        } else if (from > index && to <= index) {
            index++;
        }
        if (!shuffle) {
            original.clear();
            original.addAll(queue);
        }
    }

    /** Items that carry the genre id key (a playlist's id) get the genre id value instead. */
    public synchronized void setFilter(String key, String value) {
        for (MediaItem item : original) {
            if (key != null && key.equals(item.getGenreId())) {
                item.setGenreId(value);
            }
        }
    }

    /* State */

    public synchronized List<MediaItem> getQueue() {
        return new ArrayList<>(queue);
    }

    /** The items in the order they were given in. */
    public synchronized List<MediaItem> getItems() {
        return new ArrayList<>(original);
    }

    public synchronized int getCurrentIndex() {
        return index;
    }

    public synchronized void setShuffle(boolean enable) {
        if (enable == shuffle) {
            return;
        }
        shuffle = enable;
        if (enable) {
            shuffleAroundCurrent();
        } else {
            MediaItem current = index >= 0 && index < queue.size() ? queue.get(index) : null;
            queue.clear();
            queue.addAll(original);
            index = current == null ? -1 : indexOfSame(queue, current);
        }
    }

    public synchronized boolean isShuffle() {
        return shuffle;
    }

    public boolean isShuffling() {
        return isShuffle();
    }

    public synchronized void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    @Override
    public String toString() {
        return tag + " queue: " + queue.size() + " items, at " + index;
    }

    /* Helpers */

    /** Adds the item at position; returns the item to start (the first added to an empty queue), or null. */
    private MediaItem addAt(int position, MediaItem item, SpeakerEnums.ZoneLayout zone) {
        boolean wasEmpty = queue.isEmpty();
        queue.add(position, item);
        if (shuffle || position >= original.size()) {
            original.add(item);
        } else {
            original.add(position, item);
        }
        if (wasEmpty) {
            index = 0;
            return current(zone);
        }
        if (position <= index) {
            index++;
        }
        return null;
    }

    /** The item at the current index, now playing on the zone (called under the monitor). */
    private MediaItem current(SpeakerEnums.ZoneLayout zone) {
        this.zone = zone;
        return queue.get(index);
    }

    /** Starts the item on the zone through the service, out of the monitor; with no item, there is nothing to start. */
    private PlayQueueResult start(MediaItem item, SpeakerEnums.ZoneLayout zone) {
        return item == null ? PlayQueueResult.NO_ERROR : callback.playItem(item, zone);
    }

    private void shuffleAroundCurrent() {
        MediaItem current = index >= 0 && index < queue.size() ? queue.remove(index) : null;
        Collections.shuffle(queue, random);
        if (current != null) {
            queue.add(0, current);
            index = 0;
        }
    }

    private static int indexOfSame(List<MediaItem> items, MediaItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private static void removeSame(List<MediaItem> items, MediaItem item) {
        int i = indexOfSame(items, item);
        if (i >= 0) {
            items.remove(i);
        }
    }
}
