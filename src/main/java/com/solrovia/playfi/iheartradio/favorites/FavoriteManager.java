/*
 * Runs station favorite lookups, favorite toggles, a For You check and station deletion as
 * background tasks against the radio service singleton. Results come back through menu item
 * titles, toasts, listener callbacks and a local broadcast. Each started task is registered in
 * pendingTasks under a key built from its kind and station id, and removes its own entry in
 * onPostExecute. A favorite lookup requested while an update for the same station is pending is
 * parked in the map, and the update starts it when it finishes, so the lookup reads the changed
 * state. Menu items, listeners and the context are held weakly, so callbacks skip any target that
 * has been collected.
 */
package com.solrovia.playfi.iheartradio.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.listener.ContentListener;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.ContextType;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioDataSet;
import com.solrovia.playfi.sdk.iheartradio.FavoriteAction;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.LiveRadioDataSet;
import com.solrovia.playfi.sdk.iheartradio.TalkStationDataSet;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoriteManager {

    /**
     * The single service instance that every task calls from doInBackground; the delete task also
     * calls it from onPostExecute.
     */
    private final IHeartRadioManager2 radioService = IHeartRadioManager2.getInstance();
    /**
     * Resolved once in the constructor. favoriteLabel and unfavoriteLabel double as state: the
     * menu item's title tells updateFavorite which action to take, and the lookup tasks write one
     * of them back. The added, removed and deleted messages are format strings filled with the
     * station name.
     */
    private final String unfavoriteLabel, favoriteLabel, favoriteSizeExceededMessage, addedToFavoritesMessage,
            removedFromFavoritesMessage, removedFromForYouMessage, stationDeletedMessage;
    private final WeakReference<Context> contextRef;
    /**
     * May be null, in which case the update task skips its broadcast.
     */
    private final LocalBroadcastManager broadcastManager;
    /**
     * Keys are a kind prefix plus the station id as text, so int id 7 and string id "7" share the
     * key "iheartradioFavoriteLookup-7". A new lookup, update or delete of the same kind and id
     * replaces the entry, while the earlier task keeps running untracked.
     */
    private Map<String, BaseTask> pendingTasks = new LinkedHashMap<>();

    public FavoriteManager(Context context, LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
        // Held weakly so the toasts shown from finished tasks do not keep the context alive. Each
        // toast checks for null first.
        this.contextRef = new WeakReference<>(context);

        // Strings are read here, so the constructor needs a live context even though only a weak
        // reference is kept afterwards.
        final Resources resources = context.getResources();
        this.favoriteLabel = resources.getString(R.string.IHeartRadio_Add_To_Favorite);
        this.unfavoriteLabel = resources.getString(R.string.IHeartRadio_Unfavorite);
        this.favoriteSizeExceededMessage = resources.getString(R.string.IHeartRadio_Favorite_Size_Exceeded);
        this.addedToFavoritesMessage = resources.getString(R.string.IHeartRadio_Added_To_Favorite_Stations);
        this.removedFromFavoritesMessage = resources.getString(R.string.IHeartRadio_Removed_From_Favorite_Stations);
        this.removedFromForYouMessage = resources.getString(R.string.IHeartRadio_Removed_From_ForYou_Stations);
        this.stationDeletedMessage = resources.getString(R.string.IHeartRadio_Station_Deleted);
    }

    /**
     * The lookup is registered before the check, so it is in the map whether it starts now or
     * later. If an update for the station is pending, the task is left unstarted;
     * FavoriteUpdateTask.onPostExecute finds it by key and executes it.
     */
    public void lookupFavorite(String stationId, MenuItem item) {
        final FavoriteLookupTask task = new FavoriteLookupTask(item, stationId);
        pendingTasks.put(favoriteLookupKey(stationId), task);
        // A pending favorite update runs this lookup once it has finished.
        if (!pendingTasks.containsKey(favoriteUpdateKey(stationId))) {
            task.execute();
        }
    }

    /**
     * Same deferral as lookupFavorite, keyed by the decimal form of the int id. That form is also
     * the string id FavoriteUpdateByIdTask passes to its parent, so a finishing by-id update
     * starts this lookup.
     */
    public void lookupFavoriteById(int stationId, MenuItem item) {
        final FavoriteLookupByIdTask task = new FavoriteLookupByIdTask(item, stationId);
        pendingTasks.put(favoriteLookupKey(String.valueOf(stationId)), task);
        if (!pendingTasks.containsKey(favoriteUpdateKey(String.valueOf(stationId)))) {
            task.execute();
        }
    }

    /**
     * The action follows the item's current title, compared with the two labels while ignoring
     * case. A title equal to favoriteLabel favorites, one equal to unfavoriteLabel unfavorites,
     * and any other title returns without starting a task or marking a refresh. An unknown
     * stationType name makes ContextType.valueOf throw IllegalArgumentException while the task is
     * built, before anything is registered.
     */
    public void updateFavorite(String stationId, String stationName, String stationType, MenuItem item, ContentListener listener, boolean suppressNavigation) {
        final String title = item.getTitle().toString();

        final FavoriteAction action;

        if (title.equalsIgnoreCase(favoriteLabel)) {
            action = FavoriteAction.FAVORITE;
        } else if (title.equalsIgnoreCase(unfavoriteLabel)) {
            action = FavoriteAction.UNFAVORITE;
        } else {
            return;
        }

        final FavoriteUpdateTask task = new FavoriteUpdateTask(item, stationId, stationName, stationType, listener, action);
        pendingTasks.put(favoriteUpdateKey(stationId), task);
        task.execute();

        // Unless suppressed, the station list screen is flagged for a refresh as soon as the task
        // starts, not when it succeeds.
        if (!suppressNavigation) {
            AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
        }
    }

    /**
     * Deduplicated: while a check for this station is pending, further calls are ignored rather
     * than replacing it.
     */
    public void updateForYou(String stationId, String stationType, String stationName, ContentListener listener) {
        if (!pendingTasks.containsKey(forYouUpdateKey(stationId))) {
            final ForYouUpdateTask task = new ForYouUpdateTask(stationId, stationType, stationName, listener);
            pendingTasks.put(forYouUpdateKey(stationId), task);
            task.execute();
        }
    }

    /**
     * Not deduplicated: a second call replaces the map entry while the first task keeps running.
     */
    public void deleteStation(String stationId, String stationName, String stationType, ContentListener listener) {
        final DeleteStationTask task = new DeleteStationTask(stationId, stationName, stationType, listener);
        pendingTasks.put(stationDeleteKey(stationId), task);
        task.execute();
    }

    /**
     * Mirrors updateFavorite for numeric ids. The task it builds resolves the id into a station of
     * the right kind before favoriting it.
     */
    public void updateFavoriteById(int stationId, String stationName, String stationType, MenuItem item, ContentListener listener, boolean suppressNavigation) {
        final String title = item.getTitle().toString();

        final FavoriteAction action;

        if (title.equalsIgnoreCase(favoriteLabel)) {
            action = FavoriteAction.FAVORITE;
        } else if (title.equalsIgnoreCase(unfavoriteLabel)) {
            action = FavoriteAction.UNFAVORITE;
        } else {
            return;
        }

        // Registered under the decimal string, the same id the task's parent holds, so the
        // inherited onPostExecute removes this entry.
        final FavoriteUpdateTask task = new FavoriteUpdateByIdTask(item, stationId, stationName, stationType, listener, action);
        pendingTasks.put(favoriteUpdateKey(String.valueOf(stationId)), task);
        task.execute();

        if (!suppressNavigation) {
            AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
        }
    }


    private String favoriteLookupKey(String stationId) {
        return "iheartradioFavoriteLookup-" + stationId;
    }

    /**
     * Update and lookup keys differ only in prefix, which lets a lookup test for a pending update
     * of the same station and lets an update find a parked lookup.
     */
    private String favoriteUpdateKey(String stationId) {
        return "iheartradioFavoriteUpdate-" + stationId;
    }

    /**
     * Clears the map after cancelling, so parked lookups are dropped too and no finishing update
     * can start them later.
     */
    public void cancelAll() {
        final Collection<BaseTask> tasks = pendingTasks.values();

        if (tasks != null) {
            for (BaseTask task : tasks) {
                task.cancel(true);
            }
        }

        pendingTasks.clear();
    }
    private String forYouUpdateKey(String stationId) {
        return "iheartradioForYouUpdate-" + stationId;
    }

    private String stationDeleteKey(String stationId) {
        return "iheartradioStationDeleteUpdate-" + stationId;
    }

    /**
     * Cancels only the favorite lookup for this id. Update, For You and delete tasks for the
     * station keep running.
     */
    public void cancel(String stationId) {
        if (pendingTasks.containsKey(favoriteLookupKey(stationId))) {
            final BaseTask task = pendingTasks.get(favoriteLookupKey(stationId));

            if (task != null) {
                task.cancel(true);
            }

            pendingTasks.remove(favoriteLookupKey(stationId));
        }
    }

    /**
     * Shared base that gives every task here one fixed priority for PriorityAsyncTask. Its result
     * is an error code: SUCCESS unless the service threw.
     */
    private abstract class BaseTask extends PriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }


    /**
     * Reads the favorite flag in the background, then sets the item's title to the label of the
     * action that would flip it: unfavoriteLabel when already a favorite, favoriteLabel otherwise.
     */
    private class FavoriteLookupTask extends BaseTask {
        private final WeakReference<MenuItem> itemRef;
        private final String stationId;
        private boolean isFavorite;

        public FavoriteLookupTask(MenuItem item, String stationId) {
            this.itemRef = new WeakReference<>(item);
            this.stationId = stationId;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                // Written on the background thread and read in onPostExecute after doInBackground
                // completes.
                this.isFavorite = radioService.isFavoriteStation(stationId);
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            // Removed before anything else, so a finishing update for the station will not execute
            // this task again.
            pendingTasks.remove(favoriteLookupKey(stationId));

            // On failure the item keeps its title and enabled state.
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final MenuItem item = itemRef.get();

                if (item != null) {
                    item.setEnabled(true);
                    item.setTitle(isFavorite ? unfavoriteLabel : favoriteLabel);
                }
            }
        }
    }

    /**
     * Treats a non-blank key from fetchStationKey as meaning the station is a favorite.
     */
    private class FavoriteLookupByIdTask extends BaseTask {
        private final WeakReference<MenuItem> itemRef;
        private final int stationId;
        private String title;

        public FavoriteLookupByIdTask(MenuItem item, int stationId) {
            this.itemRef = new WeakReference<>(item);
            this.stationId = stationId;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                title = radioService.fetchStationKey(stationId);
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            pendingTasks.remove(favoriteLookupKey(String.valueOf(stationId)));

            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final MenuItem item = itemRef.get();

                if (item != null) {
                    item.setEnabled(true);
                    // A null key enables the item but leaves its title alone. A key of only spaces
                    // trims to length 0 and selects favoriteLabel, while "abc" selects
                    // unfavoriteLabel.
                    if (title != null) {
                        item.setTitle(title.trim().length() > 0 ? unfavoriteLabel : favoriteLabel);
                    }
                }
            }
        }
    }

    /**
     * Adds or removes a favorite according to the action chosen from the menu title. updated
     * records the service's boolean result and gates the confirmation toast.
     */
    private class FavoriteUpdateTask extends BaseTask {
        protected final WeakReference<MenuItem> itemRef;
        protected final String stationId;
        protected final String stationName;
        /**
         * Not final because FavoriteUpdateByIdTask replaces it with the type it actually
         * favorites.
         */
        protected ContextType stationType;
        protected final WeakReference<ContentListener> listenerRef;
        protected final FavoriteAction action;
        protected boolean updated;

        public FavoriteUpdateTask(MenuItem item, String stationId, String stationName,
                                  String stationType, ContentListener listener,
                                  FavoriteAction action) {
            this.itemRef = new WeakReference<>(item);
            this.stationId = stationId;
            this.stationName = stationName;
            this.action = action;
            this.stationType = ContextType.valueOf(stationType);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                updated = radioService.updateFavorite(stationId, stationName, stationType);
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            // The update's own entry goes first. Then any lookup parked by lookupFavorite while
            // this ran is started, so the menu title is refreshed from the new state whatever the
            // outcome.
            pendingTasks.remove(favoriteUpdateKey(stationId));

            if (pendingTasks.containsKey(favoriteLookupKey(stationId))) {
                final BaseTask task = pendingTasks.get(favoriteLookupKey(stationId));

                if (task != null) {
                    task.execute();
                }
            }

            // On success the listener and the broadcast fire even when updated is false; only the
            // toast depends on it.
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final ContentListener listener = listenerRef.get();
                final Context context = contextRef.get();

                if (action == FavoriteAction.UNFAVORITE) {
                    if (context != null && updated) {
                        Toast.makeText(context, String.format(removedFromFavoritesMessage, stationName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null && updated) {
                        Toast.makeText(context, String.format(addedToFavoritesMessage, stationName), Toast.LENGTH_SHORT).show();
                    }
                }

                if (listener != null) {
                    listener.onContentLoaded();
                }

                // The intent carries only an action and no extras, so receivers learn that some
                // favorite changed but not which one.
                if (broadcastManager != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solrovia.playfi.iheart.station_favorite_update");
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (errorCode == IHeartRadioErrorCode.IHEARTRADIO_FAVORITE_SIZE_EXCEEDED) {
                // The size-limit error is the only failure shown to the user; other codes end
                // silently.
                final Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, favoriteSizeExceededMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Calls checkCredentials with the station id and its type's code. A true result shows the
     * removed-from-For-You toast and asks the listener to refresh. A failed or false result does
     * nothing beyond clearing the map entry.
     */
    private class ForYouUpdateTask extends BaseTask {
        protected final String stationId;
        protected final String stationName;
        protected ContextType stationType;
        protected final WeakReference<ContentListener> listenerRef;
        protected boolean updated = false;

        public ForYouUpdateTask(String stationId, String stationType, String stationName, ContentListener listener) {
            this.stationId = stationId;
            this.stationType = ContextType.valueOf(stationType);
            this.stationName = stationName;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                updated = radioService.checkCredentials(stationId, stationType.getCode());
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            pendingTasks.remove(forYouUpdateKey(stationId));

            if (errorCode == IHeartRadioErrorCode.SUCCESS && updated) {
                final ContentListener listener = listenerRef.get();
                final Context context = contextRef.get();

                if (context != null) {
                    Toast.makeText(context, removedFromForYouMessage, Toast.LENGTH_SHORT).show();
                }

                if (listener != null) {
                    listener.onRefreshRequested();
                }
            }
        }
    }

    private class DeleteStationTask extends BaseTask {
        protected final String stationId;
        protected final String stationName;
        protected ContextType stationType;
        protected final WeakReference<ContentListener> listenerRef;

        public DeleteStationTask(String stationId, String stationName, String stationType, ContentListener listener) {
            this.stationId = stationId;
            this.stationName = stationName;
            this.stationType = ContextType.valueOf(stationType);
            this.listenerRef = new WeakReference<>(listener);
        }

        /**
         * Fetches the data set for the station's type. If that data set carries errors, its first
         * error code is thrown as an IHeartRadioException and caught below, so that code becomes
         * the result. A null data set, an empty error array, or any type other than LR, CR,
         * FEATURED_STATION and CT counts as SUCCESS.
         */
        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                switch (stationType) {
                    case LR:
                        LiveRadioDataSet liveRadioDataSet = radioService.fetchLiveRadioByStation(stationId);
                        if (liveRadioDataSet != null && liveRadioDataSet.getErrors() != null && liveRadioDataSet.getErrors().length > 0) {
                            IHeartRadioException exception = new IHeartRadioException();
                            exception.setErrorEnum(liveRadioDataSet.getErrors()[0].getCode());
                            throw exception;
                        }
                        break;
                    case CR:
                    case FEATURED_STATION:
                        CustomRadioDataSet customRadioDataSet = radioService.fetchCustomRadioByName(stationId);
                        if (customRadioDataSet != null && customRadioDataSet.getErrors() != null && customRadioDataSet.getErrors().length > 0) {
                            IHeartRadioException exception = new IHeartRadioException();
                            exception.setErrorEnum(customRadioDataSet.getErrors()[0].getCode());
                            throw exception;
                        }
                        break;
                    case CT:
                        CustomRadioDataSet customTalkDataSet = radioService.fetchCustomRadioById(stationId);
                        if (customTalkDataSet != null && customTalkDataSet.getErrors() != null && customTalkDataSet.getErrors().length > 0) {
                            IHeartRadioException exception = new IHeartRadioException();
                            exception.setErrorEnum(customTalkDataSet.getErrors()[0].getCode());
                            throw exception;
                        }
                        break;
                }
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode errorCode) {
            pendingTasks.remove(stationDeleteKey(stationId));

            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final ContentListener listener = listenerRef.get();
                final Context context = contextRef.get();

                if (context != null) {
                    Toast.makeText(context, String.format(stationDeletedMessage, stationName), Toast.LENGTH_SHORT).show();
                }

                if (listener != null) {
                    listener.onContentCleared();
                }

                // The favorite entry is removed here on the callback thread, after the listener
                // has been told the content was cleared.
                radioService.removeFavoriteStation(stationId);

                // Playback stops only when the active zone is playing or paused on custom radio or
                // custom talk and that service's current station id equals the deleted one. Any
                // other service keeps playing.
                PlayerManager manager = PlayerManager.getInstance();
                SpeakerEnums.ZoneLayout zone = ApplicationSingleton.getInstance().getActiveZone();
                if (manager.isPlaying(zone) || manager.isPaused(zone)) {
                    if (manager.getMusicService(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO ||
                            manager.getMusicService(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
                        // Stop playback when the deleted station is the one playing.
                        if (manager.getMusicService(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                            if (radioService.getCustomRadio().getId().contentEquals(stationId)) {
                                radioService.stopPlayback();
                            }
                        } else if (manager.getMusicService(zone) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
                            if (radioService.getTalkStation().getTalkStationId().contentEquals(stationId)) {
                                radioService.stopPlayback();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Favorites a numeric id whose meaning depends on the type: it first fetches the station the
     * id points to, then favorites that station under the resolved type. The int field hides the
     * parent's stationId, which holds the same value as text for the pending-task keys.
     */
    private class FavoriteUpdateByIdTask extends FavoriteUpdateTask {

        private int stationId;

        public FavoriteUpdateByIdTask(MenuItem item, int stationId, String stationName,
                                      String stationType, ContentListener listener,
                                      FavoriteAction action) {
            super(item, String.valueOf(stationId), stationName, stationType, listener, action);
            this.stationId = stationId;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                // The page fetch takes the id in a position set by the type: first for ARTIST,
                // second for TRACK, third for FEATURED_STATION, with zeros elsewhere. Each case
                // needs a result whose errors are null, not merely empty, and favorites only the
                // first station returned. Any other type skips the service, leaves updated false
                // and returns SUCCESS, so onPostExecute notifies without a toast.
                switch (stationType) {
                    case ARTIST:
                        CustomRadioDataSet customArtistRadioDataSet = radioService.fetchCustomRadioByPage(stationId,0,0, stationName);

                        if (customArtistRadioDataSet != null && customArtistRadioDataSet.getErrors() == null &&
                                customArtistRadioDataSet.getCustomRadio() != null &&
                                customArtistRadioDataSet.getCustomRadio().length > 0) {
                            // Favorited as custom radio under the returned station's id rather
                            // than the input id.
                            stationType = ContextType.CR;
                            updated = radioService.updateFavorite(customArtistRadioDataSet.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;
                    case TRACK:
                        CustomRadioDataSet customTypeRadioDataSet = radioService.fetchCustomRadioByPage(0,stationId,0, stationName);

                        if (customTypeRadioDataSet != null && customTypeRadioDataSet.getErrors() == null &&
                                customTypeRadioDataSet.getCustomRadio() != null &&
                                customTypeRadioDataSet.getCustomRadio().length > 0) {
                            stationType = ContextType.CR;
                            updated = radioService.updateFavorite(customTypeRadioDataSet.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;
                    case FEATURED_STATION:
                        CustomRadioDataSet customFeaturedStationDataSet = radioService.fetchCustomRadioByPage(0,0,stationId, stationName);

                        if (customFeaturedStationDataSet != null && customFeaturedStationDataSet.getErrors() == null &&
                                customFeaturedStationDataSet.getCustomRadio() != null &&
                                customFeaturedStationDataSet.getCustomRadio().length > 0) {
                            stationType = ContextType.CR;
                            updated = radioService.updateFavorite(customFeaturedStationDataSet.getCustomRadio()[0].getRadioStationID(), stationName, stationType);
                        }
                        break;
                    case PODCAST:
                        // Podcasts are favorited as custom talk under the talk station's own id
                        // and name in place of stationName. The toast in onPostExecute still uses
                        // the passed name.
                        TalkStationDataSet talkStationDataSet = radioService.fetchTalkStations(stationId, false);

                        if (talkStationDataSet != null && talkStationDataSet.getErrors() == null &&
                                talkStationDataSet.getTalkStations() != null &&
                                talkStationDataSet.getTalkStations().length > 0) {
                            stationType = ContextType.CT;
                            updated = radioService.updateFavorite(talkStationDataSet.getTalkStations()[0].getTalkStationId(), talkStationDataSet.getTalkStations()[0].getName(), stationType);
                        }
                        break;
                    case DL:
                    case LR:
                    case LRRM:
                        // For live types the genre fetch serves only as a check. The favorite is
                        // saved under the input id as text, typed LR. A null data set, or one with
                        // a non-null errors array, saves nothing.
                        LiveRadioDataSet liveRadioDataSet = radioService.fetchLiveRadioByGenre(stationId, stationName);

                        if (liveRadioDataSet != null && liveRadioDataSet.getErrors() == null) {
                            stationType = ContextType.LR;
                            updated = radioService.updateFavorite(String.valueOf(stationId), stationName, stationType);
                        }
                        break;
                }
            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }
    }
}
