package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.tidal.ui.FragmentStack;
import com.solrovia.playfi.tidal.ui.QueueMode;
import com.solrovia.playfi.tidal.ui.TidalActivity;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.actions.MenuFavoriteManager;
import com.solrovia.playfi.tidal.ui.actions.PlaylistActions;
import com.solrovia.playfi.tidal.ui.actions.TidalArtistFavoriteHelper;
import com.solrovia.playfi.tidal.ui.actions.TidalTrackActions;
import com.solrovia.playfi.tidal.ui.actions.TrackActions;
import com.solrovia.playfi.tidal.ui.listeners.ItemListener;
import com.solrovia.playfi.tidal.ui.listeners.SelectionListener;
import com.solrovia.playfi.tidal.ui.mymusic.MyMusicFragment;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * Abstract base class for a list that contains a menu on the context item and user favorite status.
 *
 */
public abstract class TidalMediaMenuFragment extends BoundAsyncTaskFragment {

    /**
     * Element containing information related to a specific artist in tile/list views.
     *
     */
    public class ArtistItem extends TidalItemBase {
        /**
         * Constructs an ArtistItem with the given arguments
         *
         * @param title The artist name.
         * @param id Unique identifier for the artist.
         * @param coverArtUrl Url for the cover art.
         */
        public ArtistItem(String title, String id, String coverArtUrl) {
            // ArtistItem is an inner class of this fragment, distinct from the one in
            // TidalItemMenuFragment. Each instance holds its enclosing fragment.
            super(title, id, coverArtUrl);
        }
    }

    /**
     * Element containing information related to a specific album in tile/list views.
     * 
     */
    class AlbumItem extends TidalItemBase {
        /**
         * AlbumItem is package-private and inner, so only code in this package can build it.
         */
        final String artistName;
        final String artistId;

        /**
         * Constructs an AlbumItem with the given arguments
         *
         * @param id Unique identifier for the album.
         * @param title The album name.
         * @param artistId Unique identifier for the artist.
         * @param artistName The artist name.
         * @param coverArtUrl Url for the cover art.
         */
        AlbumItem(String id, String title, String artistId, String artistName, String coverArtUrl) {
            super(title, id, coverArtUrl);
            this.artistId = artistId;
            this.artistName = artistName;
        }

        /**
         * Returns the artist ID for this album item.
         *
         * @return The artist ID for this album item.
         */
        public String getArtistId() {
            return artistId;
        }

        /**
         * Returns the name of the artist.
         *
         * @return The name of the artist.
         */
        public String getArtistName() {
            return artistName;
        }
    }

    /**
     * Element containing information related to a specific playlist in tile/list views.
     *
     */
    public static class PlaylistItem extends TidalItemBase {
        /**
         * This class is static, so instances hold no fragment reference. Lookups and actions use
         * playlistId rather than the base id.
         */
        private final String playlistId;
        private final String playlistName;

        /**
         * Creates a PlaylistItem with the given arguments.
         *
         * @param title The name of the playlist.
         * @param id Unique identifier for the playlist.
         * @param coverArtUrl Url for the cover art.
         * @param playlistId The ID associated with the item to get the favorite status of.
         * @param playlistName The playlist name.
         */
        public PlaylistItem(String title, String id, String coverArtUrl, String playlistId, String playlistName) {
            super(title, id, coverArtUrl);
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * Returns the associated item ID.
         *
         * @return The associated item ID.
         */
        public String getPlaylistId() {
            return playlistId;
        }

        /**
         * Returns the name of this playlist.
         *
         * @return The name of this playlist.
         */
        public String getPlaylistName() {
            return playlistName;
        }
    }

    /**
     * Element containing Tidal metadata for a track.
     */
    public class TrackItem extends TidalItemBase {
        private final String artistName;
        private final String artistId;
        private final boolean explicit;
        private final String albumId;
        private final String albumTitle;
        /**
         * position is 0 until setPosition is called, and nothing in this class calls it.
         */
        private int position;

        public TrackItem(String title, String id, String artistId, String artistName, boolean explicit,
                         String albumId, String albumTitle, String imageUrl) {
            super(title, id, imageUrl);

            this.artistId = artistId;
            this.artistName = artistName;
            this.explicit = explicit;
            this.albumId = albumId;
            this.albumTitle = albumTitle;
        }

        /**
         * Returns the album ID associated with this track.
         *
         * @return The album ID associated with this track.
         */
        public String getAlbumId() {
            return albumId;
        }

        /**
         * Defines the ordered position of the track in the items list.
         *
         * @param position The position of the track in the items list.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Returns the artist ID associated with this track.
         *
         * @return The artist ID associated with this track.
         */
        public String getArtistId() {
            return artistId;
        }

        /**
         * Returns the Tidal album title.
         *
         * @return The Tidal album title.
         */
        public String getAlbumTitle() {
            return albumTitle;
        }

        /**
         * Returns the Tidal artist name.
         *
         * @return The Tidal artist name.
         */
        public String getArtistName() {
            return artistName;
        }

        /**
         * Returns {@code true} if the track metadata is explicit. {@code false} otherwise.
         *
         * @return {@code true} if the track metadata is explicit. {@code false} otherwise.
         */
        public boolean isExplicit() {
            return explicit;
        }

        /**
         * Returns the actual position of the track in the items list.
         *
         * @return The actual position of the track in the items list.
         */
        public int getPosition() {
            return position;
        }
    }

    /**
     * Abstract implementation of a simple Tidal item with a title, id, and image url.
     *
     */
    public static abstract class TidalItemBase {
        final String title;
        final String id;
        final String imageUrl;

        /**
         * Creates a TidalItemBase with the given arguments
         *
         * @param title The title of the item.
         * @param id The ID of the item.
         * @param imageUrl The image url of the item's tile art.
         */
        public TidalItemBase(String title, String id, String imageUrl) {
            this.title = title;
            this.id = id;
            this.imageUrl = imageUrl;
        }

        /**
         * Returns the id of the respective artist, album, or track item.
         *
         * @return The id of the respective artist, album, or track item.
         */
        public String getId() {
            return id;
        }

        /**
         * Returns the title of the respective artist, album, or track item.
         *
         * @return The title of the respective artist, album, or track item.
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * Returns the url of the media for the respective artist, album, or track item.
         *
         * @return The url of the media for the respective artist, album, or track item.
         */
        public String getImageUrl() {
            return imageUrl;
        }
    }

    protected MenuFavoriteManager mediaActions;
    private TrackActions trackActions;
    private TidalTrackActions albumActions;
    private TidalArtistFavoriteHelper artistActions;
    private PlaylistActions playlistActions;
    private FragmentStack navigator;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        TidalManager tidalManager = TidalManager.getInstance();

        trackActions = tidalManager.getTrackCache(context);
        albumActions = tidalManager.getAlbumCache(context);
        artistActions = tidalManager.getArtistCache(context);
        playlistActions = tidalManager.getPlaylistCache(context);
        // The hosting activity must be a TidalActivity, or this cast throws ClassCastException.
        navigator = ((TidalActivity) getActivity()).getFragmentStack();
        
        // mediaActions is protected and left for subclasses, since nothing in this class reads it.
        mediaActions = tidalManager.getSearchCache(context);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation updates the item with the appropriate favorite status.
     */
    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData item, int position) {
        // Menus without an addToFavorites entry get null here and skip every lookup below.
        MenuItem mi = popup.getMenu().findItem(R.id.addToFavorites);

        // The payload types are unrelated classes, so at most one branch runs.
        if(item.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) item.getPayload();
            if(mi != null) {
                // The entry is disabled before the track lookup starts, and nothing in this method
                // re-enables it.
                mi.setEnabled(false);
                trackActions.lookupFavoriteTrack(trackItem.getId(), mi);
            }
        }
        else if (item.getPayload() instanceof AlbumItem) {
            AlbumItem albumItem = (AlbumItem) item.getPayload();
            if (mi != null) {
                mi.setEnabled(false);
                albumActions.addFavorite(albumItem.getId(), mi);
            }
        }
        else if(item.getPayload() instanceof ArtistItem) {
            ArtistItem artistItem = (ArtistItem) item.getPayload();
            if(mi != null) {
                mi.setEnabled(false);
                // With a null artist id no lookup starts, and the entry stays disabled.
                if(artistItem.getId() != null) {
                    artistActions.addFavorite(artistItem.getId(), mi);
                }
            }
        }
        else if (item.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistItem = (PlaylistItem) item.getPayload();
            if (mi != null) {
                mi.setEnabled(false);
                playlistActions.lookupFavorite(playlistItem.getPlaylistId(), mi);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * This implementation performs some action against the selected item.
     */
    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem mi, ListItemData item, int position) {
        boolean isHandled = true;
        // favoriteMi is always the addToFavorites entry, whichever item was clicked, so the toggle
        // calls can update it. It is null if the menu has none.
        MenuItem favoriteMi = popup.getMenu().findItem(R.id.addToFavorites);

        if(item.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem)item.getPayload();
            String trackId = trackItem.getId();
            
            switch (mi.getItemId()) {
                case R.id.addToPlaylist:
                    trackActions.sendAddTrackToPlaylistDialog(trackId, trackItem.getTitle(), getBroadcastManager());
                    break;
                case R.id.removeFromQueue:
                    // The position passed here is the list position given to this method, not
                    // TrackItem.getPosition().
                    trackActions.queueAlbum(trackId, trackItem.getTitle(), position, getTrackMenuCallbacks(), getBroadcastManager());
                    break;
                case R.id.addToFavorites:
                    // Track and playlist toggles pass overridable callbacks, while album and
                    // artist toggles below always pass null.
                    trackActions.toggleFavoriteTrack(trackId, trackItem.getTitle(), favoriteMi, getTrackMenuCallbacks(),
                            isTidalFragmentShown());
                    break;
                case R.id.playTrackRadio:
                    trackActions.startPrimaryLoad(trackId, getBroadcastManager());
                    break;
                case R.id.moreFromThisArtist:
                    trackActions.showArtistContents(trackItem.getAlbumTitle(), trackItem.getImageUrl(),
                            trackItem.getArtistId(), getBroadcastManager());
                    break;
                case R.id.moreFromThisAlbum:
                    trackActions.showAlbumContents(trackItem.getAlbumId(), trackItem.getImageUrl(),
                            trackItem.getArtistName(), trackItem.getArtistId(), getBroadcastManager());
                    break;
                case R.id.addToQueueNext:
                    trackActions.queueTrack(trackId, trackItem.getTitle(), QueueMode.NEXT);
                    break;
                case R.id.addToQueueLast:
                    trackActions.queueTrack(trackId, trackItem.getTitle(), QueueMode.LAST);
                    break;
                case R.id.showTrackInfo:
                    trackActions.showTrackInfoDialog(trackId, trackItem.getTitle(), getBroadcastManager());
                    break;
                default:
                    isHandled = false;
            }
        }
        else if (item.getPayload() instanceof AlbumItem) {
            AlbumItem albumItem = (AlbumItem) item.getPayload();
            String albumId = albumItem.getId();

            switch (mi.getItemId()) {
                case R.id.addToPlaylist:
                    albumActions.sendAddToPlaylistBroadcast(albumId, albumItem.getTitle(), getBroadcastManager());
                    break;
                case R.id.addToFavorites:
                    // No callbacks are passed for albums in this class, whatever subclasses
                    // define.
                    albumActions.toggleFavorite(albumId, albumItem.getTitle(), favoriteMi, null, isTidalFragmentShown());
                    break;
                case R.id.moreFromThisArtist:
                    albumActions.sendArtistBroadcast(albumItem.getArtistId(), albumItem.getArtistName(),
                            albumItem.getImageUrl(), getBroadcastManager());
                    break;
                case R.id.addToQueueNext:
                    albumActions.addToQueue(albumId, albumItem.getTitle(), QueueMode.NEXT);
                    break;
                case R.id.addToQueueLast:
                    albumActions.addToQueue(albumId, albumItem.getTitle(), QueueMode.LAST);
                    break;
                default:
                    isHandled = false;
            }
        }
        else if(item.getPayload() instanceof ArtistItem) {
            ArtistItem artistItem = (ArtistItem) item.getPayload();
            String artistId = artistItem.getId();
            String artistName = artistItem.getTitle();

            switch (mi.getItemId()) {
                case R.id.addToFavorites:
                    artistActions.toggleFavorite(artistId, artistName, favoriteMi, null, isTidalFragmentShown());
                    break;
                default:
                    isHandled = false;
            }
        }
        else if (item.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistItem = (PlaylistItem) item.getPayload();
            // Every playlist action here is keyed by playlistId, not by the base id.
            String playlistId = playlistItem.getPlaylistId();

            switch (mi.getItemId()) {
                case R.id.addToPlaylist:
                    playlistActions.sendAddTrackToPlaylistDialog(playlistId, playlistItem.getTitle(), getBroadcastManager());
                    break;
                case R.id.deletePlaylist:
                    playlistActions.showDeletePlaylistDialog(getThemedContext(), playlistId, playlistItem.getTitle(), playlistItem.getPlaylistName());
                    break;
                case R.id.addToFavorites:
                    playlistActions.toggleFavorite(playlistId, playlistItem.getTitle(), favoriteMi, getPlaylistMenuCallbacks(),
                            isTidalFragmentShown());
                    break;
                case R.id.renamePlaylist:
                    playlistActions.showCreatePlaylistDialog(getThemedContext(), playlistId, playlistItem.getTitle(), playlistItem.getPlaylistName());
                    break;
                case R.id.addToQueueNext:
                    playlistActions.queuePlaylistTracks(playlistId, playlistItem.getTitle(), QueueMode.NEXT, getBroadcastManager());
                    break;
                case R.id.addToQueueLast:
                    playlistActions.queuePlaylistTracks(playlistId, playlistItem.getTitle(), QueueMode.LAST, getBroadcastManager());
                    break;
                default:
                    isHandled = false;
            }
        }
        else {
            // A payload of any other type is left unhandled, and the method returns false, as it
            // does for unlisted menu ids.
            isHandled = false;
        }

        return isHandled;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation cancels any tasks in progress as part of this popup.
     */
    @Override
    protected void onPopupMenuDismissed(PopupMenu popup, ListItemData item, int position) {
        // When the popup closes, each payload type cancels its own pending work by item id. Tracks
        // go through cancelTrackTasks.
        if (item.getPayload() instanceof AlbumItem) {
            AlbumItem albumItem = (AlbumItem) item.getPayload();
            albumActions.cancelLookup(albumItem.getId());
        }
        else if(item.getPayload() instanceof ArtistItem) {
            ArtistItem artistItem = (ArtistItem) item.getPayload();
            artistActions.cancelLookup(artistItem.getId());
        }
        else if (item.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) item.getPayload();
            trackActions.cancelTrackTasks(trackItem.getId());
        }
        else if (item.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistItem = (PlaylistItem) item.getPayload();
            playlistActions.cancelFavoriteLookup(playlistItem.getPlaylistId());
        }
    }

    /**
     * Returns an instance of {@link SelectionListener} for this fragment to act upon a item selected from the menu.
     *
     * This default implementation returns null.
     *
     * @return An instance of SelectionListener for this fragment.
     */
    SelectionListener getTrackMenuCallbacks() {
        // This method is package-private, so only subclasses in this package can override it. All
        // others always supply null.
        return null;
    }

    /**
     * Returns an instance of {@link ItemListener} for this fragment to act upon a item selected from the menu.
     *
     * This default implementation returns null.
     *
     * @return An instance of ItemListener for this fragment.
     */
    protected ItemListener getPlaylistMenuCallbacks() {
        // This returns null unless overridden, and the value is passed straight to the playlist
        // toggle.
        return null;
    }

    /**
     * Returns a boolean indicating whether a {@link MyMusicFragment} is the current fragment of the navigator.
     *
     * @return Boolean indicating whether a MyMusicFragment is currently in view.
     */
    private boolean isTidalFragmentShown() {
        // navigator is fetched again if onAttach has not set it, which requires the fragment to be
        // attached to a TidalActivity.
        if(navigator == null) {
            navigator = ((TidalActivity) getActivity()).getFragmentStack();
        }
        Fragment currentFragment = navigator.getTopFragment();
        // This is true only when the top fragment of the stack is a MyMusicFragment. An empty
        // stack gives false.
        return (currentFragment != null && currentFragment instanceof MyMusicFragment);
    }
}
