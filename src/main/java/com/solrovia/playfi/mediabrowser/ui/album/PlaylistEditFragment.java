/*
 * Shows the songs of one playlist as rows that can be dragged to reorder them or tapped to delete
 * them. The playlist comes from the fragment arguments. loadItems registers it with
 * playbackManager and returns its songs, and buildPlaylistItems makes one row per song. A tap
 * opens a confirm dialog whose OK button removes that song. A drop asks playbackManager to move
 * the song and then rebuilds the list from the playlist. The dialog's track position and
 * visibility are saved and restored with the list state, and isReady broadcasts a pop back when
 * the list is empty.
 */
package com.solrovia.playfi.mediabrowser.ui.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.ui.AbsMediaBrowserAdapterFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.Playlist2;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEditFragment extends AbsMediaBrowserAdapterFragment implements Readiness {

    private final String logPrefix = "PlaylistEditFragment - ";

    /**
     * Bundle keys used by saveResultSet and restoreResultSet.
     */
    private final String trackPositionKey = "com.solrovia.playfi.mediabrowser.playlist_track_position";
    private final String dialogShowingKey = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";

    /**
     * Read in onAttach; getTitle and loadItems dereference it.
     */
    private Playlist2 playlist;
    private AlertDialog deleteDialog;
    private MediaCategory category;

    /**
     * Set each time the delete dialog opens, so the saved state names the row the dialog is about.
     */
    private int trackPosition;


    @Override
    protected String getLogTag() {
        return "MediaPlaylistEditFragment";
    }

    @Override
    protected int getLayoutResId() {
        // This layout has to supply a DragSortListView, because createContentView casts the list
        // view to that type.
        return R.layout.generic_loading_dragsort_list;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.info(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            playlist = (Playlist2) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.playlist");
            category = (MediaCategory) args.getSerializable("com.solrovia.playfi.mediabrowser.extra.category");
        }
        AppLog.debug(logTag, logPrefix + "mPlaylist: " + playlist + ", mCategory: " + category);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // super runs first so the list view exists before the cast and the drop listener are
        // applied.
        View rsd = super.createContentView(context, container, savedInstanceState);
        ((DragSortListView) getListView()).setDropListener(dropListener);
        return rsd;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still open so it does not outlive the fragment.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return category;
    }

    @Override
    public boolean isReady() {
        // A null or empty list broadcasts a pop back to the "MusicTabsFragment" tag and reports
        // that the fragment is not ready.
        if (items == null || items.size() == 0) {
            Intent move = new Intent();
            move.setAction("com.solrovia.playfi.mediabrowser.pop_to_specified_tag");
            move.putExtra("com.solrovia.playfi.mediabrowser.pop_tag_arg", "MusicTabsFragment");
            getBroadcastManager().sendBroadcast(move);

            return false;
        }
        return true;
    }

    @Override
    protected ArrayList<MediaItem> loadItems() {
        if (needsRefresh()) {
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }
        // The playlist is registered with playbackManager before its songs are returned.
        playbackManager.addPlaylist(playlist);
        return playlist.getSongs();
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.PlaylistEditFragment";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected CharSequence getTitle() {
        return playlist.getName();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    @Override
    protected boolean shouldShowFooterProgress() {
        return false;
    }

    @Override
    protected List<ListItemData> buildItems(Object o) {
        return buildPlaylistItems();
    }

    /**
     * Left empty; taps are handled by isItemSelectable, which opens the delete dialog.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData o) {
    }

    private void reloadResultSet() {
        // Rebuilds straight from the playlist object, with no permission check, no access-time
        // update and no addPlaylist call, unlike loadItems.
        ArrayList<MediaItem> nextItems = new ArrayList<>();

        ArrayList<MediaItem> playlistItems = playlist.getSongs();
        // The tracks are copied into a new list, so later changes to items do not alter the list
        // getSongs returned.
        for (int i = 0; i < playlistItems.size(); i++) {
            nextItems.add(playlistItems.get(i));
        }

        items = nextItems;
        AppLog.info(logTag, "reloadResultSet Size [" + items.size() + "]");
        setItems(buildPlaylistItems());
    }

    private List<ListItemData> buildPlaylistItems() {
        List<ListItemData> items2 = new ArrayList<>();
        ListItemData lid;

        // One row per item with no header, so a row index equals an `items` index; removeTrack and
        // the drop listener depend on this.
        int j = items.size();
        for (int i = 0; i < j; i++) {
            lid = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_DELETE_DRAG);
            lid.setTitle((CharSequence) items.get(i).getSongName());
            lid.setLabel(items.get(i).getAlbumName());
            items2.add(lid);
        }
        return items2;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View tv = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        ((TextView) tv).setText(R.string.No_songs_playlist);
        return tv;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.playlist_edit_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.playlist_edit_load_fail";
    }

    /**
     * Also stores the pending delete dialog's track position and visibility.
     */
    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        super.saveResultSet(outState, bundleKey);

        // Runs only once a dialog has been created; a dismissed dialog still saves its position
        // and false.
        if (deleteDialog != null) {
            outState.putInt(trackPositionKey, trackPosition);
            outState.putBoolean(dialogShowingKey, deleteDialog.isShowing());
        }
    }

    /**
     * Reopens the delete dialog if it was showing when the state was saved.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String bundleKey) {
        super.restoreResultSet(savedInstanceState, bundleKey);

        // getInt gives 0 when the key is absent.
        trackPosition = savedInstanceState.getInt(trackPositionKey);

        boolean dialogShowing = savedInstanceState.getBoolean(dialogShowingKey, false);
        if (dialogShowing) {
            // The dialog reopens only if the row still exists; with 5 items, position 4 reopens it
            // and position 5 does not.
            if (items.size() > trackPosition) {
                showDeleteDialog(trackPosition);
            }
        }
    }

    @Override
    public boolean isItemSelectable(ListItemData so, int clickPosition) {
        // Every tap opens the dialog for that row, and the method always reports the row as
        // selectable.
        showDeleteDialog(clickPosition);
        return true;
    }

    private void showDeleteDialog(final int position) {
        // Stored before the dialog is built so that saveResultSet captures it.
        trackPosition = position;
        AlertDialog.Builder dialogConstructor = new AlertDialog.Builder(getActivity());
        dialogConstructor.setCancelable(true);

        // Swallow the search key while the dialog is open
        dialogConstructor.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first press of the search key; every other key goes on to
                // default handling.
                return (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0);
            }
        });

        dialogConstructor.setTitle(getResources().getText(R.string.Delete_Track) + "?");
        dialogConstructor.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is captured when the dialog is built, so OK removes the row
                        // that was tapped.
                        removeTrack(position);
                    }
                });
        dialogConstructor.setNegativeButton(android.R.string.cancel, null);
        // Each call replaces the previous dialog reference.
        deleteDialog = dialogConstructor.create();

        deleteDialog.show();
    }

    // Removes a playlist item
    private void removeTrack(int clickPosition) {
        // Does nothing when the permission is not granted.
        if (getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
            MediaItem trackMediaItem = items.get(clickPosition);

            AppLog.error(logTag, logPrefix + "removeFromPlaylist( " + clickPosition + " ): " + trackMediaItem.getSongName());
            playbackManager.removeFromPlaylist(playlist, trackMediaItem);
            // After removal the list is reloaded through the base class, not through
            // reloadResultSet as a drop does.
            reloadListView();
        }
    }

    /**
     * Receives the source and target row indexes of a drag, which equal `items` indexes.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (!getPermissionHelper().checkAndRequestPermissions(R.string.Runtime_Permission_Local_Media_Requirement)) {
                return;
            }

            String songName = items.get(from).getSongName();
            AppLog.verbose(logTag, logPrefix + "drop - " + songName + " - from: " + from +
                    " - play_order: " + items.get(from).getPlayOrder() +
                    ", to: " + to + " - play_order: " + items.get(to).getPlayOrder());
            // The move result is only logged; the list is rebuilt from the playlist whether or not
            // the move succeeded.
            boolean result = playbackManager.movePlaylistItem(playlist, from, to);
            AppLog.error("temp3", "Did reorder succeed? " + result);
            reloadResultSet();
        }
    };
}
