/*
 * Adds a station to, or removes it from, the user's library on a background task, choosing the
 * direction from the current title of the menu item the user picked. Each started task is kept in
 * a keyed map so it can be cancelled alone or together with the rest, and on completion it removes
 * its own entry only if the map still points to it. Localized labels and toast texts are read once
 * in the constructor. The context and the refresh listener are held weakly, so a toast or refresh
 * happens only if they are still alive when the task finishes.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.listener.OnRefreshListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyLibraryManager {

    /**
     * Insertion-ordered map of running tasks keyed by a prefixed station id; a second update for
     * the same id replaces the map entry, and the earlier task keeps running.
     */
    private final Map<String, BaseLibraryTask> pendingTasks;

    private final ContentController sessionManager;

    private final RhapsodyService rhapsodyEngine;

    /**
     * Held weakly so this long-lived object does not keep a context alive; when created through
     * RhapsodyManager it receives the application context.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Compared case-insensitively with the menu item's title to pick add or remove.
     */
    private final String addLabel;

    private final String removeLabel;

    /**
     * Format string; the station name is filled in with String.format when the toast is built.
     */
    private final String addedMessage;

    private final String removedMessage;

    public MyLibraryManager(Context context) {
        pendingTasks = new LinkedHashMap<String, BaseLibraryTask>();
        rhapsodyEngine = RhapsodyService.getInstance();
        contextRef = new WeakReference<Context>(context);
        Resources resources = context.getResources();
        addLabel = resources.getString(R.string.Rhapsody_Add_To_My_Library);
        removeLabel = resources.getString(R.string.Rhapsody_Remove_From_My_Library);
        addedMessage = resources.getString(R.string.Rhapsody_String_Added_To_Library);
        removedMessage = resources.getString(R.string.Rhapsody_String_Removed_From_Library);
        sessionManager = RhapsodyManager.getInstance().getSessionManager();
    }

    /**
     * A cancelled task gets onCancelled instead of onPostExecute, so it never removes its own
     * entry; clearing the map afterwards drops every one of them.
     */
    public void cancelAll() {
        for (BaseLibraryTask playlistTask : pendingTasks.values()) {
            playlistTask.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Does nothing when no entry exists under the lookup key for this id; an entry whose value is
     * null is still removed.
     */
    public void cancelTask(String id) {
        if (pendingTasks.containsKey(libraryTaskKey(id))) {
            BaseLibraryTask playlistTask = pendingTasks.get(libraryTaskKey(id));
            if (playlistTask != null) {
                playlistTask.cancel(true);
            }
            pendingTasks.remove(libraryTaskKey(id));
        }
    }

    /**
     * For example, id "abc" gives the key "rhapsodyLibraryLookup-abc".
     */
    private String libraryTaskKey(String id) {
        return "rhapsodyLibraryLookup-" + id;
    }

    /**
     * A title matching addLabel adds and one matching removeLabel removes. Any other title returns
     * at once, with no task and no navigation. Navigation to MyMusicStationsFragment follows right
     * after the task starts and does not wait for its result.
     */
    public void toggleLibraryEntry(String tag, String name, MenuItem item, OnRefreshListener refreshListener) {
        boolean add;

        String title = item.getTitle().toString();

        if (title.equalsIgnoreCase(addLabel)) {
            add = true;
        } else if (title.equalsIgnoreCase(removeLabel)) {
            add = false;
        } else {
            return;
        }

        LibraryUpdateTask updateTask = new LibraryUpdateTask(tag, add, name, refreshListener);
        // Registered before execute, so the entry exists by the time onPostExecute checks it on
        // the main thread.
        pendingTasks.put(libraryUpdateKey(tag), updateTask);
        updateTask.execute();

        sessionManager.navigateTo("MyMusicStationsFragment", null);
    }

    private String libraryUpdateKey(String id) {
        return "rhapsodyLibraryUpdate-" + id;
    }

    /**
     * Common base type, so pendingTasks can hold and cancel any library task; its result type is
     * the service error code.
     */
    private abstract class BaseLibraryTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {
    }

    private class LibraryUpdateTask extends BaseLibraryTask {

        private final WeakReference<OnRefreshListener> listenerRef;

        private final String stationId;

        private final boolean addToLibrary;

        // Display name used in the result toast
        private final String stationName;

        // Result of the service call; the toast is shown only when it is true
        private boolean succeeded;

        public LibraryUpdateTask(String stationId, boolean addToLibrary, String stationName, OnRefreshListener listener) {
            this.listenerRef = new WeakReference<OnRefreshListener>(listener);
            this.stationId = stationId;
            this.addToLibrary = addToLibrary;
            this.stationName = stationName;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            // SUCCESS only means no exception was thrown; whether the service made the change goes
            // into succeeded. An exception leaves succeeded false and returns the exception's
            // error enum.
            RhapsodyErrorCode rhapErrorCode = RhapsodyErrorCode.SUCCESS;

            try {
                if (addToLibrary) {
                    succeeded = rhapsodyEngine.addStation(stationId);
                } else {
                    succeeded = rhapsodyEngine.removeStation(stationId);
                }
            } catch (RhapsodyException e) {
                rhapErrorCode = e.getErrorEnum();
            }
            return rhapErrorCode;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode result) {
            // Removes only its own entry; if a newer task for the same station replaced it in the
            // map, that entry is left alone.
            if (pendingTasks.get(libraryUpdateKey(stationId)) == this) {
                pendingTasks.remove(libraryUpdateKey(stationId));
            }

            // Any other code ends the task here, with no toast and no refresh.
            if (result == RhapsodyErrorCode.SUCCESS) {
                Context context = contextRef.get();
                OnRefreshListener listener = listenerRef.get();

                String message;
                if (addToLibrary) {
                    message = addedMessage;
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(message, stationName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    message = removedMessage;
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(message, stationName), Toast.LENGTH_SHORT).show();
                    }
                    // For a removal, the listener is refreshed whenever no exception was thrown,
                    // even if the service returned false.
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            }
        }
    }
}
