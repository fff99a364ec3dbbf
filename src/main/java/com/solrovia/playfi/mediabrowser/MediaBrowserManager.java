package com.solrovia.playfi.mediabrowser;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.listener.CompletionListener;
import com.solrovia.playfi.mediabrowser.playback.PlayTrackTask;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The MediaBrowserSingleton starts tasks that play MediaItems, adds tracks to the queue and keeps the search history.
 */
public class MediaBrowserManager implements CompletionListener {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking of its
     * own.
     */
    private static MediaBrowserManager instance = new MediaBrowserManager();

    protected final String tag = "MediaBrowserSingleton";

    /**
     * Starts IDLE. Only startTracksTask sets BUSY and only onPlaybackFinished sets IDLE again, so
     * a task that never reports completion leaves every later play request refused.
     */
    private OperationState state = OperationState.IDLE;

    private final Object lock = new Object();
    /**
     * Stays 0 until markUpdated first runs. Both reads and writes go through lock, so a 64-bit
     * long is never seen half-written by another thread.
     */
    private long lastUpdateTime;

    /**
     * Kept in memory only and keyed by whatever route strings callers pass. The values come only
     * from System.currentTimeMillis().
     */
    private final HashMap<String, Long> accessTimes = new HashMap<>();

    private MediaBrowserManager() {
    }

    /**
     * @return The singleton instance.
     */
    public static MediaBrowserManager getInstance() {
        return instance;
    }

    /**
     * The MediaBrowserSingleton can only perform one operation at a time. This handles the state of the SDK for this
     * singleton class.
     *
     * @param operation The operation to set.
     */
    private void setState(OperationState operation) {
        state = operation;
    }

    /**
     * Record the current time as the last update time.
     */
    public void markUpdated() {
        synchronized (lock) {
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * @return Returns the time recorded by the last call to {@link #markUpdated()}, or 0 if it was never called.
     */
    public long getLastUpdateTime() {
        synchronized (lock) {
            return lastUpdateTime;
        }
    }

    /**
     * This map holds when a certain key was last accessed. The value is the last access time taken with
     * System.currentTimeMillis(). This is not persisted, so will be cleared when the app restarts.
     *
     * @param route The key to record the access time for.
     */
    public void recordAccessTime(String route) {
        // Overwrites any earlier entry for the same route, so only the most recent access is kept.
        accessTimes.put(route, System.currentTimeMillis());
    }

    /**
     * @param route The key to get the access time for. This is the key for the {@link MediaBrowserManager#accessTimes} map.
     * @return The time in milliseconds that the {@code route} was last accessed, or 0 if it was never recorded.
     */
    public long getAccessTime(String route) {
        // The containsKey check keeps get from returning null for an unknown route, which would
        // throw when unboxed to the long return type.
        if (accessTimes.containsKey(route)) {
            return accessTimes.get(route);
        }
        return 0L;
    }

    /**
     * Add a track to the queue after the current queue index.
     *
     * @param context        from the Activity or Fragment calling this method.
     * @param item           The {@link com.solrovia.playfi.sdk.controller.MediaItem} object representing the track to
     *                       add to the queue.
     * @param desiredPlayers Defines which players to add to queue based on the desired zone.
     * @return Always {@code true}.
     */
    public boolean addToQueueNext(Context context, MediaItem item, SpeakerEnums.ZoneLayout desiredPlayers) {
        QueueManager queueManager = QueueManager.getInstance();
        AppLog.info(tag, "addMetaDataToNextInQueue - " + item.getSongName());
        // The toast below and the true return follow whatever enqueueNext does, so callers cannot
        // tell a failed enqueue from a successful one.
        queueManager.enqueueNext(item, desiredPlayers);
        Toast.makeText(context, R.string.Add_To_Queue, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Add a track to the end of the queue.
     *
     * @param context        from the Activity or Fragment calling this method.
     * @param item           The {@link com.solrovia.playfi.sdk.controller.MediaItem} object representing the track to
     *                       add to the queue.
     * @param desiredPlayers   Defines which players to add to queue based on the desired zone.
     * @return Always {@code true}.
     */
    public boolean addToQueueLast(Context context, MediaItem item, SpeakerEnums.ZoneLayout desiredPlayers) {
        QueueManager queueManager = QueueManager.getInstance();
        AppLog.info(tag, "addMetaDataToLastInQueue - " + item.getSongName());
        // Same contract as addToQueueNext, but the item goes after every existing entry.
        queueManager.enqueue(item, desiredPlayers);
        Toast.makeText(context, R.string.Add_To_Queue, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Update the persisted search history with a new search term
     *
     * @param searchTerm the new search term to be added
     */
    public void updateSearchHistory(String searchTerm) {
        AppLog.debug(tag, "updateSearchHistory - searchTerm: " + searchTerm);
        ApplicationSingleton application = ApplicationSingleton.getInstance();

        List<String> newSearchHistoryList = new ArrayList<>();
        String existingTerm;

        //Get the relevant pref values, if they exist
        for (int index = 0; index < 10; index++) {
            // The history lives in ten fixed slots, key suffix 0 to 9, with slot 0 the newest
            // term. Terms that fail StringUtils.isNotEmpty are skipped, so a gap between slots closes up when the
            // list is written back.
            existingTerm = application.getStringPref("com.solrovia.playfi.mediabrowser.search_history_key" + index, null);
            if (StringUtils.isNotEmpty(existingTerm)) {
                AppLog.debug(tag, "updateSearchHistory - existingTerm(" + index + "): " + existingTerm);
                newSearchHistoryList.add(existingTerm);
            }
        }
        AppLog.debug(tag, "updateSearchHistory - number of items: " + newSearchHistoryList.size());

        //If the new search term is in the search history, delete it (because it will be re-added at the top of the list)
        if (newSearchHistoryList.contains(searchTerm)) {
            AppLog.debug(tag, "updateSearchHistory - existing term in history");
            // remove(Object) drops only the first equal entry before the term goes back in at the
            // front. For example, [a, b, c] searched again with b becomes [b, a, c].
            newSearchHistoryList.remove(searchTerm);
            newSearchHistoryList.add(0, searchTerm);
        }
        //Otherwise, add it at the top (items beyond the limit are dropped when saving)
        else {
            AppLog.debug(tag, "updateSearchHistory - new term in history");
            // With ten stored terms the list now holds eleven. The save loop writes only indices 0
            // to 9, so the oldest term is dropped.
            newSearchHistoryList.add(0, searchTerm);
        }

        //Save all of the items in the list to the prefs (this should ensure that any that are null get deleted)
        for (int i = 0; i < 10; i++) {
            // Every one of the ten slots is rewritten or removed, so a slot left over from a
            // longer earlier history cannot survive.
            if (i < newSearchHistoryList.size()) {
                String term = newSearchHistoryList.get(i);
                AppLog.debug(tag, "updateSearchHistory - newTerm(" + i + "): " + term);
                application.putStringPref("com.solrovia.playfi.mediabrowser.search_history_key" + i, term);
            } else {
                AppLog.debug(tag, "updateSearchHistory - newTerm(" + i + ") is NULL");
                application.removePref("com.solrovia.playfi.mediabrowser.search_history_key" + i);
            }
        }
    }

    /**
     * Empty all search history.
     */
    public void clearSearchHistory() {
        ApplicationSingleton application = ApplicationSingleton.getInstance();
        // Uses the same ten slots and key prefix as updateSearchHistory and getSearchHistory.
        // Changing the limit or key means changing all three loops.
        for (int i = 0; i < 10; i++) {
            application.removePref("com.solrovia.playfi.mediabrowser.search_history_key" + i);
        }
    }

    /**
     * @return a {@link List} of {@link String}s representing the current search history.
     */
    public List<String> getSearchHistory() {
        ApplicationSingleton application = ApplicationSingleton.getInstance();
        List<String> searchHistoryList = new ArrayList<>();
        // Returns terms newest first, or an empty list when nothing is stored.
        for (int index = 0; index < 10; index++) {
            String term = application.getStringPref("com.solrovia.playfi.mediabrowser.search_history_key" + index, null);
            if (StringUtils.isNotEmpty(term)) {
                searchHistoryList.add(term);
            }
        }
        return searchHistoryList;
    }

    /**
     * Start a task for playing content in the {@code position} index of the provided {@link List<MediaItem>}.
     *
     * @param metaDataList     A {@link List<MediaItem>} of MediaItems that contains the music content to playback.
     * @param position         The currently selected index of the {@code metaDataList}.
     * @param shouldShuffle    {@code true} to enable shuffle of the provided {@code metaDataList}.
     * @param category         The category of the {@code metaDataList}.
     * @param keepShuffled     {@code true} if the player should remain shuffled. {@code false} otherwise.
     * @param broadcastManager The {@link LocalBroadcastManager} handed to the PlayTrackTask.
     * @return {@code true} if the task was started. {@code false} if another task is running or {@code metaDataList} is null.
     */
    public boolean startTracksTask(ArrayList<MediaItem> metaDataList, int position, boolean shouldShuffle,
                                   MediaCategory category, boolean keepShuffled, LocalBroadcastManager broadcastManager) {
        // Only one playback task may run at a time. A call made while BUSY, or with a null list,
        // returns false and is dropped, not queued.
        if (state.equals(OperationState.IDLE) && metaDataList != null) {
            // BUSY is set before the task starts, so a second call cannot slip in while this one
            // is being set up.
            setState(OperationState.BUSY);
            // Passing this as the CompletionListener is what lets the task call onPlaybackFinished
            // and reopen startTracksTask.
            new PlayTrackTask(metaDataList, this, shouldShuffle, category, keepShuffled, broadcastManager)
                    .execute((Object[]) new Integer[]{position});
            return true;
        }
        return false;
    }

    @Override
    public void onPlaybackFinished() {
        // Returns the manager to IDLE so the next startTracksTask call is accepted.
        setState(OperationState.IDLE);
    }

    //**********************************************************************************************
    // Enums, inner classes, and interfaces
    //**********************************************************************************************

    /**
     * Operations for the MediaBrowserSingleton class. This keeps track which operations can be performed at any point
     * in time.
     */
    private enum OperationState {
        /**
         * The two states that gate startTracksTask.
         */
        BUSY, IDLE
    }
}
