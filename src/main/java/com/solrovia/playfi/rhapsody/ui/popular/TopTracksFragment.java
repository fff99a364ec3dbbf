/*
 * Loads the top-tracks page. Instead of building a task in createTask as the album and artist
 * screens do, getTaskClass returns the class of a static AsyncLoaderTask. That task holds no
 * reference to the fragment. It is configured through the ExecutableTask setters with a service,
 * start index, item count, broadcast manager and success and failure actions. It calls
 * getRecentTracks, then broadcasts either the result set with a NoMoreData flag or the error code.
 */
package com.solrovia.playfi.rhapsody.ui.popular;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.rhapsody.ui.mymusic.TracksFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

public class TopTracksFragment extends TracksFragment {

    /**
     * Because the class is static, every setter must run before execution. fetchTracks
     * dereferences service, and broadcastResult uses broadcastManager and one of the two actions.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        private RhapsodyTrackResultSet resultSet;

        private String successAction;
        private String failAction;
        private LocalBroadcastManager broadcastManager;
        private int offset;
        private int limit;

        private RhapsodyService service;

        @Override
        protected void onPostExecute(Object errorCode) {
            // fetchTracks always returns a RhapsodyErrorCode, which doInBackground hands on here,
            // so the cast is valid.
            broadcastResult((RhapsodyErrorCode) errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTracks((Void[]) params);
        }

        protected RhapsodyErrorCode fetchTracks(Void... voids) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // Offset and limit come from setStartIndex and setItemCount. A RhapsodyException
                // is caught and its enum becomes the result instead of SUCCESS.
                resultSet = service.getRecentTracks(offset, limit);
            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        protected void broadcastResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent resultSetIntent = new Intent();
                resultSetIntent.setAction(successAction);
                resultSetIntent.putExtra("ResultSet", resultSet);
                RhapsodyTrack[] rhapsodyTracks = resultSet.getTracks();
                int resultCount = rhapsodyTracks != null ? rhapsodyTracks.length : 0;
                // True unless exactly 20 tracks came back, whatever limit was set. For example, 20
                // tracks gives false, 8 gives true, and a null track array gives true.
                resultSetIntent.putExtra("NoMoreData", 20 != resultCount);
                broadcastManager.sendBroadcast(resultSetIntent);
            } else {
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(failAction);
                finishedIntent.putExtra("error_code", errorCode);
                broadcastManager.sendBroadcast(finishedIntent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            // Any extra that is not a RhapsodyService is ignored, leaving service as it was, which
            // may still be null.
            if (extra instanceof RhapsodyService) {
                service = (RhapsodyService) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            offset = startIndex;
        }

        @Override
        public void setItemCount(int count) {
            limit = count;
        }

        /**
         * getRecentTracks takes no query, so the payload is discarded.
         */
        @Override
        public void setPayload(Object payload) {
            //no-op
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public void setSuccessAction(String successAction) {
            this.successAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {
            // The value passed as the finished action is what broadcastResult uses for failure
            // intents.
            failAction = finishedAction;
        }
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyTopTracksFragment";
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
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.top_tracks_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.top_tracks_success";
    }
}
