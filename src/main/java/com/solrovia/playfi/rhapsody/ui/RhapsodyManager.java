/*
 * Process-wide holder, created on the first getInstance, which registers itself with the service
 * as its RhapsodyCallback. Each helper is created on first request and then kept. Getters that
 * take a context pass its application context and ignore the context on later calls.
 * onRhapsodyReset zeroes the status, clears and drops the data manager so the next getDataManager
 * builds a new one, and cancels pending work in whichever helpers exist. The static helpers turn
 * error codes into user feedback: network errors reset PlayFi instead of showing a toast.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.data.DataManager;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyCallback;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.polk.playfi.R;

public class RhapsodyManager implements RhapsodyCallback {

    private DataManager dataManager;

    private RhapsodyActionManager stationMenu;

    private MyLibraryManager libraryMenu;

    private RhapsodyTrackActions trackMenu;

    private ContentController sessionManager;

    private PlaylistTaskLauncher playlistLauncher;

    private TrackPlaybackManager playbackManager;

    private int status;

    /**
     * Registration with setPreset(this) happens once, when the holder class initializes the
     * instance.
     */
    private RhapsodyManager() {
        RhapsodyService.getInstance().setPreset(this);
    }

    /**
     * Class initialization by the JVM creates INSTANCE exactly once, thread-safely, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final RhapsodyManager INSTANCE = new RhapsodyManager();
    }

    /**
     * Shows nothing for a null context or code. Host-resolution and timeout codes return after
     * handleNetworkError's reset, with no toast. Every other code, SUCCESS included, shows the
     * generic long toast.
     */
    public static void showErrorToast(Context context, RhapsodyErrorCode errorCode) {
        if (context != null && errorCode != null) {
            if (handleNetworkError(errorCode)) {
                return;
            }
            Toast.makeText(context, context.getResources().getString(R.string.Rhapsody_Generic_Error_String), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Has a side effect: for the two network codes it resets the PlayFi controller before
     * returning true.
     */
    public static boolean handleNetworkError(RhapsodyErrorCode errorCode) {
        if (errorCode == RhapsodyErrorCode.COULDNOT_RESOLVE_HOST ||
                errorCode == RhapsodyErrorCode.NETWORK_TIMEOUT) {
            PlayFiController.getInstance().resetPlayFi();
            return true;
        }
        return false;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public DataManager getDataManager(Context context) {
        if (dataManager == null) {
            dataManager = new DataManager(context.getApplicationContext());
            dataManager.initialize();
        }
        return dataManager;
    }

    /**
     * Runs the data manager's fetch on a background thread, if the data manager has been created.
     * @param key               key of the data to fetch
     * @param time              passed on to the fetch
     * @param fetchDataUrl      passed on to the fetch
     */
    public void fetchInBackground(final String key, final int time, final String fetchDataUrl) {
        // Copied to a local so the thread uses the manager seen at call time, even if a reset
        // nulls the field meanwhile. Nothing runs when no data manager exists yet, or when one was
        // dropped by a reset.
        final DataManager manager = dataManager;
        if (getInstance() != null && manager != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.fetch(key, time, fetchDataUrl);
                }
            }).start();
        }
    }

    public static RhapsodyManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public TrackPlaybackManager getPlaybackManager() {
        if (playbackManager == null) {
            playbackManager = new TrackPlaybackManager();
        }
        return playbackManager;
    }

    public RhapsodyActionManager getStationMenu(Context context) {
        if (stationMenu == null) {
            stationMenu = new RhapsodyActionManager(context.getApplicationContext());
        }
        return stationMenu;
    }

    public MyLibraryManager getLibraryMenu(Context context) {
        if (libraryMenu == null) {
            libraryMenu = new MyLibraryManager(context.getApplicationContext());
        }
        return libraryMenu;
    }

    public RhapsodyTrackActions getTrackMenu(Context context) {
        if (trackMenu == null) {
            trackMenu = new RhapsodyTrackActions(context.getApplicationContext());
        }
        return trackMenu;
    }

    public PlaylistTaskLauncher getPlaylistLauncher() {
        if (playlistLauncher == null) {
            playlistLauncher = new PlaylistTaskLauncher();
        }
        return playlistLauncher;
    }

    public ContentController getSessionManager() {
        if (sessionManager == null) {
            sessionManager = ContentController.getInstance();
        }
        return sessionManager;
    }

    /**
     * Steps through the helpers in turn; any helper not yet created is skipped. The data manager
     * is set to null so the next getDataManager call creates and initializes a new one.
     */
    @Override
    public void onRhapsodyReset() {
        status = 0;

        if (dataManager != null) {
            dataManager.clear();
            dataManager = null;
        }

        if (stationMenu != null) {
            stationMenu.cancelAll();
        }

        if (libraryMenu != null) {
            libraryMenu.cancelAll();
        }

        if (trackMenu != null) {
            trackMenu.cancelAllUpdates();
        }

        if (sessionManager != null) {
            sessionManager.reset();
        }
    }
}
