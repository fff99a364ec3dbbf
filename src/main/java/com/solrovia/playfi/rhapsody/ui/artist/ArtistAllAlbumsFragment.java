/*
 * Shows all albums of one artist as a paged list, split into sections by album type, with a popup
 * menu on each album. onCreate reads the artist id and name from the fragment arguments, and
 * createTask supplies an AlbumsLoadTask that fetches one page from RhapsodyService. That task
 * broadcasts either a success intent carrying the page or a failure intent carrying an error code.
 * readItemCount appends each delivered page to albumResultSet, and buildItems turns that whole
 * accumulated set into header and album rows, using four header flags that onPrepareAdapter
 * clears. Tapping an album or picking a menu entry passes the row's AlbumItemData on to a
 * broadcast or to the track-menu handler.
 */
package com.solrovia.playfi.rhapsody.ui.artist;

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

import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.RhapsodyTrackActions;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public class ArtistAllAlbumsFragment extends RhapsodySearchOptionsBase {

    private static final String LOG_TAG 
            = "RhapsodyArtistAllAlbumContentsFragment";
    
    private RhapsodyService rhapsodyService;
    /**
     * Holds every page received so far, not just the latest one; readItemCount grows it, and
     * saveResultSet/restoreResultSet carry it across state saves.
     */
    private RhapsodyAlbumResultSet albumResultSet;
    private String artistId;
    private String artistName;
    /**
     * Obtained in onAttach from RhapsodyManager for the attaching context; every popup-menu action
     * is delegated to it.
     */
    private RhapsodyTrackActions albumMenuHandler;
    
    /**
     * One flag per type section, set once that section's header row has been emitted, so that each
     * section gets exactly one header; all four must be false before buildItems runs, which
     * onPrepareAdapter ensures.
     */
    private boolean hasPrimaryTypeHeader = false;
    private boolean hasSecondTypeHeader = false;
    private boolean hasThirdTypeHeader = false;
    private boolean hasFourthTypeHeader = false;
    
    /**
     * Row payload that carries what the menu and selection handlers need; it is attached to album
     * rows only, so the instanceof checks below tell album rows apart from header rows, which have
     * no payload.
     */
    private static class AlbumItemData {
        private final String id;

        private final String name;

        private final String artistName;

        private final String imageUrl;

        public AlbumItemData(final String id, final String name, final String artist, final String imageUrl) {
            this.id = id;
            this.name = name;
            this.artistName = artist;
            this.imageUrl = imageUrl;
        }

    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rhapsodyService = RhapsodyService.getInstance();
        final Bundle bundle = this.getArguments();
        // Both extras are read from the arguments unchecked, so this fragment must be created with
        // an arguments bundle holding the artist id and name.
        this.artistId = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        this.artistName = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.albumMenuHandler = RhapsodyManager.getInstance().getTrackMenu(context);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // The same count of 20 is used in AlbumsLoadTask.postResult to decide whether more pages
        // remain.
        return 20;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected View createEmptyView(final LayoutInflater inflater) {
        final TextView textView = (TextView)inflater.inflate(R.layout.generic_emptyview_text,
                null, false);
        textView.setText(R.string.No_Artists_Found);
        return textView;
    }


    @Override
    protected String getMoreDataAction() {
        // Must equal the action the success broadcast uses; postResult reads it back through this
        // method so the two cannot drift apart.
        return "com.solrovia.playfi.rhapsody.all_album_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Despite its name, this returns the failure broadcast action that postResult sets when
        // the load does not return SUCCESS.
        return "com.solrovia.playfi.rhapsody.all_album_fail";
    }

    @Override
    protected void handleResultIntent(final Intent intent) {
        // Reads the error code that the failure branch of postResult puts under "error_code".
        RhapsodyManager.showErrorToast(getThemedContext(),
                (RhapsodyErrorCode) intent.getSerializableExtra("error_code"));
    }
    
    @Override
    protected void saveResultSet(final Bundle savedInstanceState, final String key) {
        savedInstanceState.putSerializable(key, this.albumResultSet);
    }

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState, final String key) {
        this.albumResultSet = (RhapsodyAlbumResultSet)savedInstanceState.getSerializable(key);
    }

    /**
     * Merges the delivered page into albumResultSet and returns the size of that page only. For
     * example, with 20 albums stored and a page of 7 arriving, the stored set grows to 27 albums
     * while 7 is returned.
     */
    @Override
    protected int readItemCount(final Intent intent) {
        final RhapsodyAlbumResultSet resultSet = (RhapsodyAlbumResultSet) 
                intent.getSerializableExtra("ResultSet");
        
        if (this.albumResultSet != null) {
            // A new set is built instead of changing the stored one, and it takes the offset of
            // the newest page.
            final RhapsodyAlbumResultSet savedResultSet = new RhapsodyAlbumResultSet();
            savedResultSet.setOffset(resultSet.getOffset());
            // ArrayUtils.addAll returns a copy of whichever array is non-null when the other is
            // null, so an empty side is tolerated here.
            savedResultSet.setAlbums((RhapsodyAlbum[]) ArrayUtils.addAll(this.albumResultSet.getAlbums(), 
                    resultSet.getAlbums()));
            this.albumResultSet = savedResultSet;
        } else {
            this.albumResultSet = resultSet;
        }
        
        final RhapsodyAlbum[] albums = resultSet.getAlbums();
        // A page whose album array is null counts as zero items.
        return albums != null ? albums.length : 0;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset,
            final int limit) {
        return new AlbumsLoadTask(offset, limit);
    }

    @Override
    protected void onPrepareAdapter() {
        // Clears the header flags so the next buildItems call emits each section header again
        // instead of skipping headers left set by a previous build.
        this.hasPrimaryTypeHeader = false;
        this.hasSecondTypeHeader = false;
        this.hasThirdTypeHeader = false;
        this.hasFourthTypeHeader = false;
    }

    @Override
    protected Object refreshTabs() {
        // Hands the accumulated result set to the base class, which passes it back as the argument
        // of buildItems.
        return this.albumResultSet;
    }

    @Override
    protected List<ListItemData> buildItems(final Object object) {

        // The argument is only type-checked; the rows below are built from the field
        // albumResultSet.
        if (!(object instanceof RhapsodyAlbumResultSet)) {
            throw new IllegalStateException(
                    "getListDataSet invoked with a type other than RhapsodyAlbumResultSet");
        }

        // One list per type id, joined at the end in the fixed order 0, 1, 2, 3, so sections
        // always appear in that order whatever order the albums arrive in; albums with any other
        // type id produce no row.
        final List<ListItemData> finalData = new ArrayList<>();
        final List<ListItemData> albumsData = new ArrayList<>();
        final List<ListItemData> eMaxitrax = new ArrayList<>();
        final List<ListItemData> videos = new ArrayList<>();
        final List<ListItemData> karaoke = new ArrayList<>();
        final RhapsodyAlbum[] albums = this.albumResultSet.getAlbums();
        final int count = albums != null ? albums.length : 0;

        // Albums are grouped into one section per type id, each section starting with a header.
        for (int i = 0; i < count; i++) {

            // The four branches differ only in the header flag and the section list they use.
            if (albums[i].getType().getId().equalsIgnoreCase("0")) {

                if (!this.hasPrimaryTypeHeader) {
                    this.hasPrimaryTypeHeader = true;
                    final ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    // The header text is the type name of the first album seen in that section,
                    // upper-cased in the default locale.
                    headerData.setTitle(albums[i].getType().getName().toUpperCase(Locale.getDefault()));
                    // Disabled so the header row cannot be selected like an album.
                    headerData.setEnabled(false);
                    albumsData.add(headerData);
                }

                final String albumName = albums[i].getName();
                final String albumId = albums[i].getId();
                final String albumArtistName = albums[i].getArtist().getName();
                final ListItemData listItemData 
                        = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItemData.setTitle(albumName);
                listItemData.setLabel(albumArtistName);
                // Stores the album popup-menu resource on the row through setColumns.
                listItemData.setColumns(getAlbumMenuResId());
                // Only the first image of the album is used, both as the row caption and in the
                // payload.
                listItemData.setCaption(albums[i].getImages()[0].getUrl());
                listItemData.setPayload(new AlbumItemData(albumId, albumName, 
                        albumArtistName, albums[i].getImages()[0].getUrl()));
                
                albumsData.add(listItemData);
                
            } else if (albums[i].getType().getId().equalsIgnoreCase("1")) {

                if (!this.hasSecondTypeHeader) {
                    this.hasSecondTypeHeader = true;
                    final ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    headerData.setTitle(albums[i].getType().getName().toUpperCase(Locale.getDefault()));
                    headerData.setEnabled(false);
                    eMaxitrax.add(headerData);
                }

                final String albumName = albums[i].getName();
                final String albumId = albums[i].getId();
                final String albumArtistName = albums[i].getArtist().getName();
                final ListItemData listItemData 
                        = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItemData.setTitle(albumName);
                listItemData.setLabel(albumArtistName);
                listItemData.setColumns(getAlbumMenuResId());
                listItemData.setCaption(albums[i].getImages()[0].getUrl());
                listItemData.setPayload(new AlbumItemData(albumId, albumName, 
                        albumArtistName, albums[i].getImages()[0].getUrl()));
                
                eMaxitrax.add(listItemData);
                
            } else if (albums[i].getType().getId().equalsIgnoreCase("2")) {

                if (!this.hasThirdTypeHeader) {
                    this.hasThirdTypeHeader = true;
                    final ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    headerData.setTitle(albums[i].getType().getName().toUpperCase(Locale.getDefault()));
                    headerData.setEnabled(false);
                    videos.add(headerData);
                }

                final String albumName = albums[i].getName();
                final String albumId = albums[i].getId();
                final String albumArtistName = albums[i].getArtist().getName();
                final ListItemData listItemData 
                        = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItemData.setTitle(albumName);
                listItemData.setLabel(albumArtistName);
                listItemData.setColumns(getAlbumMenuResId());
                listItemData.setCaption(albums[i].getImages()[0].getUrl());
                listItemData.setPayload(new AlbumItemData(albumId, albumName, 
                        albumArtistName, albums[i].getImages()[0].getUrl()));
                
                videos.add(listItemData);
                
            } else if (albums[i].getType().getId().equalsIgnoreCase("3")) {

                if (!this.hasFourthTypeHeader) {
                    this.hasFourthTypeHeader = true;
                    final ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    headerData.setTitle(albums[i].getType().getName().toUpperCase(Locale.getDefault()));
                    headerData.setEnabled(false);
                    karaoke.add(headerData);
                }

                final String albumName = albums[i].getName();
                final String albumId = albums[i].getId();
                final String albumArtistName = albums[i].getArtist().getName();
                final ListItemData listItemData 
                        = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                listItemData.setTitle(albumName);
                listItemData.setLabel(albumArtistName);
                listItemData.setColumns(getAlbumMenuResId());
                listItemData.setCaption(albums[i].getImages()[0].getUrl());
                listItemData.setPayload(new AlbumItemData(albumId, albumName, 
                        albumArtistName, albums[i].getImages()[0].getUrl()));
                
                karaoke.add(listItemData);
            }
        }

        // Sections are appended in fixed order; empty sections add nothing, not even a header.
        finalData.addAll(albumsData);
        finalData.addAll(eMaxitrax);
        finalData.addAll(videos);
        finalData.addAll(karaoke);
        
        return finalData;
    }

    @Override
    protected boolean onPopupMenuItemClick(final PopupMenu menu, final MenuItem item, 
            final ListItemData listItemData, final int position) {
        // Rows without an AlbumItemData payload fall through and return false, meaning the click
        // was not handled.
        final Object payload = listItemData.getPayload();
        if (payload instanceof AlbumItemData) {
            final AlbumItemData albumData = (AlbumItemData)payload;
            // Looked up before the switch so that the library toggle can be given the menu item;
            // findItem returns null if the menu has no such entry.
            final MenuItem addToLibraryItem = menu.getMenu().findItem(R.id.addToLibrary);
            
            switch (item.getItemId()) {
                case R.id.addToQueue:
                    this.albumMenuHandler.addToQueue(albumData.id, albumData.name);
                    return true;
                case R.id.addToPlaylist:
                    final LocalBroadcastManager broadcastManager = this.getBroadcastManager();
                    // Without a broadcast manager the playlist request cannot be sent, so false is
                    // returned to report the click as unhandled.
                    if (broadcastManager != null) {
                        this.albumMenuHandler.sendAddToPlaylistBroadcast(albumData.id, 
                                albumData.name, broadcastManager);
                        return true;
                    } else {
                        return false;
                    }
                case R.id.addToLibrary:
                    // Passes the current artist id along with the album id and name; the fourth
                    // argument is null.
                    this.albumMenuHandler.toggleLibraryMembership(albumData.id, albumData.name, 
                            addToLibraryItem, null, this.artistId);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onPopupMenuShown(final PopupMenu menu, final ListItemData listItemData, 
            final int position) {
        // Re-enables the add-to-playlist entry each time an album row's menu opens.
        if (listItemData.getPayload() instanceof AlbumItemData) {
            final MenuItem item = menu.getMenu().findItem(R.id.addToPlaylist);
            if (item != null) {
                item.setEnabled(true);
            }
        }
    }

    @Override
    protected void onPopupMenuDismissed(final PopupMenu menu, final ListItemData listItemData, 
            final int position) {
        if (listItemData.getPayload() instanceof AlbumItemData) {
            final AlbumItemData albumData = (AlbumItemData)listItemData.getPayload();
            // Any pending library change for this album is cancelled when its menu closes.
            this.albumMenuHandler.cancelLibraryUpdate(albumData.id);
        }
    }

    /**
     * Loads one page of the artist's albums and reports the outcome only by local broadcast, so
     * the fragment learns of it through the actions from getMoreDataAction and
     * shouldShowActionBar.
     */
    private class AlbumsLoadTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private final int limit;
        /**
         * Stays null when the search throws; postResult reads it only on SUCCESS.
         */
        private RhapsodyAlbumResultSet resultSet;
        private final int offset;

        AlbumsLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(final Void... params) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // Pages through the artist's albums with the offset and limit handed to
                // createTask.
                this.resultSet = ArtistAllAlbumsFragment.this.rhapsodyService
                        .searchAlbumsByArtist(ArtistAllAlbumsFragment.this.artistId, this.offset, this.limit);
            } catch (final RhapsodyException e) {

                // The exception is turned into its error code, so failures reach postResult as a
                // value rather than as a thrown exception.
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(final RhapsodyErrorCode result) {
            this.postResult(result);
        }

        protected void postResult(final RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(ArtistAllAlbumsFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", this.resultSet);
                final RhapsodyAlbum[] albums = this.resultSet.getAlbums();
                // NoMoreData is true whenever the page does not hold exactly 20 albums. For
                // example, 20 albums gives false, while 7 or a null array gives true.
                intent.putExtra("NoMoreData", 20
                        != (albums != null ? albums.length : 0));
                // The page travels under "ResultSet", the key that readItemCount reads.
                ArtistAllAlbumsFragment.this.getBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(ArtistAllAlbumsFragment.this.shouldShowActionBar());
                intent.putExtra("error_code", result);
                ArtistAllAlbumsFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onItemSelected(final AdapterView<?> parent, final View view, final int position,
            final long id, final ListItemData listItemData) {
        // Header rows have no payload, so taps on them are ignored.
        if (listItemData != null && listItemData.getPayload() != null) {
        
            final Object payload = listItemData.getPayload();
            if (payload instanceof AlbumItemData) {
                final AlbumItemData album = (AlbumItemData) payload;
                final Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_id", album.id);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_image_url", album.imageUrl);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_name", album.name);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", album.artistName);
                // Opens the album contents by broadcast, passing the album's id, image URL, name
                // and artist name along with search enabled.
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                intent.setAction("com.solrovia.playfi.rhapsody.album_contents_fragment");
    
                this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
    
    private int getAlbumMenuResId() {
        return R.menu.rhapsody_album_list_item_menu;
    }
}
