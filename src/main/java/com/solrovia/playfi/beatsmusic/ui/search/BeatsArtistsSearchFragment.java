/*
 * Searches artists for a query given in the arguments and supplies the pages to the paging
 * inherited from UserLibraryArtistsFragment. createTask builds a SearchArtistsTask for each
 * requested offset and limit. The task looks up the matching artist references, fetches an
 * ArtistData for each one, and broadcasts either the page with a NoMoreData flag or an error code.
 * The success and fail action strings come from getMoreDataAction and shouldShowActionBar, and
 * selecting a result uses the artist contents action.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.beatsmusic.ui.library.UserLibraryArtistsFragment;
import com.solrovia.playfi.sdk.beatsmusic.ArtistData;
import com.solrovia.playfi.sdk.beatsmusic.ArtistResultSet2;
import com.solrovia.playfi.sdk.beatsmusic.BeatsArtistRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BeatsArtistsSearchFragment extends UserLibraryArtistsFragment {
    /**
     * Items requested per page, supplied to the superclass through getPagerAdapter.
     */
    private static final int pageSize = 15;

    private String searchQuery;

    @Override
    protected String getLogTag() {
        return "BeatsArtistsSearchFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Shared by getTitle and every task this fragment creates, so the arguments bundle must be
        // present.
        searchQuery = args.getString("com.solrovia.playfi.beatsmusic.extra.search_query");
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return searchQuery;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int nextPage, int count) {
        // nextPage becomes the search offset and count the limit.
        return new SearchArtistsTask(nextPage, count);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action name used by SearchArtistsTask for its failure broadcast.
        return "com.solrovia.playfi.beatsmusic.search_artist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.search_artist_success";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.beatsmusic.artist_contents_fragment";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    /**
     * Fetches one page of artist results. result is filled in doInBackground and only read in
     * onPostExecute when the status is SUCCESS.
     */
    private class SearchArtistsTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult>{

        private ArtistResultSet2 result;
        private int offset;
        private int limit;

        SearchArtistsTask(int offset, int limit) {
            this.offset=offset;
            this.limit=limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... params) {
            BeatsResult returnCode;
            try {
                final BeatsResponse result=client.searchArtists(searchQuery,offset,limit);
                // Only BeatsException is caught, so the data must be a BeatsArtistRef array or
                // null. A null or empty array gives SUCCESS with artist2s left null.
                final BeatsArtistRef[] resultRefs=(BeatsArtistRef[]) result.getData();
                final int total=resultRefs!=null?resultRefs.length:0;
                ArtistData[] artist2s=null;
                if(total>0){
                    artist2s=new ArtistData[total];
                    for (int i = 0; i < total; i++) {
                        // If any getImage call throws, the catch below drops the whole page,
                        // including artists already fetched.
                        artist2s[i]=client.getImage(resultRefs[i].getId());
                    }
                }
                this.result =new ArtistResultSet2();
                // Offset and total come from the response itself, and NoMoreData is computed from
                // them.
                this.result.setTotal(result.getTotal());
                this.result.setOffset(result.getOffset());
                this.result.setArtists(artist2s);
                returnCode=BeatsResult.SUCCESS;
            } catch (BeatsException e) {
                // On failure this.result stays null. onPostExecute reads it only on SUCCESS.
                returnCode=e.getResult();
            }
            return returnCode;
        }


        @Override
        protected void onPostExecute(BeatsResult result) {
            if(result == BeatsResult.SUCCESS){
                final Intent mIntent = new Intent();
                mIntent.setAction(getMoreDataAction());
                mIntent.putExtra("ResultSet", this.result);
                final ArtistData[] artist2s=this.result.getArtists();
                final int artist2sLength=artist2s!=null?artist2s.length:0;
                // Computed as (count + offset) == total. Example: with total 20 and page size 15,
                // the first page gives 15 + 0, which is false. The second page, 5 artists at
                // offset 15, gives 20, which is true. A null array counts as 0.
                mIntent.putExtra("NoMoreData", artist2sLength+ this.result.getOffset()==this.result.getTotal());
                getBroadcastManager().sendBroadcast(mIntent);
            }else{
                final Intent mIntent = new Intent();
                mIntent.setAction(shouldShowActionBar());
                // The error code is the BeatsResult carried by the caught exception.
                mIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(mIntent);
            }
        }
    }
}
