/*
 * Loads artists page by page and shows each artist as a list row, with the context menu handling
 * inherited from the parent class. createTask builds a LoadArtistsTask, which calls the abstract
 * executeTask with an offset and limit. The task then broadcasts either the page with a NoMoreData
 * flag or the error code. readItemCount merges each received page into the resultSet field, and
 * buildItems turns a data set into rows. Selecting a row broadcasts a request to open that
 * artist's contents, and the accumulated set is kept across saved instance state as a
 * Serializable.
 */
package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.ArtistDataSet;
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
 * Base class for loading and displaying a list of artists.
 */
public abstract class ArtistListFragment extends AlbumArtistPlaylistMenuFragment {

    /**
     * Set in onAttach to QobuzApi.getInstance() and exposed to subclasses.
     */
    protected QobuzApi session;
    /**
     * Holds all artists received so far; it is grown by readItemCount and saved or restored with
     * the instance state.
     */
    protected ArtistDataSet resultSet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        session = QobuzApi.getInstance();
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        // Only an ArtistDataSet is accepted; any other object, including null, throws.
        if (!(object instanceof ArtistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than ArtistDataSet");
        }
        // This local shadows the resultSet field, so the rows reflect only the set passed in.
        ArtistDataSet resultSet = (ArtistDataSet) object;

        ArrayList<ListItemData> itemList = new ArrayList<>();
        Artist[] artists = resultSet.getItems();
        // A null items array counts as empty and yields an empty list.
        int numberOfItems = artists != null ? artists.length : 0;
        if (numberOfItems > 0) {
            for (Artist artist : artists) {
                String title = artist.getArtistName();
                String urlString = artist.getAlbumArtURI();

                // Each artist becomes one row: its name is the title, and the default art
                // drawable, album count label, art URI and context menu id are stored through the
                // setters below.
                ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                itemData.setTitle(title);
                itemData.setRows(R.drawable.qobuz_alrtist_art_default);
                // The album count appears twice in this call: once to pick the plural form and
                // once as the string's format argument.
                itemData.setLabel(getResources().getQuantityString(R.plurals.Albums,
                        artist.getAlbumsCount(),
                        artist.getAlbumsCount()));
                itemData.setCaption(urlString);
                // Comes from getContextMenuResId, which subclasses can override to change every
                // row's menu.
                itemData.setColumns(getContextMenuResId());
                itemData.setPayload(artist);
                itemList.add(itemData);
            }
        }

        return itemList;
    }

    protected int getContextMenuResId() {
        return R.menu.qobuz_artist_menu;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Request the artist contents fragment with the Artist as the payload.
        if (item.getPayload() instanceof Artist) {
            Artist artist = (Artist) item.getPayload();

            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.qobuz.extra.artist", artist);
            // The flag comes from isArtistFavorite, so it is the same for every row of this list.
            intent.putExtra("com.solrovia.playfi.qobuz.extra.is_favorite_artist", isArtistFavorite());
            intent.setAction("com.solrovia.playfi.qobuz.artist_contents_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so this layout's root must be a TextView or the
        // cast throws.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyMessageResId());
        return emptyView;
    }

    protected int getEmptyMessageResId() {
        return R.string.No_Content_Message;
    }

    /**
     * Subclasses fetch one page of artists here. A QobuzException thrown here becomes an error
     * broadcast in LoadArtistsTask.
     */
    protected abstract ArtistDataSet executeTask(int offset, int limit) throws QobuzException;

    @Override
    protected int getNoMoreDataMessageId() {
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
        return resultSet;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, final int limit) {
        return new LoadArtistsTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows the same load-failure toast whatever the intent contains.
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Merges a received page into resultSet and returns only the new page's item count. For
        // example, 20 stored artists plus a page of 10 give a combined set of 30, with offset,
        // limit and total copied from the new page, and a return value of 10.
        ArtistDataSet moreResultSet = (ArtistDataSet) intent.getSerializableExtra("ResultSet");
        if (moreResultSet != null) {
            if (resultSet != null) {
                ArtistDataSet combinedArtistDataSet = new ArtistDataSet();
                // ArrayUtils.addAll returns a copy of the other array when one side is null, so a
                // null items array on either page does not stop the merge.
                combinedArtistDataSet.setItems((Artist[]) ArrayUtils.addAll(resultSet.getItems(), moreResultSet.getItems()));
                combinedArtistDataSet.setOffset(moreResultSet.getOffset());
                combinedArtistDataSet.setLimit(moreResultSet.getLimit());
                combinedArtistDataSet.setTotal(moreResultSet.getTotal());

                resultSet = combinedArtistDataSet;
            } else {
                resultSet = moreResultSet;
            }

            Artist[] artists = moreResultSet.getItems();
            return artists != null ? artists.length : 0;
        }

        // With no ResultSet extra, resultSet is left unchanged and zero items are reported.
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restoring the merged set lets later pages append to it instead of starting over.
        resultSet = (ArtistDataSet) savedInstanceState.getSerializable(key);
    }

    /**
     * AsyncTask that loads a list of artists.
     */
    private class LoadArtistsTask extends DefaultPriorityAsyncTask<Void, Void, QobuzErrorCode> {
        private final int limit;
        private int offset;
        /**
         * Holds only the page fetched by this task. It shadows the outer accumulated resultSet and
         * stays null if executeTask throws.
         */
        private ArtistDataSet resultSet;

        LoadArtistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {

            return loadArtists(params);
        }

        @Override
        protected void onPostExecute(QobuzErrorCode result) {
            broadcastResult(result);
        }

        protected QobuzErrorCode loadArtists(Void... params) {
            // Starts as success and becomes the exception's error enum if executeTask throws.
            QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                resultSet = executeTask(offset, limit);
            } catch (QobuzException e) {
                e.printStackTrace();
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void broadcastResult(QobuzErrorCode result) {
            // Only the success branch reads this task's resultSet, so a failed fetch never touches
            // it.
            if (result == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                Artist[] artists = resultSet.getItems();
                int numberOfItems = artists != null ? artists.length : 0;
                // NoMoreData is true when the page is empty or offset plus page size reaches total,
                // e.g. offset 40 with 10 items and total 50.
                intent.putExtra("NoMoreData", numberOfItems == 0
                        || (numberOfItems + resultSet.getOffset()) >= resultSet.getTotal());
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // A failure uses the action string from shouldShowActionBar and carries the error
                // enum instead of a page.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
