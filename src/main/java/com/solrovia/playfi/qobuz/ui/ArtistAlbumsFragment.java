/*
 * Shows one artist's albums, loaded page by page through executeTask, which asks the manager for
 * the artist's details at the given offset and limit. Each page also refreshes the header art URL
 * and a pluralized album count, and these are saved and restored along with the artist. A local
 * broadcast receiver lives from createContentView to onDestroyView and passes favorite-artist
 * updates on as a pop request, but only when this screen was opened from favorite artists. The
 * favorite menu item shows a loading state until FavoritesManager loads the artist's status, and
 * that load is cancelled when the options menu closes.
 */
package com.solrovia.playfi.qobuz.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.qobuz.tasks.FavoritesManager;
import com.solrovia.playfi.qobuz.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.ArtistDetails;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * Fragment to show an artist's albums.
 */
public class ArtistAlbumsFragment extends AbsAlbumsFragment {

    /**
     * Album count text for the second header line, filled by each executeTask call and carried
     * through saved state.
     */
    private String albumsCountText;
    private Artist artist;
    /**
     * Art URL from the latest artist details, returned both as the header background and by
     * getOffscreenLimit.
     */
    private String albumArtUrl;
    /**
     * Read only from the arguments and never written to outState, so after recreation it comes
     * from the arguments again.
     */
    private boolean isFavoriteArtist;
    private FavoritesManager favoritesHandler;

    /**
     * Registered in createContentView and unregistered in onDestroyView, so each view creation
     * must be paired with one destroy.
     */
    private BroadcastReceiver updateReceiver;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched on attach so it is set before the menu callbacks that use it run.
        favoritesHandler = QobuzManager.getInstance().getPlaylistStore(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls
        // for the favorite item.
        setHasOptionsMenu(true);

        // Read the arguments into attributes. Fill from savedInstanceState if possible.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // On first creation the artist comes from the arguments; after recreation it comes
            // from the same key that saveResultSet writes.
            if (savedInstanceState == null) {
                artist = (Artist) arguments.getSerializable("com.solrovia.playfi.qobuz.extra.artist");
            } else {
                artist = (Artist) savedInstanceState.getSerializable("com.solrovia.playfi.qobuz.extra.artist");
            }

            // A missing key yields false, so the pop forwarding stays off.
            isFavoriteArtist = arguments.getBoolean("com.solrovia.playfi.qobuz.extra.is_favorite_artist");
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View retval = super.createContentView(context, container, savedInstanceState);

        // Register the update receiver.
        IntentFilter updateIntent = new IntentFilter();

        //Listen for when we need to refresh a fragment.
        updateIntent.addAction("com.solrovia.playfi.qobuz.update_favorite_artists");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The received intent is reused with a new action and resent through the local
                // broadcast manager. The pop only happens when this screen was opened from favorite artists.
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.update_favorite_artists")) {
                    // When opened from the favorite artists, pop this artist's contents once they change.
                    if (isFavoriteArtist) {
                        intent.setAction("com.solrovia.playfi.qobuz.pop_artist_contents");
                        // The incoming intent is sent again as it is, so any extras it carries go
                        // with the pop action.
                        getBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(updateReceiver, updateIntent);

        return retval;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected int readItemCount(Intent intent) {
        int retval = super.readItemCount(intent);

        // Refresh the options menu and the header (the album count) once the first page has loaded.
        if (getActivity() != null && albums.getOffset() == 0) {
            // Invalidating lets getOptionsMenuRes return the artist menu now that albums exist.
            getActivity().supportInvalidateOptionsMenu();
            reinitializeHeader();
        }

        return retval;
    }

    @Override
    protected AlbumDataSet executeTask(int offset, int limit) throws QobuzException {
        // The artist id is sent as a decimal string; the last argument is passed through as given.
        final ArtistDetails details = qobuzManager.getArtistDetails(String.valueOf(artist.getArtistID()), offset, limit, "albums");

        albumArtUrl = details.getAlbumArtURI();
        // The count is used both to pick the plural form and as the format argument, e.g. 1 gives
        // the singular string and 12 the plural one with 12 filled in.
        albumsCountText = getResources().getQuantityString(R.plurals.Albums, details.getAlbumsCount(), details.getAlbumsCount());

        return details.getAlbums();
    }

    @Override
    protected void saveResultSet(Bundle outState, String tag) {
        // This fragment's own values are written first, then the base class adds its result set.
        outState.putSerializable("com.solrovia.playfi.qobuz.extra.artist", artist);
        outState.putString("com.solrovia.playfi.qobuz.extra.album_image_url", albumArtUrl);
        outState.putString("com.solrovia.playfi.qobuz.extra.artist_albums_number", albumsCountText);

        super.saveResultSet(outState, tag);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {
        // Reads the same keys saveResultSet wrote; any missing one comes back null.
        artist = (Artist) savedInstanceState.getSerializable("com.solrovia.playfi.qobuz.extra.artist");
        albumArtUrl = savedInstanceState.getString("com.solrovia.playfi.qobuz.extra.album_image_url");
        albumsCountText = savedInstanceState.getString("com.solrovia.playfi.qobuz.extra.artist_albums_number");

        super.restoreResultSet(savedInstanceState, tag);
    }

    @Override
    protected int getMenuRes() {
        return R.menu.qobuz_album_menu;
    }

    @Override
    protected CharSequence getTitle() {
        // Falls back to an empty title when no artist was read from the arguments.
        return artist != null ? artist.getName() : "";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int getHeaderDefaultArtResId() {
        return R.drawable.qobuz_alrtist_art_default;
    }

    @Override
    protected String getOffscreenLimit() {
        return albumArtUrl;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData data, int position) {
        // Never show the seeArtist since we are already at an artist.
        MenuItem seeArtist = popupMenu.getMenu().findItem(R.id.seeArtist);
        if (seeArtist != null) {
            seeArtist.setVisible(false);
        }

        super.onPopupMenuShown(popupMenu, data, position);
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return albumArtUrl;
    }

    @Override
    protected String getHeaderText2() {
        return albumsCountText != null ? albumsCountText : "";
    }

    @Override
    protected int getOptionsMenuRes() {
        // Returns -1 while no albums have loaded, so the artist menu appears only after the first
        // page.
        return albums != null ? R.menu.qobuz_artist_menu : -1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteItem = menu.findItem(R.id.addToFavorites);
        if (favoriteItem != null && albums != null) {
            // The item stays disabled with a loading title until loadFavoriteStatus, which
            // receives the item, updates it.
            favoriteItem.setEnabled(false);
            favoriteItem.setTitle(getString(R.string.Tidal_Loading));
            favoritesHandler.loadFavoriteStatus(String.valueOf(artist.getArtistID())
                    , favoriteItem, FavoritesManager.FavoriteType.ARTIST);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addToFavorites: {
                // The handler gets the menu item itself as well as the artist id and name.
                favoritesHandler.toggleFavorite(item, String.valueOf(artist.getArtistID()),
                        artist.getName(), FavoritesManager.FavoriteType.ARTIST);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returns true for the favorite item; other items return the result from super.
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Cancels the status task looked up by artist id and the ARTIST type's name, the one
        // started in onPrepareOptionsMenu.
        favoritesHandler.cancelFavoriteTask(String.valueOf(artist.getArtistID()),
                FavoritesManager.FavoriteType.ARTIST.toString());
    }

    @Override
    protected String getMoreDataAction() {
        // Action string returned for a successful page load.
        return "com.solrovia.playfi.qobuz.artist_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Action string returned for a failed page load.
        return "com.solrovia.playfi.qobuz.artist_albums_failed";
    }

    @Override
    protected String getLogTag() {
        return "ArtistContentsFragment";
    }

    @Override
    public void onDestroyView() {
        // The base class is torn down first, then the receiver registered in createContentView is
        // removed.
        super.onDestroyView();

        // Unregister the update receiver.
        getBroadcastManager().unregisterReceiver(updateReceiver);
    }
}
