/*
 * Shows one genre's top artists as a paged list. The genre id and name come from the fragment's
 * arguments. createTask builds an ArtistsLoadTask for a given offset and limit. The task fetches
 * that page through client.getGenreTopArtists and reports the result as a broadcast. A success
 * sends the result set and a NoMoreData flag under the getMoreDataAction action. A failure sends
 * the error code under the action from shouldShowActionBar. genreId is read by every fetch, so it
 * must be set in onCreate before any task is created.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.mymusic.SearchableMyMusicFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BrowseGenreArtistsFragment extends SearchableMyMusicFragment {

    // Keys for Bundle extras
    private static final String GENRE_ID_KEY = "com.solrovia.playfi.rhapsody.extra.genre_id";
    private static final String GENRE_NAME_KEY = "com.solrovia.playfi.rhapsody.extra.genre_name";

    /**
     * Set once in onCreate and read by each ArtistsLoadTask; it stays null if the key is absent,
     * because Bundle.getString returns null for a missing key.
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

        // getArguments returns null when no arguments were set, so this fragment needs an
        // arguments Bundle or onCreate fails with a NullPointerException.
        Bundle args = getArguments();
        genreId = args.getString(GENRE_ID_KEY);
        genreName = args.getString(GENRE_NAME_KEY);
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenreArtistsFragment";
    }

    @Override
    protected int getPagerAdapter() {
        // onPostExecute compares the page length against this same 20 to set NoMoreData.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // Each call returns a new task for one page window, and its offset and limit go unchanged
        // into the genre top-artists request.
        return new ArtistsLoadTask(offset,limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // This string is the broadcast action for a failed load, and onPostExecute sends the error
        // code under it.
        return "com.solrovia.playfi.rhapsody.browse_genre_artists_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // This is the broadcast action for a loaded page, which carries the result set and the
        // NoMoreData flag.
        return "com.solrovia.playfi.rhapsody.browse_genre_artists_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // genreName fills the placeholder in the title string; if the argument was absent,
        // String.format writes "null" there.
        return String.format(getResources().getString(R.string.Rhapsody_String_Top_Artists), genreName);
    }

    @Override
    protected boolean showHeader() {
        return true;
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.artist_contents_fragment";
    }

    /*
     *************************************************************************************************
     * ASYNCTASKS
     *************************************************************************************************
     */

    private class ArtistsLoadTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private final int offset;
        private final int limit;

        /**
         * doInBackground writes this field and onPostExecute reads it. It stays null when the
         * request throws, so only the success branch reads it.
         */
        private RhapsodyArtistResultSet artistResultSet;

        ArtistsLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            // The code starts as SUCCESS, so only a caught RhapsodyException changes the outcome.
            RhapsodyErrorCode rhapsodyErrorCode = RhapsodyErrorCode.SUCCESS;
            try {
                artistResultSet = client.getGenreTopArtists(genreId,offset,limit);
            } catch (RhapsodyException rhapsodyException) {
                // The exception is turned into its error enum, so a failure travels back through
                // the return value and does not propagate.
                rhapsodyErrorCode = rhapsodyException.getErrorEnum();
            }
            return rhapsodyErrorCode;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
            if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getMoreDataAction());
                broadcastIntent.putExtra("ResultSet", artistResultSet);

                RhapsodyArtist[] rhapsodyArtists = artistResultSet.getArtists();
                // NoMoreData is true whenever the page does not hold exactly 20 artists. A page of
                // 20 gives false, so more pages can follow. A page of 7 gives true, and a null
                // array counts as 0, which also gives true.
                broadcastIntent.putExtra("NoMoreData", 20 != (rhapsodyArtists != null ? rhapsodyArtists.length : 0));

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
