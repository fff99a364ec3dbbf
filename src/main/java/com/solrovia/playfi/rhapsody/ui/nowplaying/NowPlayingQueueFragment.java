/*
 * Shows the current Rhapsody queue as an editable track list built on SearchableTracksFragment.
 * AsyncLoaderTask, handed to the parent through getTaskClass, fetches the service's history in the
 * background. It broadcasts the history under the action set through setSuccessAction, or
 * broadcasts a pop action when none comes back. A receiver registered in createContentView and
 * removed in onDestroyView drops the cached result set and reloads the list when a track is
 * removed or the queue tracks are downloaded. onRetry triggers the same reload by sending the
 * removal broadcast.
 */
package com.solrovia.playfi.rhapsody.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableTracksFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.TracksFragment;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

public class NowPlayingQueueFragment extends SearchableTracksFragment implements OnItemActionListener {

    /**
     * Also sent by onRetry, so a retry reloads the list the same way a removal does.
     */
    private final String trackRemovedAction = "com.solrovia.playfi.rhapsody.now_playing_queue_queue_track_removed";
    private BroadcastReceiver removedReceiver;

    @Override
    protected String getLogTag() {
        return "RhapsodyNowPlayingQueueFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(trackRemovedAction);
        filter.addAction("com.solrovia.playfi.sdk.rhapsody.now_playing_queue_queue_tracks_downloaded");

        // Runs on the main thread through the local broadcast manager, so it can touch resultSet
        // and the list directly.
        removedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only these two actions, and both lead to the same reload.
                if (action.equals(trackRemovedAction) || action.equals("com.solrovia.playfi.sdk.rhapsody.now_playing_queue_queue_tracks_downloaded")) {
                    // The cached result set is dropped before the reload is asked for, so the list
                    // is rebuilt after a removal or after the download finishes.
                    resultSet = null;
                    reloadListView();
                }
            }
        };

        // Paired with the unregister in onDestroyView; each new content view registers a fresh
        // receiver.
        getBroadcastManager().registerReceiver(removedReceiver, filter);

        return contentView;
    }

    @Override
    protected TracksFragment.TrackListType getListType() {
        return TracksFragment.TrackListType.TYPE_PLAYLIST;
    }


    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.rhapsody_queue_track_list_item_menu;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.now_playing_queue_tracks_success";
    }

    protected boolean isEditable() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Queue);
    }

    @Override
    protected int showNowPlaying() {
        return -1;
    }

    @Override
    protected boolean isAlbumContext() {
        return true;
    }

    @Override
    protected OnItemActionListener getAddToLibraryDialog() {
        // The fragment itself receives dismiss, cancel and retry callbacks; only onRetry acts on
        // them.
        return this;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRetry() {
        // Reuses the removal action so the receiver clears the list and reloads it.
        Intent intent = new Intent();
        intent.setAction(trackRemovedAction);
        getBroadcastManager().sendBroadcast(intent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Leave the queue when nothing is playing or the current source is not a Rhapsody track
        if (rhapsodyManager.getCurrentTrack() == null || PlayerManager.getInstance().getMediaType(playerController.getActiveZone()) != PlayerTypes.MusicService.RHAPSODY_TRACK) {
            // The same pop broadcast that AsyncLoaderTask sends when the history comes back null.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.rhapsody.pop_now_playing_queue_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the parent tears down the view, matching the registration in
        // createContentView.
        getBroadcastManager().unregisterReceiver(removedReceiver);
        super.onDestroyView();
    }


    /**
     * Static, so it holds no reference to the fragment. Its service, broadcaster and success
     * action arrive through the ExecutableTask setters before it runs.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> implements ExecutableTask {

        private RhapsodyService rhapsodyManager;

        private String resultAction;

        private LocalBroadcastManager broadcaster;

        private RhapsodyTrackResultSet resultSet;

        /**
         * The result code is always SUCCESS. A null result set is what sends onPostExecute down
         * the pop path.
         */
        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;

            // The whole history is fetched in one call; the paging setters below have no effect.
            resultSet = rhapsodyManager.getHistory();

            return result;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode result) {
            // A non-null history goes out under resultAction with the set attached; a null history
            // sends the pop action instead.
            if (result == RhapsodyErrorCode.SUCCESS && resultSet != null) {
                Intent intent = new Intent();
                intent.setAction(resultAction);
                intent.putExtra("ResultSet", resultSet);
                // True every time, since the whole history is sent at once.
                intent.putExtra("NoMoreData", true);

                broadcaster.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.pop_now_playing_queue_fragment");
                broadcaster.sendBroadcast(intent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            // Extras of any other type are ignored and leave rhapsodyManager unset.
            // doInBackground requires it to be set before the task runs.
            if (extra instanceof RhapsodyService)
                rhapsodyManager = (RhapsodyService) extra;
        }

        /**
         * Start index, item count, finished action and payload are all ignored by this task.
         */
        @Override
        public void setStartIndex(int startIndex) {

        }

        @Override
        public void setItemCount(int itemCount) {

        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null argument keeps any manager set earlier. onPostExecute needs one to be set
            // in either branch.
            if (broadcastManager != null)
                this.broadcaster = broadcastManager;
        }

        @Override
        public void setSuccessAction(String successAction) {
            // Used as the broadcast action for a non-null history in onPostExecute.
            resultAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {

        }

        @Override
        public void setPayload(Object payload) {

        }
    }
}
