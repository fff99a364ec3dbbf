/*
 * Loads the top tracks of one genre in pages, using a static task class that is configured through
 * setters instead of an inner class. The fragment reports AsyncLoaderTask as its task class and
 * returns genreId as both the source and the task config. The task queries getTracksByGenre with
 * the genre id, offset and limit it was given. It then broadcasts the result set under its success
 * action, or the error code under its fail action. Every value the task reads must be supplied
 * through the ExecutableTask setters before it runs.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableTracksFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

/**
 * This class show all the top tracks for a particular genre
 */

public class BrowseGenreTracksFragment extends SearchableTracksFragment {

    private String genreId;
    private String genreName;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The fragment must be created with arguments that carry both genre extras.
        Bundle data = getArguments();
        genreId = data.getString("com.solrovia.playfi.rhapsody.extra.genre_id");
        genreName = data.getString("com.solrovia.playfi.rhapsody.extra.genre_name");
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenreTracksFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected CharSequence getTitle() {
        // genreName is the argument filled into the localized title format.
        return String.format(getResources().getString(R.string.Rhapsody_String_Top_Tracks), genreName);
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
        return "com.solrovia.playfi.rhapsody.browse_genre_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.browse_genre_track_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int showNowPlaying() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected boolean shouldShowShuffleHeader() {
        return true;
    }

    @Override
    protected String getSource() {
        // getSource and getTaskConfig both return genreId; the task's setPayload accepts that
        // value only when it is a String.
        return genreId;
    }

    @Override
    protected Object getTaskConfig() {
        return genreId;
    }

    /**
     * Static, so it holds no reference to the fragment. The service, paging window, broadcast
     * manager, actions and genre id all come in through the setters below, and any field left
     * unset stays null or zero.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {
        private RhapsodyService rhapsodyService;
        private int offset;
        private int limit;
        private RhapsodyTrackResultSet resultSet;
        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String failAction;

        private String genreId;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((Void[]) params);
        }

        protected RhapsodyErrorCode loadTracks(Void... params) {
            RhapsodyErrorCode ec = RhapsodyErrorCode.SUCCESS;
            try {
                // On a RhapsodyException only the error enum is kept, and resultSet is not
                // assigned.
                resultSet = rhapsodyService.getTracksByGenre(genreId, offset, limit);

            } catch (RhapsodyException e) {
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((RhapsodyErrorCode) result);
        }

        protected void sendResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);
                RhapsodyTrack[] tracks = resultSet.getTracks();
                int len = tracks != null ? tracks.length : 0;
                // With exactly 20 tracks NoMoreData is false; any other count, including a null
                // array counted as 0, sets it true.
                intent.putExtra("NoMoreData",
                        (20 != len));
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // failAction holds the value passed to setFinishedAction.
                intent.setAction(failAction);
                intent.putExtra("error_code", errorCode);
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            // An extra of any other type is ignored and leaves the current service in place.
            if (extra instanceof RhapsodyService) {
                rhapsodyService = (RhapsodyService) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            this.offset = startIndex;
        }

        @Override
        public void setItemCount(int itemCount) {
            this.limit = itemCount;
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
            this.failAction = action;
        }

        @Override
        public void setPayload(Object object) {
            // A null or non-String payload is ignored and leaves genreId unchanged.
            if (object != null && object instanceof String) {
                this.genreId = (String) object;
            }
        }
    }
}
