/*
 * Album page of the artist screen: it loads the artist's albums a page at a time and keeps the
 * list in step with favorite changes. The arguments give the artist's link array and a flag that
 * chooses between the user's favorite albums and the catalog albums. fetchAlbums picks the
 * first-page link from those, then follows the "next" link of the loaded data. A local receiver
 * lives from createContentView to onDestroyView and, like onCancel, sets albumData to null to
 * force a reload from page one. When a load leaves no albums, the enclosing ArtistPagerFragment is
 * told.
 */
package com.solrovia.playfi.juke.ui.artist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;

/**
 * The fragment that shows the list of albums that belong to the artist.
 *
 */
public class ArtistAlbumsFragment extends AlbumListFragment implements CancelCallback {
    /**
     * Links of the artist, read from the arguments and searched by relation name for the first
     * page of albums.
     */
    private Link[] artistUrls;
    /**
     * True selects the user's favorite albums of this artist; false selects the catalog albums.
     */
    private boolean artistFavorite;
    /**
     * Registered in createContentView and unregistered in onDestroyView, so the same instance must
     * be kept here.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artistUrls = (Link[]) getArguments().getSerializable("com.solrovia.playfi.juke.extra.artist_url");
        artistFavorite = getArguments().getBoolean("com.solrovia.playfi.juke.extra.is_artist_favorite");
    }

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(themedContext, container, savedInstanceState);

        // All three favorite updates reach this page, but only the album update can lead to the
        // pop below.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.update_favorite_albums");
        intentFilter.addAction("com.solrovia.playfi.update_favorite_tracks");
        intentFilter.addAction("com.solrovia.playfi.update_favorite_playlist");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts are ignored unless the player manager reports this page as active, so
                // an inactive page keeps its list as it is.
                if (JukeManager.getInstance().getPlayerManager().isFragmentActive("ArtistAlbumsFragment")) {
                    if (action.equals("com.solrovia.playfi.update_favorite_albums")) {
                        // Removing the last album pops the page; otherwise the list is reloaded.
                        if (albumData != null && albumData.getAlbums() != null && albumData.getAlbums().length == 1) {
                            // The received intent object is reused: its action is overwritten and
                            // it is re-sent, extras included, through the local broadcast manager.
                            intent.setAction("com.solrovia.playfi.pop_artist_album");
                            getBroadcastManager().sendBroadcast(intent);
                        } else if (albumData != null) {
                            // Clearing albumData makes fetchAlbums start again from the first-page
                            // link instead of the "next" link.
                            albumData = null;
                            reloadListView();
                        }
                    } else if (albumData != null) {
                        // Track and playlist updates reload only when albums are already loaded;
                        // with albumData null nothing happens.
                        albumData = null;
                        reloadListView();
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(updateReceiver, intentFilter);

        return view;
    }

    /**
     * @return The DataSet Object for the albums of the artist.
     * @throws JukeException if there is an error trying to retrieve the album
     * data.
     */
    @Override
    protected AlbumDataSet fetchAlbums() throws JukeException {
        AlbumDataSet data;

        // Four cases: the favorite flag picks the service call and the first-page relation, and a
        // null albumData picks the first page over the "next" link; e.g. favorite with data loaded
        // reads "next" from albumData and calls getAlbums.
        if (artistFavorite) {
            if (albumData == null) {
                String url = JukeLinks.findHref(artistUrls, null, "user:favorite-albums-by-artist");
                data = JukeService.getInstance().getAlbums(url);
            } else {
                String url = JukeLinks.findHref(albumData.getLinks(), null, "next");
                data = JukeService.getInstance().getAlbums(url);
            }
        } else {
            if (albumData == null) {
                String url = JukeLinks.findHref(artistUrls, null, "catalog:artist-albums");
                data = JukeService.getInstance().getRelatedAlbums(url);
            } else {
                String url = JukeLinks.findHref(albumData.getLinks(), null, "next");
                data = JukeService.getInstance().getRelatedAlbums(url);
            }
        }

        return data;
    }

    /**
     * @return The Intent action for a successful album fetch.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.artist_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns a fixed action string, separate from the success action of getMoreDataAction.
        return "com.solrovia.playfi.juke.artist_albums_fail";
    }

    @Override
    protected boolean shouldShowShuffle() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView, which creates a new receiver each time
        // the view is built.
        getBroadcastManager().unregisterReceiver(updateReceiver);

        super.onDestroyView();
    }

    @Override
    protected String getLogTag() {
        return "JukeArtistAlbumsFragment";
    }

    @Override
    public void onCancel() {
        // Does nothing unless this page is active and albums are loaded; then it reloads from page
        // one and calls dismissDialogs.
        if (JukeManager.getInstance().getPlayerManager().isFragmentActive("ArtistAlbumsFragment") && albumData != null) {
            albumData = null;
            reloadListView();
            dismissDialogs();
        }
    }

    @Override
    protected void onDataReceived(Object data) {
        // The empty check runs before super.onDataReceived handles the data, and it reports only
        // to a parent that is an ArtistPagerFragment.
        if (hasNoAlbums()) {
            Fragment parent = getParentFragment();
            if (parent instanceof ArtistPagerFragment) {
                ((ArtistPagerFragment)parent).notifyAlbumsEmpty();
            }
        }
        super.onDataReceived(data);
    }

    private boolean hasNoAlbums() {
        // Returns false while a background task is still running; otherwise returns true for no
        // data set, a null album array or a zero-length one.
        return !hasBackgroundTask() && (albumData == null || albumData.getAlbums() == null || albumData.getAlbums().length == 0);
    }
}
