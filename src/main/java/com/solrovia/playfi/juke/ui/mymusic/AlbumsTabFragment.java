/*
 * Shows the user's favorite albums as a paged list and keeps it current. createContentView
 * registers a receiver for favorite-update broadcasts that clears albumData and reloads, but only
 * while this tab is the active fragment. onCancel does the same and also dismisses dialogs, and
 * onDestroyView unregisters the receiver. fetchAlbums uses whether albumData is null to choose the
 * first page or the next page, so clearing it restarts paging from the top.
 */
package com.solrovia.playfi.juke.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solrovia.playfi.juke.task.PlayTracksTask;
import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.widget.ListItemData;

public class AlbumsTabFragment extends AlbumListFragment implements CancelCallback {

    /**
     * Created in createContentView and unregistered in onDestroyView, so it lives exactly as long
     * as the view.
     */
    private BroadcastReceiver updateReceiver;

    @Override protected View createContentView(Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.update_favorite_albums");
        filter.addAction("com.solrovia.playfi.update_favorite_tracks");
        filter.addAction("com.solrovia.playfi.update_favorite_playlist");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.update_favorite_albums") || action.equals("com.solrovia.playfi.update_favorite_tracks")
                        || action.equals("com.solrovia.playfi.update_favorite_playlist")) {

                    // Broadcasts that arrive while another fragment is active are ignored, so the
                    // list is not refetched in the background.
                    if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicAlbumsFragment")) {
                        // Nulling albumData before reloadListView makes fetchAlbums request the
                        // first favorites page again instead of the next one.
                        albumData = null;
                        reloadListView();
                    }
                }

            }
        };

        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return view;
    }

    @Override protected AlbumDataSet fetchAlbums() throws JukeException {
        // With no data yet, the URL comes from the cached root's "user:favorite-albums" link.
        // After that it is the "next" link of the last loaded set.
        String url = albumData == null ? JukeLinks.findHref(imageResolver.getRootJukeCached().getLinks(), null, "user:favorite-albums") : JukeLinks.findHref(albumData.getLinks(), null, "next");
        return imageResolver.getAlbums(url);
    }

    @Override protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.mymusic.albums_success";
    }

    @Override protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.mymusic.albums_fail";
    }

    @Override protected String getLogTag() {
        return "JukeMyMusicAlbumTabFragment";
    }

    @Override protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        // Row 0 is the shuffle entry when hasShuffleItem is set. A non-null shuffleTask means a
        // shuffle is already running, so repeated taps do not start a second one.
        // super.onItemSelected still runs for every row, the shuffle row included.
        if (hasShuffleItem && position == 0) {
            if (shuffleTask == null) {
                shuffleTask = new PlayTracksTask(albumData.getAlbums(), getBroadcastManager(), this, true);
                shuffleTask.execute();
            }
        }
        super.onItemSelected(parent, view, position, id, itemData);
    }

    @Override protected boolean shouldShowShuffle() {
        return true;
    }

    @Override
    public void onCancel() {

        // Resets only when this tab is active and something has been loaded, so cancelling on an
        // empty tab does nothing.
        if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicAlbumsFragment") && albumData != null) {
            albumData = null;
            reloadListView();
            dismissDialogs();
        }
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

}
