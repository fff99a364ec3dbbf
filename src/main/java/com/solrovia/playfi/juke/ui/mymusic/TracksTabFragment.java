/*
 * Shows the user's favorite tracks as a paged list and updates it when favorites change. The
 * receiver registered in createContentView acts only while this tab is the active fragment. A
 * track update removes the matching track from the loaded dataSet and rebuilds the rows without
 * refetching. Album or playlist updates clear dataSet and reload. loadTracks chooses the first
 * favorites page or the next page depending on whether dataSet is null.
 */
package com.solrovia.playfi.juke.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.widget.ListItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TracksTabFragment extends JukeTrackListFragment implements CancelCallback {

    private BroadcastReceiver updateReceiver;

    @Override protected View createContentView(Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.update_favorite_tracks");
        filter.addAction("com.solrovia.playfi.update_favorite_albums");
        filter.addAction("com.solrovia.playfi.update_favorite_playlist");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicTracksFragment")) {

                    // Only track updates are handled locally; every other registered action falls
                    // through to the full reload below.
                    if (action.equals("com.solrovia.playfi.update_favorite_tracks")) {
                        if (dataSet != null) {
                            // Drop the track named in the broadcast from the current list
                            Track[] copy = Arrays.copyOf(dataSet.getTracks(), dataSet.getTracks().length);
                            List<Track> items = new ArrayList<>();

                            for (Track track : copy) {
                                // Tracks are matched by their "play:track" URL against the
                                // "track_id" extra, and tracks without that link are always kept.
                                // For example, with three tracks where the second one's URL equals
                                // the extra, the new array holds the first and the third.
                                String url = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track");

                                if (url == null) {
                                    items.add(track);
                                } else if (!url.equals(intent.getStringExtra("com.solrovia.playfi.juke.extra.track_id"))) {
                                    items.add(track);
                                }
                            }

                            // The filtered array is written back into the same dataSet before
                            // buildItems turns it into list rows for setItems.
                            dataSet.setTracks(items.toArray(new Track[items.size()]));
                            List<ListItemData> itemDatas = new ArrayList<>(buildItems(dataSet));
                            setItems(itemDatas);

                        }
                    } else {
                        // Nulling dataSet makes the next loadTracks start again from the
                        // "user:favorite-tracks" link.
                        dataSet = null;
                        reloadListView();
                    }
                }
            }
        };

        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return view;
    }

    @Override protected boolean hasShuffleItem() {
        return true;
    }

    @Override public TrackDataSet loadTracks() throws JukeException {
        String url;
        if (dataSet == null) {
            // The first-page URL comes from JukeService's cached root. Later pages follow the
            // "next" link of the current dataSet.
            url = JukeLinks.findHref(JukeService.getInstance().getRootJukeCached().getLinks(), null, "user:favorite-tracks");
        } else {
            url = JukeLinks.findHref(dataSet.getLinks(), null, "next");
        }

        return jukeManager.getTracks(url);
    }

    @Override protected int getOptionsMenuId() {
        return -1;
    }

    @Override protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.my_music_tracks_success";
    }

    @Override protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.my_music_tracks_fail";
    }

    @Override public void onCancel() {

        // Resets only when this tab is active and has data.
        if (JukeManager.getInstance().getPlayerManager().isActiveFragment("MyMusicTracksFragment") && dataSet != null) {
            dataSet = null;
            reloadListView();
        }
    }

    @Override protected String getLogTag() {
        return "JukeMyMusicTracksFragment";
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView, so the receiver does not outlive the
        // view.
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }
}
