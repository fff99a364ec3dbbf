/*
 * Track list of the current Deezer now-playing queue, built on AbsTracksFragment. Each load
 * returns deezerManager.getNowPlayingTrack(), whatever page is asked for. A receiver is registered
 * when the content view is created. On the queue-tracks-loaded broadcast it replaces resultSet
 * with a fresh read and rebuilds the list items. onDestroyView unregisters it, so registration and
 * removal must stay paired.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

public class DeezerNowPlayingQueueFragment extends AbsTracksFragment {

    private BroadcastReceiver queueReceiver;

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        // The list refreshes only when the service announces that the queue tracks have loaded.
        filter.addAction("com.solrovia.playfi.sdk.deezer.now_playing_queue_tracks_loaded");

        // Receiver action to refresh
        queueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.sdk.deezer.now_playing_queue_tracks_loaded")) {
                    resultSet = null;
                    resultSet = deezerManager.getNowPlayingTrack();
                    // The items are rebuilt from the whole result set at once, replacing what the
                    // list showed before.
                    setItems(buildItems(resultSet));
                }
            }
        };
        getBroadcastManager().registerReceiver(queueReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the superclass tears down the view, matching the registration made
        // in createContentView.
        getBroadcastManager().unregisterReceiver(queueReceiver);
        super.onDestroyView();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.now_playing_queue_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "DeezerNowPlayingQueueFragment";
    }

    @Override
    protected int getOptionsMenuRes() {
        return R.menu.deezer_track_menu;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected TrackListType getListType() {
        return TrackListType.TYPE_NORMAL;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Tidal_Play_Queue);
    }

    @Override
    protected boolean isPlaylistMode() {
        return true;
    }

    @Override
    public DeezerTrack loadTrack(DeezerService deezerService, int page, Object additionalData) {
        // page and additionalData are ignored, so every page request gets the same queue object.
        return deezerManager.getNowPlayingTrack();
    }
}
