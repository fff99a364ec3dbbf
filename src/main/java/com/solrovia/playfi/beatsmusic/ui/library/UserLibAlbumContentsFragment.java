/*
 * Shows the tracks of an album from the user's library, fetched page by page in a background task
 * and reported to the base fragment by local broadcast. createTask builds one task per page.
 * loadTracks runs off the main thread and keeps the fetched page. onLoadResult then runs on the
 * main thread and broadcasts either the page with a NoMoreData flag under the success action, or
 * the error code under the failure action.
 */
package com.solrovia.playfi.beatsmusic.ui.library;

import android.content.Intent;

import com.solrovia.playfi.beatsmusic.ui.BeatsAlbumContentsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistService;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack3;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class UserLibAlbumContentsFragment extends BeatsAlbumContentsFragment {

    @Override
    protected String getLogTag() {
        return "BeatsUserLibAlbumContentsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int fetchSize) {
        return new AlbumTracksTask(offset);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.user_lib_album_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_lib_album_track_success";
    }

    private class AlbumTracksTask extends DefaultPriorityAsyncTask {

        private int offset;
        /**
         * The fetched page, set only when the call succeeds; onLoadResult reads it only on
         * SUCCESS.
         */
        private BeatsPlaylistService result;

        AlbumTracksTask(int offset) {
            this.offset = offset;
        }

        protected BeatsResult loadTracks(Void... args) {

            // The local status variable shadows the page field, which is why the page is written
            // through this.
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                this.result = client.getPlaylistTracks(albumId, offset);
            } catch (BeatsException e) {
                result = e.getResult();
            }

            return result;
        }

        protected void onLoadResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent i = new Intent();
                i.setAction(getMoreDataAction());
                i.putExtra("ResultSet", this.result);
                BeatsTrack3[] tracks = this.result.getTracks();
                // This is the last page when the items so far reach the total, e.g. offset 20 plus
                // 5 tracks equals a total of 25, or when the page is empty. A null track array
                // counts as zero.
                int trackCount = tracks != null ? tracks.length : 0; // Items on current page
                i.putExtra("NoMoreData", trackCount == 0 || trackCount
                        + this.result.getOffset() // Offset at a page level
                        >= this.result.getTotal()); // Total count, we have no more data at this level

                getBroadcastManager().sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction(shouldShowActionBar());
                // The failure intent carries only the status, with no tracks.
                i.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(i);
            }
        }


        @Override
        protected Object doInBackground(Object[] data) {
            // The framework passes an Object array, which is cast to Void varargs that loadTracks
            // ignores.
            return loadTracks((Void[]) data);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((BeatsResult) result);
        }
    }
}
