package com.solrovia.playfi.beatsmusic;

import android.content.Context;

import com.solrovia.playfi.beatsmusic.history.SearchHistoryStore;
import com.solrovia.playfi.beatsmusic.ui.BeatsLikeDislikeHelper;

/**
 * What the Beats screens share: the like/dislike helper (and its rating cache) and the search
 * history, made on first use and dropped at log out.
 */
public class BeatsManager {

    private static final BeatsManager INSTANCE = new BeatsManager();

    private BeatsLikeDislikeHelper likeDislikeHelper;
    private SearchHistoryStore searchHistoryStore;

    public static BeatsManager getInstance() {
        return INSTANCE;
    }

    public synchronized BeatsLikeDislikeHelper getLikeDislikeHelper(Context context) {
        if (likeDislikeHelper == null) {
            likeDislikeHelper = new BeatsLikeDislikeHelper(context.getApplicationContext());
            likeDislikeHelper.setRatingsEnabled(true);
        }
        return likeDislikeHelper;
    }

    public synchronized SearchHistoryStore getSearchHistoryStore(Context context) {
        if (searchHistoryStore == null) {
            searchHistoryStore = new SearchHistoryStore(context.getApplicationContext());
        }
        return searchHistoryStore;
    }

    /** Log out: the ratings cached and the search history go. */
    public synchronized void reset() {
        if (likeDislikeHelper != null) {
            likeDislikeHelper.clearPendingRatings();
            likeDislikeHelper = null;
        }
        if (searchHistoryStore != null) {
            searchHistoryStore.clear();
            searchHistoryStore.close();
            searchHistoryStore = null;
        }
    }
}
