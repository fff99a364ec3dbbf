package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.PlaylistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Base Fragment for Playlist lists. Responsible for loading Playlist data via the {@link #executeTask(int, int)}
 * and then building and populating a list of the data.
 */
public abstract class PlaylistListFragment extends AlbumArtistPlaylistMenuFragment {

    /**
     * Data model built from the loaded results. Includes the Item list and paging parameters.
     */
    protected PlaylistDataSet dataSet;
    /**
     * The shared {@link QobuzApi} instance.
     */
    protected QobuzApi qobuzManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The shared QobuzApi is fetched on attach, before any load task can call executeTask.
        qobuzManager = QobuzApi.getInstance();
    }

    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        // Only a PlaylistDataSet can be listed; readItemCount and restoreResultSet only ever store
        // that type in dataSet.
        if (!(dataSet instanceof PlaylistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than PlaylistDataSet");
        }

        List<ListItemData> list = new ArrayList<>();
        Playlist[] items = ((PlaylistDataSet) dataSet).getItems();

        // A null item array counts as zero items, so an empty list is returned rather than
        // failing.
        int itemsCount = items != null ? items.length : 0;
        String text1;
        String text2;

        if (itemsCount > 0) {
            for (Playlist playlist : items) {
                text1 = playlist.getName();
                // Every playlist must have an owner, because getOwner() is dereferenced without a
                // check.
                text2 = playlist.getOwner().getName();
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                item.setTitle(text1);
                item.setLabel(String.format(getString(R.string.Playlist_Owner_Name), text2));
                // Only the first image becomes the caption; playlists with a null or empty image
                // array get no caption.
                if (playlist.getImages() != null && playlist.getImages().length > 0) {
                    item.setCaption(playlist.getImages()[0]);
                }

                // Set the context menu resource ID.
				item.setColumns(getContextMenuId());

                // Store the Playlist as the item's payload.
                item.setPayload(playlist);
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Override to provide the resource ID for the list item context menu.
     * @return id of the context menu xml file.
     */
    protected int getContextMenuId() {
        // Subclasses override this; unless they do, every item's columns get -1.
        return -1;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        // The payload is the Playlist stored in buildItems.
        Playlist playlist = (Playlist) itemData.getPayload();

        //Open Playlist Contents Fragment
        Intent i = new Intent();
        // The receiver matches on this action string and reads the playlist under this extra key,
        // so both must stay in step with it.
        i.setAction("com.solrovia.playfi.qobuz.playlist_contents_fragment");
        i.putExtra("com.solrovia.playfi.qobuz.extra.playlist", playlist);
        getBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        // Configure the Empty-View to display the Empty message text.
        ((TextView) emptyView).setText(getEmptyMessageResId());

        return emptyView;
    }

    /**
     * Get the string resource ID for the Empty message.
     *
     * @return Empty message string resource ID.
     */
    protected int getEmptyMessageResId() {
        // Default empty message; subclasses listing other content override it.
        return R.string.No_Favorite_Data_Available;
    }

    @Override
    protected int getNoMoreDataMessageId(){
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        return dataSet;
    }

    /**
     * Create the task for loading Playlists.
     * @param offset The offset value.
     * @param limit The limit value.
     * @return a {@link PriorityAsyncTask} for loading Playlists.
     */
    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        return new PlaylistLoadTask(offset, limit);
    }

    /**
     * Handle an error loading Playlists.
     * @param extras the Intent with the error details.
     */
    @Override
    protected void handleResultIntent(Intent extras) {
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    /**
     * Read the number of items from the resultSet and merge the received list with the original list
     *
     * @param resultIntent Intent with the results of the loaded Playlists.
     * @return The number of loaded Playlists or 0.
     */
    @Override
    protected int readItemCount(Intent resultIntent) {
        // Stays 0 when the result Intent carries no ResultSet extra.
        int nextPageCount = 0;

        PlaylistDataSet resultSet = (PlaylistDataSet) resultIntent.getSerializableExtra("ResultSet");
        if (resultSet != null) {
            if (dataSet != null) {
                // Merge the array of items
                PlaylistDataSet temp = new PlaylistDataSet();
                // The held items are passed first and the new page second, while offset, total and
                // itemsCount are taken from the newest page only.
                temp.setItems((Playlist[]) ArrayUtils.addAll(dataSet.getItems(), resultSet.getItems()));
                temp.setOffset(resultSet.getOffset());
                temp.setTotal(resultSet.getTotal());
                temp.setItemsCount(resultSet.getItemsCount());
                dataSet = temp;
            } else {
                dataSet = resultSet;
            }

            Playlist[] items = resultSet.getItems();
            // This counts the received page, not the merged list: with 20 items held and 10
            // received, it returns 10.
            nextPageCount = items != null ? items.length : 0;
        }

        return nextPageCount;
    }

    /**
     * Save off the {@link #dataSet}.
     *
     * @param outState Bundle used when saving .
     * @param key      Key for saving the instance.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, dataSet);
    }

    /**
     * Restore the {@link #dataSet}.
     *
     * @param savedInstanceState Bundle used for restore.
     * @param key Key for restoring the instance.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Yields null when nothing was saved under the key, so the next loaded page replaces
        // dataSet instead of merging.
        dataSet = (PlaylistDataSet) savedInstanceState.getSerializable(key);
    }

    /**
     * Implement this method to obtain the Playlists
     *
     * @param offset The offset value.
     * @param limit The limit value.
     * @return {@link PlaylistDataSet} with the loaded Playlists.
     * @throws QobuzException when there's an error loading the {@link PlaylistDataSet}.
     */
    protected abstract PlaylistDataSet executeTask(int offset, int limit) throws QobuzException;

    /**
     * AsyncTask that loads Playlists in background
     */
    private class PlaylistLoadTask extends DefaultPriorityAsyncTask {
        private int offset;
        private final int limit;
        /**
         * Set on the background thread in loadPlaylists and read in broadcastResult once the task
         * delivers.
         */
        private PlaylistDataSet result;

        public PlaylistLoadTask(int offset, int limit){
            super();
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPlaylists((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((QobuzErrorCode) result);
        }

        protected QobuzErrorCode loadPlaylists(Void... voids) {
            QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                result = executeTask(offset, limit);
            } catch (QobuzException e) {
                e.printStackTrace();
                // On failure result is not assigned, and only the error code is broadcast.
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void broadcastResult(QobuzErrorCode error) {
            if (error == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent i = new Intent();
                i.setAction(getMoreDataAction());
                i.putExtra("ResultSet", result);

                int itemCount = 0;
                Playlist[] items = result.getItems();
                if (items != null) {
                    itemCount = items.length;
                }
                // No more pages when the page is empty, the total is 0, or offset plus page size
                // equals the total: offset 40 with 10 items and total 50 gives true, and total 60
                // gives false.
                i.putExtra("NoMoreData", (itemCount == 0 || result.getTotal() == 0 || itemCount + result.getOffset() == result.getTotal()));
                getBroadcastManager().sendBroadcast(i);
            } else {
                // This is a failure, send a broadcast with the error code
                Intent i = new Intent();
                i.setAction(shouldShowActionBar());
                // The receiver reads the failure reason from this extra as a QobuzErrorCode.
                i.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", error);
                getBroadcastManager().sendBroadcast(i);
            }
        }
    }
}
