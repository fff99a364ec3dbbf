/*
 * Shows the JukeService playback queue as a track list in album mode, reusing
 * JukeTrackListFragment's loading and list building. Initial loads go through loadTracks. A local
 * broadcast receiver registered in createContentView replaces the whole list each time the
 * queue-loaded action arrives. onDestroyView unregisters that receiver, so each view built pairs
 * one registration with one removal. The queue menu item broadcasts a request to pop this screen
 * instead of opening the queue again.
 */
package com.solrovia.playfi.juke.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.polk.playfi.R;

public class JukeNowPlayingQueueFragment extends JukeTrackListFragment {

    /**
     * A new receiver is created with each content view, and onDestroyView must unregister this
     * same instance.
     */
    private BroadcastReceiver receiver;

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.sdk.juke.now_playing_queue_queue_tracks_loaded");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.sdk.juke.now_playing_queue_queue_tracks_loaded")) {
                    // The data set is replaced, not appended to, so the list shows the queue
                    // exactly as getQueue returns it at that moment.
                    dataSet = null;

                    dataSet = jukeManager.getQueue();
                    setItems(buildItems(dataSet));
                }
            }
        };
        getBroadcastManager().registerReceiver(receiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // createContentView registers a fresh receiver each time the view is built; without this
        // call, receivers would pile up and keep calling setItems after the view is gone.
        getBroadcastManager().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.juke_queue_menu;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.now_playing_queue_tracks_success";
    }

    /**
     * Returns the broadcast action for a failed queue load, the counterpart of the success action
     * from getMoreDataAction.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukeNowPlayingQueueFragment";
    }

    @Override
    public TrackDataSet loadTracks() {
        return jukeManager.getQueue();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected TrackListType getListType() {
        return TrackListType.TYPE_QUEUE;
    }

    @Override
    protected CharSequence getTitle() {
        return  getString(R.string.Tidal_Play_Queue);
    }

    @Override
    protected boolean isAlbumMode() {
        // Always true for juke
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // On this screen the queue item closes the queue by broadcasting the pop action, while
            // the now-playing screens use the same item id to open it.
            case R.id.action_queue:
                Intent xintent = new Intent();
                xintent.setAction("com.solrovia.playfi.pop_now_playing_queue");
                getBroadcastManager().sendBroadcast(xintent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
