/*
 * Lists the Qobuz playback queue inside the shared track-list fragment, taking every load from
 * QobuzApi.getPlaybackQueue while ignoring the index, page size and extra arguments. A local
 * receiver registered in createContentView clears the cached tracks and reloads the list when the
 * queue-downloaded broadcast arrives, and onDestroyView unregisters it before the base teardown.
 * The other overrides give the base class its action strings, title, list source, row type and
 * per-row menu.
 */
package com.solrovia.playfi.qobuz.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.polk.playfi.R;

public class QobuzNowPlayingQueueFragment extends AbsTracksFragment {

    private BroadcastReceiver trackDownloadReceiver;

    @Override
    protected View createContentView(final Context context, final ViewGroup root, final Bundle savedInstanceState) {
        View contentView = super.createContentView(context, root, savedInstanceState);

        IntentFilter trackDownloadFilter = new IntentFilter();
        trackDownloadFilter.addAction("com.solrovia.playfi.sdk.qobuz.now_playing_queue_tracks_downloaded");

        trackDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.solrovia.playfi.sdk.qobuz.now_playing_queue_tracks_downloaded")){
                    // Clearing the cached tracks forces reloadListView to fetch the queue again
                    // instead of showing the old list.
                    tracks = null; // clear old data
                    reloadListView();
                }
            }
        };
        // A new receiver is registered each time the content view is created, and onDestroyView
        // removes it, so each view lifetime holds one registration.
        getBroadcastManager().registerReceiver(trackDownloadReceiver, trackDownloadFilter);
        
        return contentView;
    }

    @Override
    protected String getMoreDataAction() {
        // Together with shouldShowActionBar, returns the queue success and failure action strings
        // to the base class.
        return "com.solrovia.playfi.qobuz.now_playing_queue_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.now_playing_queue_failure";
    }

    @Override
    protected String getLogTag() {
        return "NowPlayingQueueFragment";
    }

    @Override
    protected TrackListSource getTrackListSource() {
        return TrackListSource.QUEUE;
    }

    @Override
    public TrackDataSet fetchTracks(final QobuzApi qobuzController, final int index, final int pageSize,
                                         final Object extra) {
        // The whole queue comes back on every call, so paging arguments have no effect on the
        // result.
        return qobuzController.getPlaybackQueue();
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Play_Queue);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected TrackItemType getItemViewType() {
        return TrackItemType.TYPE_NOW_PLAYING;
    }

    @Override
    protected int getItemDisplayMode() {
        // Returns a menu resource, the per-track menu used for queue rows.
        return R.menu.qobuz_now_playing_queue_track_menu;
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(trackDownloadReceiver);
        super.onDestroyView();
    }
}
