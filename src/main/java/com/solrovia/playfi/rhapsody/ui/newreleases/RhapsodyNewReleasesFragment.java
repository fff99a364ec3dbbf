/*
 * Shows new-release albums one page at a time by filling in the hooks of the searchable-albums
 * base fragment. createTask builds a background task that asks rhapsodyService for a slice of new
 * albums, starting at a given index. The task reports back through a local broadcast. On success
 * it carries the result set and a NoMoreData flag, under the action from getMoreDataAction. On
 * failure it carries the error code, under the action returned by shouldShowActionBar.
 */
package com.solrovia.playfi.rhapsody.ui.newreleases;

import android.content.Intent;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableAlbumsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

/**
 * Fragment to show a list of Rhapsody new releases
 *
 */
public class RhapsodyNewReleasesFragment extends SearchableAlbumsFragment {

    @Override
    protected String getLogTag() {
        return "RhapsodyNewReleasesAlbumsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected int getPagerAdapter() {
        // Expected full page size. publishResult compares each page's album count against this
        // value to decide whether more data exists.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int pageNumber, int numberOfCells) {
        // The first argument becomes the task's start index for getNewAlbums, and the second
        // becomes the number of albums requested.
        return new NewReleasesLoadTask(pageNumber, numberOfCells);
    }

    @Override
    protected String shouldShowActionBar() {
        // Broadcast action used by publishResult when the fetch fails, not a yes/no flag.
        return "com.solrovia.playfi.rhapsody.new_releases_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.new_releases_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Rhapsody_New_Releases);
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.album_contents_fragment";
    }

    private class NewReleasesLoadTask extends DefaultPriorityAsyncTask {
        /**
         * Written on the background thread in fetchAlbums and read in publishResult on the UI
         * thread. It stays null if the fetch threw.
         */
        private RhapsodyAlbumResultSet resultSet;

        private final int starIndex;
        private final int numberOfItems;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the RhapsodyErrorCode that doInBackground got from fetchAlbums.
            publishResult((RhapsodyErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAlbums((Void[]) params);
        }

        NewReleasesLoadTask(final int fromIndex, final int numberOfItems) {
            super();
            this.starIndex = fromIndex;
            this.numberOfItems = numberOfItems;
        }

        protected RhapsodyErrorCode fetchAlbums(final Void... params) {
            // Starts as SUCCESS and is replaced only by the exception's error enum, so
            // publishResult can tell from this code alone whether resultSet was filled.
            RhapsodyErrorCode failureError = RhapsodyErrorCode.SUCCESS;
            try {
                resultSet = rhapsodyService.getNewAlbums(starIndex, numberOfItems);
            } catch (final RhapsodyException e) {
                failureError = e.getErrorEnum();
            }
            return failureError;
        }

        protected void publishResult(final RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                RhapsodyAlbum[] albums = resultSet.getAlbums();
                // Example: a page of 20 albums gives false, while 7 albums gives true. A null
                // albums array counts as 0, so it also ends paging.
                boolean noMoreItems = getPagerAdapter() != (albums != null ? albums.length : 0);
                intent.putExtra("NoMoreData", noMoreItems);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The enum travels as a serializable extra under error_code.
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
