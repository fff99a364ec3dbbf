/*
 * Base for album list screens that load albums a page at a time through the abstract loadAlbums
 * and show each album as a row with cover, title and artist. createTask makes an inner task that
 * calls loadAlbums with an offset and limit, then broadcasts either the page under the ResultSet
 * key with an end-of-data flag, or the error. readItemCount takes an intent carrying such a page
 * and appends it to albumResultSet. buildItems turns that accumulated set into rows, and the set
 * is saved to and restored from a Bundle. Selecting a row broadcasts the album's ids, names and
 * cover URL.
 */
package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Album;
import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides base functionality for all fragments that display a list of {@link Album Albums}.
 */
public abstract class AbsAlbumsFragment extends TidalItemMenuFragment {

    /**
     * All album pages loaded so far; null until the first page arrives, then grown by
     * readItemCount and kept across state saves.
     */
    protected AlbumResultSet albumResultSet;
    /**
     * Looked up in onAttach, so it is null before the fragment is attached.
     */
    protected TidalService tidalManager;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The empty view is a bare TextView showing the no-albums message.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(R.string.No_Albums_Found);
        return view;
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
        // The accumulated set handed back here must be an AlbumResultSet, the only type buildItems
        // accepts.
        return albumResultSet;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        tidalManager = TidalService.getInstance();
    }

    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        Theme theme = getThemedContext().getTheme();

        int drawableResId;
        // Resolves ab_main_icon from the themed context and merges it with the small back arrow
        // into one drawable.
        theme.resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        drawableResId = typedValue.resourceId;

        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, drawableResId);
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // The failure intent is reused with only its action changed, so its extras travel on with
        // the load-failure broadcast.
        result.setAction("com.solrovia.playfi.tidal.launch_load_failure_intent_action");
        getBroadcastManager().sendBroadcast(result);
    }

    @Override
    protected int readItemCount(Intent intent) {
        AlbumResultSet resultSet = (AlbumResultSet) intent.getSerializableExtra("ResultSet");

        //Incrementally load albums
        if (albumResultSet != null) {
            // A later page is appended to the held albums, while the total and offset come from
            // the new page; 20 held plus 20 at offset 20 gives 40 albums with offset 20.
            AlbumResultSet segment = new AlbumResultSet();
            segment.setTotalNumberOfItems(resultSet.getTotalNumberOfItems());
            segment.setOffset(resultSet.getOffset());
            segment.setAlbums((Album[]) ArrayUtils.addAll(albumResultSet.getAlbums(), resultSet.getAlbums()));
            albumResultSet = segment;
        } else {
            albumResultSet = resultSet;
        }

        // Only the new page is counted, so the example above returns 20, not 40; a page without
        // albums returns 0.
        Album[] items = resultSet.getAlbums();
        return items != null ? items.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String tag) {
        // Saved under the caller's tag so that restoreResultSet can put the merged pages back.
        bundle.putSerializable(tag, albumResultSet);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String tag) {
        albumResultSet = (AlbumResultSet) bundle.getSerializable(tag);
    }

    /**
     * Creates the List of selectable items for the ListView
     *
     * @param dataSet The result set for the data to display in the list.
     * @return A list of selectable items.
     */
    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        // A null or differently typed set throws IllegalStateException instead of giving an empty
        // list.
        if (!(dataSet instanceof AlbumResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other " +
                    "than AlbumResultSet");
        }

        ArrayList<ListItemData> selectionList = new ArrayList<ListItemData>();

        Album[] albumArray = ((AlbumResultSet) dataSet).getAlbums();
        // A set without an album array yields an empty list.
        int albumCount = albumArray != null ? albumArray.length : 0;

        String artistName, artistID, albumID, title, imageUrl = null;
        for (int i = 0; i < albumCount; i++) {

            Album album = albumArray[i];
            artistName = album.getArtist().getName();
            artistID = String.valueOf(album.getArtist().getId());
            albumID = String.valueOf(album.getId());
            title = album.getName();

            // Each row uses the small album cover; the payload keeps the ids as strings for
            // onItemSelected.
            imageUrl = ImageUrls.getImageUrl((album.getCover()),
                    ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_SMALL);

            AppLog.debug(logTag, " Album id = " + albumID + " \t AlbumImageURl = " + imageUrl);

            ListItemData item = new ListItemData(ListItemType
                            .LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            item.setTitle(title);
            item.setColumns(R.menu.tidal_album_list_item_menu);
            item.setLabel(artistName);
            item.setCaption(imageUrl);
            item.setPayload(new AlbumItem(albumID, title, artistID, artistName, imageUrl));
            selectionList.add(item);
        }

        return selectionList;
    }

    /**
     * Requests the contents of the album selected from the list view.
     *
     * @param parent       The AdapterView for the selected item.
     * @param view         The View that is currently selected
     * @param position     The position of the selected item.
     * @param id           The ID of the selected item.
     * @param selectedData The item that was selected
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                  ListItemData selectedData) {
        // Rows without an AlbumItem payload are ignored.
        if (selectedData != null && selectedData.getPayload() != null) {
            Object payload = selectedData.getPayload();
            if (payload instanceof AlbumItem) {
                AlbumItem menuItem = (AlbumItem) payload;
                Intent intent = new Intent();
                // The album id is parsed back into a Long, while the artist id is passed on as a
                // string.
                intent.putExtra("com.solrovia.playfi.tidal.extra.album_id", Long.valueOf(menuItem.id));
                intent.putExtra("com.solrovia.playfi.tidal.extra.album_image_url", menuItem.imageUrl);
                intent.putExtra("com.solrovia.playfi.tidal.extra.album_name", menuItem.title);
                intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", menuItem.artistId);
                intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", menuItem.artistName);
                intent.setAction("com.solrovia.playfi.tidal.album_contents_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * @param offset The offset
     * @param limit  The number of albums to load
     * @throws TidalException when loading fails
     */
    protected abstract AlbumResultSet loadAlbums(int offset, final int limit) throws TidalException;

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        // Each request gets a new task bound to the offset and limit it was asked for.
        return new AlbumsAsyncLoaderTask(offset, limit);
    }

    /**
     * AsyncTask for building a list of albums to display.
     */
    private class AlbumsAsyncLoaderTask extends DefaultPriorityAsyncTask {

        private final int offset;
        private final int limit;
        /**
         * Holds the loaded page; it is separate from the outer field, which only readItemCount
         * updates.
         */
        private AlbumResultSet albumResultSet;
        /**
         * Set only when loading fails.
         */
        private com.solrovia.playfi.sdk.tidal.Error error;

        AlbumsAsyncLoaderTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The code returned by doInBackground arrives as an Object and is cast back before
            // broadcasting.
            TidalErrorCode result = (TidalErrorCode)o;
            broadcastResult(result);
        }

        @Override
        protected TidalErrorCode doInBackground(Object[] voids) {
            return fetchAlbums((Void[]) voids);
        }

        /**
         * Saves the result set for the fetched albums
         *
         * @param params The parameters passed into the background task.
         * @return SUCCESS if successful, other error codes otherwise.
         */
        protected TidalErrorCode fetchAlbums(Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;
            try {
                // A TidalException is turned into its error code and error object; any other
                // exception is not caught here.
                albumResultSet = loadAlbums(offset, limit);
            } catch (final TidalException e) {
                result = e.getErrorEnum();
                error = e.getError();
            }
            return result;
        }

        /**
         * Broadcast result set if success, otherwise broadcast an error
         *
         * @param result The result of the fetchAlbums
         */
        protected void broadcastResult(TidalErrorCode result) {
            if (result == TidalErrorCode.SUCCESS) {
                // Broadcast the result set object
                Intent intent = new Intent();
                intent.setAction(AbsAlbumsFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", albumResultSet);
                Album[] albumArray = albumResultSet.getAlbums();
                int albumCount = albumArray != null ? albumArray.length : 0;
                // NoMoreData is true when offset plus count equals the total; offset 40, 20 albums
                // and a total of 60 mark the end.
                intent.putExtra("NoMoreData",
                        albumCount + albumResultSet.getOffset() ==
                                albumResultSet.getTotalNumberOfItems());
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failures are broadcast under the action that shouldShowActionBar returns,
                // carrying both the error object and the code.
                intent.setAction(AbsAlbumsFragment.this.shouldShowActionBar());
                intent.putExtra("error_code", error);
                intent.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
