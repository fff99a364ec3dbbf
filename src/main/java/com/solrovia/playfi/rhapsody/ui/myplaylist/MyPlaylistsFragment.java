/*
 * Shows the account's saved playlists as a paged list and keeps every page loaded so far merged in
 * playlistResults. FetchPlaylistsTask calls the service off the UI thread, then broadcasts either
 * the page on the success action or the error code on the failure action. readItemCount merges a
 * broadcast page into playlistResults, and buildItems turns the result set into list rows whose
 * payload is a PlaylistTag. A receiver registered in onCreate and unregistered in onDestroy
 * patches the cached set on delete and rename, or clears it and reloads for other changes, but
 * only while the session manager reports this screen as tracked. Row taps and popup menu choices
 * pass the playlist id and name on as broadcasts or launcher calls.
 */
package com.solrovia.playfi.rhapsody.ui.myplaylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.PlaylistTaskLauncher;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.listener.PlaylistEditListener;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPlaylist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPlaylistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 *
 * This fragment displays all playlists saved in the account
 *
 */
public class MyPlaylistsFragment extends RhapsodySearchOptionsBase implements PlaylistEditListener, LibraryUpdateListener {

    /**
     * Obtained in onAttach; the popup menu uses it to show the delete and rename dialogs and to
     * dispatch edit tasks.
     */
    private PlaylistTaskLauncher playlistTaskLauncher;
    /**
     * Service instance taken in onAttach; FetchPlaylistsTask calls it from its background thread.
     */
    private RhapsodyService rhapsodyApi;
    /**
     * All playlists loaded so far, merged page by page in readItemCount; null means nothing is
     * loaded or the data was invalidated, and the bundle methods save and restore it.
     */
    private RhapsodyPlaylistResultSet playlistResults;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it stays registered for
     * the whole fragment lifetime, not only while the view exists.
     */
    private BroadcastReceiver playlistChangeReceiver;

    @Override
    protected String getLogTag() {
        return "RhapsodyUserPlaylistsFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Playlists);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody_Artist;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's root must be a TextView, since the next line casts it directly; it is
        // inflated with no parent and not attached.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.Rhapsody_No_Playlist);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // The same 20 that onFetchResult compares against the returned playlist count when it sets
        // NoMoreData.
        return 20;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the merged result set itself, which is null before the first page arrives or
        // after an invalidation.
        return playlistResults;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int limit) {
        // start and limit become the task's offset and limit for the service call.
        return new FetchPlaylistsTask(start, limit);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Expects the failure broadcast from onFetchResult, which stores the error code under
        // error_code.
        RhapsodyManager.showErrorToast(getThemedContext(), (RhapsodyErrorCode) intent.getSerializableExtra("error_code"));
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The page that onFetchResult put under the ResultSet key of a success broadcast.
        RhapsodyPlaylistResultSet resultSet = (RhapsodyPlaylistResultSet) intent.getSerializableExtra("ResultSet");

        // Check if we already have results in the adapter
        if (playlistResults != null) {
            // Yes, add new results to the current results
            RhapsodyPlaylistResultSet newResultSet = new RhapsodyPlaylistResultSet();
            // A fresh set is built instead of appending to the old one, and ArrayUtils.addAll
            // returns a new array even when either side is null. Example: with 20 playlists held
            // and a page of 20 at offset 20 arriving, the new set has offset 20 and 40 playlists,
            // old ones first.
            newResultSet.setOffset(resultSet.getOffset());

            RhapsodyPlaylist[] playlists = ArrayUtils.addAll(playlistResults.getPlaylists(),
                    resultSet.getPlaylists());
            newResultSet.setPlaylists(playlists);
            playlistResults = newResultSet;
        } else {
            // The first page is kept as is, without copying.
            playlistResults = resultSet;
        }

        // Returns only this page's size, not the merged total; a page with no playlist array
        // counts as zero.
        return resultSet.getPlaylists() != null ? resultSet.getPlaylists().length : 0;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Both dependencies are resolved here, so they are set before onCreate and before any
        // fetch task runs.
        rhapsodyApi = RhapsodyService.getInstance();
        playlistTaskLauncher = RhapsodyManager.getInstance().getPlaylistLauncher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen tracking is recorded only on first creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            RhapsodyManager.getInstance().getSessionManager().trackScreen("MyMusicPlaylistsFragment", null);
        }

        // The filter covers exactly the four actions that the receiver checks below.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.rhapsody.add_to_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.rename_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_track_success");
        playlistChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Changes are applied only while the session manager reports this screen as
                // tracked; otherwise the broadcast is ignored.
                if ((action.equals("com.solrovia.playfi.rhapsody.add_to_playlist_success")
                    || action.equals("com.solrovia.playfi.rhapsody.rename_playlist_success")
                            || action.equals("com.solrovia.playfi.rhapsody.delete_playlist_success")
                            || action.equals("com.solrovia.playfi.rhapsody.delete_playlist_track_success"))
                        && RhapsodyManager.getInstance().getSessionManager().isTrackingScreen("MyMusicPlaylistsFragment",
                        null)) {


                    // A deleted playlist, or a track deletion flagged as emptying a one-track
                    // playlist, removes the row; a missing flag defaults to false, so other track
                    // deletions and add-to-playlist fall to the last branch and force a full
                    // reload.
                    if (action.equals("com.solrovia.playfi.rhapsody.delete_playlist_success")
                            || (action.equals("com.solrovia.playfi.rhapsody.delete_playlist_track_success")
                                && intent.hasExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one")
                                && intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", false))
                    ) {
                        // Remove playlist from the appropriate adapter.
                        if (playlistResults != null) {
                            RhapsodyPlaylist[] currentPlaylists = playlistResults.getPlaylists();
                            // Every entry whose id matches the broadcast id is dropped. Ids are
                            // compared case-insensitively.
                            List<RhapsodyPlaylist> keptPlaylists = new ArrayList<>();
                            for (RhapsodyPlaylist playlist : currentPlaylists) {
                                if (!playlist.getId().equalsIgnoreCase(intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_id"))) {
                                    keptPlaylists.add(playlist);
                                }
                            }
                            // The filtered array replaces the playlists on the same result set,
                            // and the rows are rebuilt from it. Example: ids A, B, C with
                            // broadcast id b leaves A and C, since the match ignores case.
                            RhapsodyPlaylist[] updatedPlaylists = keptPlaylists.toArray(new RhapsodyPlaylist[0]);
                            playlistResults.setPlaylists(updatedPlaylists);
                            ArrayList<ListItemData> updatedDataSource = new ArrayList<>(buildItems(playlistResults));
                            setItems(updatedDataSource);
                        }

                    } else if (action.equals("com.solrovia.playfi.rhapsody.rename_playlist_success")) {
                        // Update the playlist name from the appropriate adapter.

                        AppLog.log("UserPlaylistsFragment", ">>>>> onRename()");
                        // Names are changed on the cached playlist objects themselves, so the same
                        // array is handed back to setPlaylists before the rows, and with them the
                        // PlaylistTag payloads, are rebuilt.
                        if (playlistResults != null) {
                            RhapsodyPlaylist[] currentPlaylists = playlistResults.getPlaylists();
                            for (RhapsodyPlaylist playlist : currentPlaylists) {
                                if (playlist.getId().equalsIgnoreCase(intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_id"))) {
                                    playlist.setName(intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name"));
                                }
                            }
                            playlistResults.setPlaylists(currentPlaylists);
                            ArrayList<ListItemData> updatedDataSource = new ArrayList<>(buildItems(playlistResults));
                            setItems(updatedDataSource);
                        }

                    } else {
                        // Invalidate the data. Will force a reload.
                        playlistResults = null;
                        // With playlistResults cleared, the next page to arrive starts a new
                        // merged set instead of being appended to the old data.
                        reloadListView();
                    }

                }
            }
        };
        // Registered on the same broadcast manager that carries this fragment's own fetch and
        // navigation broadcasts.
        getBroadcastManager().registerReceiver(playlistChangeReceiver, filter);
    }

    @Override
    public void onLibraryUpdated() {
        // As in the receiver, nothing happens unless this screen is being tracked.
        if (RhapsodyManager.getInstance().getSessionManager().isTrackingScreen("MyMusicPlaylistsFragment", null)) {
            playlistResults = null;
            // offset, a field of the base class, is reset to 0 together with the cached results
            // before reloading.
            offset = 0;
            reloadListView();
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object dataset) {
        // Only a playlist result set is accepted; any other object, null included, throws.
        if (!(dataset instanceof RhapsodyPlaylistResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyPlaylistResultSet");
        }

        List<ListItemData> listItems = new ArrayList<>();
        RhapsodyPlaylist[] playlists = ((RhapsodyPlaylistResultSet) dataset).getPlaylists();
        // A missing playlist array yields an empty list rather than a failure.
        int numPlaylists = playlists != null ? playlists.length : 0;

        for (int i = 0; i < numPlaylists; i++) {
            String playlistName = playlists[i].getName();
            String playlistId = playlists[i].getId();
            ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
            itemData.setTitle(playlistName);
            // The menu resource passed here is the one whose item ids onPopupMenuItemClick
            // handles.
            itemData.setColumns(R.menu.rhapsody_playlist_list_item_menu);
            ArtUrlHelper.ImageSize artDimension = ArtUrlHelper.ImageSize.SIZE_MEDIUM;
            // The caption holds the medium-size art URL built from the playlist id, not display
            // text.
            itemData.setCaption(ArtUrlHelper.getArtUrl(playlistId, ArtUrlHelper.ImageType.TYPE_PLAYLIST, artDimension));
            // The payload lets the click handlers recover id and name without indexing back into
            // playlistResults.
            PlaylistTag payload = new PlaylistTag(playlistId, playlistName);
            itemData.setPayload(payload);

            listItems.add(itemData);
        }

        return listItems;
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData clickedItem, int position) {
        // Stays false for items without a PlaylistTag payload or for menu ids other than the three
        // handled, so the click is reported as unhandled.
        boolean result = false;

        Object payload = clickedItem.getPayload();
        if (payload instanceof PlaylistTag) {
            PlaylistTag playlistTag = (PlaylistTag) payload;

            String playlistId = playlistTag.playlistId;
            String playlistName = playlistTag.playlistName;
            switch (menuItem.getItemId()) {
                case R.id.deletePlaylist:
                    playlistTaskLauncher.showDeletePlaylistDialog(getThemedContext(), playlistId, playlistName);
                    result = true;
                    break;
                case R.id.editPlaylist:
                    // This fragment is the listener, so the task calls back into
                    // onPlaylistTask.
                    playlistTaskLauncher.dispatchPlaylistTask(playlistId, playlistName, getPlaylistListener());
                    result = true;
                    break;
                case R.id.renamePlaylist:
                    playlistTaskLauncher.showRenamePlaylistDialog(getThemedContext(), playlistId, playlistName);
                    result = true;
                    break;
            }
        }

        return result;
    }

    private PlaylistEditListener getPlaylistListener() {
        return this;
    }

    @Override
    public void onPlaylistTask(String playlistId, String playlistName) {
        // Carries id, name and the search flag under the same extra keys that onItemSelected uses;
        // only the action differs.
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", isSearchDisabled());
        intent.setAction("com.solrovia.playfi.rhapsody.playlist_contents_edit_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private boolean isSearchDisabled() {
        // This fragment always has search enabled.
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> listView, View itemView, int position, long id, ListItemData item) {
        Object itemPayload = item.getPayload();

        if (itemPayload instanceof PlaylistTag) {
            PlaylistTag clickedPlaylist = (PlaylistTag) itemPayload;

            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", clickedPlaylist.playlistId);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", clickedPlaylist.playlistName);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", isSearchDisabled());
            intent.setAction("com.solrovia.playfi.rhapsody.playlist_contents_fragment");

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the receiver outlives onDestroyView and is
        // removed only here.
        getBroadcastManager().unregisterReceiver(playlistChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure action that onFetchResult broadcasts when the fetch reports an
        // error.
        return "com.solrovia.playfi.rhapsody.user_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // The success action that onFetchResult broadcasts with the fetched page.
        return "com.solrovia.playfi.rhapsody.user_playlist_success";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        // Stores null when nothing has been loaded, and restoreResultSet then sets playlistResults
        // back to null.
        bundle.putSerializable(key, playlistResults);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        // The cast expects the entry that saveResultSet wrote under the same key.
        playlistResults = (RhapsodyPlaylistResultSet) bundle.getSerializable(key);
    }

    /*
                    Inner classes
     */

    /**
     * An asynchronous task that uses {@link RhapsodyService} to asynchronously fetch playlists from the server.
     */
    private class FetchPlaylistsTask extends DefaultPriorityAsyncTask {
        /**
         * Inside the task this offset hides the fragment's inherited offset field; it is fixed
         * when the task is built.
         */
        private final int offset;
        private final int limit;
        /**
         * Written on the background thread by fetchPlaylists and read in onFetchResult after the
         * task finishes; it stays null if the service call threw.
         */
        private RhapsodyPlaylistResultSet result;

        /**
         * Constructor to specify which playlists to retrieve
         *
         * @param offset offset
         * @param limit  limit
         */
        FetchPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPlaylists((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // obj is the error code that fetchPlaylists returned through doInBackground.
            onFetchResult((RhapsodyErrorCode) obj);
        }

        /**
         * Carries out the task of fetching playlists.
         * <p>
         * This method catches/handles all {@link RhapsodyException}'s that may occur
         * internally as a result of calling methods on the {@link RhapsodyService}.
         * If a {@link RhapsodyException} is thrown internally, the exception is not propagated up the stack.
         *
         * @param params No parameters are needed.
         * @return The {@link RhapsodyErrorCode} representation of the result of the
         * fetch playlists operation.  ({@link RhapsodyErrorCode#SUCCESS} indicates everything went
         * as expected)
         */
        protected RhapsodyErrorCode fetchPlaylists(Void... params) {
            RhapsodyErrorCode error = RhapsodyErrorCode.SUCCESS;
            try {
                // Only RhapsodyException is caught; the error code it carries becomes the task's
                // result in place of SUCCESS.
                result = rhapsodyApi.getPlaylists(offset, limit);
            } catch (RhapsodyException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        /**
         * Called back on the UI thread after the playlists have been retrieved (or the fetching
         * has failed). On success the retrieved result set is broadcast; on error the returned
         * error code is broadcast.
         */
        protected void onFetchResult(RhapsodyErrorCode error) {
            if (error == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                RhapsodyPlaylist[] playlists = result.getPlaylists();
                int numPlaylists = playlists != null ? playlists.length : 0;
                // NoMoreData is true whenever the page size differs from 20. Example: 20 playlists
                // back gives false and 7 gives true, while a last page of exactly 20 still gives
                // false.
                intent.putExtra("NoMoreData", 20 != numPlaylists);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The error code goes under error_code, the key that handleResultIntent reads.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", error);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Reference to all the pertinent playlist information for the fragment
     */
    private static class PlaylistTag {
        /**
         * Immutable id and name fixed when the rows were built; after a rename, buildItems creates
         * new tags with the new name.
         */
        private final String playlistId;
        private final String playlistName;

        PlaylistTag(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }
    }
}
