/*
 * Lists artists similar to one artist, reusing SearchableMyMusicFragment and supplying its own
 * loader. SimilarArtistsLoadTask fetches the similar-artist record for the artist id from the
 * inherited client field and flattens its four artist groups into one result set. The result is
 * then broadcast, either on the success action with the set or on the failure action with an error
 * code. The whole list arrives in one load, so no further page is ever fetched.
 */
package com.solrovia.playfi.rhapsody.ui.artist;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableMyMusicFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodySimilarArtist;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.ArrayUtils;

public class ArtistSimilarArtistsFragment extends SearchableMyMusicFragment {

    private static final String LOG_TAG 
            = "RhapsodySimilarArtistsFragment";
    
    private String artistId;
    private String artistName;
    
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // Both extras are read from the arguments unchecked; the artist id is what the loader
        // queries.
        this.artistId = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        this.artistName = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    protected int getPagerAdapter() {
        // Returned like the other artist lists, but the loader here ignores the limit and returns
        // every similar artist at once.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        // Only the offset is passed on; the limit argument is dropped.
        return new SimilarArtistsLoadTask(offset);
    }

    
    @Override
    protected String shouldShowActionBar() {
        // These two actions use the genre-artist names as they stand; the task's success and
        // failure broadcasts are sent with them.
        return "com.solrovia.playfi.rhapsody.browse_genre_artists_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.browse_genre_artists_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }
    
    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected int getHeaderTitleRes() {
        return R.string.Rhapsody_Similar_Artists;
    }

    @Override
    protected boolean showHeader() {
        return true;
    }
    
    @Override
    protected String getContentsAction() {
        // Supplies the artist contents action to the base class; ArtistContentsFragment reads the
        // artist id and name extras.
        return "com.solrovia.playfi.rhapsody.artist_contents_fragment";
    }
    
    private class SimilarArtistsLoadTask 
    extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private RhapsodyArtistResultSet artistResultSet;
        /**
         * Only recorded on the result set; the request itself takes no offset.
         */
        private final int offset;

        SimilarArtistsLoadTask(final int offset) {
            this.offset = offset;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(final Void... params) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                final RhapsodySimilarArtist similarArtists = 
                        ArtistSimilarArtistsFragment.this.client.getSimilarArtist(artistId);
                
                // All similar-artist groups are merged into a single list.
                final RhapsodyArtist[] first 
                        = (RhapsodyArtist[]) ArrayUtils.addAll(similarArtists.getContemporaries(), 
                                similarArtists.getFollowers());
                
                final RhapsodyArtist[] second 
                        = (RhapsodyArtist[]) ArrayUtils.addAll(similarArtists.getInfluencers(), 
                                similarArtists.getRelated());
                
                final RhapsodyArtistResultSet artistResultSet = new RhapsodyArtistResultSet();
                artistResultSet.setArtists((RhapsodyArtist[]) ArrayUtils.addAll(first, second));
                // Records the requested offset on the result even though the whole list is
                // returned.
                artistResultSet.setOffset(offset);
                this.artistResultSet = artistResultSet;
            } catch (final RhapsodyException e) {

                // On failure artistResultSet stays null, and postResult reads it only on SUCCESS.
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
                intent.setAction(ArtistSimilarArtistsFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", this.artistResultSet);
                // The full set arrives in one load, so no further page is ever requested.
                intent.putExtra("NoMoreData", true);
                ArtistSimilarArtistsFragment.this.getBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                // Any non-SUCCESS code, including not-found, is sent as a failure with its error
                // code.
                intent.setAction(ArtistSimilarArtistsFragment.this.shouldShowActionBar());
                intent.putExtra("error_code", result);
                ArtistSimilarArtistsFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
