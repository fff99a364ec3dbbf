package com.solrovia.playfi.tidal.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.tidal.PlaybackListener;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.session.TidalSessionManager;
import com.solrovia.playfi.tidal.ui.actions.PlaylistActions;
import com.solrovia.playfi.tidal.ui.actions.MenuFavoriteManager;
import com.solrovia.playfi.tidal.ui.actions.TidalArtistFavoriteHelper;
import com.solrovia.playfi.tidal.ui.actions.TidalTrackActions;
import com.solrovia.playfi.tidal.ui.actions.TrackActions;
import com.polk.playfi.R;

/**
 * Singleton manager class for TIDAL.
 */
public class TidalManager implements PlaybackListener {

    private TidalSessionManager sessionManager;
    private TidalSettingsManager settingsManager;
    private TrackActions trackCache;
    private TidalArtistFavoriteHelper artistCache;
    private TidalTrackActions albumCache;
    private PlaylistActions playlistCache;
    private MenuFavoriteManager searchCache;

    /**
     * Holder idiom: the instance is created the first time getInstance runs, and the JVM's class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final TidalManager instance = new TidalManager();
    }

    /**
     * Standard constructor; registers this manager as a listener of the TIDAL service.
     */
    private TidalManager() {
        // The singleton lives for the whole process and is never removed as a listener here, so
        // onPlaybackEvent can fire at any time after first use.
        TidalService.getInstance().setPlaybackListener(this);
    }

    /**
     * Returns the TidalManager instance.
     *
     * @return The singleton TidalManager instance.
     */
    public static TidalManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Shows a toast for a TIDAL error.
     *
     * @param context The context to use when displaying a toast message for the TIDAL error.
     * @param error   The error to show a toast message for.
     */
    public static void showErrorToast(Context context, TidalErrorCode error) {
        if (context != null && error != null) {
            // Connection errors disconnect PlayFi and show no toast. Any other non-null error
            // shows the generic message. A null context or null error shows nothing.
            if (!handleConnectionError(error)) {
                Toast.makeText(context, context.getResources().getString(R.string.Tidal_Generic_Error_String), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Disconnects from PlayFi and returns true if the error is a connection error.
     *
     * @param error The TIDAL error to check.
     * @return True if the error caused a disconnect from PlayFi.
     */
    public static boolean handleConnectionError(TidalErrorCode error) {
        boolean disconnectedFromPlayFi = false;
        // Only these two codes count as connection errors. Every other code returns false and
        // leaves the PlayFi connection alone.
        if (error == TidalErrorCode.COULDNT_RESOLVE_HOST ||
                error == TidalErrorCode.NETWORK_TIMEOUT) {
            PlayFiController.getInstance().resetPlayFi();
            disconnectedFromPlayFi = true;
        }
        return disconnectedFromPlayFi;
    }

    /**
     * Formats an elapsed time of elapsedTime seconds into a time format string to be
     * used for the track duration.
     *
     * @param elapsedTime Elapsed time in seconds.
     * @return Formatted time string.
     */
    public static String formatElapsedTime(long elapsedTime) {
        // The builder only serves as a reusable buffer, and its starting text is not used as a
        // pattern. Under an hour the result is minutes:seconds, for example 125 gives "02:05".
        // From an hour up it adds hours, for example 3725 gives "1:02:05".
        return DateUtils.formatElapsedTime(new StringBuilder("hh:mm:ss"), elapsedTime);
    }

    /**
     * Gets a valid TIDAL session manager, or creates it if it
     * has not yet been initialized.
     *
     * @param context The context to use to initialize the TIDAL
     *                session manager.
     * @return A valid, non-null TidalSessionManager
     * instance.
     */
    public TidalSessionManager getSessionManager(Context context) {
        if (sessionManager == null) {
            // The application context is used so that this process-wide singleton never holds on
            // to an Activity.
            sessionManager = new TidalSessionManager(context.getApplicationContext());
            sessionManager.init(); // Make sure to initialize the manager once it is created.
        }
        return sessionManager;
    }

    /**
     * Log into TIDAL with the given username and password.
     *
     * @param username TIDAL username.
     * @param password TIDAL password.
     */
    public void login(final String username, final String password) {
        // Does nothing unless getSessionManager has already created the session manager.
        // Credentials passed before that point are dropped.
        final TidalSessionManager manager = sessionManager;
        if (getInstance() != null && manager != null) {
            // The login runs on a new background thread and the call returns at once; any outcome
            // has to be reported by the session manager.
            new Thread(new Runnable() {
                @Override
                public void run () {
                    manager.login(username, password);
                }
            }).start();
        }
    }

    public TidalSettingsManager getSettingsManager() {
        if(settingsManager == null) {
            settingsManager = TidalSettingsManager.getInstance();
        }
        return settingsManager;
    }

    public TrackActions getTrackCache(Context context) {
        if(trackCache == null) {
            // As with the other helper getters, the application context is kept, and the first
            // context passed in decides which application it is.
            trackCache = new TrackActions(context.getApplicationContext());
        }
        return trackCache;
    }

    public TidalArtistFavoriteHelper getArtistCache(Context context) {
        if(artistCache == null) {
            artistCache = new TidalArtistFavoriteHelper(context.getApplicationContext());
        }
        return artistCache;
    }

    public TidalTrackActions getAlbumCache(Context context) {
        if(albumCache == null) {
            albumCache = new TidalTrackActions(context.getApplicationContext());
        }
        return albumCache;
    }

    public PlaylistActions getPlaylistCache(Context context) {
        if(playlistCache == null) {
            playlistCache = new PlaylistActions(context.getApplicationContext());
        }
        return playlistCache;
    }

    public MenuFavoriteManager getSearchCache(Context context) {
        if(searchCache == null) {
            searchCache = new MenuFavoriteManager(context.getApplicationContext());
        }
        return searchCache;
    }

    @Override
    public void onPlaybackEvent() {
        // The session manager is thrown away, not just cleaned, so the next getSessionManager call
        // builds and initialises a fresh one. The other helpers are kept and only have their
        // pending work stopped.
        if(sessionManager != null) {
            sessionManager.cleanup();
            sessionManager = null;
        }

        if(settingsManager != null) {
            settingsManager.cleanup();
        }
        
        if(trackCache != null) {
            trackCache.cancelAll();
        }
        
        if(artistCache != null) {
            artistCache.cancelAll();
        }
        
        if(albumCache != null) {
            albumCache.cancelAll();
        }

        if(playlistCache != null) {
            playlistCache.cancelAll();
        }

        if(searchCache != null) {
            searchCache.cancelAll();
        }
    }
}
