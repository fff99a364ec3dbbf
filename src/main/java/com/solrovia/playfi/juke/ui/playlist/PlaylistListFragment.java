/*
 * Shows a list of Juke playlists, loading pages in the background and fetching missing
 * per-playlist details one request at a time. A PlaylistLoadTask calls the subclass's
 * loadPlaylists and broadcasts the page or its error. readItemCount appends each page to dataSet,
 * and buildItems turns a set into list items. When items show track info but a playlist lacks its
 * creation date or track count, buildItems queues a PlaylistCreatedAtTask. Those tasks share
 * loadTasks, nextTaskIndex and chainRunning, and each one starts the next when it is done. Taps
 * broadcast either a context-menu request or a request to open the playlist's contents.
 */
package com.solrovia.playfi.juke.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.sdk.juke.EntryDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Playlist;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.ui.callbacks.RetryCallback;
import com.polk.playfi.R;

import org.apache.commons.lang3.ArrayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must implement loadPlaylists and may override showsTrackInfo, showsContextMenu,
 * getItemMenuResId and getEmptyTextResId to change how items look.
 */
public abstract class PlaylistListFragment extends BaseSelectableListFragment implements RetryCallback {

    /**
     * Every details task queued by buildItems, in the order added; only cancelLoadTasks clears it,
     * so tasks from earlier builds stay here.
     */
    private final ArrayList<PriorityAsyncTask> loadTasks = new ArrayList<>();
    protected JukeService jukeService;
    /**
     * Position in loadTasks of the next task to start, which also equals the number of tasks
     * started since the last cancel.
     */
    private int nextTaskIndex;
    /**
     * True while a details task is running or is about to hand off to the next one; buildItems
     * starts a task itself only when this is false.
     */
    private boolean chainRunning;

    /**
     * All pages read so far, merged by readItemCount; null until the first page arrives or a saved
     * set is restored.
     */
    protected PlaylistDataSet dataSet;

    /**
     * Read from the fragment arguments in onCreate and may be null; chooses which links the
     * details task and onItemSelected follow.
     */
    protected PlaylistType playlistType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment as the shared JukeManager's listener.
        JukeManager.getInstance().setListener(this);
        // buildItems and onItemSelected use jukeService, so they rely on the fragment having been
        // attached first.
        jukeService = JukeService.getInstance();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke_Playlist;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the layout's root must be a TextView for the
        // empty text to be set.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyTextResId());
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the merged set, or null before any page is loaded.
        return dataSet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle; a missing type extra leaves playlistType null.
        playlistType = (PlaylistType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.playlist_type");
    }

    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's ab_main_icon attribute to its resource id, which is then combined
        // with the small back-arrow drawable.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        int iconColor = typedValue.resourceId;

        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, iconColor);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // PlaylistLoadTask sends this extra when loading fails; an intent without it gets the
        // generic load-failure message instead.
        if (intent != null && intent.hasExtra("error_code_enum") && intent.getSerializableExtra("error_code_enum") != null) {
            JukeErrorCode error = (JukeErrorCode) intent.getSerializableExtra("error_code_enum");

            // A host-resolution failure shows no toast, while any other error code shows its enum
            // name.
            if (error != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), error.name(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        int size = 0;
        // PlaylistLoadTask puts the loaded page under this key. It is null when loadPlaylists
        // returned null, and then dataSet is left unchanged and 0 is returned.
        PlaylistDataSet tempDataSet = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");

        if (tempDataSet != null) {
            if (dataSet != null) {
                // Appends the new page after the earlier ones and keeps only the new page's links,
                // so a later "next" lookup follows the newest page.
                PlaylistDataSet combined = new PlaylistDataSet();
                combined.setLinks(tempDataSet.getLinks());
                // ArrayUtils.addAll returns a copy of the other array when one side is null, and
                // null when both are.
                combined.setPlaylists(ArrayUtils.addAll(dataSet.getPlaylists(), tempDataSet.getPlaylists()));
                dataSet = combined;
            } else {
                dataSet = tempDataSet;
            }
            Playlist[] plist = tempDataSet.getPlaylists();
            // Only the new page's count is returned, not the merged total: 20 stored playlists
            // plus a page of 10 leaves 30 in dataSet but returns 10.
            size = plist == null ? 0 : plist.length;
        }
        return size;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        // Saves the whole merged set, so restoreResultSet brings back every page loaded, not just
        // the last one.
        bundle.putSerializable(key, dataSet);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        dataSet = (PlaylistDataSet) bundle.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        ArrayList<ListItemData> newData = new ArrayList<>();

        if (object != null) {
            // This same set is handed to each details task, which writes fetched values back into
            // its playlists.
            PlaylistDataSet set = (PlaylistDataSet) object;
            Playlist[] playlists = set.getPlaylists();

            if (playlists != null) {
                for (Playlist playlist : playlists) {
                    String plId = playlist.getName();

                    // Prefers a dedicated 128x128 image link. The result becomes the item caption,
                    // which onItemSelected falls back to when no 256x256 image is found.
                    String imgUrl = JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "catalog:image-128x128");

                    if (imgUrl == null) {
                        // Fall back to the generic image link at 128x128
                        imgUrl = jukeService.getDataFromCache("128", "128", JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "catalog:image"));
                    }
                    // The item type depends on the hooks: without track info it is always art,
                    // text and context menu, whatever showsContextMenu returns.
                    ListItemData newItem;
                    if (showsTrackInfo()) {
                        if (showsContextMenu()) {
                            newItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                        } else {
                            newItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                        }

                        // If we have the data we need
                        // then show it
                        if (playlist.getCreatedAt() != null && playlist.getNumberOfTracks() != 0) {
                            // The plural string is chosen by the track count and filled with the
                            // token for the creation date and the count; both values must be
                            // present, and a count of 0 counts as missing.
                            newItem.setLabel(getResources().getQuantityString(R.plurals.Playlist_CreatedAt_Tracks,
                                    playlist.getNumberOfTracks(), jukeService.getUrlToken(playlist.getCreatedAt()), playlist.getNumberOfTracks()));

                        } else {
                            // Add again when ready
                            newItem.setLabel(" ");

                            // Queue a task that fetches the missing details
                            PlaylistCreatedAtTask task = new PlaylistCreatedAtTask(set, playlist, newItem);
                            // Detail tasks run one at a time in list order. A task is started
                            // here only when no chain is running, and each finished task starts
                            // the next one from its onResultReceived. If any later task is never
                            // started, the rest of the chain stalls.
                            loadTasks.add(task);

                            // Execute the first as new items are added
                            // others will get handled in onResultReceived
                            if (!chainRunning) {
                                // Worked trace: three playlists queued into an empty list start
                                // task 0 here and leave nextTaskIndex at 1. Tasks 0, 1 and 2 each
                                // start the next as they finish. When the index reaches 3, which
                                // equals the size, chainRunning drops to false, so the next
                                // build's first new task, at index 3, starts here.
                                chainRunning = true;
                                ((PlaylistCreatedAtTask) loadTasks.get(nextTaskIndex++)).execute(new Void[0]);
                            }
                        }
                    } else {
                        newItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
                    }

                    newItem.setTitle(plId);
                    newItem.setCaption(imgUrl);
                    // Every item gets the menu resource from getItemMenuResId, which is -1 unless
                    // a subclass overrides it.
                    newItem.setColumns(getItemMenuResId());
                    // The playlist itself is kept as the payload; both click handlers check for it
                    // and read it back.
                    newItem.setPayload(playlist);
                    newData.add(newItem);
                }
            }
        }
        return newData;
    }

    /**
     * To be overriden by subclasses to show or hide the
     * menus for the list items. Defaults to `true`.
     *
     * @return Whether or not the list should show context menus
     */
    protected boolean showsContextMenu() {
        return true;
    }

    /**
     * To be overriden by subclasses to define whether or not
     * items should have subtext showing track information.
     *
     * @return Whether or not items should have track information.
     */
    protected boolean showsTrackInfo() {
        // Returning true makes buildItems show the creation date and track count, and queue
        // details tasks for playlists that lack them.
        return false;
    }

    /**
     * To be overriden by subclasses to define a context menu for list items.
     * Defaults to `-1`.
     *
     * @return The resource ID of the menu that should be shown for list items.
     */
    protected int getItemMenuResId() {
        return -1;
    }

    @Override
    protected void onItemViewClick(View view, ListItemData data, int position) {
        if (data.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) data.getPayload();

            // Asks through getBroadcastManager() for the playlist context menu, passing the
            // playlist's name as the title along with the playlist itself and playlistType.
            Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", playlist.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.PLAYLIST);
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_type", playlistType);
            intent.putExtra("com.solrovia.playfi.juke.extra.item_info", playlist);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Called from PlaylistLoadTask's background step with no page arguments, so each call must
     * itself know which page comes next. A JukeException is reported by its error enum, and a null
     * result marks the end of the data.
     */
    protected abstract PlaylistDataSet loadPlaylists() throws JukeException;

    protected int getEmptyTextResId() {
        // Text for the view built in createEmptyView; subclasses may override it.
        return R.string.Tidal_No_Playlist;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        if (data.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) data.getPayload();

            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_name", playlist.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_id", playlist.getPlaylistId());

            // Prefer a 256x256 image, else the one shown in the list
            String imgUrl = jukeService.getDataFromCache("256", "256", JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "catalog:image"));
            // The cached 256x256 image is used when found; otherwise the caption, which holds the
            // list image from buildItems, is sent.
            if (imgUrl != null) {
                intent.putExtra("com.solrovia.playfi.juke.extra.playlist_image_url", imgUrl);
            } else {
                intent.putExtra("com.solrovia.playfi.juke.extra.playlist_image_url", data.getCaption());
            }

            // The entries link depends on playlistType: CREATED_BY_ME uses user:playlist-entries,
            // BOOKMARKED uses user:public-playlist, and anything else, null included, uses
            // user:public-playlist-entries.
            if (playlistType != null && playlistType.equals(PlaylistType.CREATED_BY_ME)) {
                intent.putExtra("com.solrovia.playfi.juke.extra.user_playlist_entries", JukeLinks.findHref(playlist.getLinks(), null, "user:playlist-entries"));
            } else if (playlistType != null && playlistType.equals(PlaylistType.BOOKMARKED)) {
                intent.putExtra("com.solrovia.playfi.juke.extra.user_playlist_entries", JukeLinks.findHref(playlist.getLinks(), null, "user:public-playlist"));
            } else {
                intent.putExtra("com.solrovia.playfi.juke.extra.user_playlist_entries", JukeLinks.findHref(playlist.getLinks(), null, "user:public-playlist-entries"));
            }

            // The creation date and track count may still be unset if the details task for this
            // playlist has not finished.
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_created_at", playlist.getCreatedAt());
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_tracks", playlist.getNumberOfTracks());
            intent.putExtra("com.solrovia.playfi.juke.extra.user_favorite_playlist", JukeLinks.findHref(playlist.getLinks(), null, "user:favorite-playlist"));
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_type", playlistType);

            intent.setAction("com.solrovia.playfi.juke.playlist_contents_fragment");

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int index, int pageSize) {
        // index and pageSize are not passed on; every page comes from a fresh loadPlaylists call.
        return new PlaylistLoadTask();
    }

    private class PlaylistLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Written in the background step and read in onResultReceived afterwards.
         */
        private PlaylistDataSet loadedData;

        @Override
        protected void onPostExecute(Object result) {
            onResultReceived((JukeErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Void[]) params);
        }

        protected JukeErrorCode loadData(Void... params) {
            JukeErrorCode error = JukeErrorCode.SUCCESS;
            try {
                loadedData = loadPlaylists();
            } catch (JukeException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void onResultReceived(JukeErrorCode result) {
            if (result == JukeErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", loadedData);
                // NoMoreData is true when nothing was loaded or when the page has no "next" link.
                intent.putExtra("NoMoreData", loadedData == null || JukeLinks.findHref(loadedData.getLinks(), null, "next") == null);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent errorIntent = new Intent();
                // Errors go out under the action returned by shouldShowActionBar(), with the error
                // enum under the same key that handleResultIntent checks.
                errorIntent.setAction(shouldShowActionBar());
                errorIntent.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }

    /**
     * Fetches the creation date and track count for one playlist and writes them into its list
     * item. It is started only through the chain in loadTasks, and it starts the next queued task
     * when done, whatever its result.
     */
    private class PlaylistCreatedAtTask extends DefaultPriorityAsyncTask {

        private final Playlist playlist;
        /**
         * Held weakly so a pending task does not keep the list item alive; if the item has been
         * collected, only the label update is skipped.
         */
        private final WeakReference<ListItemData> itemRef;
        /**
         * The set the playlist came from; inside this class, dataSet means this field, not the
         * fragment's merged set.
         */
        private PlaylistDataSet dataSet;

        public PlaylistCreatedAtTask(PlaylistDataSet dataSet, Playlist playlist, ListItemData itemData) {
            this.dataSet = dataSet;
            this.playlist = playlist;
            itemRef = new WeakReference<>(itemData);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResultReceived((JukeErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Void[]) params);
        }

        protected JukeErrorCode loadData(Void... params) {
            JukeErrorCode error = JukeErrorCode.SUCCESS;
            try {
                EntryDataSet tempDataSet;
                // Playlists created by the user read their entries link, and all others read the
                // public playlist link.
                if (playlistType == PlaylistType.CREATED_BY_ME) {
                    tempDataSet = JukeService.getInstance().getEntries(
                            JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:playlist-entries"));
                } else {
                    tempDataSet = JukeService.getInstance().getEntryDetails(
                            JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:public-playlist"));
                }

                if (tempDataSet != null) {
                    // A creation date that is already present is kept, while the track count is
                    // replaced whenever entries come back.
                    if (playlist.getCreatedAt() == null) {
                        playlist.setCreatedAt(tempDataSet.getCreatedAt());
                    }
                    playlist.setNumberOfTracks(tempDataSet.getNumberOfTracks());
                }
            } catch (JukeException e) {
                e.printStackTrace();
                error = e.getErrorEnum();
            }

            return error;
        }

        protected void onResultReceived(JukeErrorCode result) {
            // onPostExecute is overridden to call this method, so the base class's own
            // post-execute step is run from here instead.
            super.onPostExecute(result);

            ListItemData item = itemRef.get();

            if (result == JukeErrorCode.SUCCESS) {

                if (dataSet != null) {

                    // Copy the fetched details onto the matching playlist
                    Playlist[] items = dataSet.getPlaylists();
                    // Playlists are matched by their favorite-playlist link; if this playlist has
                    // none, nothing matches and no broadcast is sent.
                    String p2 = JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:favorite-playlist");
                    for (Playlist p : items) {

                        String p1 = JukeLinks.findHref(p.getLinks(), p.getLinkTemplates(), "user:favorite-playlist");

                        // Only the first match is updated and announced, and then the loop stops.
                        if (p1 != null && p2 != null && p1.equals(p2)) {
                            p.setCreatedAt(playlist.getCreatedAt());
                            p.setNumberOfTracks(playlist.getNumberOfTracks());

                            Intent newIntent = new Intent("com.solrovia.playfi.juke.playlist_createdat_fetched");
                            newIntent.putExtra("com.solrovia.playfi.juke.extra.playlist_id", playlist.getPlaylistId());
                            newIntent.putExtra("com.solrovia.playfi.juke.extra.playlist_name", playlist.getName());
                            newIntent.putExtra("com.solrovia.playfi.juke.extra.playlist_created_at", playlist.getCreatedAt());
                            newIntent.putExtra("com.solrovia.playfi.juke.extra.playlist_tracks", playlist.getNumberOfTracks());

                            getBroadcastManager().sendBroadcast(newIntent);
                            break;
                        }
                    }
                    // The same array is set back after its elements were changed in place.
                    dataSet.setPlaylists(items);
                }

                // The label is updated only while the fragment has a view and the item has not
                // been collected; refreshAdapter(true) then asks for the adapter to refresh.
                if (getView() != null && item != null) {

                    item.setLabel(getResources().getQuantityString(R.plurals.Playlist_CreatedAt_Tracks, playlist.getNumberOfTracks(),
                            jukeService.getUrlToken(playlist.getCreatedAt()), playlist.getNumberOfTracks()));
                    refreshAdapter(true);

                }

            }

            // Trigger the next load if any
            if (!loadTasks.isEmpty() && nextTaskIndex < loadTasks.size()) {
                ((PlaylistCreatedAtTask) loadTasks.get(nextTaskIndex++)).execute(new Void[0]);
            } else {
                // No queued task is left, so the next task that buildItems adds starts a new chain
                // itself. A failed fetch also reaches this point, so one error does not halt the
                // remaining tasks.
                chainRunning = false;
            }

        }
    }

    public void cancelLoadTasks() {
        if (loadTasks != null) {
            for (PriorityAsyncTask task : loadTasks) {
                // Each queued task is cancelled, including those that were never started.
                task.cancel(true);
            }
            loadTasks.clear();
        }
        // Resetting the index and the running state lets the next buildListItems start a fresh
        // chain with the first task it adds.
        nextTaskIndex = 0;
        chainRunning = false;
    }

    //RetryCallback
    @Override
    public void onRetry() {
        // Retrying drops all queued details tasks and resets the chain.
        cancelLoadTasks();
    }

}
