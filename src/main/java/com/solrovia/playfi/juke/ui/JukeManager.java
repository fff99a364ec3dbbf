/*
 * Keeps a single process-wide JukeManager, created on the first getInstance call through a holder
 * class. It lazily builds and caches the favorite, bookmark and menu managers and a back-stack
 * reference, so all screens share the same instances. The constructor registers it with
 * JukeService; when the service shuts down, onShutdown notifies the retry listener and cancels or
 * releases whichever managers exist. It also holds plain mode, position and count values for
 * screens to share, and static helpers decide whether an error gets the generic toast.
 */
package com.solrovia.playfi.juke.ui;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.playfi.juke.b.BookmarkPlaylistUpdater;
import com.solrovia.playfi.juke.b.FavoriteManager;
import com.solrovia.playfi.juke.b.FavoriteMenuController;
import com.solrovia.playfi.juke.b.MyMusicFavoriteUpdater;
import com.solrovia.playfi.juke.ui.callbacks.RetryCallback;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.JukeShutdownListener;
import com.polk.playfi.R;

/**
 * Singleton holding Juke managers and state shared between screens.
 */
public class JukeManager implements JukeShutdownListener {

    private static class InstanceHolder {
        /**
         * Built when InstanceHolder is first loaded, which is the first getInstance call; class
         * initialization guarantees this happens once.
         */
        private static final JukeManager instance = new JukeManager();
    }

    public static JukeManager getInstance() {
        return InstanceHolder.instance;
    }


    private JukeManager( ) {
        // Registration happens once, when the singleton is constructed.
        JukeService.getInstance().addCallback(this);
    }

    // The JukeService has returned an error code and the error is not due to a host unreachable, so show a generic
    // error Toast to the user
    public static void showGenericError(Context context, JukeErrorCode error) {
        // No toast when the context or error is null or the host could not be resolved. Any other
        // code, SUCCESS included, shows the toast, so callers should pass only failures.
        if(context != null && error != null && !isHostUnreachable(error)) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.Juke_Generic_Error_String),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Host unreachable errors are handled separately from the generic error toast
    public static boolean isHostUnreachable(JukeErrorCode error) {
        return error == JukeErrorCode.COULD_NOT_RESOLVE_HOST;
    }


    /**
     * Plain shared values with no range checks; each starts at 0 and keeps whatever was last set.
     */
    private int mode;
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    private int position;
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }

    private int count;
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }

    // Album manager for favorite updates.
    private MyMusicFavoriteUpdater albumManager;
    public MyMusicFavoriteUpdater getAlbumManager(Context context) {
        // Created on the first call using the application context, so the cached manager does not
        // hold the caller's Activity; later calls ignore their context argument.
        if (albumManager == null) {
            albumManager = new MyMusicFavoriteUpdater(context.getApplicationContext());
        }
        return albumManager;
    }

    // FavoriteTrack manager for favorite updates.
    private FavoriteManager playbackManager;
    public FavoriteManager getPlaybackManager(Context context) {
        if (playbackManager == null) {
            playbackManager = new FavoriteManager(context.getApplicationContext());
        }
        return playbackManager;
    }

    private BookmarkPlaylistUpdater playlistManager;
    public BookmarkPlaylistUpdater getPlaylistManager(Context context) {
        if (playlistManager == null) {
            playlistManager = new BookmarkPlaylistUpdater(context.getApplicationContext());
        }
        return playlistManager;
    }

    private FavoriteMenuController historyManager;
    public FavoriteMenuController getHistoryManager(Context context) {
        if (historyManager == null) {
            historyManager = new FavoriteMenuController(context.getApplicationContext());
        }
        return historyManager;
    }

    private FragmentBackStack ppManager;
    public FragmentBackStack getPlayerManager() {
        // Caches the FragmentBackStack singleton and needs no context.
        if (ppManager == null) {
            ppManager = FragmentBackStack.getInstance();
        }
        return ppManager;
    }

    // Tell the listener that there is a retry
    private RetryCallback listener;


    /**
     * Holds a single listener: a new call replaces the old one, and null clears it.
     */
    public void setListener(RetryCallback listener) {
        this.listener = listener;
    }

    /**
     * The listener is told first, then each manager created so far is cancelled or released. The
     * fields are not cleared, so later getters return these same instances.
     */
    @Override
    public void onShutdown() {
        if(listener != null) {
            listener.onRetry();
        }

        if (albumManager != null) {
            albumManager.cancelAll();
        }
        if (playbackManager != null) {
            playbackManager.cancelAll();
        }
        if (playlistManager != null) {
            playlistManager.cancelAll();
        }
        if (historyManager != null) {
            historyManager.cancelAll();
        }
        if (ppManager != null) {
            ppManager.release();
        }
    }
}
