/*
 * Shows popular albums one page at a time, reusing the parent album list and replacing only how
 * data is fetched and which broadcast actions are used. createTask builds an AlbumsLoaderTask for
 * an offset and limit. That task queries the outer fragment's rhapsodyService and reports back
 * through the local broadcast manager. On success it uses the getMoreDataAction action and carries
 * the result set and a NoMoreData flag. On failure it uses the shouldShowActionBar action and
 * carries the error code.
 */
package com.solrovia.playfi.rhapsody.ui.popular;

import android.content.Intent;

import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryAlbumsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class TopAlbumsFragment extends UserLibraryAlbumsFragment {

    @Override
    protected String getLogTag() {
        return "RhapsodyTopAlbumsFragment";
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
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new AlbumsLoaderTask(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // This action is used for failure broadcasts, whose intent carries the error code under
        // error_code.
        return "com.solrovia.playfi.rhapsody.top_albums_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.top_albums_success";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.album_contents_fragment";
    }

    /**
     * Loads a page of top albums and broadcasts the result.
     */
    private class AlbumsLoaderTask extends DefaultPriorityAsyncTask {

        private final int offset;
        private final int limit;
        /**
         * Filled by fetchAlbums and read by broadcastResult only on SUCCESS. It stays null when
         * the request throws.
         */
        private RhapsodyAlbumResultSet resultSet;

        AlbumsLoaderTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            // The argument is whatever doInBackground returned, and fetchAlbums always returns a
            // RhapsodyErrorCode, so the cast holds.
            broadcastResult((RhapsodyErrorCode) errorCode);
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return fetchAlbums((Void[]) voids);
        }


        /**
         * Makes a request to Rhapsody and retrieves a page of top albums.
         * @param voids Void
         * @return RhapsodyErrorCode return code.
         */
        protected RhapsodyErrorCode fetchAlbums(Void... voids) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // Offset and limit pass through unchanged. A RhapsodyException is turned into its
                // error enum instead of propagating, so the task always finishes with a code.
                resultSet = rhapsodyService.getFavoriteAlbums(offset, limit);
            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        /**
         * Broadcast the results based on the result code of {@link #fetchAlbums(Void...)}.
         * If successful, the result set is saved with the intent and if not, the error code is broadcasted.
         * @param errorCode RhapsodyErrorCode
         */
        protected void broadcastResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent resultSetIntent = new Intent();
                resultSetIntent.setAction(getMoreDataAction());
                resultSetIntent.putExtra("ResultSet", resultSet);
                RhapsodyAlbum[] rhapsodyAlbums = resultSet.getAlbums();
                int resultCount = rhapsodyAlbums != null
                        ? rhapsodyAlbums.length
                        : 0;
                // NoMoreData is true whenever the page count differs from 20. For example, 20
                // albums gives false, 13 gives true, and a null album array counts as 0, which
                // also gives true.
                resultSetIntent.putExtra("NoMoreData", 20 != resultCount);
                getBroadcastManager().sendBroadcast(resultSetIntent);
            } else {
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(shouldShowActionBar());
                // Failure intents carry no result set, only the error code, so receivers must not
                // expect ResultSet on this action.
                finishedIntent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(finishedIntent);
            }
        }
    }
}
