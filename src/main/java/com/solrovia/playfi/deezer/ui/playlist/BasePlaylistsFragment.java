/*
 * Base screen for playlist lists, where subclasses supply loadMyPlaylists and the broadcast action
 * names. createTask starts one LoadPlaylistsTask per page offset. That task loads in the
 * background and then broadcasts either a success intent carrying "ResultSet" and "NoMoreData", or
 * a failure intent carrying "error_code". readItemCount reads the same "ResultSet" extra and
 * merges the page into playlistData. refreshTabs hands playlistData to buildItems, which flattens
 * it into list rows. Taps and the delete menu item are turned into local broadcasts, and
 * playlistData is saved and restored with the instance state.
 */
package com.solrovia.playfi.deezer.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.widgets.AbsDeezerContextMenuFragment;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.FavoritePlaylistDataSet;
import com.solrovia.playfi.sdk.deezer.Playlist;
import com.solrovia.playfi.sdk.deezer.PlaylistDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base fragment for displaying playlists. Loading of the data is deferred to subclasses.
 */
public abstract class BasePlaylistsFragment
        extends AbsDeezerContextMenuFragment {
    /**
     * Assigned in onAttach, so it is null before attachment; subclass loaders and the load task
     * read it.
     */
    protected DeezerService deezerManager;

    // The playlists loaded so far.
    protected PlaylistDataSet playlistData;
    private String deletedMessage;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the layout's root view must be a TextView or
        // this throws ClassCastException.
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) root).setText(getEmptyTextResId());

        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Hands the accumulated set to buildItems, which accepts a PlaylistDataSet or null.
        return playlistData;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // Fetched after super.onAttach, once the fragment is attached and getString can resolve
        // resources.
        deezerManager = DeezerService.getInstance();
        deletedMessage = getString(R.string.Was_Successfully_Deleted);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // The intent's content is ignored, so every failure shows the same fixed text.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Precondition: the intent must carry a non-null "ResultSet", because its fields are read
        // below without a check.
        PlaylistDataSet result = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");
        if (playlistData != null) {
            // The merged set takes the paging values of the newest page but keeps the old list
            // with the new page appended. For example, holding 20 playlists and then receiving 20
            // more at offset 20 of total 45 gives a 40-item list with offset 20 and total 45.
            PlaylistDataSet newSet = new PlaylistDataSet();
            newSet.setChecksum(result.getChecksum());
            newSet.setLimit(result.getLimit());
            newSet.setOffset(result.getOffset());
            newSet.setTotal(result.getTotal());
            playlistData.getPlaylists().addAll(result.getPlaylists());
            newSet.setPlaylists(playlistData.getPlaylists());

            playlistData = newSet;
        } else {
            playlistData = result;
        }

        // Returns the size of this page only, not the merged size: 20 in the example above, and 0
        // when the page list is null.
        return result.getPlaylists() != null ? result.getPlaylists().size() : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, playlistData);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // The restored set replaces whatever is loaded at this point, and may be null if nothing
        // was saved under the key.
        playlistData = (PlaylistDataSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object items) {
        ArrayList<ListItemData> allPlaylists = new ArrayList<>();

        // When items is null, the result is an empty list.
        if (items != null) {
            PlaylistDataSet playlistData = (PlaylistDataSet) items;
            // A favorite set gets the grouped layout; any other set is listed flat.
            if (playlistData instanceof FavoritePlaylistDataSet) { // Is a favorite playlist
                FavoritePlaylistDataSet favoritePlaylistData = (FavoritePlaylistDataSet) playlistData;

                // Adding the favorite playlist to the my playlist title.
                Playlist favoritePlaylist = favoritePlaylistData.getFavoritePlaylist();
                if (favoritePlaylist != null) {
                    // The favorite entry goes first and has no header above it.
                    addPlaylistItem(favoritePlaylist, allPlaylists, PlaylistGroup.FAVORITE);
                }

                // My playlist add title - make sure playlist is not empty
                List<Playlist> myPlaylists = favoritePlaylistData.getMyPlaylists();
                // getMyPlaylists must return non-null here. A header is added only when its
                // section has rows, so no empty heading appears.
                if (!myPlaylists.isEmpty()) {
                    allPlaylists.add(createHeaderItem(R.string.My_Playlists));

                    addPlaylists(myPlaylists, allPlaylists, PlaylistGroup.MY);
                }

                // Friend playlists - make sure playlist is not empty
                List<Playlist> friendsPlaylists = favoritePlaylistData.getFriendsPlaylists();
                if (!friendsPlaylists.isEmpty()) {
                    allPlaylists.add(createHeaderItem(R.string.Friends_Playlists));

                    addPlaylists(friendsPlaylists, allPlaylists, PlaylistGroup.FRIEND);
                }
            } else if (playlistData.getPlaylists() != null && !playlistData.getPlaylists().isEmpty()) {
                // Playlist.
                addPlaylists(playlistData.getPlaylists(), allPlaylists, PlaylistGroup.FRIEND);
            }
        }

        return allPlaylists;
    }

    /**
     * Adds the specified playlists to the list of displayed items.
     *
     * @param playlists The playlists to add.
     * @param arrayList The current list of adapter items.
     * @param group The playlist group.
     */
    private void addPlaylists(List<Playlist> playlists, ArrayList<ListItemData> arrayList, PlaylistGroup group) {
        for (Playlist playlist : playlists) {
            addPlaylistItem(playlist, arrayList, group);
        }
    }

    /**
     * Adds a playlist to the list of displayed items.
     *
     * @param playlist The playlist to add.
     * @param arrayList The array list where to add the item
     * @param group The playlist group.
     */
    private void addPlaylistItem(Playlist playlist, ArrayList<ListItemData> arrayList, PlaylistGroup group) {
        // Title.
        String title;
        if (group == PlaylistGroup.FAVORITE) {
            // The favorite entry always shows a fixed label instead of the playlist's own title.
            title = getString(R.string.Favorite_Tracks);
        } else {
            title = playlist.getPlaylistTitle();
        }

        // Subtitle.
        int numberOfTracks = playlist.getNoOfTracks();
        String subTitle = null;
        // For example, a count of 12 becomes the plural string formatted with 12, while -1 leaves
        // the subtitle null. That selects the plain art-text row for favorite and friend rows and
        // skips setLabel below.
        if (numberOfTracks != -1) {
            subTitle = getResources().getQuantityString(R.plurals.Tracks, numberOfTracks, numberOfTracks);
        }

        // Item.
        ListItemData item;
        // Only MY rows get the context-menu row type and the menu resource. They use the subtext
        // type even when the subtitle is null.
        if (group == PlaylistGroup.FAVORITE
                || group == PlaylistGroup.FRIEND) {
            // Friends and favorite playlists don't have a context menu
            if (subTitle == null) {
                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            } else {
                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
            }
        } else {
            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            item.setColumns(this.getPlaylistMenuResId());
        }
        item.setTitle(title);
        if (subTitle != null) {
            item.setLabel(subTitle);
        }
        item.setCaption(playlist.getCoverMedium());
        // The Playlist itself is stored as the payload; onItemSelected and onPopupMenuItemClick
        // read it back.
        item.setPayload(playlist);

        arrayList.add(item);
    }

    private ListItemData createHeaderItem(int titleRes) {
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
        // The header is uppercased with the default locale and marked disabled.
        item.setTitle(getString(titleRes).toUpperCase(Locale.getDefault()));
        item.setEnabled(false);
        return item;
    }

    /**
     * Get the playlist context menu resource identifier.
     *
     * @return The context menu resource identifier.
     */
    protected int getPlaylistMenuResId() {
        // Subclasses may override this to give MY rows a different menu.
        return R.menu.deezer_playlist_menu;
    }
    /**
     * Get the empty text resource identifier.
     *
     * @return The empty text resource identifier.
     */
    protected int getEmptyTextResId() {
        return R.string.Tidal_No_Playlist;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Rows with no payload, such as headers, are ignored.
        if (item != null && item.getPayload() != null) {
            Object payload = item.getPayload();
            if (payload instanceof Playlist) {
                Playlist playlist = (Playlist) payload;

                Bundle bundle = new Bundle();
                // The Playlist is put into the bundle as a Serializable under the playlist_object
                // key for whoever handles the contents action.
                bundle.putSerializable("com.solrovia.playfi.deezer.extra.playlist_object", playlist);

                Intent intent = new Intent();
                intent.putExtras(bundle);

                intent.setAction("com.solrovia.playfi.deezer.playlist_contents_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData listItemData, int position) {
        // Validate that the item contains a playlist before proceeding.
        if (listItemData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) listItemData.getPayload();
            int menuItemId = item.getItemId();
            // Delete does not delete directly. It broadcasts an alert-dialog request carrying the
            // playlist and returns true. Any other item, or a row without a Playlist payload,
            // returns false.
            if (menuItemId == R.id.deletePlaylist) {
                Intent intent = new Intent("com.solrovia.playfi.deezer.launch_alert_dialog");
                intent.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Playlist));
                intent.putExtra("alert_dialog_message", String.format(getString(R.string.Playlist_Deleted_Message), playlist.getPlaylistTitle()));
                // The no-argument toUpperCase uses the default locale.
                intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                intent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_PLAYLIST);
                intent.putExtra("com.solrovia.playfi.deezer.extra.playlist_object", playlist);
                getBroadcastManager().sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int loadMode) {
        // Each requested page offset gets a new task.
        return new LoadPlaylistsTask(offset);
    }

    /**
     * An AsyncTask to load the playlists data.
     */
    private class LoadPlaylistsTask
            extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {
        /**
         * Written in doInBackground and read in onPostExecute, which runs after it.
         */
        private PlaylistDataSet result;
        private final int offset;

        LoadPlaylistsTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... voids) {
            DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // If this throws, the error enum is returned and result stays null; onPostExecute
                // only reads result on success.
                result = loadMyPlaylists(offset);
            } catch (DeezerException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode errorCode) {
            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                List<Playlist> playlists = result.getPlaylists();

                int itemsCount = playlists != null ? playlists.size() : 0;
                // Favorite sets are always a single page; otherwise the last page is reached when
                // offset plus count equals total. For example, offset 40 with 5 items and total 45
                // gives true, while offset 20 with 20 items and total 45 gives false.
                boolean noMoreData = result instanceof FavoritePlaylistDataSet
                        || itemsCount == 0 || result.getTotal() == 0;
                noMoreData |= itemsCount + result.getOffset() == result.getTotal();
                intent.putExtra("NoMoreData", noMoreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The failure action comes from shouldShowActionBar, and the error enum is
                // attached as "error_code".
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Load playlist data from the Media Service.
     *
     * @param offset The data page offset.
     * @return The playlist data set.
     * @throws DeezerException The Media Service Exception.
     */
    protected abstract PlaylistDataSet loadMyPlaylists(int offset) throws DeezerException;


    /**
     * The group a playlist is in.
     */
    enum PlaylistGroup {
        /**
         * FAVORITE and FRIEND rows get no context menu; MY rows do.
         */
        FAVORITE,
        MY,
        FRIEND
    }
}
