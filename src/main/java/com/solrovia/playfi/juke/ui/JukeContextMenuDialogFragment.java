/*
 * Shows a context menu dialog for a Juke track, album, playlist, now-playing track, or album or
 * playlist contents list, configured from the fragment arguments read in onCreate. createItems
 * builds the rows for the menu type. For tracks, albums and playlists that are not already
 * bookmarked, it also starts a FavoriteLoadTask: the row reads Loading until the task learns
 * whether the item is a favorite, then gets the right title. onListItemClicked maps the tapped
 * position back to an action, either a call on one of the shared managers fetched from JukeManager
 * in onAttach or a local broadcast, and then dismisses the dialog. saveResults and restoreResults
 * carry the finished lookup result across state saves, so a menu that gets the flag back builds
 * its titles directly.
 */
package com.solrovia.playfi.juke.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrovia.playfi.juke.b.BookmarkPlaylistUpdater;
import com.solrovia.playfi.juke.b.FavoriteManager;
import com.solrovia.playfi.juke.b.MyMusicFavoriteUpdater;
import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Playlist;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.DummyStaticListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class JukeContextMenuDialogFragment extends DummyStaticListFragment {

    /**
     * Order matters here: add-to-playlist broadcasts carry the ordinal of TRACK, ALBUM or PLAYLIST
     * as an int extra, so reordering the constants changes the values receivers get.
     */
    public enum ContextMenuType {TRACK, ALBUM, PLAYLIST, NOW_PLAYING, ALBUM_CONTENTS, PLAYLIST_CONTENTS}

    /**
     * Set once a favorite lookup has finished, whether it succeeded or failed, or when it is
     * restored from saved state. While it is false, createItems shows a disabled Loading row and
     * starts the lookup.
     */
    private boolean favoriteLoaded;

    // State
    private String menuTitle;
    private ContextMenuType menuType;
    /**
     * The Track, Album, Playlist or TrackDataSet the menu acts on. onListItemClicked picks its
     * actions from this runtime type, while createItems goes by menuType, so the two must agree:
     * NOW_PLAYING needs a Track, and both contents types need a TrackDataSet.
     */
    private Object itemInfo;
    /**
     * Used only by Go to Artist in the contents menus; when it is null that row does nothing.
     */
    private String catalogArtistUrl;
    /**
     * When set, this replaces the dataset's self link as the album id sent by the album-contents
     * Add to My Playlist action.
     */
    private String albumCatalogUrl;
    /**
     * When set, this replaces the dataset's user:public-playlist link for the playlist-contents
     * Add to My Playlist action.
     */
    private String publicPlaylistUrl;
    /**
     * BOOKMARKED skips the favorite lookup and shows Remove Bookmark straight away. CREATED_BY_ME
     * hides Add to My Playlist in both the playlist and playlist-contents menus.
     */
    private PlaylistType playlistType;

    // Pass through info to add to playlist dialog
    private boolean albumTrackFavorite;

    // managers
    private FavoriteManager trackManager;
    /**
     * These managers come from the JukeManager singleton and are built from the application
     * context, so other screens share them and this fragment does not own them.
     */
    private MyMusicFavoriteUpdater albumManager;
    private BookmarkPlaylistUpdater playlistManager;

    // Other
    private FavoriteLoadTask favoriteLoadTask;
    /**
     * True only after a successful lookup found the item among the user's favorites or bookmarks,
     * or after a restore. It stays false when the lookup fails.
     */
    private boolean favorite;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Context menu specialization to load the favorite status for a track, album or playlist. The status is saved to
     * the Fragment object and the given menu item is updated once the load completes.
     */
    private class FavoriteLoadTask extends DefaultPriorityAsyncTask<Void, Void, JukeErrorCode> {

        /**
         * The exact row object that createItems put in the list, so changing its title and flags
         * and then refreshing the adapter updates the visible row.
         */
        final ListItemData menuItem;
        /**
         * Holds the background result apart from the fragment's own favorite field until
         * applyFavoriteResult copies it over.
         */
        boolean favorite;

        /**
         * @param menuItem {@link ListItemData} for the menu favorites item that is modified to show fav status. Ex :
         *                 Setting the text to "Loading..." during favorite load and "Add to My Music" after load.
         */
        FavoriteLoadTask(ListItemData menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            // Stays SUCCESS unless the service throws. For menu types with no case below, favorite
            // stays false.
            JukeErrorCode errorCode = JukeErrorCode.SUCCESS;

            try {
                // Check favorite status based on context menu type.
                switch (menuType) {
                    case TRACK:
                        Track track = (Track) itemInfo;
                        // Compares two hrefs: the user's favorite-tracks collection, taken from
                        // the cached root links, and this track's own favorite-track link, which
                        // may come from its link templates.
                        favorite = JukeService.getInstance().containsFavoriteTrack(
                                JukeLinks.findHref(JukeService.getInstance().getRootJukeCached().getLinks(), null, "user:favorite-tracks"),
                                JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "user:favorite-track"));
                        break;
                    case ALBUM:
                        Album album = (Album) itemInfo;
                        favorite = JukeService.getInstance().containsFavoriteAlbum(JukeLinks.findHref(
                                JukeService.getInstance().getRootJukeCached().getLinks(), null, "user:favorite-albums"),
                                JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(),
                                        "user:favorite-album"));
                        break;
                    case PLAYLIST:
                        Playlist playlist = (Playlist) itemInfo;
                        // Playlists use the same pattern, checked against the user's
                        // favorite-playlists collection.
                        favorite = JukeService.getInstance().containsFavoritePlaylist(JukeLinks.findHref(
                                JukeService.getInstance().getRootJukeCached().getLinks(), null, "user:favorite-playlists"),
                                JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:favorite-playlist"));
                        break;

                }
            } catch (JukeException e) {
                // Only JukeException is caught. Its error enum goes to onPostExecute, which then
                // shows the generic Add or Bookmark title and a toast.
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(JukeErrorCode errorCode) {
            applyFavoriteResult(errorCode);
        }

        /**
         * Marks the lookup as finished and copies a positive result into the fragment. It titles
         * the row to match, so a favorite album reads Remove From My Music and a playlist that is
         * not bookmarked reads Bookmark Playlist, and it clears the Loading flags.
         */
        protected void applyFavoriteResult(JukeErrorCode errorCode) {
            // Store the favorite load finished status.
            favoriteLoaded = true;

            // Apply the results to the UI.
            if (errorCode == JukeErrorCode.SUCCESS) {
                // TRACK and ALBUM share the My Music texts, while PLAYLIST uses the bookmark
                // texts.
                switch (menuType) {
                    case TRACK:
                    case ALBUM:
                        if (favorite) {
                            // Only a positive result reaches the fragment field, which saveResults
                            // persists.
                            JukeContextMenuDialogFragment.this.favorite = true;
                            menuItem.setTitle((CharSequence) getString(R.string.Remove_From_My_Music));
                        } else {
                            menuItem.setTitle((CharSequence) getString(R.string.Add_To_My_Music));
                        }
                        break;
                    case PLAYLIST:
                        if (favorite) {
                            JukeContextMenuDialogFragment.this.favorite = true;
                            menuItem.setTitle((CharSequence) getString(R.string.Remove_Bookmark));
                        } else {
                            menuItem.setTitle((CharSequence) getString(R.string.Bookmark_Playlist));
                        }
                        break;
                }
            } else {
                // On error just set generic "Add To My Music", Add Bookmark.

                if (menuType == ContextMenuType.PLAYLIST) {
                    menuItem.setTitle((CharSequence) getString(R.string.Bookmark_Playlist));
                } else {
                    menuItem.setTitle((CharSequence) getString(R.string.Add_To_My_Music));
                }
                refreshAdapter(true);

                // Display toast if activity is a valid context.
                if (getActivity() != null) {
                    // The toast is shown only while the fragment is attached, because getActivity
                    // returns null after detach.
                    Toast.makeText(getActivity(), getString(R.string.Failed_To_Update_Fav_Info), Toast.LENGTH_SHORT).show();
                }
            }

            // Re-enable the item.
            menuItem.setEnabled(true);
            // Together with the setEnabled call, these undo the Loading flags createItems set
            // (disabled, clickable, and expanded for playlists), on success and on error alike.
            menuItem.setExpanded(false);
            menuItem.setClickable(false);
            // Redraws the list so the new title and flags appear.
            refreshAdapter(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        albumManager = JukeManager.getInstance().getAlbumManager(context);
        trackManager = JukeManager.getInstance().getPlaybackManager(context);
        playlistManager = JukeManager.getInstance().getPlaylistManager(context);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in args if present
        if (getArguments() != null) {
            // These argument keys must match the ones the caller puts in. If the type is missing,
            // menuType stays null, and the switch in createItems then throws NullPointerException.
            menuTitle = getArguments().getString("com.solrovia.playfi.juke.extra.context_menu_title", null);
            menuType = (ContextMenuType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.context_menu_type");
            itemInfo = getArguments().getSerializable("com.solrovia.playfi.juke.extra.item_info");
            catalogArtistUrl = getArguments().getString("com.solrovia.playfi.juke.extra.catalog_artist_url");
            albumCatalogUrl = getArguments().getString("com.solrovia.playfi.juke.extra.album_catalog_url");
            publicPlaylistUrl = getArguments().getString("com.solrovia.playfi.juke.extra.public_playlist_url");
            // Defaults to true when absent, which makes the album Add to My Playlist action send
            // the catalog:album link.
            albumTrackFavorite = getArguments().getBoolean("com.solrovia.playfi.juke.extra.album_track_favorite", true);
            playlistType = (PlaylistType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.playlist_type");
        }
    }

    @Override
    protected View createView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createView(context, container, savedInstanceState);

        // Restyle the dialog button and turn off allCaps
        Button cancelButton = (Button) view.findViewById(R.id.button1);
        // button1 comes from the base class layout, so it is null-checked before restyling.
        if (cancelButton != null) {
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.juke_material_colorAccent));
            // A null transformation method turns off the all-caps text transform.
            cancelButton.setTransformationMethod(null);
            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            cancelButton.setGravity(Gravity.END);
            // Padding is in raw pixels (30 on top, 50 on the right), so its visual size changes
            // with screen density.
            cancelButton.setPadding(0, 30, 50, 0);
        }

        return view;
    }

    @Override
    protected void saveResults(Bundle outState, String key) {
        super.saveResults(outState, key);

        // Only a finished lookup is saved. Otherwise no keys are written, and a restored menu
        // starts the lookup again.
        if (favoriteLoaded) {
            outState.putBoolean("com.solrovia.playfi.juke.favorite_load_task_finished", true);
            outState.putBoolean("com.solrovia.playfi.juke.favorite", favorite);
        }
    }

    @Override
    protected void restoreResults(Bundle inState, String key) {
        super.restoreResults(inState, key);

        // saveResults writes both keys together, so the finished key also means the favorite value
        // is present.
        if (inState.containsKey("com.solrovia.playfi.juke.favorite_load_task_finished")) {
            favoriteLoaded = inState.getBoolean("com.solrovia.playfi.juke.favorite_load_task_finished");
            favorite = inState.getBoolean("com.solrovia.playfi.juke.favorite");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An AppCompatDialog with the Juke dialog style, taken from getThemeResId.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() {
        return "JukeContextMenuDialogFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Juke_DialogStyle;
    }

    @Override
    protected CharSequence getDialogTitle() {
        // The title comes from the arguments and is null when none was given.
        return menuTitle;
    }

    /**
     * Positions must match the order in which createItems adds rows for the same type, because a
     * row is known here only by its position: change one method and you must change the other.
     * Every path ends in dismiss, including positions that match no action.
     */
    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long rowId, ListItemData itemData) {
        // Item selection is based on requested context menu type. Some context menu types do not display all items.
        // Ex: Album / Playlist does not contain "Go To Album", etc.

        if (itemInfo instanceof Track) {

            // Track context menu
            Track track = (Track) itemInfo;

            // Now playing hides "Add to My Music", so shift the positions after the first item.
            if (menuType == ContextMenuType.NOW_PLAYING && position > 0) {
                // Example: NOW_PLAYING shows Add to My Playlist, Go to Artist and Go to Album at
                // 0, 1 and 2. Tapping Go to Album at 2 becomes 3, the Track case for Go to Album,
                // while 0 stays 0.
                position++;
            }

            switch (position) {
                case 0: // Add to My Playlist
                    Intent addIntent = new Intent();
                    addIntent.setAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.name", track.getName());
                    // The track's self link is preferred as its id, with catalog:track as the
                    // fallback when self is absent.
                    String id = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "self");
                    if (id == null) {
                        id = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:track");
                    }
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.track_id", id);
                    // The receiver gets the menu type as an ordinal int, not the enum.
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", ContextMenuType.TRACK.ordinal());
                    localBroadcastManager.sendBroadcast(addIntent);
                    break;
                case 1: // Add to My Music
                    // Passes the row's current title, which the lookup set to the Add or Remove
                    // text, along with the favorite-track and play:track links.
                    trackManager.updateFavorite(JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "user:favorite-track"),
                            JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track"), track.getName(), itemData.getTitle().toString());
                    break;
                case 2: // Go to Artist
                    startArtistLoading(JukeLinks.findHref(track.getLinks(), null, "catalog:artist"));
                    break;
                case 3: // Go to Album
                    // Opens the album using the track's album and artist names plus its album,
                    // 256x256 image and favorite-album links.
                    trackManager.openAlbumFragment(track.getAlbumName(), track.getArtistName(),
                            JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:album"),
                            JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:https-image-256x256"),
                            JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "user:favorite-album"),
                            getBroadcastManager());
                    break;
                default:
                    break;
            }

        } else if (itemInfo instanceof Album) {

            // Album context menu
            Album album = (Album) itemInfo;

            // Album positions follow createItems ALBUM: 0 Add to My Playlist, 1 Add or Remove My
            // Music, 2 Go to Artist.
            switch (position) {
                case 0: // Add to My Playlist

                    // Use the catalog album link when albumTrackFavorite is set, otherwise the link for the
                    // album's favorite tracks.
                    Intent addIntent = new Intent();
                    addIntent.setAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.name", album.getName());
                    String key = albumTrackFavorite ? "catalog:album" : "user:favorite-tracks-by-album";
                    String id = JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), key);
                    // The chosen link goes under the album_catalog_url extra whichever key
                    // produced it.
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", id);
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", ContextMenuType.ALBUM.ordinal());
                    localBroadcastManager.sendBroadcast(addIntent);
                    break;
                case 1: // Add to My Music
                    albumManager.updateFavorite(JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "user:favorite-album"),
                            album.getName(), itemData.getTitle().toString());
                    break;
                case 2: // Go to Artist
                    startArtistLoading(JukeLinks.findHref(album.getLinks(), null, "catalog:artist"));
                    break;
                default:
                    break;
            }

        } else if (itemInfo instanceof Playlist) {

            // Playlist context menu
            Playlist playlist = (Playlist) itemInfo;

            // Playlist positions follow createItems PLAYLIST: 0 is the bookmark row, and 1 is Add
            // to My Playlist, which exists only when playlistType is not CREATED_BY_ME.
            switch (position) {

                case 0: // Add Bookmark / Remove Bookmark
                    // The row's title, Remove Bookmark or Bookmark Playlist, is passed along with
                    // the favorite-playlist link.
                    playlistManager.toggleBookmark(JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:favorite-playlist"),
                            itemData.getTitle().toString());
                    break;

                case 1: // Add to My Playlist

                    Intent addIntent = new Intent();
                    addIntent.setAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
                    // The dialog title is used as the name here, whereas the track and album
                    // actions use the item's own name.
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.name", menuTitle);

                    String id = JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:public-playlist");
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.public_playlist_url", id);
                    addIntent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", ContextMenuType.PLAYLIST.ordinal());
                    localBroadcastManager.sendBroadcast(addIntent);

                    break;
                default:
                    break;
            }
        } else if (itemInfo instanceof TrackDataSet) {

            // Dataset for album contents / playlist contents
            TrackDataSet dataSet = (TrackDataSet) itemInfo;

            // Contents positions: 0 Play, 1 Add to My Playlist (missing from PLAYLIST_CONTENTS for
            // CREATED_BY_ME), and 2 Go to Artist, which only ALBUM_CONTENTS builds.
            switch (position) {
                case 0: // Play whole album / playlist
                    Intent intent = new Intent();
                    // This broadcast carries no extras, so receivers decide what to play.
                    intent.setAction("com.solrovia.playfi.juke.start_track");
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case 1: // Add Whole Album to My Playlist / Add Whole Playlist to My Playlist
                    if (menuType == ContextMenuType.ALBUM_CONTENTS) {
                        Intent addIntentAlbum = new Intent();
                        addIntentAlbum.setAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
                        addIntentAlbum.putExtra("com.solrovia.playfi.juke.extra.name", menuTitle);
                        // An album URL passed in the arguments wins; otherwise the dataset's self
                        // link is used as the album id.
                        String idAlbum = albumCatalogUrl == null ? JukeLinks.findHref(dataSet.getLinks(), null, "self")
                                : albumCatalogUrl;
                        addIntentAlbum.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", idAlbum);
                        // Sent with the ALBUM ordinal, the same value as the single-album menu.
                        addIntentAlbum.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", ContextMenuType.ALBUM.ordinal());
                        localBroadcastManager.sendBroadcast(addIntentAlbum);
                    } else if (menuType == ContextMenuType.PLAYLIST_CONTENTS) {
                        Intent addIntentPlaylist = new Intent();
                        addIntentPlaylist.setAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
                        addIntentPlaylist.putExtra("com.solrovia.playfi.juke.extra.name", menuTitle);
                        // Same choice for playlists: the argument URL first, then the dataset's
                        // user:public-playlist link, sent with the PLAYLIST ordinal.
                        String idPlaylist = publicPlaylistUrl == null ? JukeLinks.findHref(dataSet.getLinks(), null, "user:public-playlist")
                                : publicPlaylistUrl;
                        addIntentPlaylist.putExtra("com.solrovia.playfi.juke.extra.public_playlist_url", idPlaylist);
                        addIntentPlaylist.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", ContextMenuType.PLAYLIST.ordinal());
                        localBroadcastManager.sendBroadcast(addIntentPlaylist);
                    }
                    break;
                case 2: // Go to Artist
                    if (catalogArtistUrl != null) {
                        startArtistLoading(catalogArtistUrl);
                    }
                    break;
                default:
                    break;
            }
        }

        // Dismisses after every click, even one that matched no action.
        dismiss();
    }

    /**
     * Builds a fresh row list for menuType on each call, and the row order sets the positions
     * onListItemClicked expects. For TRACK, ALBUM and a PLAYLIST that is not bookmarked, the
     * favorite row depends on favoriteLoaded: before the lookup it is a disabled Loading row and
     * the lookup is started; afterwards its title is chosen from favorite.
     */
    @Override
    protected List<ListItemData> createItems() {

        List<ListItemData> items = new ArrayList<>();

        // Build the menu items for the context menu type, tweaked by local state.
        switch (menuType) {
            case TRACK:
                // Add Track to Playlist - Track
                ListItemData addToPlaylistItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                addToPlaylistItem.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                items.add(addToPlaylistItem);

                // Add To My Music - Track
                ListItemData addToMusicItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                if (!favoriteLoaded) {
                    // Display loading header and disable item.
                    addToMusicItem.setTitle((CharSequence) getString(R.string.Loading));
                    // Stays disabled until applyFavoriteResult re-enables it.
                    addToMusicItem.setEnabled(false);
                    addToMusicItem.setClickable(true);
                    items.add(addToMusicItem);

                    // Start loading favorite state
                    if (favoriteLoadTask == null) {
                        // The null check limits the fragment to one lookup even if the list is
                        // rebuilt before the lookup finishes.
                        favoriteLoadTask = new FavoriteLoadTask(addToMusicItem);
                        favoriteLoadTask.execute();
                    }
                } else {
                    // Update menu title and add item.
                    if (favorite) {
                        addToMusicItem.setTitle((CharSequence) getString(R.string.Remove_From_My_Music));
                    } else {
                        addToMusicItem.setTitle((CharSequence) getString(R.string.Add_To_My_Music));
                    }
                    items.add(addToMusicItem);
                }

                // Go To Artist - Track
                ListItemData goToArtist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                goToArtist.setTitle((CharSequence) getString(R.string.Juke_Go_To_Artist));
                items.add(goToArtist);

                // Go To Album - Track
                ListItemData goToAlbum = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                goToAlbum.setTitle((CharSequence) getString(R.string.Juke_Go_To_Album));
                items.add(goToAlbum);
                break;
            case ALBUM:
                // Add Album to My Playlist - Album
                ListItemData addAlbumToPlaylistItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                addAlbumToPlaylistItem.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                items.add(addAlbumToPlaylistItem);

                // Add To My Music - Album
                ListItemData addAlbumToMusicItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                if (!favoriteLoaded) {
                    // Display loading header and disable item.
                    addAlbumToMusicItem.setTitle((CharSequence) getString(R.string.Loading));
                    addAlbumToMusicItem.setEnabled(false);
                    addAlbumToMusicItem.setClickable(true);
                    items.add(addAlbumToMusicItem);

                    // Start loading favorite state
                    if (favoriteLoadTask == null) {
                        favoriteLoadTask = new FavoriteLoadTask(addAlbumToMusicItem);
                        favoriteLoadTask.execute();
                    }
                } else {
                    // Update menu title and add item.
                    if (favorite) {
                        addAlbumToMusicItem.setTitle((CharSequence) getString(R.string.Remove_From_My_Music));
                    } else {
                        addAlbumToMusicItem.setTitle((CharSequence) getString(R.string.Add_To_My_Music));
                    }
                    items.add(addAlbumToMusicItem);
                }

                // Go To Artist - Album
                ListItemData album_go_to_artist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                album_go_to_artist.setTitle((CharSequence) getString(R.string.Juke_Go_To_Artist));
                items.add(album_go_to_artist);
                break;
            case PLAYLIST:
                // Bookmark Playlist / Remove Bookmark
                ListItemData bookmarkItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                // Bookmarked playlists skip the lookup entirely, and their only bookmark option is
                // Remove Bookmark.
                if (playlistType == PlaylistType.BOOKMARKED) {
                    // Already bookmarked.
                    bookmarkItem.setTitle((CharSequence) getString(R.string.Remove_Bookmark));
                    items.add(bookmarkItem);
                } else {
                    // Not bookmarked.

                    // If there is no favorite state yet display "Loading..."
                    if (!favoriteLoaded) {
                        bookmarkItem.setTitle((CharSequence) getString(R.string.Loading));
                        bookmarkItem.setEnabled(false);
                        bookmarkItem.setClickable(true);
                        // Only the playlist row is also marked expanded while loading, and
                        // applyFavoriteResult clears this.
                        bookmarkItem.setExpanded(true);
                        items.add(bookmarkItem);

                        // Start loading favorite state
                        if (favoriteLoadTask == null) {
                            favoriteLoadTask = new FavoriteLoadTask(bookmarkItem);
                            favoriteLoadTask.execute();
                        }
                    } else {
                        if (favorite) {
                            bookmarkItem.setTitle((CharSequence) getString(R.string.Remove_Bookmark));
                        } else {
                            bookmarkItem.setTitle((CharSequence) getString(R.string.Bookmark_Playlist));
                        }
                        items.add(bookmarkItem);
                    }
                }

                // Offer Add To My Playlist unless the playlist was created by the user
                if (playlistType != PlaylistType.CREATED_BY_ME) {
                    // When present, this row sits at position 1.
                    ListItemData addToPlaylistItem1 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    addToPlaylistItem1.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                    items.add(addToPlaylistItem1);
                }

                break;
            // No favorite row and no lookup here; onListItemClicked shifts positions to make up
            // for the missing row.
            case NOW_PLAYING:
                // NOW_PLAYING has the add to my music option hidden.

                // Add To My Playlist
                ListItemData nowPlayingAddToPlaylist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                nowPlayingAddToPlaylist.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                items.add(nowPlayingAddToPlaylist);

                // Go To Artist - Now_Playing
                ListItemData now_playing_go_to_artist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                now_playing_go_to_artist.setTitle((CharSequence) getString(R.string.Juke_Go_To_Artist));
                items.add(now_playing_go_to_artist);

                // Go To Album - Now Playing
                ListItemData now_playing_go_to_album = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                now_playing_go_to_album.setTitle((CharSequence) getString(R.string.Juke_Go_To_Album));
                items.add(now_playing_go_to_album);

                break;
            case ALBUM_CONTENTS:
                // Play whole album - Album contents.
                ListItemData albumContents = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                // Position 0, which sends the start_track broadcast when tapped.
                albumContents.setTitle((CharSequence) getString(R.string.Play_Album));
                items.add(albumContents);

                // Add Whole Album To My Playlist
                ListItemData addPlaylistItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                addPlaylistItem.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                items.add(addPlaylistItem);

                // Go To Artist - Album Contents
                ListItemData artistItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                artistItem.setTitle((CharSequence) getString(R.string.Juke_Go_To_Artist));
                items.add(artistItem);

                break;
            case PLAYLIST_CONTENTS:
                // Play whole playlist
                ListItemData addWholePlaylistItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                addWholePlaylistItem.setTitle((CharSequence) getString(R.string.Play));
                items.add(addWholePlaylistItem);

                // A playlist the user created gets only the Play row, so its menu has a single
                // item.
                if (playlistType != PlaylistType.CREATED_BY_ME) {
                    // Add Whole Playlist To My Playlist
                    ListItemData addPlaylistItemPlaylist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    addPlaylistItemPlaylist.setTitle((CharSequence) getString(R.string.Add_To_My_Playlist));
                    items.add(addPlaylistItemPlaylist);
                }

                break;
        }

        return items;
    }

    /**
     * Send intent to load catalog artist.
     *
     * @param url Catalog artist URL.
     */
    private void startArtistLoading(String url) {
        // Sends through getBroadcastManager from the base class, not the localBroadcastManager
        // field used for the add-to-playlist intents.
        Intent intent = new Intent("com.solrovia.playfi.juke.artist_loading");
        intent.putExtra("com.solrovia.playfi.juke.extra.catalog_artist_url", url);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (favoriteLoadTask != null) {
            // Cancel the favorite load task if it was launched and is still running.
            if (favoriteLoadTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
                // cancel(true) also asks the task to interrupt its running background work; the
                // field is cleared afterwards either way.
                favoriteLoadTask.cancel(true);
            }
            favoriteLoadTask = null;
        }

        super.onDestroy();
    }
}
