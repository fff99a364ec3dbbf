package com.solrovia.playfi.qqmusic.ui;

import android.content.Context;

import com.solrovia.playfi.qqmusic.db.SearchHistoryDatabase;
import com.solrovia.playfi.qqmusic.ui.favorites.FavoritesManager;

/**
 * What the QQ Music screens share: the favourites helper for a screen, the New Music tab last
 * shown, and the search history.
 */
public class QQMusicUiManager {

    private static final QQMusicUiManager INSTANCE = new QQMusicUiManager();

    private String newMusicPage;
    private SearchHistoryDatabase database;

    public static QQMusicUiManager getInstance() {
        return INSTANCE;
    }

    public FavoritesManager getFavoritesManager(Context context) {
        return new FavoritesManager(context);
    }

    public String getNewMusicPage() {
        return newMusicPage;
    }

    public void setNewMusicPage(String newMusicPage) {
        this.newMusicPage = newMusicPage;
    }

    /** A new visit to QQ Music (its main menu shown again) opens New Music on its first tab. */
    public void onMainMenuCreated() {
        newMusicPage = null;
    }

    public synchronized SearchHistoryDatabase getDatabase(Context context) {
        if (database == null) {
            database = new SearchHistoryDatabase(context.getApplicationContext());
        }
        return database;
    }

    /** Records a query in the search history (once the history has been opened). */
    public synchronized void addSearchHistory(String query) {
        if (database != null) {
            database.addSearchHistory(query);
        }
    }
}
