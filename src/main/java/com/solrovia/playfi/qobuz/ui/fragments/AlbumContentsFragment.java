/*
 * Shows the tracks of one Qobuz album. onCreate reads the album id, title, art URL and artist from
 * a serialized Track or Album argument. getTaskConfig passes the id to the parent's loader, which
 * pages tracks through fetchTracks, and the header and title come from the same fields. The
 * options menu appears only after the first page has loaded; its favorite state is looked up when
 * the menu is prepared and that lookup is cancelled when it closes. Between createContentView and
 * onDestroyView, a local receiver closes a screen opened from favorites when the favorite albums
 * change.
 */
package com.solrovia.playfi.qobuz.ui.fragments;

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
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.qobuz.ui.widgets.LoaderParams;
import com.solrovia.playfi.sdk.qobuz.Album;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.Image;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

/**
 * Fragment that corresponds to the "Album Tracks" screen. The user browsing a particular Qobuz
 * album is one possible route to this screen.
 */
public class AlbumContentsFragment extends AbsTracksFragment {

    /**
     * Extras for this screen
     */
    private String albumId;
    /**
     * Stays null when neither a track nor an album argument is given, so getTitle then returns
     * null.
     */
    private String albumTitle;
    /**
     * Comes from the arguments and defaults to false; only a true value lets the favorite-albums
     * broadcast close this screen.
     */
    private boolean isFavoriteAlbum;
    private String albumArtUrl;
    private Artist artist;

    private BroadcastReceiver favoriteAlbumsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            // Qobuz track
            Track track = (Track) args.getSerializable("com.solrovia.playfi.qobuz.extra.track");
            // The track is read first and the album second, so when both extras are present the
            // album's values overwrite the track's.
            if (track != null) {
                albumId = track.getAlbumId();
                albumArtUrl = track.getAlbumArtURI(Image.ImageSize.MEDIUM);
                artist = track.getArtist();
                albumTitle = track.getAlbumName();
            }

            // Qobuz album
            Album album = (Album) args.getSerializable("com.solrovia.playfi.qobuz.extra.album");
            if (album != null) {
                albumId = album.getAlbumId();
                albumArtUrl = album.getAlbumArtURI(Image.ImageSize.MEDIUM);
                artist = album.getArtist();
                albumTitle = album.getAlbumName();
            }

            // A missing key reads as false.
            isFavoriteAlbum = args.getBoolean("com.solrovia.playfi.qobuz.extra.is_favorite_album");
        }
    }

    @Override
    protected View createContentView(final Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        // Register for favorite albums update
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.qobuz.update_favorite_albums");

        favoriteAlbumsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The same intent object is reused: its action is rewritten and it is sent again,
                // so any extras it carried travel with the pop request.
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.update_favorite_albums") && isFavoriteAlbum) {

                    // Pop this fragment
                    intent.setAction("com.solrovia.playfi.qobuz.pop_album_contents");
                    getBroadcastManager().sendBroadcast(intent);
                }
            }
        };
        // The receiver must stay registered only as long as the view exists; onDestroyView
        // unregisters it.
        getBroadcastManager().registerReceiver(favoriteAlbumsReceiver, intentFilter);

        return view;
    }

    /**
     * Hide the see album option in the popup menu for this screen since it is not necessary.
     */
    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData data, int position) {
        // findItem returns null when the menu has no such entry, so the check avoids a
        // NullPointerException on other menus.
        MenuItem item = menu.getMenu().findItem(R.id.seeAlbum);
        if (item != null) {
            item.setVisible(false);
        }

        super.onPopupMenuShown(menu, data, position);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return albumTitle;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.album_tracks_success";
    }

    /**
     * Returns the failure action for album-track loads, paired with the success action above.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.album_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "AlbumContentsFragment";
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return artist != null ? artist.getArtistName() : "";
    }

    @Override
    protected String getHeaderText2() {
        return "";
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return albumArtUrl;
    }


    @Override
    protected String getOffscreenLimit() {
        return albumArtUrl;
    }

    @Override
    protected TrackItemType getItemViewType() {
        return TrackItemType.TYPE_ALBUM;
    }

    @Override
    protected int getItemDisplayMode() {
        return R.menu.qobuz_track_menu;
    }

    @Override
    protected Object getTaskConfig() {
        // The parent's config is reused and only the album id is added, so the offset and limit
        // handling stays in the parent.
        LoaderParams config = (LoaderParams) super.getTaskConfig();
        config.setAlbumId(albumId);
        return config;
    }

    /**
     * Invalidates the options menu once the first page of tracks has been read.
     */
    @Override
    protected int readItemCount(Intent intent) {

        int itemCount = super.readItemCount(intent);

        // Offset 0 means the first page arrived, so the menu is rebuilt once tracks exists
        // and getOptionsMenuRes() stops returning -1.
        if (getActivity() != null && tracks.getOffset() == 0) {
            getActivity().supportInvalidateOptionsMenu();
        }

        return itemCount;
    }

    @Override
    public TrackDataSet fetchTracks(QobuzApi api, int offset, int limit, Object config) throws QobuzException {
        // The config's string form is passed to LoaderParams.fetchAlbum, and only the tracks of
        // the returned album are kept for this page.
        return LoaderParams.fetchAlbum(String.valueOf(config), offset, limit).getTracks();
    }

    @Override
    protected int getOptionsMenuRes() {
        // Returning -1 until tracks exists leaves the screen without an options menu while the
        // first page is still loading.
        return tracks != null ? R.menu.qobuz_album_options_menu : -1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem addToFavorites = menu.findItem(R.id.addToFavorites);
        MenuItem seeArtist = menu.findItem(R.id.seeArtist);

        if (addToFavorites != null) {
            // The item stays disabled and shows a loading label until loadFavoriteStatus reports
            // the album's favorite state and updates it.
            addToFavorites.setEnabled(false);
            addToFavorites.setTitle(getResources().getString(R.string.Tidal_Loading));
            favoritesManager.loadFavoriteStatus(albumId, addToFavorites, FavoritesManager.FavoriteType.ALBUM);

        }

        // "See Artist" only when the artist id is not 0
        if (seeArtist != null) {
            // A missing artist or an artist id of 0 keeps the item disabled.
            seeArtist.setEnabled(artist != null && artist.getArtistID() != 0);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu actions are ignored until track data exists, yet true is still returned, so the
        // selection is treated as handled either way.
        if (tracks != null) {
            handleMenuItem(item);
        }

        return true;
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        // The parent handles its own items first; the switch below adds the album-level actions.
        super.handleMenuItem(item);
        switch (item.getItemId()) {

            case R.id.addToPlaylist:
                albumActions.broadcastAddToPlaylist(albumId, albumTitle, getBroadcastManager());
                break;
            case R.id.addToFavorites:
                // The item's current title is passed on, and it reflects the status set by
                // loadFavoriteStatus, so the chosen action follows what the menu showed.
                albumActions.updateFavorite(albumId, albumTitle, String.valueOf(item.getTitle()));
                break;
            case R.id.addToPlayQueue:
                // LAST adds the album to the end of the queue; playNext below uses NEXT to put it
                // right after the current track.
                albumActions.addToQueue(albumId, albumTitle, QueuePosition.LAST);
                break;
            case R.id.playNext:
                albumActions.addToQueue(albumId, albumTitle, QueuePosition.NEXT);
                break;
            case R.id.seeArtist:
                albumActions.broadcastArtistContents(artist, getBroadcastManager());
                break;
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Cancels the lookup started in onPrepareOptionsMenu, so a late result does not touch a
        // menu that has closed.
        favoritesManager.cancelFavoriteTask(albumId, FavoritesManager.FavoriteType.ALBUM.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getBroadcastManager().unregisterReceiver(favoriteAlbumsReceiver);
    }
}
