/*
 * Lets the user reorder and remove the tracks of a TIDAL playlist in a drag-sort list, on top of
 * the playlist contents fragment. A drop builds the new track-id order, shows the loading spinner
 * and starts ReorderTracksTask, which sends only the from/to indices and the result set's ETag to
 * moveTracksInPlaylist. The task then broadcasts success with the new order, or broadcasts a
 * concurrent-modification failure, or shows the list again. The failure broadcast is handled by
 * moveTracksFailReceiver, which is registered in onCreate and unregistered in onDestroy.
 * removeTrack and reorderTracks edit trackResults in place and rebuild the rows from it, and
 * tapping a row broadcasts a task-dialog request instead of playing.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.widgets.TidalMediaMenuFragment.TrackItem;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistContentsEditFragment extends PlaylistContentsFragment2 {

    /**
     * Set in createContentView; its drop listener is detached again in onDestroyView.
     */
    private DragSortListView dragListView;

    @Override
    protected String getLogTag() {
        return "TidalPlaylistContentsEditFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        // Only the concurrent-move failure is handled here; ReorderTracksTask.onPostExecute sends
        // it.
        intentFilter.addAction("com.solrovia.playfi.tidal.move_tracks_playlist_concurrent_fail");
        moveTracksFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.playfi.tidal.move_tracks_playlist_concurrent_fail")) {
                    Toast.makeText(getThemedContext(), getResources().getString(R.string.Tidal_Cannot_Move_Tracks_Playlist), Toast.LENGTH_LONG).show();
                    // The cached result set is dropped before reloadListView, because its order
                    // and ETag no longer match the server after a concurrent change.
                    trackResults = null;
                    reloadListView();
                }
            }
        };

        // Unregistered in onDestroy rather than onDestroyView, so it keeps receiving while the
        // view is rebuilt.
        getBroadcastManager().registerReceiver(moveTracksFailReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // The drop listener is cleared, so a list view outliving this view cannot call
        // back into the fragment.
        if (dragListView != null) {
            dragListView.setDropListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        getBroadcastManager().unregisterReceiver(moveTracksFailReceiver);
        super.onDestroy();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, container, savedInstanceState);
        // The cast holds only because getLayoutResId supplies the drag-sort layout; another layout
        // would throw ClassCastException here.
        dragListView = (DragSortListView) getListView();
        dragListView.setDropListener(dropListener);
        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A negative id means no menu. super is not called, so the base fragment's overflow menu
        // for user playlists is never added on this screen.
        int menuResId = getMenuResId();
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    protected boolean showNowPlaying() {
        // Returning false turns off the base receiver's reload on add, delete-success and
        // task-failed broadcasts, and its rename handling; concurrent delete failures still
        // reload.
        return false;
    }

    @Override
    protected String shouldShowActionBar() {
        // Gives this screen action names of its own, separate from the plain contents screen's.
        return "com.solrovia.playfi.tidal.playlist_edit_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.playlist_edit_tracks_success";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_dragsort_list;
    }

    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        // Any other data set type is a programming error and throws.
        if (!(dataSet instanceof TrackResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than TrackResultSet");
        }

        ArrayList<ListItemData> items = new ArrayList<>();
        Track[] tracks = ((TrackResultSet) dataSet).getTracks();
        // A null tracks array yields no rows, and null entries are skipped, so a row's position
        // equals its array index only when no earlier entry is null.
        int numItems = tracks != null ? tracks.length : 0;

        for (int i = 0; i < numItems; i++) {
            if (null == tracks[i]) {
                continue;
            }
            String name = tracks[i].getTitle();
            int trackId = tracks[i].getId();
            String subtitle = (tracks[i].getArtist() != null) ? tracks[i].getArtist().getName() : null;
            String albumName = (tracks[i].getAlbum() != null) ? tracks[i].getAlbum().getName() : null;
            String imgUrl = null;
            // A missing album or artist gives a null name and an id of 0, stored in the payload as
            // the string "0".
            long albumId = (tracks[i].getAlbum() != null)? tracks[i].getAlbum().getId() : 0;
            long artistId = (tracks[i].getArtist() != null)? tracks[i].getArtist().getId() : 0;
            boolean allowStreaming = tracks[i].isAllowStreaming();

            // Row type with delete and drag handles. No image is used, which is why imgUrl stays
            // null.
            ListItemData item = new ListItemData(
                    ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_DELETE_DRAG);
            item.setTitle(name);
            item.setLabel(subtitle);
            // The id is stored as a string; drop and reorderTracks compare against these strings.
            item.setPayload(new TrackItem(name, String.valueOf(trackId), subtitle, albumName, allowStreaming,
                    String.valueOf(albumId), String.valueOf(artistId), imgUrl));

            items.add(item);
        }

        return items;
    }

    @Override
    protected boolean isItemSelectable(ListItemData listItemData, int position) {
        // Rows with a TrackItem payload are never played. Instead they broadcast a task-dialog
        // request with task type 2, the row position and the current ETag, and true is returned.
        // trackResults must be non-null here.
        boolean result = false;
        Object payload = listItemData.getPayload();
        if (payload instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) payload;

            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.tidal.my_music_playlist_task_dialog_fragment");
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_task_type", 2);
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playlistUuid);
            intent.putExtra("com.solrovia.playfi.tidal.extra.track_name", trackItem.getTitle());
            intent.putExtra("com.solrovia.playfi.tidal.extra.track_id", trackItem.getId());
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_track_position", position);
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);
            intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", trackResults.getETag());

            getBroadcastManager().sendBroadcast(intent);

            result = true;
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long rowId,
                                  ListItemData item) {
        // All tap handling is done in isItemSelectable.
        return;
    }

    /**
     * A reference to the {@link com.mobeta.android.dslv.DragSortListView.DropListener} which listens for
     * playlist tracks being dropped for a new position within the playlist.
     */
    private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        /**
         * The from & to parameters are the from & to positions of the row in its list.
         */
        public void drop(int from, int to) {
            // A copy of the adapter rows, so removing and inserting below does not change the
            // adapter itself.
            List<ListItemData> itemsDataList = new ArrayList<ListItemData>();
            for (int i = 0; i < getItemCount(); i++) {
                itemsDataList.add(getItem(i));
            }

            ListItemData item = itemsDataList.get(from);
            Object payload = item.getPayload();
            // A drop that starts on a row without a TrackItem is ignored and nothing is sent.
            if (payload == null || !(payload instanceof TrackItem)) {
                return;
            }
            // Remove, then insert at to. For ids [A,B,C,D] with from 0 and to 2 this gives [B,C,A]
            // and then [B,C,A,D].
            itemsDataList.remove(from);
            itemsDataList.add(to, item);

            // Every row is assumed to carry a TrackItem; a different payload would make the cast
            // below throw.
            String[] newTrackOrderArray = new String[getItemCount()];
            for (int i = 0; i < itemsDataList.size(); i++) {
                TrackItem trackItem = (TrackItem) itemsDataList.get(i).getPayload();
                newTrackOrderArray[i] = trackItem.getId();
            }

            // The spinner stays up until showList runs, which happens through reorderTracks or a
            // task error.
            showLoading();

            // A local copy, so the null check and the task see the same result set; with no result
            // set, no task starts.
            TrackResultSet trackResultSet = trackResults;
            if (null != trackResultSet) {
                // The server call uses only from, to and the ETag; newTrackOrderArray is passed
                // along only to travel in the success broadcast.
                new ReorderTracksTask(
                        trackResultSet, playlistUuid, String.valueOf(from), String.valueOf(to),
                        newTrackOrderArray).execute();
                // Touches the same settings-manager key that the base fragment's putEntry and
                // hasEntry calls use for this playlist.
                TidalManager.getInstance().getSettingsManager().updateEntry("PlaylistContentsFragment", playlistUuid);
            }
        }
    };

    /**
     * Task which makes an asynchronous call to reorder a playlist.
     */
    private class ReorderTracksTask extends DefaultPriorityAsyncTask<Void, Void, TidalErrorCode> {

        /**
         * Written by doInBackground and read by onPostExecute.
         */
        private String newEtag;

        /**
         * Kept so that its ETag can be replaced with the one the server returns.
         */
        private final TrackResultSet tracksResult;
        private final String playlistUuid;
        private final String fromIndex;
        private final String toIndex;
        private final String[] trackOrder;

        ReorderTracksTask(TrackResultSet tracksResult, String playlistUuid, String fromIndex,
                                 String toIndex, String[] trackOrder) {
            super();
            this.playlistUuid = playlistUuid;
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.trackOrder = trackOrder;
            this.tracksResult = tracksResult;
        }

        @Override
        /**
         * Make the reorder track call to TIDAL.
         *
         * @param unused Unused parameter.
         *
         * @return Returns a {@link TidalErrorCode} which corresponds to the error that occurred when reordering the playlist.
         */
        protected TidalErrorCode doInBackground(Void... unused) {
            // Stays SUCCESS unless moveTracksInPlaylist throws a TidalException. Other exceptions are not
            // caught.
            TidalErrorCode errorCode = TidalErrorCode.SUCCESS;
            try {
                // tidalManager comes from the superclass. The ETag sent must be current, or the
                // server may reject the move as a concurrent modification.
                newEtag = tidalManager.moveTracksInPlaylist(playlistUuid, fromIndex, toIndex,
                        tracksResult.getETag());
            } catch (TidalException e) {
                // Any TidalException is turned into its error enum; the default of SUCCESS is
                // replaced.
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        /**
         * Called when the track reorder has completed.  Broadcasts a success or a concurrent
         * modification failure via an {@link Intent}; on any other error the list is shown again.
         *
         * @param param A {@link TidalErrorCode} corresponding to the error that occurred while attempting to reorder
         *              playlists.
         */
        protected void onPostExecute(TidalErrorCode param) {
            if (param == TidalErrorCode.SUCCESS) {
                // An empty or null ETag from the server leaves the old one in place.
                if (!TextUtils.isEmpty(newEtag)) {
                    tracksResult.setEtag(newEtag);
                }
                Intent intent = new Intent();
                // Rows and spinner are not touched here; the new order is carried only in this
                // broadcast.
                intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_track_order", trackOrder);
                intent.setAction("com.solrovia.playfi.tidal.reorder_playlist_success");
                getBroadcastManager().sendBroadcast(intent);
            } else if (param == TidalErrorCode.PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                Intent intent = new Intent();
                // Caught by moveTracksFailReceiver above, which warns the user and reloads the
                // list.
                intent.setAction("com.solrovia.playfi.tidal.move_tracks_playlist_concurrent_fail");
                getBroadcastManager().sendBroadcast(intent);
            } else {
                // The adapter rows were never changed by the drop, so the old order is shown
                // again.
                showList();
            }
        }

    }

    /**
     * position is an index into the tracks array, and etag must be non-empty; otherwise the call
     * does nothing.
     */
    public void removeTrack(int position, String etag) {
        if (trackResults == null || trackResults.getTracks() == null || TextUtils.isEmpty(etag) || !(position >= 0 && position < trackResults.getTracks().length) ) {
            return;
        }

        // When the last track is removed, the result set is left as is and the edit screen is
        // asked to close.
        if (trackResults.getTracks().length == 1) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.tidal.pop_playlist_edit_fragment");
            getBroadcastManager().sendBroadcast(intent);
        } else {
            Track tracks[] = trackResults.getTracks();
            // The ETag is stored before the array is rebuilt, so later server calls use it.
            trackResults.setEtag(etag);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow
            // remove.
            List<Track> list = new ArrayList<Track>(Arrays.asList(tracks));

            list.remove(position);

            Track[] reconstructedTracks = list.toArray(new Track[list.size()]);
            trackResults.setTracks(reconstructedTracks);

            setItems(new ArrayList<ListItemData>(buildItems(trackResults)));
        }
    }

    /**
     * Created and registered in onCreate.
     */
    private BroadcastReceiver moveTracksFailReceiver;

    /**
     * Rebuilds the tracks in the order of newOrder by matching each id string to the first track
     * whose id text is equal. For ids [10,20,30] and newOrder ["30","10","20"] this gives
     * [30,10,20]. An id with no match leaves a null slot, which buildItems skips, and tracks
     * missing from newOrder are dropped. newOrder and the tracks array must be non-null.
     */
    public void reorderTracks(String[] newOrder) {
        if (trackResults == null) {
            return;
        }

        Track tracks[] = trackResults.getTracks();
        Track reconstructedTracks[] = new Track[newOrder.length];

        for (int i = 0; i < newOrder.length; i++) {
            for (Track track : tracks) {
                if (track != null && newOrder[i].contentEquals("" + track.getId())) {
                    reconstructedTracks[i] = track;
                    break;
                }
            }
        }

        trackResults.setTracks(reconstructedTracks);
        setItems(new ArrayList<ListItemData>(buildItems(trackResults)));
        // Hides the spinner that the drop showed.
        showList();
    }

    private void showLoading() {
        // Does nothing once the view is gone; the log text names reloadListView.
        View fragmentView = getView();
        if (fragmentView == null) {
            AppLog.log(logTag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
            return;
        }

        // Relies on the layout defining both ids; the spinner and the list are shown one at a
        // time.
        fragmentView.findViewById(R.id.loading_progress_bar).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.list_view_container).setVisibility(View.GONE);
    }

    private void showList() {
        // Same guard as showLoading, for the same detached-view case.
        View fragmentView = getView();
        if (fragmentView == null) {
            AppLog.log(logTag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
            return;
        }

        fragmentView.findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.list_view_container).setVisibility(View.VISIBLE);
    }
}
