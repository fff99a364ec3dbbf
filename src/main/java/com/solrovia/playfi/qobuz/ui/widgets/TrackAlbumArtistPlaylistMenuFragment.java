/*
 * Drives the popup context menu for rows whose payload is a Track, Album, Artist or Playlist; any
 * other payload is left untouched. onPopupMenuShown adjusts titles, visibility and enabled state
 * and starts favorite or subscription lookups. onPopupMenuItemClick sends each item to one of four
 * helpers, and onPopupMenuDismissed cancels lookups keyed by the same ids. The helpers are
 * assigned in onAttach, which must run before any menu callback. Only tracks have a flag that can
 * skip the favorite lookup; albums and artists are always looked up.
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
import com.solrovia.playfi.qobuz.tasks.QobuzActionLauncher;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.sdk.qobuz.Album;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * Base fragment for contents of a context menu for tracks, artists, albums, and playlists.
 */
public abstract class TrackAlbumArtistPlaylistMenuFragment extends BoundAsyncTaskFragment {

    /**
     * Receives getPlaylistStore's result; it handles every favorite status lookup, the artist
     * favorite toggle and each favorite cancel on dismiss.
     */
    protected FavoritesManager favoritesManager;
    /**
     * Receives getFavoritesStore's result; album clicks are handled through it.
     */
    protected FavoriteManager albumActions;
    /**
     * Receives getDatabaseHelper's result; track clicks are handled through it.
     */
    protected QobuzActionLauncher trackActions;
    /**
     * Receives getAlbumStore's result; it handles the playlist subscription check and playlist
     * clicks.
     */
    protected PlaylistManager playlistActions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        albumActions = QobuzManager.getInstance().getFavoritesStore(context);
        trackActions = QobuzManager.getInstance().getDatabaseHelper(context);
        playlistActions = QobuzManager.getInstance().getAlbumStore(context);
        favoritesManager = QobuzManager.getInstance().getPlaylistStore(context);
    }

    /**
     * Public and false by default, so track favorite status is looked up. A subclass returning
     * true titles the item delete-from-favorites with no lookup.
     */
    public boolean isTrackFavorite() {
        return false;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData menuData, int listPosition) {
        // Either item may be null when the menu lacks it, so each is checked before use.
        MenuItem seeArtist = popupMenu.getMenu().findItem(R.id.seeArtist);

        MenuItem addToFavorites = popupMenu.getMenu().findItem(R.id.addToFavorites);

        if (menuData.getPayload() instanceof Track) {
            final Track track = (Track) menuData.getPayload();

            if (addToFavorites != null) {
                if (isTrackFavorite()) {
                    addToFavorites.setTitle(getString(R.string.Qobuz_Delete_From_Favorites));
                } else {
                    // The item is disabled and set to the loading title before the lookup, so it
                    // cannot be tapped while the placeholder shows. The track id goes in its
                    // String.valueOf form with type TRACK.
                    addToFavorites.setEnabled(false);
                    addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
                    favoritesManager.loadFavoriteStatus(String.valueOf(track.getTrackId()),
                            addToFavorites, FavoriteType.TRACK);
                }
            }

            if (seeArtist != null) {
                // A track whose artist id is 0 gets See Artist disabled; the See Artist click
                // handler below uses this same id.
                seeArtist.setEnabled(track.getArtistID() != 0);
            }

        } else if (menuData.getPayload() instanceof Album) {
            final Album album = (Album) menuData.getPayload();

            if (addToFavorites != null) {
                // Albums always start a favorite lookup here, because this class has no flag to
                // skip it.
                addToFavorites.setEnabled(false);
                addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
                favoritesManager.loadFavoriteStatus(album.getAlbumId(),
                        addToFavorites, FavoriteType.ALBUM);
            }

            if (seeArtist != null) {
                seeArtist.setEnabled(album.getArtistId() != 0);
            }

        } else if (menuData.getPayload() instanceof Artist) {
            final Artist artist = (Artist) menuData.getPayload();

            // Artists also always start a lookup, keyed by the String.valueOf form of their id
            // that the dismiss handler cancels with.
            if (addToFavorites != null) {
                addToFavorites.setEnabled(false);
                addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
                favoritesManager.loadFavoriteStatus(String.valueOf(artist.getArtistID()),
                        addToFavorites, FavoriteType.ARTIST);
            }
        } else if (menuData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) menuData.getPayload();

            // Stays false when the playlist has no owner, so such a playlist shows Subscribe and
            // hides the owner-only items.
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
            // Subscribe is shown only for playlists the user does not own; edit, rename and delete
            // are shown only for owned ones.
            if (subscribe != null) {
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

            // This must follow the visibility step: the subscription lookup runs only when
            // Subscribe is present and visible, that is, for a non-owned playlist.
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
     * Returns true once a case handles the item. A payload of another type, or an item id with no
     * case, falls through to false.
     */
    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData menuData, int listPosition) {
        if (menuData.getPayload() instanceof Track) {
            final Track track = (Track) menuData.getPayload();
            // The id and title are computed once for the track cases that take strings; the queue
            // and navigation cases pass the Track itself.
            final String trackId = String.valueOf(track.getTrackId());
            final String trackName = track.getTitle();

            switch (menuItem.getItemId()) {
                case R.id.addToPlaylist:
                    trackActions.broadcastAddToPlaylist(trackId, trackName, getBroadcastManager());
                    return true;
                case R.id.addToFavorites:
                    // The item's title at tap time is passed, so the action follows the text the
                    // item shows, such as the delete-from-favorites string.
                    trackActions.updateFavorite(trackId, trackName, String.valueOf(menuItem.getTitle()));
                    return true;
                case R.id.addToPlayQueue:
                    trackActions.updateQueue(track, QueuePosition.LAST);
                    return true;
                case R.id.playNext:
                    trackActions.updateQueue(track, QueuePosition.NEXT);
                    return true;
                case R.id.seeAlbum:
                    // See Album has a case only for tracks; the Track itself is broadcast as the
                    // selection.
                    trackActions.broadcastTrackSelected(track, getBroadcastManager());
                    return true;
                case R.id.seeArtist:
                    // The track's own Artist object is changed in place, taking the track's artist
                    // id and name, before it is broadcast.
                    Artist artist = track.getArtist();
                    artist.setArtistID(track.getArtistID());
                    artist.setName(track.getArtistName());
                    trackActions.broadcastArtistSelected(artist, getBroadcastManager());
                    return true;
            }
        } else if (menuData.getPayload() instanceof Album) {
            final Album album = (Album) menuData.getPayload();
            // Cached album id, used by the favorite and add-to-queue cases.
            String albumIDString = album.getAlbumId();

            switch (menuItem.getItemId()) {
                case R.id.addToPlaylist:
                    albumActions.broadcastAddToPlaylist(album.getAlbumId(), album.getAlbumName(), getBroadcastManager());
                    return true;
                case R.id.addToFavorites:
                    albumActions.updateFavorite(albumIDString, album.getAlbumName(),
                            String.valueOf(menuItem.getTitle()));
                    return true;
                case R.id.addToPlayQueue:
                    albumActions.addToQueue(albumIDString, album.getAlbumName(), QueuePosition.LAST);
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
                    // Artists pass the MenuItem itself to toggleFavorite rather than its title.
                    favoritesManager.toggleFavorite(menuItem, String.valueOf(artist.getArtistID()),
                            artist.getName(), FavoriteType.ARTIST);
                    return true;
            }
        } else if (menuData.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) menuData.getPayload();
            // Converted once for all playlist cases below.
            String playlistIDString = String.valueOf(playlist.getPlaylistId());
            String name = playlist.getName();

            switch (menuItem.getItemId()) {
                case R.id.delete:
                    playlistActions.launchDeleteTask(playlistIDString,
                            getBroadcastManager());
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
                    playlistActions.togglePlaylistSubscription(playlistIDString, name,
                            String.valueOf(menuItem.getTitle()));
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
        // Cancels by the same String id and type used to start the lookup in onPopupMenuShown. For
        // tracks this also runs when isTrackFavorite skipped the lookup.
        if (menuData.getPayload() instanceof Track) {
            favoritesManager.cancelFavoriteTask(String.valueOf(((Track) menuData.getPayload()).getTrackId()), FavoriteType.TRACK.toString());
        } else if (menuData.getPayload() instanceof Album) {
            favoritesManager.cancelFavoriteTask(((Album) menuData.getPayload()).getAlbumId(), FavoriteType.ALBUM.toString());
        } else if (menuData.getPayload() instanceof Artist) {
            favoritesManager.cancelFavoriteTask(String.valueOf(((Artist) menuData.getPayload()).getArtistID()), FavoriteType.ARTIST.toString());
        } else if (menuData.getPayload() instanceof Playlist) {
            // Playlists cancel the subscription lookup by the same id string that was passed to
            // checkSubscription.
            playlistActions.cancelSubscriptionLookup(
                    String.valueOf(((Playlist) menuData.getPayload()).getPlaylistId()));
        }
    }

}
