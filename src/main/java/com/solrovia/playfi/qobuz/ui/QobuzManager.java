package com.solrovia.playfi.qobuz.ui;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.solrovia.playfi.qobuz.tasks.FavoriteManager;
import com.solrovia.playfi.qobuz.tasks.FavoritesManager;
import com.solrovia.playfi.qobuz.tasks.PlaylistManager;
import com.solrovia.playfi.qobuz.tasks.QobuzActionLauncher;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzStateListener;
import com.solrovia.playfi.sdk.qobuz.StreamingQuality;
import com.polk.playfi.R;

/**
 * The singleton that holds the Qobuz UI's shared state.
 */
public class QobuzManager implements QobuzStateListener {


    /**
     * Session {@link QobuzFragment}, created on first use.
     */
    private QobuzFragment session;

    /**
     * Helpers created on first use and released in {@link #release()}.
     */
    private FavoriteManager favoritesStore;
    /**
     * Each field holds the type its getter creates, whatever the field name suggests, and
     * release() ends each one with its own call.
     */
    private QobuzActionLauncher databaseHelper;
    private FavoritesManager playlistStore;
    private PlaylistManager albumStore;

    /**
     * The cached auth token for the currently logged in Qobuz account.
     */
    private static String authToken;


    /**
     * Creates the manager and registers it as the {@link QobuzApi} listener.
     */
    public QobuzManager() {

        // Register manager with QobuzApi
        QobuzApi.getInstance().setListener(this);
    }

    /**
     * Get the singleton instance.
     *
     * @return The singleton instance.
     */
    public static QobuzManager getInstance() {
        // The holder idiom builds the instance on the first getInstance() call, and class loading
        // makes that happen once even across threads. Registration with QobuzApi therefore happens
        // on that first call too.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Loaded only when getInstance() first touches INSTANCE, so nothing is created or registered
     * before then.
     */
    private static class InstanceHolder {
        private static final QobuzManager INSTANCE = new QobuzManager();
    }

    /**
     * Shows an error message toast unless the error is a timeout.
     *
     * @param context The {@link Context} to show the toast over.
     * @param code    The {@link QobuzErrorCode} to determine the error type.
     */
    public static void showError(Context context, QobuzErrorCode code) {
        // A null context or code shows nothing.
        if (context != null && code != null) {
            if (!isTimeout(code)) {
                Toast.makeText(context, context.getResources().getString(R.string.Qobuz_Generic_Error_String), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Determines whether or not the error was due to a request timing out.
     *
     * @param code The {@link QobuzErrorCode} to determine the error type.
     * @return A boolean denoting whether or not the error was due to a timeout.
     */
    public static boolean isTimeout(QobuzErrorCode code) {
        // Only LIBCURLE_OPERATION_TIMEDOUT counts as a timeout, so every other code still shows
        // the generic toast.
        return code == QobuzErrorCode.LIBCURLE_OPERATION_TIMEDOUT;
    }

    /**
     * Retrieves the authentication token for the currently logged in account.
     *
     * @return The auth token for the currently logged in account.
     */
    public static String getAuthToken() {

        // If null, get and cache it
        if (authToken == null) {
            // A null result is not cached, so the core is asked again next call. onReleased()
            // resets the field, so the token is fetched again after a release.
            authToken = PlayFiController.getInstance().getQobuzToken();
        }

        return authToken;
    }

    /**
     * Returns the track quality formatted textual label that corresponds to the StreamingQuality
     * passed in.
     *
     * @param resources A {@link android.content.res.Resources} object to be able to get the string.
     * @return The format type of given StreamingQuality object
     */
    public static String getFormatLabel(Resources resources, StreamingQuality quality, boolean isWidthLimited) {

        // Returned as is when resources is null or quality matches none of the cases. A null
        // quality throws NullPointerException at the switch.
        String label = "";

        if (resources != null) {
            switch (quality) {
                case MP3:
                    // isWidthLimited picks the short label. Both Hi-Res cases share the same short
                    // label and differ only in the long one.
                    label = isWidthLimited ? resources.getString(R.string.MP3_Format) : resources.getString(R.string.Mp3_320_kbps);
                    break;
                case CD:
                    label = isWidthLimited ? resources.getString(R.string.CD_Format) : resources.getString(R.string.CD_16_bits_44kHz);
                    break;
                case HIGH_RES_96:
                    label = isWidthLimited ? resources.getString(R.string.Hi_Res_Format) : resources.getString(R.string.Hi_Res_Upto_96kHz);
                    break;
                case HIGH_RES_192:
                    label = isWidthLimited ? resources.getString(R.string.Hi_Res_Format) : resources.getString(R.string.Hi_Res_Upto_192kHz);
                    break;
            }
        }

        return label;
    }

    /**
     * Retrieves the Qobuz session {@link QobuzFragment}.
     *
     * @return The current (or newly created) session.
     */
    public QobuzFragment getSession() {

        // If null, create it
        if (session == null) {
            // Fetched once, then reused until onReleased() clears this field.
            session = QobuzFragment.getInstance();
        }

        return session;
    }

    /**
     * Retrieves the {@link FavoriteManager}, creating it on first use.
     *
     * @param context The {@link Context} we are performing actions under.
     * @return The favorites store.
     */
    public FavoriteManager getFavoritesStore(Context context) {

        if (favoritesStore == null) {
            // context must be non-null on the first call. Later calls ignore it. The application
            // context is stored so the helper does not keep an activity alive.
            favoritesStore = new FavoriteManager(context.getApplicationContext());
        }
        return favoritesStore;
    }

    /**
     * Retrieves the {@link QobuzActionLauncher}, creating it on first use.
     *
     * @param context The {@link Context} we are performing actions under.
     * @return The database helper.
     */
    public QobuzActionLauncher getDatabaseHelper(Context context) {

        if (databaseHelper == null) {
            databaseHelper = new QobuzActionLauncher(context.getApplicationContext());
        }
        return databaseHelper;
    }

    /**
     * Retrieves the {@link PlaylistManager}, creating it on first use.
     *
     * @param context The {@link Context} we are performing actions under.
     * @return The album store.
     */
    public PlaylistManager getAlbumStore(Context context) {

        if (albumStore == null) {
            albumStore = new PlaylistManager(context.getApplicationContext());
        }
        return albumStore;
    }

    /**
     * Retrieves the {@link FavoritesManager}, creating it on first use.
     *
     * @param context The {@link Context} we are performing actions under.
     * @return The playlist store.
     */
    public FavoritesManager getPlaylistStore(Context context) {

        if (playlistStore == null) {
            playlistStore = new FavoritesManager(context.getApplicationContext());
        }
        return playlistStore;
    }

    /**
     * Releases the helpers and the session that have been created.
     */
    @Override
    public void onReleased() {

        // Fields are nulled here, so the getters create fresh instances afterwards.
        if (favoritesStore != null) {
            favoritesStore.cancelAll();
            favoritesStore = null;
        }

        if (databaseHelper != null) {
            databaseHelper.cancelAll();
            databaseHelper = null;
        }

        if (albumStore != null) {
            albumStore.cancelAll();
            albumStore = null;
        }

        if (playlistStore != null) {
            playlistStore.clearTasks();
            playlistStore = null;
        }

        if (session != null) {
            session.release();
            session = null;
        }

        authToken = null;
    }

}
