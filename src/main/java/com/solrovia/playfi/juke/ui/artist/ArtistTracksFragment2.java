/*
 * Track page of the artist screen: it loads the artist's tracks page by page, from favorites or
 * the catalog as the arguments say. It reacts to favorite changes through a local receiver held
 * from createContentView to onDestroyView. A favorite-track update pops the page when one track is
 * shown; otherwise it removes the named track from dataSet in place and rebuilds the list without
 * a fetch. Album and playlist updates set dataSet to null and reload from the first page. When
 * loaded data leaves no tracks, the parent ArtistPagerFragment is told through notifyTracksEmpty.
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
import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment that shows the list of songs that belong to the artist.
 *
 */
public class ArtistTracksFragment2 extends JukeTrackListFragment implements CancelCallback {
    /**
     * Artist links from the arguments, searched for the first-page tracks relation.
     */
    private Link[] artistUrls;
    /**
     * True reads the user's favorite tracks of the artist; false reads the catalog tracks.
     */
    private boolean artistFavorite;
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

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.update_favorite_tracks");
        intentFilter.addAction("com.solrovia.playfi.update_favorite_albums");
        intentFilter.addAction("com.solrovia.playfi.update_favorite_playlist");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Checks the active name "ArtistTracksFragment", which differs from the log tag;
                // updates are skipped while this page is not active.
                if (JukeManager.getInstance().getPlayerManager().isFragmentActive("ArtistTracksFragment")) {
                    if (action.equals("com.solrovia.playfi.update_favorite_tracks")) {
                        if (dataSet != null && dataSet.getTracks() != null && dataSet.getTracks().length == 1) {
                            // The received intent is re-sent, extras kept, under the pop action
                            // instead of being handled here.
                            intent.setAction("com.solrovia.playfi.pop_artist_tracks");
                            getBroadcastManager().sendBroadcast(intent);
                        } else if (dataSet != null && dataSet.getTracks() != null) {
                            // Drop the track named by the intent and show the rest.
                            Track[] tracks = Arrays.copyOf(dataSet.getTracks(), dataSet.getTracks().length);
                            List<Track> tracksToSave = new ArrayList<>();
                            // Keeps a track when its play:track link, resolved from links and
                            // templates, is missing or differs from the track_id extra; e.g. three
                            // tracks with the second matching leave two, and no match leaves all
                            // three.
                            for (Track track : tracks) {
                                String playTrackUrl = JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track");
                                if (playTrackUrl == null || !playTrackUrl.equals(intent.getStringExtra("com.solrovia.playfi.juke.extra.track_id"))) {
                                    tracksToSave.add(track);
                                }
                            }
                            // The filtered array replaces the tracks in the existing dataSet, so
                            // its links, including "next", stay available for paging.
                            dataSet.setTracks(tracksToSave.toArray(new Track[tracksToSave.size()]));

                            // The list is rebuilt from the edited data set without a network
                            // fetch.
                            ArrayList tracksListEntries = new ArrayList<>(buildItems(dataSet));
                            setItems(tracksListEntries);
                        }
                    } else {
                        // Any other action in the filter, an album or playlist update, clears
                        // dataSet even when it is already null, and then reloads from the first
                        // page.
                        dataSet = null;
                        reloadListView();
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(updateReceiver, intentFilter);


        return view;
    }

    @Override
    protected boolean hasShuffleItem() {
        return true;
    }

    /**
     * @return The DataSet Object for the tracks of the artist.
     * @throws JukeException if there is an error trying to retrieve the song
     * data.
     */
    @Override
    public TrackDataSet loadTracks() throws JukeException {
        TrackDataSet data;

        // The favorite flag picks getTracks or getRelatedTracks and the first-page relation; once
        // dataSet is loaded, its "next" link gives the following page.
        if (artistFavorite) {
            if (dataSet == null) {
                String url = JukeLinks.findHref(artistUrls, null, "user:favorite-tracks-by-artist");
                data = JukeService.getInstance().getTracks(url);
            } else {
                String url = JukeLinks.findHref(dataSet.getLinks(), null, "next");
                data = JukeService.getInstance().getTracks(url);
            }
        } else {
            if (dataSet == null) {
                String url = JukeLinks.findHref(artistUrls, null, "catalog:artist-tracks");
                data = JukeService.getInstance().getRelatedTracks(url);
            } else {
                String url = JukeLinks.findHref(dataSet.getLinks(), null, "next");
                data = JukeService.getInstance().getRelatedTracks(url);
            }
        }

        return data;
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    /**
     * @return The Intent action for a successful track fetch.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.artist_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.artist_tracks_fail";
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in createContentView.
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    protected String getLogTag() {
        return "JukeArtistTracksFragment";
    }

    @Override
    public void onCancel() {
        // Reloads from page one only when this page is active and tracks are loaded; unlike the
        // albums page, it dismisses no dialogs.
        if (JukeManager.getInstance().getPlayerManager().isFragmentActive("ArtistTracksFragment") && dataSet != null) {
            dataSet = null;
            reloadListView();
        }
    }

    @Override
    protected void onDataReceived(Object data) {
        // Checked before super.onDataReceived handles the data.
        if (hasNoTracks()) {
            Fragment parent = getParentFragment();
            if (parent instanceof ArtistPagerFragment) {
                ((ArtistPagerFragment)parent).notifyTracksEmpty();
            }
        }
        super.onDataReceived(data);
    }

    private boolean hasNoTracks() {
        // Returns false while a background task runs; a dataSet with a null track array counts as
        // not empty, unlike the albums check.
        return !hasBackgroundTask() && (dataSet == null || (dataSet.getTracks() != null && dataSet.getTracks().length == 0));
    }
}
