/*
 * Loads the top albums of one genre page by page and reports each page through local broadcasts.
 * onCreate reads the genre id and name from the fragment arguments. createTask builds an
 * AlbumsLoaderTask for a start index and count, and its background step queries
 * searchAlbumsByGenre with the stored genreId. Back on the main thread, the task broadcasts either
 * the result set under the success action or the error code under the failure action, and both
 * action names come from this fragment's string-returning overrides.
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

/**
 * This class show all the top albums for a particular genre.
 */

public class BrowseGenreAlbumsFragment extends SearchableAlbumsFragment {

    private String genreId;
    private String genreName;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The fragment must be created with an arguments Bundle that holds both genre extras;
        // genreId drives every album query and genreName fills the title.
        Bundle data = getArguments();
        genreId = data.getString("com.solrovia.playfi.rhapsody.extra.genre_id");
        genreName = data.getString("com.solrovia.playfi.rhapsody.extra.genre_name");
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenreAlbumsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected CharSequence getTitle() {
        return String.format(getResources().getString(R.string.Rhapsody_String_Top_Albums), genreName);
    }

    @Override
    protected int getPagerAdapter() {
        // Returns 20, the same count the loader task compares a page against when it sets
        // NoMoreData.
        return 20;
    }

    @Override
    protected String shouldShowActionBar() {
        // Despite the method name, this returns the broadcast action for failed loads; sendResult
        // puts it on every error intent.
        return "com.solrovia.playfi.rhapsody.browse_genre_albums_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.browse_genre_albums_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean showsHeader() {
        return true;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int startIndex, int count) {
        return new AlbumsLoaderTask(startIndex,count);
    }

    /**
     * Inner class, so it reads the fragment's genreId, rhapsodyService and broadcast manager;
     * offset and limit are fixed for one page at construction.
     */
    private class AlbumsLoaderTask extends DefaultPriorityAsyncTask {
        private final int offset;
        private final int limit;

        private RhapsodyAlbumResultSet resultSet;

        AlbumsLoaderTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAlbums((Void[]) params);
        }

        protected RhapsodyErrorCode fetchAlbums(Void... params) {
            RhapsodyErrorCode ec = RhapsodyErrorCode.SUCCESS;
            try {
                // A RhapsodyException is turned into its error enum, so failures reach the UI as a
                // code rather than as a thrown exception, and resultSet is not assigned in that
                // case.
                resultSet = rhapsodyService.searchAlbumsByGenre(genreId, offset, limit);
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
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);

                RhapsodyAlbum[] albums = resultSet.getAlbums();
                int len = albums != null ? albums.length : 0;
                // NoMoreData is true whenever the page size is not exactly 20: 20 albums gives
                // false, while 7 albums or a null array (counted as 0) gives true.
                intent.putExtra("NoMoreData",
                        (20 != len));

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
