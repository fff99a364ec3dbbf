/*
 * Shows the user's favourite tracks with a search menu and reloads the list whenever a favourite
 * is removed or the library changes. Loading is done by the static AsyncLoaderTask, which is set
 * up through ExecutableTask setters instead of fragment fields and broadcasts either the page or
 * an error code. A local broadcast receiver registered in createContentView listens for the
 * removed action; onDismiss sends that action, and the receiver clears resultSet and reloads. The
 * receiver must be unregistered in onDestroyView, which pairs with its registration.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.LibraryUpdateListener;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

public class UserLibraryFavoriteTracksFragment extends SearchableTracksFragment implements OnItemActionListener, LibraryUpdateListener
{

    private BroadcastReceiver favoriteTrackReceiver;
    /**
     * onDismiss sends this action and the receiver listens for it, so the two stay in step.
     */
    private final String removedAction = "com.solrovia.playfi.rhapsody.favorite_track_removed";

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View rtn = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(removedAction);

        favoriteTrackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equals(removedAction)) {
                    AppLog.log(logTag, "onFavoriteTrackRemoved about to call reloadListView()");
                    // Clearing resultSet before reloading makes the list load again from the first
                    // page instead of appending to stale data.
                    resultSet = null;
                    reloadListView();
                }
            }
        };
        // This registration lasts for the content view's lifetime and is undone in onDestroyView.
        getBroadcastManager().registerReceiver(favoriteTrackReceiver, filter);
        return rtn;
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyUserLibraryFavoriteTracksFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getPagerAdapter() {
        // The value 20 matches the full-page size checked in AsyncLoaderTask.deliverResult.
        return 20;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View rtn = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView v = (TextView) rtn;
        String text = getString(R.string.Rhapsody_Tracks);
        // The track label is lowercased and placed into the formatted empty-state message.
        v.setText(String.format(getString(R.string.Rhapsody_Empty_Text_Message), text.toLowerCase()));
        return rtn;
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // The base class gets the task class, not an instance, so the task's inputs arrive through
        // its ExecutableTask setters.
        return AsyncLoaderTask.class;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.user_favorite_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.user_favorite_tracks_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Favorite_Tracks);
    }

    @Override
    protected int showNowPlaying() {
        // Returns a non-negative menu resource, so SearchableTracksFragment always inflates the
        // search menu for this screen.
        return R.menu.generic_search_menu;
    }

    @Override
    protected OnItemActionListener getAddToLibraryDialog() {
        // Returns this fragment so that its onDismiss, onCancel and onRetry receive the dialog
        // callbacks.
        return this;
    }

    // OnItemActionListener implementation
    @Override
    public void onDismiss() {
        Intent intent = new Intent();
        intent.setAction(removedAction);
        // The fragment's own receiver catches this broadcast and reloads the list.
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.rhapsody_favorite_track_list_item_menu;
    }


    // LibraryUpdateListener

    @Override
    public void onLibraryUpdated() {
        // A reload happens only when the session manager reports a pending update under this key.
        if (RhapsodyManager.getInstance().getSessionManager().isUpdatePending("MyMusicFavoriteTrackSFragment", null)) {
            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the superclass call stops the receiver from reloading a view that
        // is being torn down.
        getBroadcastManager().unregisterReceiver(favoriteTrackReceiver);
        super.onDestroyView();
    }


    /**
     * Keeps its own copies of the service, paging range, broadcast manager and action names, all
     * set through the ExecutableTask setters before it runs.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask
    {
        private RhapsodyService rhapsodyService;
        private int offset;
        private int limit;
        private RhapsodyTrackResultSet trackResults;
        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String errorAction;

        @Override
        public void setExtra(Object extra) {
            // Only a RhapsodyService is accepted; any other extra leaves the service null.
            if (extra instanceof RhapsodyService) {
                rhapsodyService = (RhapsodyService) extra;
            }

        }

        @Override
        public void setPayload(Object payload) {

        }

        @Override
        public void setStartIndex(int index) {
            offset = index;
        }

        @Override
        public void setItemCount(int count) {
            limit = count;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public void setSuccessAction(String action) {
            this.successAction = action;
        }

        @Override
        public void setFinishedAction(String action) {
            // The finished action is stored as the error action and is used only when loading
            // fails.
            this.errorAction = action;
        }

        @Override
        protected void onPostExecute(Object object) {
            deliverResult((RhapsodyErrorCode) object);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadTracks((Void[]) objects);
        }

        protected RhapsodyErrorCode loadTracks(Void... ignore) {
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
            try {
                // trackResults is assigned only on success, and deliverResult reads it only when
                // the code is SUCCESS.
                trackResults = rhapsodyService.getFavoriteTracks(offset, limit);
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void deliverResult(RhapsodyErrorCode errorCode) {
            if(errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", trackResults);
                RhapsodyTrack[] tracks = trackResults.getTracks();
                int trackLength = tracks != null ? tracks.length : 0;
                // A page of anything other than 20 tracks marks the end. For example, 7 tracks
                // gives NoMoreData true, and exactly 20 gives false.
                boolean noMoreData = (20 != trackLength);
                intent.putExtra("NoMoreData", noMoreData);
                broadcastManager.sendBroadcast(intent);

            } else {
                // Send an error broadcast
                Intent intent = new Intent();
                intent.setAction(errorAction);
                intent.putExtra("error_code", errorCode);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
