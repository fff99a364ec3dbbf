/*
 * Lets the user reorder and remove the tracks of one playlist in a drag-sort list, and keeps every
 * edit in memory in the inherited `tracks` data set until Save is pressed. Each drop or
 * swipe-removal rebuilds the `tracks` array and then the list items. A removal is also recorded in
 * removedTracks and offers an undo snackbar that puts the track back. Save runs SavePlaylistTask,
 * which sends the removed tracks' playlist-track IDs and then the full remaining ID order, and
 * broadcasts success or failure. fetchTracks pulls the whole playlist, and isUpdating, isAltered
 * and removedTracks are carried across saved instance state.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.internal.DebouncingOnClickListener;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qobuz.ui.QobuzFragment;
import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Collections;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PlaylistContentsEditFragment extends AbsTracksFragment {

    /**
     * Tracks removed since the last save attempt. The list is created on the first removal and
     * cleared and nulled in handleSyncResult; when it is null or empty, no delete request is sent.
     */
    private ArrayList<Track> removedTracks;
    private Snackbar undoSnackbar;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set by every drop or removal and never reset here. It decides whether Save runs the sync
     * task or only broadcasts the pop action.
     */
    private boolean isAltered;
    /**
     * True from the start of a save until handleSyncResult. It picks the home indicator, blocks
     * home handling and keeps the loading view up when data arrives.
     */
    private boolean isUpdating;
    private String playlistId;
    private String playlistName;
    /**
     * Selects which comma-separated ID list buildTrackIdList builds.
     */
    private enum PlaylistOperation {REORDER, DELETE}

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        public void drop(int from, int to) {
            AppLog.debug(logTag, "onDrop - from: " + from + ", to: " + to);

            // Both indices must fall inside the current array, otherwise the drop is ignored.
            if (from >= 0 && from < tracks.getItems().length && to >= 0 && to < tracks.getItems().length) {
                Track items[] = tracks.getItems();
                ArrayList<Track> itemList = new ArrayList<Track>();
                Collections.addAll(itemList, items);
                // The item is removed and then reinserted at `to`. Example: [A,B,C,D] with from 0
                // and to 2 becomes [B,C,D] after removal, then [B,C,A,D] after insertion.
                Track item = itemList.remove(from);
                itemList.add(to, item);

                // Update data
                Track trackItems[] = itemList.toArray(new Track[itemList.size()]);
                tracks.setItems(trackItems);
                tracks.setItemsCount(itemList.size());
                // Count and total are set to the new size so the data set describes exactly the
                // in-memory list, which the REORDER ID list later sends as the new order.
                tracks.setTotal(itemList.size());

                itemList.clear();

                setItems(buildItems(tracks));
                isAltered = true;
            }
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        public void remove(int which) {
            AppLog.debug(logTag, "onRemove - which: " + which);

            if (which >= 0 && which < tracks.getItems().length) {
                Track items[] = tracks.getItems();
                ArrayList<Track> itemList = new ArrayList<Track>();
                // Created lazily, so removedTracks stays null until the first swipe.
                if(removedTracks == null) {
                    removedTracks = new ArrayList<Track>();
                }
                // The removed track is captured before the array is replaced so the snackbar can
                // name it and undo can reinsert it at the same index.
                Track removedTrack = items[which];
                for (int index = 0; index < items.length; index++) {
                    if(index != which) {
                        itemList.add(items[index]);
                    } else {
                        removedTracks.add(items[index]);
                    }
                }

                // Update data
                Track trackItems[] = itemList.toArray(new Track[itemList.size()]);
                tracks.setItems(trackItems);
                tracks.setItemsCount(itemList.size());
                tracks.setTotal(itemList.size());

                itemList.clear();

                // Update List
                dropListener.drop(0, 0);
                setItems(buildItems(tracks));
                if (removedTrack != null) {
                    showRemovedTrackSnackbar(removedTrack, which);
                }

                isAltered = true;
            }
        }
    };

    @Override
    protected boolean isItemPlayable(ListItemData item, int position) {
        // Rows in the edit list never start playback.
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_dragsort_remove_list;
    }

    @Override
    protected TrackItemType getItemViewType() {
        return TrackItemType.TYPE_PLAYLIST_CONTENTS;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The playlist ID is used for fetching and saving, and the name only for the title.
            playlistId = getArguments().getString("com.solrovia.playfi.qobuz.extra.playlist_id");
            playlistName = getArguments().getString("com.solrovia.playfi.qobuz.extra.playlist_name");
        }
    }

    @Override
    protected Drawable getCurrentItem() {
        // While idle, the home indicator is the clear icon; during a save, the base class supplies
        // it.
        return !isUpdating ? getResources().getDrawable(R.drawable.ic_action_clear_dark) : super.getCurrentItem();
    }

    @Override
    protected View createContentView(final Context context, ViewGroup inflater, Bundle savedInstanceState) {
        View child = super.createContentView(context, inflater, savedInstanceState);
        // The coordinator layout hosts the undo snackbar.
        coordinatorLayout = (CoordinatorLayout) child.findViewById(R.id.coordinator_layout);
        DragSortListView dslv = (DragSortListView) getListView();
        // Drag and swipe events from the list reach the listeners above only through these calls.
        dslv.setDropListener(dropListener);
        dslv.setRemoveListener(removeListener);
        return child;
    }

    @Override
    protected void onDataReceived(Object from) {
        super.onDataReceived(from);
        // If data arrives while a save is running, for example after recreation, the progress bar
        // stays shown instead of the list.
        if(isUpdating) {
            showLoading();
        }
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Edit_Playlist, playlistName);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.playlist_contents_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.playlist_contents_failure";
    }

    @Override
    protected String getLogTag() {
        return "PlaylistContentsEditFragment";
    }

    @Override
    protected int readItemCount(Intent data) {
        TrackDataSet resultSet = (TrackDataSet) data.getSerializableExtra("ResultSet");
        // A result set with no items array counts as zero items.
        int count = resultSet.getItems() != null ? resultSet.getItems().length : 0;
        // Invalidate the options menu now that we have some data
        if (getActivity() != null && tracks.getOffset() == 0) {
            getActivity().supportInvalidateOptionsMenu();
        }
        return count;
    }

    @Override
    public TrackDataSet fetchTracks(QobuzApi qobuzApi, int offset, int limit, Object optionalArguments) throws QobuzException {
        // Keeps requesting pages until the number of held items equals the reported total, or a
        // request adds no tracks.
        // Example: total 120 with 50 held, so the next request is offset 50, limit 120.
        int totalRemaining = 0;
        // Holds the item count after the previous pass; a pass that leaves it unchanged ends the
        // loop.
        int currentLoaded = 0;
        do {
            // Each page is appended to whatever `tracks` already holds at call time.
            TrackDataSet trackDataSet = playbackState.getPlaylistDetails(playlistId,
                    QobuzConstants.PlaylistQueryType.EXTRA_TRACKS, offset, limit).getTrackDataSet();
            if (trackDataSet != null) {
                if (tracks != null) {
                    // When tracks are already held, a new data set merges the old and new items,
                    // starting at offset 0, with count and total both set to the reported total.
                    TrackDataSet concatenatedTrackDataSet = new TrackDataSet();
                    concatenatedTrackDataSet.setTotal(trackDataSet.getTotal());
                    concatenatedTrackDataSet.setItemsCount(trackDataSet.getTotal());
                    concatenatedTrackDataSet.setOffset(0);
                    Track[] concatenatedTracks = (Track[]) ArrayUtils.addAll(tracks.getItems(),
                            trackDataSet.getItems());
                    concatenatedTrackDataSet.setItems(concatenatedTracks);
                    tracks = concatenatedTrackDataSet;
                } else {
                    tracks = trackDataSet;
                }

                // The next request starts after the loaded tracks and asks for the whole playlist
                limit = tracks.getTotal();
                Track[] items = tracks.getItems();
                offset = items != null ? items.length : 0;
                // No new items were added, so further requests would not progress.
                if (offset == currentLoaded) {
                    break;
                }
                currentLoaded = offset;
                totalRemaining = limit;
            } else {
                break;
            }
        } while(currentLoaded != totalRemaining);
        return tracks;
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.qobuz_playlist_edit_options_menu;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem saveMenuItem = menu.findItem(R.id.save);
        if(saveMenuItem != null) {
            // Save appears only after tracks have loaded.
            saveMenuItem.setVisible(tracks != null);
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        super.saveResultSet(outState, key);
        // The edit state is stored next to the base result set so pending removals and flags
        // survive recreation.
        outState.putBoolean("is_updating", isUpdating);
        outState.putBoolean("is_altered", isAltered);
        outState.putSerializable("removed_tracks_list", removedTracks);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        isUpdating = savedInstanceState.getBoolean("is_updating");
        isAltered = savedInstanceState.getBoolean("is_altered");
        // Null when no list was saved, which matches the "no removals" state.
        removedTracks = (ArrayList<Track>) savedInstanceState.getSerializable("removed_tracks_list");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.save:
                // With edits, Save starts the sync; with no edits, it only broadcasts the pop
                // action to close the editor.
                if(isAltered) {
                    showNowPlaying();
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.pop_playlist_contents_edit");
                    getBroadcastManager().sendBroadcast(intent);
                }
                break;

            case android.R.id.home:
                // While idle, home broadcasts edit_failed and leaves the edits unsaved. While
                // updating, it falls through to default and returns false.
                if(!isUpdating) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.playlist_contents_edit_failed");
                    getBroadcastManager().sendBroadcast(intent);
                    break;
                }
                // While updating, home is left unhandled

            default:
                result = false;
                break;
        }
        return result;
    }

    private void showNowPlaying() {
        if(tracks != null) {
            // The options menu is hidden so Save cannot be pressed again mid-save. The title and
            // home icon are refreshed for isUpdating, and the undo snackbar is dismissed so an
            // undo cannot change the list during the sync.
            setHasOptionsMenu(false);
            getActivity().supportInvalidateOptionsMenu();
            isUpdating = true;
            updateActionBarTitle();
            if(undoSnackbar != null) {
                undoSnackbar.dismiss();
            }
            new SavePlaylistTask().execute();
        }
    }

    private void showRemovedTrackSnackbar(final Track track, final int position) {
        // The undo action reinserts the track at its old index in the current array. Example:
        // [A,B,C] minus B at 1 gives [A,C], and undo inserts at 1 to give [A,B,C].
        undoSnackbar = Snackbar.make(coordinatorLayout, String.format(getString(R.string.Item_Removed),
                track.getSongName()), Snackbar.LENGTH_LONG)
                .setAction(R.string.Undo,
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        final ArrayList<Track> itemList = new ArrayList<Track>();
                        Collections.addAll(itemList, tracks.getItems());
                        itemList.add(position, track);

                        // Taking the track out of removedTracks keeps it out of the DELETE ID
                        // list.
                        if(removedTracks != null && removedTracks.contains(track)) {
                            removedTracks.remove(track);
                        }

                        final Track trackItems[] = itemList.toArray(new Track[itemList.size()]);
                        tracks.setItems(trackItems);
                        tracks.setItemsCount(itemList.size());
                        tracks.setTotal(itemList.size());

                        itemList.clear();
                        setItems(buildItems(tracks));
                    }
                });
        undoSnackbar.show();
    }

    /**
     * Swaps the list container for the progress bar. It does nothing when the fragment has no
     * view.
     */
    private void showLoading() {
        View view = getView();
        if (view == null) {
            AppLog.debug(logTag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
        } else {
            view.findViewById(R.id.list_view_container).setVisibility(View.GONE);
            view.findViewById(R.id.loading_progress_bar).setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        View view = getView();
        if (view == null) {
            AppLog.debug(logTag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
        } else {
            view.findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
            view.findViewById(R.id.list_view_container).setVisibility(View.VISIBLE);
        }
    }

    private void updateActionBarTitle() {
        FragmentActivity activity = getActivity();
        // getPageChangeListener returns true here, so the title and home indicator update whenever
        // the activity is an AppCompatActivity with an action bar.
        if (activity != null && activity instanceof AppCompatActivity && getPageChangeListener()) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getTitle());
                actionBar.setHomeAsUpIndicator(getCurrentItem());
            }
        }
    }

    /**
     * onPreExecute shows loading on the UI thread, doInBackground runs syncPlaylist, and
     * onPostExecute passes its error code to handleSyncResult.
     */
    private class SavePlaylistTask extends DefaultPriorityAsyncTask<Void, Void, QobuzErrorCode> {

        protected void handleSyncResult(QobuzErrorCode result) {
            // Update state and recorded removals are reset on both success and failure.
            isUpdating = false;
            if(removedTracks != null) {
                removedTracks.clear();
                removedTracks = null;
            }
            updateActionBarTitle();
            Intent intent = new Intent();
            if(result == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                // On success, the back stack is popped to PlaylistsFragment and then
                // PlaylistContentsFragment before the success broadcast goes out.
                QobuzFragment.getInstance().popTo("PlaylistsFragment");
                QobuzFragment.getInstance().popTo("PlaylistContentsFragment");
                intent.setAction("com.solrovia.playfi.qobuz.playlist_contents_edit_success");
            } else {
                hideLoading();
                // On failure, the list and options menu come back only if the activity is still
                // alive; the edited order stays in `tracks`, so Save can be pressed again.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    setHasOptionsMenu(true);
                    getActivity().supportInvalidateOptionsMenu();
                }
                intent.setAction("com.solrovia.playfi.qobuz.playlist_contents_edit_failed");
            }
            getBroadcastManager().sendBroadcast(intent);
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... voids) {
            return syncPlaylist(voids);
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected void onPostExecute(QobuzErrorCode result) {
            handleSyncResult(result);
        }

        protected QobuzErrorCode syncPlaylist(Void... params) {
            QobuzErrorCode result = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                // Removed tracks are sent through subscribePlaylist first, then the remaining
                // order through addTracksToPlaylist.
                if(removedTracks != null && removedTracks.size() > 0) {
                    final String itemsToDelete = buildTrackIdList(PlaylistOperation.DELETE);
                    AppLog.info(getLogTag(), "deleting tracks having ids : "+itemsToDelete);
                    playbackState.subscribePlaylist(playlistId, itemsToDelete);
                }
                final String itemsInOrder = buildTrackIdList(PlaylistOperation.REORDER);
                AppLog.info(getLogTag(), "Reordering playlist with ids : "+itemsInOrder);
                // If every track was removed, the ID list is empty and the reorder call is
                // skipped.
                if(StringUtils.isNotEmpty(itemsInOrder)) {
                    boolean isReordered = playbackState.addTracksToPlaylist(playlistId, itemsInOrder, "1");
                    AppLog.info(getLogTag(), "Reordered playlist : "+isReordered);
                }
            } catch (QobuzException ex) {
                ex.printStackTrace();
                // The first QobuzException stops any remaining step, and its error code becomes
                // the result; a failed delete means the reorder is never attempted.
                result = ex.getErrorEnum();
            }
            return result;
        }

        private String buildTrackIdList(PlaylistOperation operation) {
            final StringBuilder builder = new StringBuilder();
            switch(operation) {
                case DELETE:
                    for (Track track : removedTracks) {
                        builder.append(track.getPlaylistTrackID()).append(",");
                    }
                    break;
                case REORDER:
                    final Track[] presentTracks = tracks.getItems();
                    for (Track track : presentTracks) {
                        builder.append(track.getPlaylistTrackID()).append(",");
                    }
                    break;
            }
            // The trailing comma is stripped. Example: IDs 11, 12 and 13 build "11,12,13,", which
            // becomes "11,12,13"; no tracks gives "".
            return builder.length() > 0 ? builder.toString().substring(0, (builder.length() - 1)) : "";
        }
    }
}
