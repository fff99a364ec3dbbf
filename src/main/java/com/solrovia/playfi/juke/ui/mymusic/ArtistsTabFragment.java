/*
 * Shows the user's favorite artists as a paged list, refreshes it on favorite-update broadcasts,
 * and turns a tap on an artist into a broadcast that opens that artist. The receiver is registered
 * in createContentView and unregistered in onDestroyView. While this tab is the active fragment,
 * it clears artistData and reloads. onCancel clears and reloads the same way when data exists.
 * fetchArtists uses whether artistData is null to choose between the first favorites page and the
 * next page.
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
import com.solrovia.playfi.juke.ui.playlist.ArtistListFragment;
import com.solrovia.playfi.sdk.juke.Artist;
import com.solrovia.playfi.sdk.juke.ArtistDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.ListItemData;

public class ArtistsTabFragment extends ArtistListFragment implements CancelCallback {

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

                    // Checked against "MyMusicArtistFragment"; updates received while another
                    // fragment is active are dropped.
                    if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicArtistFragment")) {
                        artistData = null;
                        reloadListView();
                    }
                }

            }
        };

        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return view;
    }

    @Override protected ArtistDataSet fetchArtists() throws JukeException {
        // The first-page lookup also passes the root's link templates, so "user:favorite-artists"
        // can be resolved from them. Later pages follow the plain "next" link of the previous set.
        String url = artistData == null ? JukeLinks.findHref(jukeManager.getRootJukeCached().getLinks(), JukeService.getInstance().getRootJukeCached().getLinkTemplates(), "user:favorite-artists")
                : JukeLinks.findHref(artistData.getLinks(), null, "next");

        return jukeManager.getArtists(url);
    }

    @Override protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.ui.mymusic.artist_success";
    }

    @Override protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.ui.mymusic.artist_fail";
    }

    @Override protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        // Unlike the albums tab, this never calls super.onItemSelected, so every row's behaviour
        // is decided here.
        if (hasShuffleItem && position == 0) {
            if (shuffleTask == null) {
                // The task is given the artists already loaded, not the whole favorites list. A
                // non-null shuffleTask blocks a second start.
                shuffleTask = new PlayTracksTask(artistData.getArtists(), getBroadcastManager(), this, true);
                shuffleTask.execute();
            }
        } else {
            // Rows whose payload is not an Artist are ignored.
            if (itemData.getPayload() instanceof Artist) {
                Artist artist = (Artist) itemData.getPayload();
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.juke.extra.artist_name", artist.getName());
                intent.putExtra("com.solrovia.playfi.juke.extra.artist_url", artist.getLinks());
                // The artist is flagged as a favorite because it comes from the favorites list.
                // Whoever handles the "artist_fragment" action reads the name and links from these
                // extras.
                intent.putExtra("com.solrovia.playfi.juke.extra.is_artist_favorite", true);
                intent.setAction("com.solrovia.playfi.juke.artist_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }

    }

    @Override protected String getLogTag() {
        return "JukeMyMusicArtistTabFragment";
    }

    @Override public void onCancel() {

        // Requires both an active tab and loaded data; otherwise the cancel does nothing.
        if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicArtistFragment") && artistData != null) {
            artistData = null;
            reloadListView();
        }
    }

    @Override protected boolean shouldShowShuffle() {
        return true;
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }
}
