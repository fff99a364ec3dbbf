/*
 * Lists Qobuz albums in chunks and, when a row is tapped, broadcasts the chosen album. A subclass
 * supplies executeTask, which AlbumLoaderTask calls off the main thread with an offset and a
 * count. The task then broadcasts either the resulting AlbumDataSet or an error code through the
 * fragment's broadcast manager. readItemCount appends each received chunk to the albums field,
 * which buildItems turns into rows and which saveResultSet and restoreResultSet carry across saved
 * state. Selecting a row broadcasts the album_contents_fragment action with the Album and the
 * isAlbumFavorite flag.
 */
package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.qobuz.Album;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.Image;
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

public abstract class AbsAlbumsFragment extends AlbumArtistPlaylistMenuFragment {
    /**
     * Accumulates the albums from every chunk received so far; it is null until the first chunk
     * arrives or saved state is restored.
     */
    protected AlbumDataSet albums;
    protected QobuzApi qobuzManager;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The QobuzApi singleton is fetched on attach, so qobuzManager is null before onAttach
        // runs.
        qobuzManager = QobuzApi.getInstance();
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        // Only an AlbumDataSet is accepted; any other type, including null, throws instead of
        // yielding an empty list.
        if (!(object instanceof AlbumDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than AlbumDataSet");
        }

        ArrayList<ListItemData> listItems = new ArrayList<>();

        AlbumDataSet albumDataSet = (AlbumDataSet) object;
        Album[] albumArray = albumDataSet.getItems();
        // A data set with no items array yields an empty list, not an error.
        if (albumArray != null) {
            for (Album album : albumArray) {
                String title = album.getAlbumName();
                String artist = album.getArtistName();
                String albumArt = album.getAlbumArtURI(Image.ImageSize.SMALL);

                // The album name becomes the title, the artist the label and the small art URI the
                // caption; the Album itself is the payload that onItemSelected reads back.
                ListItemData ac = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                ac.setTitle(title);
                ac.setLabel(artist);
                ac.setCaption(albumArt);
                // getMenuRes lets subclasses swap the per-row context menu.
                ac.setColumns(getMenuRes());
                ac.setPayload(album);
                listItems.add(ac);
            }
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                  ListItemData listItemData) {
        Object payload = listItemData.getPayload();
        Intent intent = null;
        // A row whose payload is not an Album leaves intent null, so nothing is broadcast.
        if (payload instanceof Album) {
            Album album = (Album) payload;

            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qobuz.extra.album", album);
            intent.putExtra("com.solrovia.playfi.qobuz.extra.is_favorite_album", isAlbumFavorite());
            intent.setAction("com.solrovia.playfi.qobuz.album_contents_fragment");
        }

        if (intent != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Subclasses fetch one chunk of albums starting at offset; this runs on AlbumLoaderTask's
     * background thread, so it must not touch views. A thrown QobuzException becomes the error
     * code that the task broadcasts.
     */
    protected abstract AlbumDataSet executeTask(int offset, int chunkSize) throws QobuzException;

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) view;
        text.setText(getEmptyMessageId());
        return view;
    }

    protected int getEmptyMessageId() {
        return R.string.No_Content_Message;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

    protected int getMenuRes() {
        return R.menu.qobuz_album_menu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = getOptionsMenuRes();
        // A negative resource id, which is the default from getOptionsMenuRes, means no options
        // menu is inflated.
        if (menuRes >= 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    protected int getOptionsMenuRes() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return albums;
    }

    @Override
    protected void handleResultIntent(Intent i) {
        // The intent is not read, so every failure shows the same generic toast.
        Toast toast = Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int itemCount = 0;
        // Merges the new chunk into albums but returns only the new chunk's size. Example: 20
        // albums held plus a chunk of 20 leaves albums with 40 items and returns 20.
        AlbumDataSet albumDataSet = (AlbumDataSet) intent.getSerializableExtra("ResultSet");
        if (albumDataSet != null) {
            if (albums != null) {
                AlbumDataSet album = new AlbumDataSet();
                // ArrayUtils.addAll returns a new array, and when no items are held it copies the
                // new ones. Total, limit and offset come from the newest chunk, so they describe
                // the last page rather than the merged list.
                Album[] albumArray = (Album[]) ArrayUtils.addAll(albums.getItems(), albumDataSet.getItems());
                album.setItems(albumArray);
                album.setTotal(albumDataSet.getTotal());
                album.setLimit(albumDataSet.getLimit());
                album.setOffset(albumDataSet.getOffset());

                albums = album;
            } else {
                albums = albumDataSet;
            }

            Album[] albumArray = albumDataSet.getItems();
            itemCount = albumArray != null ? albumArray.length : 0;
        }
        return itemCount;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Only the merged album set is saved; restoreResultSet reads it back under the same key.
        outState.putSerializable(key, albums);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String consistentResultSetName) {
        albums = (AlbumDataSet) savedInstanceState.getSerializable(consistentResultSetName);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new AbsAlbumsFragment.AlbumLoaderTask(offset, limit);
    }

    /**
     * Inner (non-static) class, so it calls the fragment's executeTask and broadcast manager, and
     * it holds the fragment while it runs.
     */
    private class AlbumLoaderTask extends DefaultPriorityAsyncTask {
        /**
         * Holds the chunk fetched in the background so onResult can broadcast it on the main
         * thread.
         */
        private AlbumDataSet result;
        private int offset;
        private final int limit;


        public AlbumLoaderTask(int startOffset, int itemCount) {
            offset = startOffset;
            limit = itemCount;
        }

        protected QobuzErrorCode loadInBackground(Void... params) {
            QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                // A QobuzException is turned into an error code so onResult can choose which
                // broadcast to send; result stays null on failure.
                result = executeTask(offset, limit);
            } catch (QobuzException e) {
                e.printStackTrace();
                error = e.getErrorEnum();
            }

            return error;
        }

        protected void onResult(QobuzErrorCode error) {
            if (error == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent i = new Intent();
                i.setAction(getMoreDataAction());
                i.putExtra("ResultSet", result);

                Album[] albums = result.getItems();
                int size = albums != null ? albums.length : 0;
                // Loading stops when the chunk is empty, the reported total is zero, or the chunk
                // ends exactly at the total. Example: offset 40 with 20 items and a total of 60
                // gives 40 + 20 = 60, so NoMoreData is true.
                boolean noMoreData = size == 0 || (result.getTotal() == 0) || ((size + result.getOffset()) == result.getTotal());
                i.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(i);

            } else {
                Intent i = new Intent();
                // Failures are broadcast under the action returned by shouldShowActionBar,
                // carrying the error enum.
                i.setAction(shouldShowActionBar());
                i.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", error);
                getBroadcastManager().sendBroadcast(i);
            }
        }

        @Override
        protected void onPostExecute(Object qobuzErrorCode) {
            // Runs on the main thread after doInBackground; the Object returned there is cast back
            // to a QobuzErrorCode here.
            onResult((QobuzErrorCode) qobuzErrorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }
    }
}
