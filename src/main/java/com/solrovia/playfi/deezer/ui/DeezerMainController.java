package com.solrovia.playfi.deezer.ui;

import android.content.Context;

import com.solrovia.playfi.deezer.ui.favorites.AlbumFavoriteController;
import com.solrovia.playfi.deezer.ui.favorites.ArtistFavoriteController;
import com.solrovia.playfi.deezer.ui.favorites.FavoriteActions;
import com.solrovia.playfi.deezer.ui.favorites.MenuFavoriteController;

/**
 * State the Deezer screens share while the app runs: whether the time-limit (upgrade) screen is
 * showing or was left with Skip, the Explore page and search tab last chosen, the lists to reload,
 * and the favourite helpers of a screen.
 */
public class DeezerMainController {
    private boolean inTimeLimitFragment;
    private boolean timeLimitWarningSkipped;
    private int currentPage;
    private int selectedSearchTab;

    private static class InstanceHolder {
        private static final DeezerMainController INSTANCE = new DeezerMainController();
    }

    public static DeezerMainController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Set while the upgrade screen shows; leaving it lets this run skip it from then on. */
    public void setInTimeLimitFragment(boolean inTimeLimitFragment) {
        if (this.inTimeLimitFragment && !inTimeLimitFragment) {
            timeLimitWarningSkipped = true;
        }
        this.inTimeLimitFragment = inTimeLimitFragment;
    }

    public boolean canSkipTimeLimitWarning() {
        return timeLimitWarningSkipped && !inTimeLimitFragment;
    }

    /** false: the upgrade screen is shown again at the next start (after a log out). */
    public void setEnabled(boolean skipAllowed) {
        timeLimitWarningSkipped = skipAllowed;
    }

    /** Forgets the choices of the last session. */
    public void reset() {
        currentPage = 0;
        selectedSearchTab = 0;
        getSuggestionStore().clear();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getSelectedSearchTab() {
        return selectedSearchTab;
    }

    public void setSelectedSearchTab(int selectedSearchTab) {
        this.selectedSearchTab = selectedSearchTab;
    }

    /** The lists whose data changed and are to be reloaded when next shown. */
    public SuggestionStore getSuggestionStore() {
        return SuggestionStore.getInstance();
    }

    public MenuFavoriteController getMenuFavoriteController(Context context) {
        return new MenuFavoriteController(context);
    }

    public AlbumFavoriteController getAlbumFavoriteController(Context context) {
        return new AlbumFavoriteController(context);
    }

    public ArtistFavoriteController getArtistFavoriteController(Context context) {
        return new ArtistFavoriteController(context);
    }

    public FavoriteActions getFavoriteActions(Context context) {
        return new FavoriteActions(context);
    }
}
