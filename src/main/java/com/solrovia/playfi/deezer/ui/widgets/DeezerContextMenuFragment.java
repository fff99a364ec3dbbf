/*
 * Adjusts the popup menu of list rows whose payload is a ContextItem and runs the chosen entry
 * through the FavoriteActions handler obtained on attach. Before the menu shows, onPopupMenuShown
 * retitles or hides entries according to four context hooks, false by default and overridden by
 * subclasses, and to whether the item has an album or artist id. onPopupMenuItemClick then sends
 * each entry id to the matching handler call. Rows with any other payload are left alone and
 * reported as unhandled.
 */
package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.favorites.FavoriteActions;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

public abstract class DeezerContextMenuFragment extends BoundAsyncTaskFragment
{

    /**
     * Set in onAttach; click handling relies on the fragment being attached.
     */
    private FavoriteActions actionHandler;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        actionHandler = DeezerMainController.getInstance().getFavoriteActions(context);
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int position)
    {
        MenuItem addToFavoriteItem = popupMenu.getMenu().findItem(R.id.addToFavorite);
        MenuItem addToPlaylistItem = popupMenu.getMenu().findItem(R.id.addToPlaylist);

        if (listItem.getPayload() instanceof ContextItem)
        {
            ContextItem contextItem = (ContextItem) listItem.getPayload();
            // In playlist or favorites lists the add-to-playlist entry turns into a delete. On
            // click it is routed to removeTrackFromPlaylist with the playlist entry id, not to the
            // dialog.
            if (isPlaylistContext() || isFavoritesContext())
            {
                addToPlaylistItem.setTitle(getString(R.string.Delete_From_Playlist));
            }

            // the favorites entry is hidden in playlist context
            if (isPlaylistContext())
            {
                addToFavoriteItem.setVisible(false);
            }
            else
            {
                addToFavoriteItem.setVisible(true);
            }

            MenuItem goToAlbumItem = popupMenu.getMenu().findItem(R.id.goToAlbum);
            MenuItem goToArtistItem = popupMenu.getMenu().findItem(R.id.goToArtist);
            // An id of 0 or below means no linked album, so the entry is hidden: albumId 0 hides
            // Go to album even outside an album context.
            if (isAlbumContext() || contextItem.getAlbumId() <= 0)
            {
                goToAlbumItem.setVisible(false);
            }
            else
            {
                goToAlbumItem.setVisible(true);
            }

            // The artist entry follows the same rule: it is hidden in artist context or when
            // artistId is 0 or below.
            if (isArtistContext() || contextItem.getArtistId() <= 0)
            {
                goToArtistItem.setVisible(false);
            }
            else
            {
                goToArtistItem.setVisible(true);
            }
        }
    }

    /**
     * Hooks that subclasses override to mark the list they show. They change both how the menu
     * looks and what addToPlaylist does on click, which keeps the two in step.
     */
    protected boolean isPlaylistContext()
    {
        return false;
    }

    protected boolean isFavoritesContext()
    {
        return false;
    }

    protected boolean isAlbumContext()
    {
        return false;
    }

    protected boolean isArtistContext()
    {
        return false;
    }

    /**
     * Gives false for rows without a ContextItem payload and for menu ids not listed, leaving
     * those to the caller. Every listed entry acts on the item id from the ContextItem.
     */
    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem item, ListItemData listItem, int position)
    {
        boolean handled = true;

        if (listItem.getPayload() instanceof ContextItem)
        {
            final ContextItem contextItem = (ContextItem) listItem.getPayload();
            final long id = contextItem.getItemId();
            switch (item.getItemId())
            {
                case R.id.addToPlaylist:
                    if (isPlaylistContext() || isFavoritesContext())
                    {
                        actionHandler.removeTrackFromPlaylist(id, contextItem.getPlaylistEntryId(), contextItem.getItemName(), contextItem.getAlbumBigImageUrl());
                    }
                    else
                    {
                        actionHandler.broadcastAddToPlaylistDialog(id, contextItem.getItemName(), getBroadcastManager());
                    }
                    break;
                case R.id.addToFavorite:
                    // Passes the entry's current title text along with the item id and name.
                    actionHandler.toggleFavoriteTrack(id, contextItem.getItemName(), item.getTitle().toString());
                    break;
                case R.id.goToAlbum:
                    actionHandler.broadcastOpenAlbum(contextItem.getAlbumId(), contextItem.getAlbumTitle(), contextItem.getAlbumImageUrl(), contextItem.getAlbumCoverUrl(), contextItem.getArtistName(), getBroadcastManager());
                    break;
                case R.id.goToArtist:
                    actionHandler.broadcastLaunchArtistTracks(contextItem.getArtistId(), contextItem.getArtistName(), contextItem.getArtistAlbumCount(), contextItem.getArtistImageUrl(), getBroadcastManager());
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Immutable holder of what the menu needs for one row. As an inner class it needs an enclosing
     * fragment instance to be created. onPopupMenuShown reads album and artist ids of 0 or below
     * as absent.
     */
    public class ContextItem
    {
        private final String itemName;
        private final long itemId;
        private final String artistName;
        private final String albumTitle;
        private final boolean favorited;
        private final long albumId;
        private final long artistId;
        /**
         * Id of the entry inside a playlist, separate from itemId; it is used only when removing
         * the track.
         */
        private final long playlistEntryId;
        private final int artistAlbumCount;
        private final String albumImageUrl;
        private final String artistImageUrl;
        private final String albumBigImageUrl;
        private final String albumCoverUrl;

        public ContextItem(String itemName, long itemId, String artistName, String albumTitle, boolean favorited, long albumId, long artistId, long playlistEntryId, int artistAlbumCount, String albumImageUrl, String artistImageUrl, String albumBigImageUrl, String albumCoverUrl)
        {
            this.itemName = itemName;
            this.itemId = itemId;
            this.artistName = artistName;
            this.albumTitle = albumTitle;
            this.favorited = favorited;
            this.albumId = albumId;
            this.artistId = artistId;
            this.playlistEntryId = playlistEntryId;
            this.artistAlbumCount = artistAlbumCount;
            this.albumImageUrl = albumImageUrl;
            this.artistImageUrl = artistImageUrl;
            this.albumBigImageUrl = albumBigImageUrl;
            this.albumCoverUrl = albumCoverUrl;
        }

        public String getItemName()
        {
            return itemName;
        }

        public long getItemId()
        {
            return itemId;
        }

        public long getAlbumId()
        {
            return albumId;
        }

        public String getArtistName()
        {
            return artistName;
        }

        public long getArtistId()
        {
            return artistId;
        }

        public String getAlbumTitle()
        {
            return albumTitle;
        }

        public String getAlbumImageUrl()
        {
            return albumImageUrl;
        }

        public boolean getFavorited()
        {
            return favorited;
        }

        public int getArtistAlbumCount()
        {
            return artistAlbumCount;
        }

        public String getArtistImageUrl()
        {
            return artistImageUrl;
        }

        public long getPlaylistEntryId()
        {
            return playlistEntryId;
        }

        public String getAlbumBigImageUrl()
        {
            return albumBigImageUrl;
        }

        public String getAlbumCoverUrl() { return albumCoverUrl; }
    }
}
