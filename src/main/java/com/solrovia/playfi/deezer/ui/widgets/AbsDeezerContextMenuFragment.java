/*
 * Adds a popup context menu to Deezer list items whose payload is an Album, Artist, Radio or
 * Track. onAttach takes three favorite controllers from the DeezerMainController singleton, and
 * the click handler uses them, so onAttach must run before any menu click. Before the menu shows,
 * onPopupMenuShown relabels or hides entries. On a click, onPopupMenuItemClick picks a branch by
 * payload type and menu id: it either broadcasts a request for a confirmation dialog or calls a
 * controller directly. Four overridable flags, all false here, tell both methods whether the list
 * shows favorites, which turns "add" into "delete" and changes what a tap does.
 */
package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.favorites.AlbumFavoriteController;
import com.solrovia.playfi.deezer.ui.favorites.ArtistFavoriteController;
import com.solrovia.playfi.deezer.ui.favorites.FavoriteActions;
import com.solrovia.playfi.sdk.deezer.Album;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.Radio;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * The AbsDeezerContextMenuFragment extends the {@code BaseSelectableListFragment} to provide
 * support for a contextual menu.  This abstract class provides several conveniences for the
 * DeezerFragments who need a contextual menu.  At the very least, it provides a universal mehod for handling the clicks of the
 * menu.
 */
public abstract class AbsDeezerContextMenuFragment extends BaseSelectableListFragment {

    /**
     * Controllers are set in onAttach and stay null until then; the album controller also opens an
     * album's artist.
     */
    private AlbumFavoriteController albumActions;
    /**
     * Used for both artist and radio favorites; a boolean argument tells the two apart.
     */
    private ArtistFavoriteController artistActions;
    /**
     * Handles every Track action: adding to a playlist, toggling a favorite and opening the
     * track's album.
     */
    private FavoriteActions trackActions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each controller is requested with the attaching context, so a re-attach replaces all
        // three.
        DeezerMainController mainActions = DeezerMainController.getInstance();
        albumActions = mainActions.getAlbumFavoriteController(context);
        artistActions = mainActions.getArtistFavoriteController(context);
        trackActions = mainActions.getFavoriteActions(context);
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int position) {
        // findItem returns null when the inflated menu has no such id, which is why most branches
        // below check for null before using an item.
        MenuItem addToFavorites = popupMenu.getMenu().findItem(R.id.addToFavorite);
        MenuItem goToArtist = popupMenu.getMenu().findItem(R.id.goToArtist);

        // Rename or hide the options based on the item's state.
        if (listItem.getPayload() instanceof Album) {
            Album album = (Album) listItem.getPayload();
            // Hiding this entry for artist-less albums is what lets the goToArtist click branch
            // use the album artist without a null check.
            if (album.getAlbumsArtist() == null && goToArtist != null) {
                goToArtist.setVisible(false);
            }

            // The menu id stays addToFavorite and only its title changes; the click handler checks
            // isAlbumFavorite again to decide whether to add or delete.
            if (addToFavorites != null && isAlbumFavorite()) {
                addToFavorites.setTitle(getString(R.string.Delete_Album));
            }
        } else if (listItem.getPayload() instanceof Artist) {
            // Artist and radio favorites both get the Delete_Radio_Channel title.
            if (addToFavorites != null && isArtistFavorite()) {
                addToFavorites.setTitle(getString(R.string.Delete_Radio_Channel));
            }
        } else if (listItem.getPayload() instanceof Radio) {
            if (addToFavorites != null && isRadioFavorite()) {
                addToFavorites.setTitle(getString(R.string.Delete_Radio_Channel));
            }
        } else if (listItem.getPayload() instanceof Track) {
            // For tracks the artist link is hidden only when a subclass asks for it through
            // shouldHideArtistLink.
            if (shouldHideArtistLink()) {
                goToArtist.setVisible(false);
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData listItem, int position) {
        // Stays false for any payload type or menu id not matched below, so the caller knows the
        // click was not handled.
        boolean handled = false;
        if (listItem.getPayload() instanceof Album) {
            Album album = (Album) listItem.getPayload();
            switch (item.getItemId()) {
                case R.id.addToFavorite:
                    // Two choices here, delete favorite or add favorite.
                    if (isAlbumFavorite()) {
                        Intent removeFavorite = new Intent();
                        removeFavorite.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Album));
                        // The album title is formatted into the localized message, e.g. a pattern
                        // with one %s placeholder gets the album's title.
                        removeFavorite.putExtra("alert_dialog_message", String.format(getString(R.string.Album_Delete_Message), album.getAlbumTitle()));
                        removeFavorite.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                        removeFavorite.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                        removeFavorite.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ALBUM);
                        // The current menu title ("add" or "delete" wording) is passed on, the
                        // same as in the direct toggle call on the non-favorite path.
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.menu_item_title", item.getTitle().toString());
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.album_id", album.getAlbumId());
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.album_name", album.getAlbumTitle());

                        removeFavorite.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                        getBroadcastManager().sendBroadcast(removeFavorite);
                    } else {
                        // Outside a favorites list the album is toggled at once, with no
                        // confirmation.
                        albumActions.toggleAlbumFavorite(item.getTitle().toString(), album.getAlbumId(), album.getAlbumTitle());
                    }
                    handled = true;
                    break;
                case R.id.goToArtist:
                    // This is safe to use only because onPopupMenuShown hides goToArtist when the
                    // album has no artist.
                    Artist albumArtist = album.getAlbumsArtist();
                    albumActions.launchArtistTracks(albumArtist.getArtistId(), albumArtist.getArtistName(), albumArtist.getArtistNoOfAlbums(), albumArtist.getThumbnailUrl(),
                            getBroadcastManager());
                    handled = true;
                    break;
            }
        } else if (listItem.getPayload() instanceof Artist) {
            Artist artist = (Artist) listItem.getPayload();
            switch (item.getItemId()) {
                case R.id.addToFavorite:
                    // Two choices here, delete favorite or add favorite.

                    if (artist.isArtistRadioAvailable()) {
                        if (isArtistFavorite()) {
                            Intent removeFavorite = new Intent();
                            removeFavorite.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Artist));
                            removeFavorite.putExtra("alert_dialog_message", String.format(getString(R.string.Artist_Delete_Message), artist.getArtistName()));
                            removeFavorite.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                            removeFavorite.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                            removeFavorite.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST);
                            removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.menu_item_title", item.getTitle().toString());
                            removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artist.getArtistId());
                            removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artist.getArtistName());
                            // Artists and radios share the DELETE_ARTIST task and the artist id
                            // and name keys, so this flag tells the dialog which kind it is
                            // deleting.
                            removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.is_artist", true);

                            removeFavorite.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                            getBroadcastManager().sendBroadcast(removeFavorite);
                        } else {
                            // The last argument, true, marks the id as an artist; the Radio branch
                            // passes false.
                            artistActions.toggleArtistFavorite(item.getTitle().toString(), artist.getArtistId(), artist.getArtistName(), true);
                        }
                    } else {
                        Intent error = new Intent();
                        error.setAction("com.solrovia.playfi.deezer.now_playing_failure");

                        error.putExtra("error_code_enum",
                                new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_ARTIST_NO_RADIO));
                        getBroadcastManager().sendBroadcast(error);
                    }
                    handled = true;
                    break;
            }
        } else if (listItem.getPayload() instanceof Radio) {
            Radio radio = (Radio) listItem.getPayload();
            switch (item.getItemId()) {
                case R.id.addToFavorite:
                    // Two choices here, delete favorite or add favorite.
                    if (isRadioFavorite()) {
                        Intent removeFavorite = new Intent();
                        removeFavorite.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Radio_Channel));
                        removeFavorite.putExtra(
                                "alert_dialog_message",
                                String.format(getString(R.string.Delete_Radio_Channel_Message), radio.getRadioTitle()));
                        removeFavorite.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                        removeFavorite.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                        // Radio channels reuse the artist deletion task and the artist extras,
                        // with the radio's id and title; is_artist false below marks them as
                        // radios.
                        removeFavorite.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST);
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.menu_item_title", item.getTitle().toString());
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.artist_id", radio.getRadioId());
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.artist_name", radio.getRadioTitle());
                        removeFavorite.putExtra("com.solrovia.playfi.deezer.extra.is_artist", false);

                        removeFavorite.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                        getBroadcastManager().sendBroadcast(removeFavorite);
                    } else {
                        artistActions.toggleArtistFavorite(item.getTitle().toString(), radio.getRadioId(), radio.getRadioTitle(), false);
                    }
                    handled = true;
                    break;
            }
        } else if (listItem.getPayload() instanceof Track) {
            Track track = (Track) listItem.getPayload();
            switch (item.getItemId()) {
                // Track actions never go through a confirmation dialog, even when the list shows
                // favorites; the controller gets the menu title to tell add from delete.
                case R.id.addToPlaylist:
                    trackActions.broadcastAddToPlaylistDialog(track.getId(), track.getTitle(), getBroadcastManager());
                    handled = true;
                    break;
                case R.id.addToFavorite:
                    trackActions.toggleFavoriteTrack(track.getId(), track.getTitle(), item.getTitle().toString());
                    handled = true;
                    break;
                case R.id.goToAlbum:
                    // Assumes the track has both an album and an artist, since both are used
                    // without null checks to build the open-album broadcast.
                    Album album = track.getAlbum();
                    Artist artist = track.getArtist();
                    trackActions.broadcastOpenAlbum(album.getAlbumId(), album.getAlbumTitle(), album.getThumbnailUrl(), album.getCoverBig(), artist.getArtistName(),
                            getBroadcastManager());
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Subclasses that list favorite albums return true; AbsAlbumsFragment also sends this value as
     * is_favorited_album when an album is opened.
     */
    protected boolean isAlbumFavorite() {
        return false;
    }

    /**
     * Returning true turns the artist menu entry into a delete entry, and makes AbsArtistsFragment
     * start the artist's radio on tap instead of opening its tracks.
     */
    protected boolean isArtistFavorite() {
        return false;
    }

    /**
     * Returning true turns the radio menu entry into a delete entry and routes it through the
     * confirmation dialog.
     */
    protected boolean isRadioFavorite() {
        return false;
    }

    /**
     * Only checked for Track payloads, to hide the goToArtist entry.
     */
    protected boolean shouldHideArtistLink() {
        return false;
    }
}
