/*
 * Shows the tracks of one artist on top of SearchableTracksFragment, supplying the artist id,
 * title, menus, theme, broadcast action strings and the loader class. AsyncLoaderTask receives its
 * service, artist id, paging window, broadcast manager and action strings through setters, calls
 * searchTracksByArtist in the background, then reports the outcome as a local broadcast. A success
 * broadcast carries the result set and a NoMoreData flag, and a failure broadcast carries the
 * error code. onCreate reads the artist id and name from the fragment arguments, so getTitle and
 * getTaskConfig return null until it has run.
 */
package com.solrovia.playfi.rhapsody.ui.artist;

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
 * ArtistTracksFragment controller class for artist tracks screen
 */
public class ArtistTracksFragment extends SearchableTracksFragment {

    /**
     * Holds no state except what its setters provide. fetchTracks needs api to be set or it throws
     * NullPointerException, and onTracksFetched needs broadcastManager and the matching action
     * string.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {
        private RhapsodyService api;
        private String artistId;
        private int offset;
        private int limit;
        private LocalBroadcastManager broadcastManager;
        private RhapsodyTrackResultSet result;
        private String successAction;
        private String failAction;

        @Override
        public void setExtra(Object extra) {
            // Values of any other type are ignored and leave api unchanged.
            if (extra instanceof RhapsodyService) {
                api = (RhapsodyService) extra;
            }
        }

        @Override
        public void setPayload(Object artistId) {
            // A null or non-String payload leaves artistId unchanged.
            if (artistId != null && artistId instanceof String) {
                this.artistId = (String) artistId;
            }
        }

        @Override
        public void setFinishedAction(String action) {
            // The finished action is the one onTracksFetched uses for failure broadcasts.
            this.failAction = action;
        }

        @Override
        public void setSuccessAction(String action) {
            this.successAction = action;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public void setItemCount(int limit) {
            this.limit = limit;
        }

        @Override
        public void setStartIndex(int offset) {
            this.offset = offset;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTracks();
        }

        @Override
        protected void onPostExecute(Object result) {
            onTracksFetched((RhapsodyErrorCode) result);
        }

        /**
         * A RhapsodyException becomes its error enum instead of propagating, so onPostExecute
         * still receives a code. On that path the result field keeps whatever it held before.
         */
        protected RhapsodyErrorCode fetchTracks(Void... params) {
            RhapsodyErrorCode resultCode = RhapsodyErrorCode.SUCCESS;
            try {
                result = api.searchTracksByArtist(artistId, offset, limit);
            } catch (RhapsodyException e) {
                resultCode = e.getErrorEnum();
            }

            return resultCode;
        }

        protected void onTracksFetched(RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", this.result);
                RhapsodyTrack[] tracks = this.result.getTracks();
                // A null track array counts as length 0. The flag is false only for exactly 20
                // tracks, the same number getPagerAdapter returns: 20 tracks gives NoMoreData
                // false, while 7 tracks or none gives true.
                int length = tracks != null ? tracks.length : 0;
                intent.putExtra("NoMoreData",
                        (20 == length) ? false : true);

                broadcastManager.sendBroadcast(intent);
            } else {

                // Any code other than SUCCESS goes out under error_code with the failure action,
                // and no result set is attached.
                Intent intent = new Intent();
                intent.setAction(failAction);
                intent.putExtra("error_code", result);
                broadcastManager.sendBroadcast(intent);
            }
        }

    }

    private String artistId;
    private String artistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here or this throws NullPointerException. Missing keys
        // leave artistId and artistName null.
        Bundle args = getArguments();
        artistId = args.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        artistName = args.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    protected boolean hasTopTracksHeader() {
        return true;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyArtistTracksFragment";
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.rhapsody_artist_track_list_item_menu;
    }

    @Override
    protected int showNowPlaying() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.artist_top_track_success";
    }

    /**
     * Returns the action string that failed loads are broadcast with.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.artist_top_track_fail";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * Returns the artist id read in onCreate.
     */
    @Override
    protected Object getTaskConfig() {
        return artistId;
    }

    @Override
    protected String getSource() {
        return null;
    }
}
