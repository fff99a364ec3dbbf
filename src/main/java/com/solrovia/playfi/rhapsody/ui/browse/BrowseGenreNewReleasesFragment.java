/*
 * Lists the new album releases of one genre, page by page. onCreate takes the genre id and name
 * from the arguments. createTask returns an AlbumsLoadTask for each offset and limit. The task
 * calls rhapsodyService.getGenreNewReleases and sends its outcome as a broadcast. A success goes
 * out under getMoreDataAction with the albums and a NoMoreData flag, and a failure goes out under
 * the shouldShowActionBar string with the error code. The title is built from genreName, and the
 * theme comes from getContentThemeResId.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableAlbumsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BrowseGenreNewReleasesFragment extends SearchableAlbumsFragment {

    // Keys for Bundle extras
    private static final String GENRE_ID_KEY = "com.solrovia.playfi.rhapsody.extra.genre_id";
    private static final String GENRE_NAME_KEY = "com.solrovia.playfi.rhapsody.extra.genre_name";

    /**
     * The genre id is read by every AlbumsLoadTask request, so it must be set before any task is
     * created.
     */
    private String genreId;
    private String genreName;

    /*
     *************************************************************************************************
     * OVERRIDES
     *************************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This call has no null check, so the fragment cannot be created without an arguments
        // Bundle.
        Bundle args = getArguments();
        genreId = args.getString(GENRE_ID_KEY);
        genreName = args.getString(GENRE_NAME_KEY);
    }


    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenreNewReleasesFragment";
    }

    @Override
    protected int getContentThemeResId() {
        // The album list uses the Rhapsody style resource as its theme.
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getPagerAdapter() {
        // The page size 20 is also the count that AlbumsLoadTask checks to decide whether another
        // page exists.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // The task is created fresh for each requested window; offset and limit are kept in final
        // fields until doInBackground uses them.
        return new AlbumsLoadTask(offset,limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // Failed loads are broadcast under this action together with the error code.
        return "com.solrovia.playfi.rhapsody.browse_genre_albums_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Loaded pages are broadcast under this action together with the album result set.
        return "com.solrovia.playfi.rhapsody.browse_genre_albums_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // The genre name is inserted into the new-releases string; a missing name shows as "null".
        return String.format(getResources().getString(R.string.Rhapsody_New_String), genreName);
    }

    /*
     *************************************************************************************************
     * ASYNCTASKS
     *************************************************************************************************
     */

    private class AlbumsLoadTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private final int offset;
        private final int limit;
        /**
         * This field is only assigned when the request returns normally; after an exception it
         * stays null and is never read.
         */
        private RhapsodyAlbumResultSet rhapsodyAlbumResultSet;

        AlbumsLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            RhapsodyErrorCode rhapsodyErrorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // A RhapsodyException here is caught below and becomes the returned error code
                // instead of leaving the task.
                rhapsodyAlbumResultSet = rhapsodyService.getGenreNewReleases(genreId,offset,limit);
            } catch (RhapsodyException rhapsodyException) {
                rhapsodyErrorCode = rhapsodyException.getErrorEnum();
            }
            return rhapsodyErrorCode;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
            // Only SUCCESS means rhapsodyAlbumResultSet was set; every other code takes the
            // failure branch.
            if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getMoreDataAction());
                broadcastIntent.putExtra("ResultSet", rhapsodyAlbumResultSet);

                RhapsodyAlbum[] genreNewReleases = rhapsodyAlbumResultSet.getAlbums();
                // The last-page test compares the album count with 20. A page of 20 albums sets
                // NoMoreData to false, a page of 12 sets it to true, and a null array is treated
                // as length 0, which sets it to true.
                broadcastIntent.putExtra("NoMoreData", 20 != (genreNewReleases != null ? genreNewReleases.length : 0));

                getBroadcastManager().sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(shouldShowActionBar());
                broadcastIntent.putExtra("error_code", rhapsodyErrorCode);
                getBroadcastManager().sendBroadcast(broadcastIntent);
            }
        }
    }
}
