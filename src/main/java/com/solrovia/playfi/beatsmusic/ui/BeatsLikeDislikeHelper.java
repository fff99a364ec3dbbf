/*
 * Shows and changes the like/dislike state of items on a pair of menu items, fetching or setting
 * the rating in background tasks. When ratings are enabled, toggleRating reads the rating from
 * cachedRatings; when they are off, or on a cache miss, it starts a FetchRatingTask. setRating
 * disables both items, drops the cached entry and starts a SetRatingTask. Running tasks are
 * tracked in ratingTasks by item id and each removes itself when it finishes, while
 * clearPendingRatings empties the cache and cancels the tracked tasks. The four on/off titles are
 * loaded once in the constructor and are chosen by one rule throughout: like shows on only for a
 * rated like, and dislike only for a rated dislike.
 */
package com.solrovia.playfi.beatsmusic.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.beatsmusic.BeatsAccount;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeatsLikeDislikeHelper {

    private final String likeOnTitle;
    private final String likeOffTitle;
    private final String dislikeOnTitle;
    private final String dislikeOffTitle;

    /**
     * Keyed by item id; put replaces the entry for an id, so only the newest task per id is held
     * here and can be cancelled by clearPendingRatings.
     */
    Map<String, RatingTask> ratingTasks = new LinkedHashMap<String, RatingTask>();

    /**
     * Values are weak references, so an entry can read as null once its BeatsAccount is collected;
     * getCachedRating then returns null and toggleRating fetches again.
     */
    Map<String, WeakReference<BeatsAccount>> cachedRatings = new LinkedHashMap<String, WeakReference<BeatsAccount>>();

    private BeatsMusicManager musicManager = BeatsMusicManager.getInstance();

    /**
     * When false, the cache is neither read nor written, so every toggleRating goes to the
     * network.
     */
    private boolean ratingsEnabled;

    public BeatsLikeDislikeHelper(Context context) {
        final Resources resources = context.getResources();
        likeOnTitle = resources.getString(R.string.Beats_Like_On);
        likeOffTitle = resources.getString(R.string.Beats_Like_Off);
        dislikeOnTitle = resources.getString(R.string.Beats_Dislike_On);
        dislikeOffTitle = resources.getString(R.string.Beats_Dislike_Off);
    }

    public void setRatingsEnabled(boolean enabled) {
        ratingsEnabled = enabled;
    }

    /**
     * Clears the cache first, then cancels every tracked task with interruption allowed before
     * emptying the map.
     */
    public void clearPendingRatings() {
        cachedRatings.clear();

        Collection<RatingTask> tasks = ratingTasks.values();
        if (tasks != null) {
            for (RatingTask t : tasks) {
                t.cancel(true);
            }
        }

        ratingTasks.clear();
    }

    public BeatsAccount getCachedRating(String itemId) {
        BeatsAccount result = null;
        WeakReference<BeatsAccount> cacheReference = cachedRatings.get(itemId);
        if (cacheReference != null) {
            result = cacheReference.get();
        }
        return result;
    }

    public void toggleRating(String itemId, MenuItem likeItem, MenuItem dislikeItem) {
        // Show the current rating on the rating menu items (like / dislike)

        BeatsAccount rating = null;
        if (ratingsEnabled) {
            rating = getCachedRating(itemId);
        }

        if (rating == null) {
            // Not in the cache, so let's fetch the rating off the network
            FetchRatingTask task = new FetchRatingTask(likeItem, dislikeItem, itemId);
            // The task is tracked before it starts so clearPendingRatings can cancel it; the menu
            // items stay as the caller left them until it finishes.
            ratingTasks.put(itemId, task);
            task.execute();
        }
        else {
            // Use the cached rating to display the correct ratings menu option
            likeItem.setEnabled(true);
            dislikeItem.setEnabled(true);

            String likeTitle;
            String dislikeTitle;

            // Example: a rated like gives like-on and dislike-off, a rated dislike gives like-off
            // and dislike-on, and no rating gives both off.
            if (rating.hasRating()) {
                boolean isLike = rating.isLike();
                likeTitle = (isLike ? likeOnTitle : likeOffTitle);
                dislikeTitle = (isLike ? dislikeOffTitle : dislikeOnTitle);
                likeItem.setTitle(likeTitle);
                dislikeItem.setTitle(dislikeTitle);
            }
            else {
                likeItem.setTitle(likeOffTitle);
                dislikeItem.setTitle(dislikeOffTitle);
            }
        }
    }

    public void setRating(String itemId, MenuItem likeItem, MenuItem dislikeItem, boolean rating) {
        // Disable the rating menu items (like / dislike) until the new rating has been set with Beats
        likeItem.setEnabled(false);
        dislikeItem.setEnabled(false);

        // Remove the cached rating, it's now obsolete
        if (ratingsEnabled) {
            // Without this, the next toggleRating could show the old value while the new one is
            // still being sent.
            cachedRatings.remove(itemId);
        }

        // Spawn a background task to set the new rating
        SetRatingTask task = new SetRatingTask(likeItem, dislikeItem, itemId, rating);
        ratingTasks.put(itemId, task);
        task.execute();
    }

    /**
     * Common base of the background tasks that fetch or set a rating.
     */
    private abstract class RatingTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult> {

    }

    private class FetchRatingTask extends RatingTask {

        private final WeakReference<MenuItem> likeItemRef;

        private final WeakReference<MenuItem> dislikeItemRef;

        private final String itemId;

        /**
         * Set in the background and read on the main thread in onPostExecute; it stays null if the
         * fetch threw, and that path skips reading it.
         */
        private BeatsAccount account;

        public FetchRatingTask(MenuItem likeItem, MenuItem dislikeItem, String itemId) {
            super();
            this.likeItemRef = new WeakReference<MenuItem>(likeItem);
            this.dislikeItemRef = new WeakReference<MenuItem>(dislikeItem);
            this.itemId = itemId;
        }

        @Override
        protected BeatsResult doInBackground(Void... args) {
            BeatsResult result = BeatsResult.SUCCESS;
            try {
                account = musicManager.getAccount(itemId);
            } catch (BeatsException e) {
                result = e.getResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(BeatsResult result) {
            // Removed before the checks, so a cancelled or failed task still leaves the map; on
            // failure the items keep their earlier enabled state and titles.
            ratingTasks.remove(itemId);

            if (!isCancelled()) {
                if (result == BeatsResult.SUCCESS) {

                    if (ratingsEnabled) {
                        cachedRatings.put(itemId, new WeakReference<BeatsAccount>(account));
                    }

                    boolean isLike = account.isLike();

                    // The menu items are held weakly; if one has been collected it is skipped and
                    // the other is still updated.
                    final MenuItem likeItem = likeItemRef.get();
                    if (likeItem != null) {
                        likeItem.setEnabled(true);
                        likeItem.setTitle((account.hasRating() && isLike) ? likeOnTitle : likeOffTitle);
                    }
                    final MenuItem dislikeItem = dislikeItemRef.get();
                    if (dislikeItem != null) {
                        dislikeItem.setEnabled(true);
                        dislikeItem.setTitle((account.hasRating() && !isLike) ? dislikeOnTitle : dislikeOffTitle);
                    }
                }

            }
        }
    }

    private class SetRatingTask extends RatingTask {

        private final WeakReference<MenuItem> likeItemRef;

        private final WeakReference<MenuItem> dislikeItemRef;

        private final boolean like;

        private final String itemId;

        public SetRatingTask(MenuItem likeItem, MenuItem dislikeItem, String itemId, boolean rating) {
            super();
            this.likeItemRef = new WeakReference<MenuItem>(likeItem);
            this.dislikeItemRef = new WeakReference<MenuItem>(dislikeItem);
            this.itemId = itemId;
            this.like = rating;
        }

        @Override
        protected BeatsResult doInBackground(Void... args) {
            BeatsResult result = BeatsResult.SUCCESS;
            try {
                musicManager.setStreamingEnabled(itemId, like);
            } catch (BeatsException e) {
                result = e.getResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(BeatsResult result) {
            ratingTasks.remove(itemId);

            if (!isCancelled() && result == BeatsResult.SUCCESS) {
                if (ratingsEnabled) {
                    // No fetch follows a successful set: a new BeatsAccount with hasRating true
                    // records the value just sent, so the next toggleRating can use the cache.
                    BeatsAccount account = new BeatsAccount();
                    account.setId(itemId);
                    account.setLike(like);
                    account.setHasRating(true);
                    cachedRatings.put(itemId, new WeakReference<BeatsAccount>(account));
                }

                final MenuItem likeItem = likeItemRef.get();
                if (likeItem != null) {
                    likeItem.setEnabled(true);
                    likeItem.setTitle(like ? likeOnTitle : likeOffTitle);
                }
                final MenuItem dislikeItem = dislikeItemRef.get();
                if (dislikeItem != null) {
                    dislikeItem.setEnabled(true);
                    dislikeItem.setTitle(like ? dislikeOffTitle : dislikeOnTitle);
                }
            }
        }

    }

}
