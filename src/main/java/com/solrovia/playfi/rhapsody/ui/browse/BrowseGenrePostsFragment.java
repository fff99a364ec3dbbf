/*
 * Displays one genre's posts in pages. The genre id and name come from the arguments in onCreate.
 * Each createTask call yields a PostsLoadTask for an offset and limit. That task fetches through
 * api.getGenrePosts and broadcasts its result. A success carries the result set and a NoMoreData
 * flag under the getMoreDataAction action, and a failure carries the error code under the
 * shouldShowActionBar action. genreName is only used to format the title.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.featured.FeaturedPostsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPostsResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BrowseGenrePostsFragment extends FeaturedPostsFragment {

    // Keys for Bundle extras
    private static final String GENRE_ID_KEY = "com.solrovia.playfi.rhapsody.extra.genre_id";
    private static final String GENRE_NAME_KEY = "com.solrovia.playfi.rhapsody.extra.genre_name";

    /**
     * This field is read by every PostsLoadTask; a null value is passed on to getGenrePosts
     * unchanged.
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

        // Reading the arguments assumes they were set; a fragment without them throws here.
        Bundle args = getArguments();
        genreId = args.getString(GENRE_ID_KEY);
        genreName = args.getString(GENRE_NAME_KEY);
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenrePostsFragment";
    }

    @Override
    protected int getPagerAdapter() {
        // The same value 20 is hard-coded in onPostExecute as the full-page size.
        return 20;
    }

    @Override
    protected String shouldShowActionBar() {
        // This action marks a failed posts load, and the error code travels with it.
        return "com.solrovia.playfi.rhapsody.browse_genre_posts_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // This action marks a loaded posts page, and the result set and NoMoreData flag travel
        // with it.
        return "com.solrovia.playfi.rhapsody.browse_genre_posts_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // A new PostsLoadTask is made for each window, and its offset and limit are passed
        // directly to the posts request.
        return new PostsLoadTask(offset,limit);
    }

    @Override
    protected CharSequence getTitle() {
        // The formatted title puts genreName into the posts string resource.
        return String.format(getResources().getString(R.string.Rhapsody_String_Posts), genreName);
    }

    /*
     *************************************************************************************************
     * ASYNCTASKS
     *************************************************************************************************
     */

    private class PostsLoadTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        /**
         * This field is filled in the background step and read after it, only when the step
         * reported SUCCESS; otherwise it stays null.
         */
        private RhapsodyPostsResultSet postsResultSet;

        private final int offset;
        private final int limit;

        PostsLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            // The code defaults to SUCCESS, and only the catch block overrides it.
            RhapsodyErrorCode rhapsodyErrorCode = RhapsodyErrorCode.SUCCESS;
            try {
                postsResultSet = api.getGenrePosts(genreId,offset,limit);
            } catch (RhapsodyException rhapsodyException) {
                rhapsodyErrorCode = rhapsodyException.getErrorEnum();
            }
            return rhapsodyErrorCode;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
            // The success branch is the only place postsResultSet is dereferenced, and it is
            // non-null there because the request returned without throwing.
            if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getMoreDataAction());
                broadcastIntent.putExtra("ResultSet", postsResultSet);

                RhapsodyPosts[] posts = postsResultSet.getPostses();
                // If the posts array holds exactly 20 entries, NoMoreData is false. Any other
                // count gives true, for example 3, or 0 when the array is null.
                broadcastIntent.putExtra("NoMoreData", 20 != (posts != null ? posts.length : 0));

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
