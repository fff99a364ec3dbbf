/*
 * Drives the popup context menu for list rows whose payload is an Album, Artist or Playlist; any
 * other payload is ignored. When the menu opens, onPopupMenuShown adjusts item titles, visibility
 * and enabled state and starts lookups of favorite or subscription status. onPopupMenuItemClick
 * sends the chosen item to one of three helpers, and onPopupMenuDismissed cancels lookups keyed by
 * the same ids. The helpers are assigned in onAttach, so every menu callback relies on onAttach
 * having run first. Subclasses can override the two favorite flags to skip the favorite lookup.
 */
package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.qobuz.tasks.FavoriteManager;
import com.solrovia.playfi.qobuz.tasks.FavoritesManager;
import com.solrovia.playfi.qobuz.tasks.FavoritesManager.FavoriteType;
import com.solrovia.playfi.qobuz.tasks.PlaylistManager;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.sdk.qobuz.Album;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * Base fragment for contents of a context menu for artists, albums, and playlists.
 */
public abstract class AlbumArtistPlaylistMenuFragment extends BaseSelectableListFragment {

    /**
     * Receives getPlaylistStore's result; used for the favorite status lookups, the artist
     * favorite toggle and the cancels on dismiss.
     */
    private FavoritesManager favoritesManager;
    /**
     * Receives getFavoritesStore's result; every album click is handled through it.
     */
    private FavoriteManager albumActions;
    /**
     * Receives getAlbumStore's result; it handles the playlist subscription check and every
     * playlist click.
     */
    private PlaylistManager playlistActions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        favoritesManager = QobuzManager.getInstance().getPlaylistStore(context);
        albumActions = QobuzManager.getInstance().getFavoritesStore(context);
        playlistActions = QobuzManager.getInstance().getAlbumStore(context);
    }



    /**
     * Defaults to false, so the album favorite item is looked up. An override that returns true
     * titles the item delete-from-favorites at once, with no lookup.
     */
    protected boolean isAlbumFavorite() {
        return false;
    }
    /**
     * Same rule as isAlbumFavorite, applied to artist rows.
     */
    protected boolean isArtistFavorite() {
        return false;
    }


    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData menuData, int listPosition) {
        // findItem returns null when the inflated menu lacks the id, so each item is null-checked
        // before use.
        MenuItem addToFavorites = popupMenu.getMenu().findItem(R.id.addToFavorites);
        MenuItem seeArtist = popupMenu.getMenu().findItem(R.id.seeArtist);

        if (menuData.getPayload() instanceof Album) {
            final Album album = (Album) menuData.getPayload();

            if (addToFavorites != null) {
                if (isAlbumFavorite()) {
                    addToFavorites.setTitle(getString(R.string.Qobuz_Delete_From_Favorites));
                } else {
                    // The item is disabled and given the loading title before the lookup starts,
                    // so it cannot be tapped while the placeholder shows. loadFavoriteStatus
                    // receives the MenuItem itself.
                    addToFavorites.setEnabled(false);
                    addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
                    favoritesManager.loadFavoriteStatus(album.getAlbumId(),
                            addToFavorites, FavoriteType.ALBUM);
                }
            }

            if (seeArtist != null) {
                // An album whose artist id is 0 gets See Artist disabled.
                seeArtist.setEnabled(album.getArtistId() != 0);
            }

        } else if (menuData.getPayload() instanceof Artist) {
            final Artist artist = (Artist) menuData.getPayload();

            if (addToFavorites != null) {
                if (isArtistFavorite()) {
                    addToFavorites.setTitle(getString(R.string.Qobuz_Delete_From_Favorites));
                } else {
                    addToFavorites.setEnabled(false);
                    addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
                    // The artist id is passed in its String.valueOf form, the same form the
                    // dismiss handler cancels with.
                    favoritesManager.loadFavoriteStatus(String.valueOf(artist.getArtistID()),
                            addToFavorites, FavoriteType.ARTIST);
                }
            }
        } else if (menuData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) menuData.getPayload();

            // Stays false when the playlist has no owner, so such a playlist is treated as not the
            // user's.
            boolean isMine = false;

            if (playlist.getOwner() != null) {
                // Owned means the owner id equals the current user id converted through
                // Integer.valueOf.
                if (playlist.getOwner().getId() == Integer.valueOf(QobuzApi.getInstance().getUserId()).intValue()) {
                    isMine = true;
                }
            }

            Menu menu = popupMenu.getMenu();
            MenuItem subscribe = menu.findItem(R.id.subscribe);
            MenuItem edit = menu.findItem(R.id.edit);
            MenuItem rename = menu.findItem(R.id.rename);
            MenuItem delete = menu.findItem(R.id.delete);
            MenuItem addToPlayQueue = menu.findItem(R.id.addToPlayQueue);
            MenuItem playNext = menu.findItem(R.id.playNext);

            if (subscribe != null) {
                // Subscribe is shown only for playlists the user does not own; edit, rename and
                // delete are shown only for owned ones.
                subscribe.setVisible(!isMine);
            }

            if (edit != null) {
                edit.setVisible(isMine);
            }
            if (rename != null) {
                rename.setVisible(isMine);
            }
            if (delete != null) {
                delete.setVisible(isMine);
            }

            if (addToPlayQueue != null) {
                // A playlist with zero tracks hides both queue items.
                addToPlayQueue.setVisible(playlist.getTracksCount() != 0);
            }

            if (playNext != null) {
                playNext.setVisible(playlist.getTracksCount() != 0);
            }

            // This must run after the visibility step, so the subscription lookup starts only for
            // a non-owned playlist whose menu contains Subscribe.
            if (subscribe != null && subscribe.isVisible()) {
                subscribe.setEnabled(false);
                subscribe.setTitle(getString(R.string.Tidal_Loading));
                playlistActions.checkSubscription(
                        String.valueOf(playlist.getPlaylistId()),
                        subscribe);
            }
        }
    }

    /**
     * Dispatches by payload type and item id. Returns true when a case handles the item, and false
     * when the payload type or item id has no case.
     */
    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData menuData, int listPosition) {
        if (menuData.getPayload() instanceof Album) {
            final Album album = (Album) menuData.getPayload();

            switch (menuItem.getItemId()) {
                case R.id.addToPlaylist:
                    albumActions.broadcastAddToPlaylist(album.getAlbumId(), album.getAlbumName(), getBroadcastManager());
                    return true;
                case R.id.addToFavorites:
                    // The item's title at tap time is passed, so the outcome follows the text the
                    // item shows, such as the delete-from-favorites string set in
                    // onPopupMenuShown.
                    albumActions.updateFavorite(album.getAlbumId(), album.getAlbumName(), String.valueOf(menuItem.getTitle()));
                    return true;
                case R.id.addToPlayQueue:
                    albumActions.addToQueue(album.getAlbumId(), album.getAlbumName(), QueuePosition.LAST);
                    return true;
                case R.id.playNext:
                    albumActions.addToQueue(album.getAlbumId(), album.getAlbumName(), QueuePosition.NEXT);
                    return true;
                case R.id.seeArtist:
                    albumActions.broadcastArtistContents(album.getArtist(), getBroadcastManager());
                    return true;
            }
        } else if (menuData.getPayload() instanceof Artist) {
            final Artist artist = (Artist) menuData.getPayload();

            switch (menuItem.getItemId()) {
                case R.id.addToFavorites:
                    // Artists go through favoritesManager and pass the MenuItem itself rather than
                    // its title text, unlike albums.
                    favoritesManager.toggleFavorite(menuItem, String.valueOf(artist.getArtistID()), artist.getArtistName(), FavoriteType.ARTIST);
                    return true;
            }
        } else if (menuData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) menuData.getPayload();
            // Converted once and shared by every playlist case below.
            String playlistIDString = String.valueOf(playlist.getPlaylistId());
            String name = playlist.getName();

            switch (menuItem.getItemId()) {
                case R.id.delete:
                    playlistActions.launchDeleteTask(playlistIDString, getBroadcastManager());
                    return true;
                case R.id.rename:
                    playlistActions.launchRenameTask(playlist, getBroadcastManager());
                    return true;
                case R.id.addToPlayQueue:
                    playlistActions.addPlaylistToQueue(playlistIDString, name, QueuePosition.LAST);
                    return true;
                case R.id.playNext:
                    playlistActions.addPlaylistToQueue(playlistIDString, name, QueuePosition.NEXT);
                    return true;
                case R.id.subscribe:
                    playlistActions.togglePlaylistSubscription(playlistIDString, name, String.valueOf(menuItem.getTitle()));
                    return true;
                case R.id.edit:
                    playlistActions.broadcastEditPlaylist(playlistIDString, name);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu popupMenu, ListItemData menuData, int listPosition) {
        // Cancels by the same id string used to start the lookup. For albums and artists this also
        // runs when a favorite flag skipped the lookup.
        if (menuData.getPayload() instanceof Album) {
            final Album album = (Album) menuData.getPayload();
            favoritesManager.cancelFavoriteTask(album.getAlbumId(), FavoriteType.ALBUM.toString());
        } else if (menuData.getPayload() instanceof Artist) {
            final Artist artist = (Artist) menuData.getPayload();
            favoritesManager.cancelFavoriteTask(String.valueOf(artist.getArtistID()), FavoriteType.ARTIST.toString());
        } else if (menuData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) menuData.getPayload();
            // Cancels the subscription lookup by the id string that was given to
            // checkSubscription.
            playlistActions.cancelSubscriptionLookup(String.valueOf(playlist.getPlaylistId()));
        }
    }
}
