package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.deezer.Album;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a base class for building fragments representing lists of Deezer albums.  Various Deezer experiences may use this class to
 * present a list of albums and their associated artist.  Subclasses supply the pages of albums through
 * {@link #fetchAlbumPage(int)}.
 */
public abstract class AbsAlbumsFragment extends AbsDeezerContextMenuFragment {

    /**
     * Pages merged so far. It is null until the first page is read or restored, and it is what the
     * instance state saves.
     */
    protected AlbumDataSet2 albumDataSet;

    protected DeezerService deezerManager;

    /** Artist name passed in the arguments, used when an album has no artist of its own */
    protected String artistName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set in onAttach, which runs before onCreate and before any page can be loaded.
        deezerManager = DeezerService.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when there are no arguments or no such extra. Albums without their own
            // artist then get a null label.
            artistName = getArguments().getString("com.solrovia.playfi.deezer.extra.artist_name");
        }
    }

    @Override
    protected List buildItems(Object results) {
        return buildListItems(results);
    }

    /**
     * Create and initialize list items from the data set.
     * <p/>
     * The list item components that are default are initialized here.
     *
     * @param resultSet Data set to retrieve list item values from.
     * @return List of initialized list item data.
     */
    protected ArrayList<ListItemData> buildListItems(Object resultSet) {
        // Ensure the correct data set is provided.
        if (resultSet instanceof AlbumDataSet2 == false) {
            // A null result set also fails the instanceof test and lands here.
            throw new IllegalStateException("getListDataSet invoked with a type other than AlbumDataSet");
        }

        // Create a new empty list of list items.
        final ArrayList<ListItemData> items = new ArrayList<ListItemData>();

        List<Album> albums = ((AlbumDataSet2) resultSet).getAlbums();

        // A null album list counts as empty, so the result is an empty list, not an exception.
        int albumCount = albums != null ? albums.size() : 0;
        if (albumCount > 0) {
            for (Album album : albums) {
                String title = album.getAlbumTitle();
                String caption = album.getThumbnailUrl();
                // Falls back to the artist name from the arguments, so an artist's album list
                // still shows a label when an album has no artist.
                String artist = album.getAlbumsArtist() == null ? artistName : album.getAlbumsArtist().getArtistName();

                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItem.setTitle(title);
                listItem.setLabel(artist);
                listItem.setCaption(caption);
                // Subclasses override getContextMenuId to supply a menu resource. The default
                // View.NO_ID supplies none.
                listItem.setColumns(getContextMenuId());
                // The Album payload is what onItemSelected and the base class menu handlers
                // dispatch on.
                listItem.setPayload(album);

                items.add(listItem);
            }
        }

        return items;
    }

    protected int getContextMenuId() {
        return View.NO_ID;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        // Items with no payload or a non-Album payload are ignored.
        if (listItem != null && listItem.getPayload() != null) {
            Intent intent;
            Bundle bundle;
            Object payload = listItem.getPayload();

            if (payload instanceof Album) {
                Album album = (Album) payload;

                bundle = new Bundle();
                // Comes from isAlbumFavorite, which is false unless a subclass overrides it.
                bundle.putBoolean("com.solrovia.playfi.extra.is_favorited_album", isAlbumFavorite());
                bundle.putLong("com.solrovia.playfi.deezer.extra.album_id", album.getAlbumId());
                bundle.putString("com.solrovia.playfi.deezer.extra.album_name", album.getAlbumTitle());
                bundle.putString("com.solrovia.playfi.deezer.extra.album_image_url", album.getAlbumCover());
                bundle.putString("com.solrovia.playfi.deezer.extra.album_background_image_url", album.getCoverBig());

                // This local shadows the field and does not fall back to it: an album with no
                // artist sends an empty string.
                String artistName;
                if (album.getAlbumsArtist() == null) {
                    artistName = "";
                } else {
                    artistName = album.getAlbumsArtist().getArtistName();
                }
                bundle.putString("com.solrovia.playfi.deezer.extra.artist_name", artistName);

                intent = new Intent();
                intent.putExtras(bundle);

                // Navigation goes by local broadcast. The receiver of this action opens the album
                // contents.
                intent.setAction("com.solrovia.playfi.deezer.album_contents_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent. The cast below requires the layout's root to be a TextView.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(getEmptyTextResId());
        return view;
    }

    protected int getEmptyTextResId() {
        return R.string.No_Albums_Found;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return albumDataSet;
    }

    @Override
    protected PriorityAsyncTask createTask(int pageIndex, int pageSize) {
        // pageSize is not used; how many albums a page holds is up to fetchAlbumPage.
        return new AlbumPageLoader(pageIndex);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // This extra holds the single page that AlbumPageLoader.notifyLoadResult broadcast.
        AlbumDataSet2 albums = (AlbumDataSet2) intent.getSerializableExtra("ResultSet");

        // The new page is appended to the existing list. A fresh data set takes the new page's
        // offset, total and request/response info but keeps the grown list. Example: 20 albums
        // held plus a page of 20 at offset 20 gives 40 albums with offset 20.
        if (albumDataSet != null) {
            AlbumDataSet2 dataSet = new AlbumDataSet2();
            dataSet.setResponseInfo(albums.getResponseInfo());
            dataSet.setRequestInfo(albums.getRequestInfo());
            dataSet.setOffset(albums.getOffset());
            dataSet.setTotal(albums.getTotal());
            if (albumDataSet.getAlbums() == null) {
                albumDataSet.setAlbums(new ArrayList<Album>());
            }
            if (albums.getAlbums() != null) {
                albumDataSet.getAlbums().addAll(albums.getAlbums());
            }
            dataSet.setAlbums(albumDataSet.getAlbums());
            albumDataSet = dataSet;
        } else {
            albumDataSet = albums;
        }

        // Returns this page's count, not the merged size. A null list counts as 0.
        return albums.getAlbums() != null ? albums.getAlbums().size() : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String state) {
        // The whole merged set is saved, so a restore keeps every page loaded so far.
        outState.putSerializable(state, albumDataSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String state) {
        albumDataSet = (AlbumDataSet2) savedInstanceState.getSerializable(state);
    }

    @Override
    protected String getLogTag() {
        return "DeezerAbsAlbumsFragment";
    }

    /**
     * Fetch one page of albums.
     *
     * @param pageIndex Index of the desired page of albums.
     * @return AlbumDataSet2 for the provided index.
     * @throws DeezerException
     */
    protected abstract AlbumDataSet2 fetchAlbumPage(int pageIndex) throws DeezerException;

    /**
     * Handles loading up muliple pages of album data sets from the Deezer SDK.
     */
    private class AlbumPageLoader extends DefaultPriorityAsyncTask {

        private AlbumDataSet2 albumSet;

        private int pageIndex;

        /**
         * Creates a new AlbumPageLoader with the specified page index.
         *
         * @param pageIndex index of the page to load
         */
        public AlbumPageLoader(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyLoadResult((DeezerErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Only the error code is returned. The loaded page stays in albumSet for
            // notifyLoadResult.
            return loadAlbumPage((Void[]) params);
        }

        /**
         * Loads the specified page of album data from the Deezer SDK.
         *
         * @param volumes No parameters needed.
         * @return Returns the Deezer error code as a result of load album.
         */
        protected DeezerErrorCode loadAlbumPage(Void... volumes) {

            DeezerErrorCode deezerCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            try {

                // On an exception albumSet keeps its previous value, null for a fresh loader, and
                // the error code is returned instead.
                albumSet = fetchAlbumPage(pageIndex);

            } catch (DeezerException e) {
                e.printStackTrace();
                deezerCode = e.getErrorEnum();
            }

            return deezerCode;
        }

        /**
         * Determines how UI notifications occur based on the result of the album page load event.
         *
         * @param result Result of the load album API call made from Deezer SDK
         */
        protected void notifyLoadResult(DeezerErrorCode result) {
            // Check the type of result.
            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                Intent onRequestCompleted = new Intent();
                onRequestCompleted.setAction(getMoreDataAction());

                // The page is sent unmerged; readItemCount reads this extra and appends it to
                // albumDataSet.
                onRequestCompleted.putExtra("ResultSet", albumSet);

                int itemCount;
                int currentOffset;
                List<Album> albums = albumSet.getAlbums();
                itemCount = albums != null ? albums.size() : 0;
                // Example: offset 40 with 20 items and a total of 60 gives 40 + 20 == 60, so
                // NoMoreData is true.
                currentOffset = albumSet.getOffset();

                // No more data when this page is empty, the total is zero, or this page reaches the total.
                onRequestCompleted.putExtra("NoMoreData", itemCount == 0 ||
                        albumSet.getTotal() == 0 ||
                        itemCount + currentOffset == albumSet.getTotal());
                getBroadcastManager().sendBroadcast(onRequestCompleted);
            } else {
                Intent playerError = new Intent();
                // Failures go out under the action from shouldShowActionBar, with the
                // DeezerErrorCode under error_code_enum.
                playerError.setAction(shouldShowActionBar());
                playerError.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(playerError);
            }
        }
    }
}
