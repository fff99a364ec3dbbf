/*
 * Lists featured posts for one artist by reusing FeaturedPostsFragment and replacing its loader
 * with PostsLoadTask, which searches posts tagged with the artist id. Pages are requested with an
 * offset and limit and reported by local broadcast, on the success action with the result set and
 * a no-more-data flag, or on the failure action with an error code. A not-found error is reported
 * as an empty success.
 */
package com.solrovia.playfi.rhapsody.ui.artist;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.featured.FeaturedPostsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPostsResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;

public class ArtistFeaturedPostsFragment extends FeaturedPostsFragment {

    private String artistId;
    private String artistName;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // Both extras are read from the arguments unchecked; the artist id is later used as the
        // tag to search posts for.
        this.artistId = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        this.artistName = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyArtistFeaturedPostsFragment";
    }

    @Override
    protected int getPagerAdapter() {
        // Matches the 20 that postResult compares page sizes against.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        return new PostsLoadTask(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure action, which is distinct from the success action below so that the
        // two broadcasts can be told apart.
        return "com.solrovia.playfi.rhapsody.artist_posts_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.artist_posts_success";
    }

    private class PostsLoadTask 
    extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private RhapsodyPostsResultSet postsResultSet;
        private final int offset;
        private final int limit;

        PostsLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(final Void... params) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // Uses the inherited api field, searching by tag with the artist id as the tag.
                this.postsResultSet = ArtistFeaturedPostsFragment.this.api.searchPostsByTag(
                        ArtistFeaturedPostsFragment.this.artistId, this.offset, this.limit);
            } catch (final RhapsodyException e) {

                // The exception becomes an error code, so postResult decides between success,
                // empty result and error.
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(final RhapsodyErrorCode result) {
            this.postResult(result);
        }

        protected void postResult(final RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(ArtistFeaturedPostsFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", this.postsResultSet);
                final RhapsodyPosts[] postsList = this.postsResultSet.getPostses();
                // More pages are expected only when exactly 20 posts came back. For example, 20
                // posts gives false, while 12 or a null array gives true.
                intent.putExtra("NoMoreData", 20
                        != (postsList != null ? postsList.length : 0));
                ArtistFeaturedPostsFragment.this.getBroadcastManager().sendBroadcast(intent);
            } else if (result == RhapsodyErrorCode.RHAPSODY_NOT_FOUND) {
                // No posts for this artist: report an empty result instead of an error.
                final Intent intent = new Intent();
                intent.setAction(ArtistFeaturedPostsFragment.this.getMoreDataAction());
                // A new empty result set is sent, and NoMoreData is forced to true so no further
                // page is requested.
                intent.putExtra("ResultSet", new RhapsodyPostsResultSet());
                intent.putExtra("NoMoreData", true);
                ArtistFeaturedPostsFragment.this.getBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(ArtistFeaturedPostsFragment.this.shouldShowActionBar());
                intent.putExtra("error_code", result);
                ArtistFeaturedPostsFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
    
    @Override
    protected CharSequence getTitle() {
        return this.artistName;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }
}
