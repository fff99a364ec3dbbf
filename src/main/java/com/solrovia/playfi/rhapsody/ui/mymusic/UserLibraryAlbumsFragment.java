/*
 * Lists the user's library albums page by page and turns each page into list rows that carry an
 * AlbumItem payload. An AlbumLoaderTask fetches one page from RhapsodyService and broadcasts the
 * page, or an error code, under the success or fail action. readItemCount then appends each page
 * to the albums field, and buildItems builds the rows. Tapping a row broadcasts the album's
 * details. The row popup menu adds to a playlist, toggles library membership or queues the album
 * through the RhapsodyTrackActions helper. onAttach must run first, because the service and helper
 * fields stay null until then.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.RhapsodyTrackActions;
import com.solrovia.playfi.rhapsody.ui.listener.OnLoadListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment which displays Rhapsody user library Albums
 * 
 *
 */
public class UserLibraryAlbumsFragment extends BaseSelectableListFragment
{
    /**
     * Set in onAttach and read by the loader task when it fetches a page.
     */
    protected RhapsodyService rhapsodyService;
    /**
     * Holds every page loaded so far, merged in order, and is saved to and restored from instance
     * state.
     */
    protected RhapsodyAlbumResultSet albums;
    /**
     * Set in onAttach; the popup menu handlers use it for playlist, library and queue actions.
     */
    private RhapsodyTrackActions actionHelper;

    // Standard fragment methods

    @Override
    protected String getLogTag() {
        return "RhapsodyAlbumsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View rtn = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView v = (TextView) rtn;
        v.setText(R.string.No_Albums_Found);
        return rtn;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // The value 20 matches the full-page size that AlbumLoaderTask.deliverResult compares
        // against when it decides whether more data exists.
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the accumulated result set, not only the most recent page.
        return albums;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Both fields are obtained here instead of in onCreate, because the track menu helper
        // needs the attaching Context.
        rhapsodyService = RhapsodyService.getInstance();
        actionHelper = RhapsodyManager.getInstance().getTrackMenu(context);
    }

    @Override
    protected PriorityAsyncTask<Void, Void,?> createTask(int offset, int pageSize) {
        // offset and pageSize are passed straight to RhapsodyService.getAlbums inside the task.
        return new AlbumLoaderTask(offset, pageSize);
    }

    @Override
    protected int readItemCount(Intent intent) {
        int rtn = 0;
        RhapsodyAlbumResultSet resultSet = (RhapsodyAlbumResultSet) intent.getSerializableExtra("ResultSet");
        // On later pages the new albums are appended to the earlier ones. For example, 20 stored
        // albums plus a page of 13 gives a merged set of 33, and this method returns 13. The
        // merged set takes the offset of the newest page.
        if (albums != null) {
            RhapsodyAlbumResultSet merged = new RhapsodyAlbumResultSet();
            merged.setOffset(resultSet.getOffset());
            // ArrayUtils.addAll copies the other array when one side is null, so a missing album
            // array on either side does not fail here.
            merged.setAlbums((RhapsodyAlbum[]) ArrayUtils.addAll(albums.getAlbums(), resultSet.getAlbums()));
            albums = merged;
        } else {
            albums = resultSet;
        }
        RhapsodyAlbum[] results = resultSet.getAlbums();
        // Counts only the albums in the newly received page, not the merged total.
        rtn = results != null ? results.length :  0;

        return rtn;
    }

    @Override
    protected void handleResultIntent(Intent intent)
    {
        // The fail broadcast carries the RhapsodyErrorCode under "error_code", and that code picks
        // the toast shown.
        RhapsodyManager.showErrorToast(getThemedContext(),(RhapsodyErrorCode)intent.getSerializableExtra("error_code"));
    }


    @Override
    protected String shouldShowActionBar() {
        // This is the fail action that AlbumLoaderTask broadcasts with an error code, and
        // handleResultIntent reads it back.
        return "com.solrovia.playfi.rhapsody.user_library_album_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // This is the success action that AlbumLoaderTask broadcasts with the "ResultSet" and
        // "NoMoreData" extras.
        return "com.solrovia.playfi.rhapsody.user_library_album_success";
    }


    @Override
    protected void saveResultSet(Bundle outState, String resultSetKey) {
        // The whole merged set is saved, so a restored fragment keeps every page loaded so far.
        outState.putSerializable(resultSetKey, albums);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetKey) {
        albums = (RhapsodyAlbumResultSet) savedInstanceState.getSerializable(resultSetKey);
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> rtn = new ArrayList<ListItemData>();

        if (result instanceof RhapsodyAlbumResultSet) {
            RhapsodyAlbumResultSet resultSet = (RhapsodyAlbumResultSet) result;

            RhapsodyAlbum[] albums = resultSet.getAlbums();
            int listSize = albums != null ? albums.length : 0;

            // headerAdded stops a second header from appearing when later pages are built. It goes
            // back to false only in onPrepareAdapter. The header is added only when this page has
            // albums and a subclass enables showsHeader.
            if (!headerAdded && listSize > 0 && showsHeader()) {
                // Add the header
                String label = getResources().getString(R.string.Top_Albums);
                ListItemData h = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                h.setTitle((CharSequence) label.toUpperCase(Locale.getDefault()));
                h.setEnabled(false);
                rtn.add(h);
                headerAdded = true;
            }

            for (int i = 0; i < listSize; ++i) {
                String artistName = albums[i].getArtist().getName();
                String artistId = albums[i].getArtist().getId();
                String albumId = albums[i].getId();
                String albumName = albums[i].getName();

                // Uses the first image's URL, or null when the album has no images.
                String albumImageUrl = (albums[i].getImages().length > 0) ? albums[i].getImages()[0].getUrl() : null;
                AppLog.log(logTag, " Album id = " + albumId + " \t AlbumImageURl = " + albumImageUrl);
                // Construct the list item
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                item.setTitle((CharSequence) albumName);
                // Contextual menu item
                int menu = getItemMenu();
                // The row's context menu resource comes from getItemMenu, which subclasses in this
                // package can override.
                item.setColumns(menu);

                // Support for album art
                item.setLabel(artistName);
                item.setCaption(albumImageUrl);

                // The payload keeps the ids and names that onItemSelected and the popup menu
                // handlers read back.
                item.setPayload(new AlbumItem(albumId, albumName, artistId, artistName, albumImageUrl));
                rtn.add(item);

            }
        } else {
            // Any result that is not a RhapsodyAlbumResultSet, including null, ends up here.
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyAlbumResultSet");
        }

        return rtn;
    }

    /**
     * Off by default; subclasses return true to put a header above the first page.
     */
    protected boolean showsHeader() { return false; }

    private boolean headerAdded = false;

    int getItemMenu() {
        return R.menu.rhapsody_album_list_item_menu;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position,
                                  long id, ListItemData item) {
        // Rows without an AlbumItem payload, such as the header, do nothing when tapped.
        if (item != null && item.getPayload() != null) {
            Object payload = item.getPayload();
            if (payload instanceof AlbumItem) {
                AlbumItem albumItem = (AlbumItem) payload;
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_id", albumItem.albumId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_image_url", albumItem.imageUrl);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_name", albumItem.albumName);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", albumItem.artistId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", albumItem.artistName);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                // The action comes from getContentsAction, so subclasses can send the same album
                // extras to a different receiver.
                intent.setAction(getContentsAction());
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.album_contents_fragment";
    }

    @Override
    protected void onPrepareAdapter() {
        // Resets the header flag so that a rebuilt adapter gets its header again.
        headerAdded = false;
    }

    /**
     * An immutable record of one album row, stored as the list item payload.
     */
    private static class AlbumItem {
        private final String albumId;
        private final String albumName;
        private final String artistId;
        private final String artistName;
        private final String imageUrl;

        AlbumItem(String albumId, String albumName, String artistId, String artistName, String imageUrl)
        {
            this.albumId = albumId;
            this.albumName = albumName;
            this.artistId = artistId;
            this.artistName = artistName;
            this.imageUrl = imageUrl;
        }
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData item, int position) {

        // Enable add-to-playlist for album items
        if (item.getPayload() instanceof AlbumItem) {
            // The lookup is null-checked because the inflated menu might not contain this item.
            MenuItem addToPlaylistItem = popup.getMenu().findItem(R.id.addToPlaylist);
            if (null != addToPlaylistItem) {
                addToPlaylistItem.setEnabled(true);
            }
        }

    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu popup, ListItemData item, int position) {

        // Cancel any pending library update for the album
        if (item.getPayload() instanceof AlbumItem) {
            AlbumItem albumItem = (AlbumItem) item.getPayload();
            // Any pending library change for the album is cancelled when its menu closes.
            actionHelper.cancelLibraryUpdate(albumItem.albumId);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem item, ListItemData selected, int position) {
        boolean rtn = false;
        Object payload = selected.getPayload();
        if (payload instanceof AlbumItem) {
            AlbumItem albumItem = (AlbumItem) payload;
            // Looked up before the switch so that toggleLibraryMembership can update the menu
            // item; it may be null if the menu lacks that entry.
            MenuItem libraryItem = popup.getMenu().findItem(R.id.addToLibrary);
            switch (item.getItemId()) {
                case R.id.addToPlaylist: {
                    LocalBroadcastManager broadcastManager = getBroadcastManager();
                    // With no broadcast manager the playlist action is skipped and false is
                    // returned.
                    if (broadcastManager != null) {
                        actionHelper.sendAddToPlaylistBroadcast(albumItem.albumId, albumItem.albumName, broadcastManager);
                        rtn = true;
                    }
                }
                break;
                case R.id.addToLibrary: {
                    // The handler from getLibraryHandler is null unless a subclass overrides it.
                    actionHelper.toggleLibraryMembership(albumItem.albumId, albumItem.albumName, libraryItem, getLibraryHandler(), albumItem.artistId);
                    rtn = true;
                }
                break;
                case R.id.addToQueue: {
                    actionHelper.addToQueue(albumItem.albumId, albumItem.albumName);
                    rtn = true;
                }
            }
        }

        // Stays false for unknown menu ids or non-album rows, so the caller may handle them.
        return rtn;
    }

    /**
     * Returns null here; subclasses supply a listener to hear about library membership changes.
     */
    OnLoadListener getLibraryHandler() {
        return null;
    }

    /**
     * Loads one page of albums and reports it only by broadcast. The result code from
     * doInBackground is handed to onPostExecute.
     */
    private class AlbumLoaderTask extends DefaultPriorityAsyncTask {
        private final int offset;
        private final int limit;
        /**
         * Filled only when getAlbums succeeds, so deliverResult reads it only on SUCCESS.
         */
        private RhapsodyAlbumResultSet albumResults;

        AlbumLoaderTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object object) {
            deliverResult((RhapsodyErrorCode) object);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadAlbums((Void[]) objects);
        }

        protected RhapsodyErrorCode loadAlbums(Void... ignore) {
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
            try {
                albumResults = rhapsodyService.getAlbums(offset, limit);
            } catch (RhapsodyException e) {
                // A RhapsodyException becomes its error code; other exceptions are not caught
                // here.
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void deliverResult(RhapsodyErrorCode errorCode) {
            if(errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", albumResults);
                RhapsodyAlbum[] albums = albumResults.getAlbums();
                int albumLength = albums != null ? albums.length : 0;
                // Any page that is not exactly 20 albums counts as the last page. A page of 13, or
                // a null album array counted as 0, sets NoMoreData to true. A page of exactly 20
                // sets it to false, even when it happens to be the final page.
                boolean noMoreData = (20 != albumLength);
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);

            } else {
                // Send an error broadcast
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
