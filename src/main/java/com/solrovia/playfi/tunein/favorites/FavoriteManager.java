/*
 * Runs TuneIn favorite add and remove requests as background tasks, keeping at most one pending
 * task per guide id in a map keyed by pendingKey. toggleFavorite swaps the menu item for a
 * progress view, cancels any earlier task for the same guide id and starts the new one. On success
 * the task restores the item, shows a toast, adds the main menu refresh marker to the
 * FavoritesManager refresh registry and broadcasts the favorite success action. cancelAll stops
 * and forgets every pending task.
 */
package com.solrovia.playfi.tunein.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.tunein.ui.FavoritesManager;
import com.solrovia.playfi.widget.ActionViewHelper;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoriteManager extends ActionViewHelper {

    /**
     * Keyed by pendingKey(guide id), so a second request for the same item replaces the first.
     */
    private final Map<String, FavoriteTaskBase> pendingTasks = new LinkedHashMap<>();

    private final LocalBroadcastManager broadcastManager;
    private final TuneInController tuneIn;
    /**
     * Held weakly; once the context is gone the toast step is skipped, but the broadcast is still
     * sent.
     */
    private final WeakReference<Context> contextRef;

    private final String addedMessage;
    private final String removedMessage;
    private final String alreadySavedMessage;

    public FavoriteManager(Context context) {
        contextRef = new WeakReference<>(context);
        tuneIn = TuneInController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);

        Resources res = context.getResources();
        addedMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
        alreadySavedMessage = res.getString(R.string.Content_Already_Saved);
    }

    public void cancelAll() {
        for (FavoriteTaskBase task : pendingTasks.values()) {
            // cancel(true) also interrupts a running doInBackground. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so it never removes its own entry, which is
            // why the map is cleared here.
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * item may be null, as when called from the remove confirmation dialog, and then no view is
     * touched; child must be non-null because its guide id forms the map key.
     */
    public void toggleFavorite(MenuItem item, Child child, boolean remove, Context context) {
        FavoriteUpdateTask updateTask = new FavoriteUpdateTask(item, child, remove);
        if (item != null) {
            setActionView(item, context, R.layout.actionbar_progress);
            item.setEnabled(false);
        }
        // put returns the task it displaced, e.g. from a second tap on the same station before the
        // first finished; that older task is cancelled so only the newest request reports back.
        FavoriteTaskBase previous = pendingTasks.put(pendingKey(child.getGuideId()), updateTask);
        if (previous != null) {
            previous.cancel(true);
        }
        updateTask.execute();
    }

    private String pendingKey(String id) {
        return "tuneInFavoriteUpdate-" + id;
    }

    private abstract class FavoriteTaskBase extends PriorityAsyncTask<Void, Void, TuneInErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class FavoriteUpdateTask extends FavoriteTaskBase {

        private final WeakReference<MenuItem> itemRef;
        private final boolean removing;
        private final Child child;
        /**
         * Stays 0 when removing, so only an add can reach the -1 already saved branch below.
         */
        private long rowId;

        FavoriteUpdateTask(MenuItem item, Child child, boolean removing) {
            itemRef = new WeakReference<>(item);
            this.removing = removing;
            this.child = child;
        }

        @Override
        protected TuneInErrorCode doInBackground (Void... voids){
            return updateFavorite(voids);
        }

        protected TuneInErrorCode updateFavorite(Void... params) {
            TuneInErrorCode error = TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS;

            try {
                // Removal calls tuneIn.refresh with the guide id, while adding calls getItemId and
                // records the returned row id.
                if (removing) {
                    tuneIn.refresh(child.getGuideId());
                } else {
                    rowId = tuneIn.getItemId(child);
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
                error = TuneInErrorCode.PLAYFI_QOBUZ_DATABASE_OPEARATION_FAILED;
            }

            return error;
        }

        @Override
        protected void onPostExecute(TuneInErrorCode error) {
            super.onPostExecute(error);

            // Removes the entry only if it still points to this task; if a newer task replaced it
            // under the same key, that entry must stay so it can still be cancelled.
            if (pendingTasks.get(pendingKey(child.getGuideId())) == this) {
                pendingTasks.remove(pendingKey(child.getGuideId()));
            }
            Context context = contextRef.get();

            if (error == TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS) {
                FavoritesManager.getInstance().getRefreshRegistry().addId("com.solrovia.playfi.tunein.main_menu_fragment");
                MenuItem item = itemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                }
                if (context != null) {
                    // Checked before removing, so an add whose getItemId returned -1 shows the
                    // already saved text, while a removal, with rowId still 0, shows the removed
                    // message.
                    if (rowId == -1) {
                        Toast.makeText(context, String.format(alreadySavedMessage, child.getTitle()), Toast.LENGTH_SHORT).show();
                    } else if (removing) {
                        Toast.makeText(context, String.format(removedMessage, child.getTitle()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, String.format(addedMessage, child.getTitle()), Toast.LENGTH_SHORT).show();
                    }
                }

                // Sent after the refresh marker is added, so receivers handling this action can
                // find and consume the marker.
                Intent callbackIntent = new Intent("com.solrovia.playfi.tunein.favorite_task_success");
                broadcastManager.sendBroadcast(callbackIntent);
            }
        }
    }
}
