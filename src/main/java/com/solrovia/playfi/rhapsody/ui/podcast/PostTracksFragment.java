package com.solrovia.playfi.rhapsody.ui.podcast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableTracksFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.TracksFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

/**
 * This class is responsible for showing the tracks contained in a post.
 */
public class PostTracksFragment extends SearchableTracksFragment {

   // ======================================================================================================
   // DATA MEMBERS
   // ======================================================================================================

    /**
     * The Track Array created from provided Posts
     */
    private RhapsodyTrack[] mTracks;
    /**
     *More user-friendly name of the Post
     */
    private String mPostName;

    // ======================================================================================================
    // ABSTRACT METHOD IMPLEMENTATIONS
    // ======================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected TracksFragment.TrackListType getListType() {
        return TracksFragment.TrackListType.TYPE_PLAYLIST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.post_track_fail";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getLogTag() {
        return "RhapsodyPostTracksFragment";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.post_track_success";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CharSequence getTitle() {
        // The post name fills the format argument of the tracks string. It is read from the
        // arguments in onCreate, which must run before this.
        return String.format(getResources().getString(R.string.Rhapsody_String_Tracks), mPostName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int showNowPlaying() {
        return R.menu.generic_search_menu;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getTaskConfig() {
        // Holds the post's track array, or null when the arguments carried no post details.
        return mTracks;
    }

    // ======================================================================================================
    // LIFECYCLE METHODS
    // ======================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        //Find Name of the Posts Object
        mPostName = args.getString("com.solrovia.playfi.rhapsody.extra.post_name");

        //Store Track Array to pass to abstract class
        RhapsodyPosts mPosts = (RhapsodyPosts)args.getSerializable("com.solrovia.playfi.rhapsody.extra.post_details");
        // A missing or null post leaves mTracks null rather than failing here.
        mTracks = (mPosts!=null) ? mPosts.getTracks() : null;
    }

    // ======================================================================================================
    // CLASS METHODS
    // ======================================================================================================

    /**
     * This class is responsible for loading the tracks from a Posts.
     *
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

    // ======================================================================================================
    // DATA MEMBERS
    // ======================================================================================================

        /**
         * Local reference to the Offset
         */
        private int mOffset;

        /**
         * Local reference to the Tracks Array
         */
        private RhapsodyTrack[] mTracks;

        /**
         * Local reference to the successAction parameter given to the task.
         */
        private String mSuccessAction;

        /**
         * Local reference to the failureAction parameter given to the task.
         */
        private String mFailureAction;

        /**
         * Local reference to {@link LocalBroadcastManager}.
         */
        private LocalBroadcastManager mBroadcastManager;

        /**
         * Local reference to {@link RhapsodyTrackResultSet}
         */
        private RhapsodyTrackResultSet mResultSet;

        // ======================================================================================================
        // TASK CONFIGURATION METHODS
        // ======================================================================================================

        /**
         * {@inheritDoc}
         */
        @Override
        public void setStartIndex(int startIndex) {
            // The offset is copied into the result set unchanged. Nothing is fetched, so it only
            // marks where this page starts.
            this.mOffset = startIndex;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setItemCount(int itemCount) {
            //Do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setExtra(Object config) {
            //Do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setPayload(Object payload) {
            // A payload that is not a track array is ignored, and the array set before (initially
            // null) is kept.
            if (payload != null && payload instanceof RhapsodyTrack[]) {
                final RhapsodyTrack[] tracks = (RhapsodyTrack[]) payload;
                mTracks = tracks;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            mBroadcastManager = broadcastManager;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSuccessAction(String successAction) {
            mSuccessAction = successAction;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFinishedAction(String finishedAction) {
            // This action is broadcast for every error code other than SUCCESS, with the code
            // under error_code.
            mFailureAction = finishedAction;
        }

        // ======================================================================================================
        // PRIORITY ASYNC TASK METHOD IMPLEMENTATIONS
        // ======================================================================================================

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread. The work is only wrapping an array in memory, with no
            // service call.
            return loadTracks((Void[]) params);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Object result) {
            // The result is always the error code returned by loadTracks.
            broadcastResult((RhapsodyErrorCode) result);
        }

        /**
         * Broadcast the result after the tracks are loaded.
         *
         * @param errorCode The ErrorCode that indicates whether or not to broadcast a success or failure messages.
         */
        protected void broadcastResult(RhapsodyErrorCode errorCode) {
            // Both branches need setBroadcastManager to have been called first; otherwise the call
            // on the manager throws NullPointerException.
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent result = new Intent();
                result.setAction(mSuccessAction);
                result.putExtra("ResultSet", mResultSet);
                // We want to ensure no additional fetch occurs so we indicate no more data available.
                result.putExtra("NoMoreData", true);
                mBroadcastManager.sendBroadcast(result);
            } else {
                Intent finished = new Intent();
                finished.setAction(mFailureAction);
                finished.putExtra("error_code", errorCode);
                mBroadcastManager.sendBroadcast(finished);
            }
        }

        /**
         * Wrap the tracks of the post into a result set.
         *
         * @param params Unused task arguments.
         * @return The {@link RhapsodyErrorCode} of the load.
         */
        protected RhapsodyErrorCode loadTracks(Void... params) {
            // This method always reports SUCCESS.
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

            //Transfer Tracks from the Post to a the Result Set
            RhapsodyTrackResultSet mTrackResultSet = new RhapsodyTrackResultSet();
            // The whole track array becomes one page starting at mOffset. setItemCount is ignored
            // because no paging is done. For example, 12 tracks with offset 0 give one set of 12
            // tracks at offset 0.
            mTrackResultSet.setOffset(mOffset);
            mTrackResultSet.setTracks(mTracks);
            // Kept on the task so broadcastResult, which runs after the background step, can
            // attach it to the success intent.
            mResultSet= mTrackResultSet;

            return errorCode;
        }
    }

}
