/*
 * Searches genres for a query given in the arguments and supplies the pages to the paging
 * inherited from GenresFragment. Each page is fetched by SearchGenresTask through service. The
 * task resolves every genre reference into a BeatsCuration, packs them into a BeatsGenre with the
 * reported offset and total, and broadcasts the page with a NoMoreData flag. On failure it
 * broadcasts an error code instead. The broadcast actions come from getMoreDataAction and
 * shouldShowActionBar.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.beatsmusic.ui.browse.GenresFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsCuration;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsGenre;
import com.solrovia.playfi.sdk.beatsmusic.BeatsGenreRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BeatsGenresSearchFragment extends GenresFragment {
    /**
     * Items requested per page, handed to the superclass through getPagerAdapter.
     */
    private static final int pageSize = 15;

    private String searchQuery;

    @Override
    protected String getLogTag() {
        return "BeatsGenresSearchFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Used as the title and as the query of every search task, so the arguments bundle is
        // required.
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
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int nextPage, int count) {
        // nextPage is used as the search offset and count as the limit.
        return new SearchGenresTask(nextPage, count);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action used for the failure broadcast in SearchGenresTask.onPostExecute.
        return "com.solrovia.playfi.beatsmusic.search_genre_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.search_genre_success";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    /**
     * Fetches one page of genre results. Unlike the other search tasks, result has package access
     * and is cleared explicitly in the constructor.
     */
    private class SearchGenresTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult>{

        BeatsGenre result;
        private int offset;
        private int limit;

        SearchGenresTask(int offset, int limit) {
            result =null;
            this.offset=offset;
            this.limit=limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... params) {
            BeatsResult returnCode;
            try {
                final BeatsResponse result=service.searchGenres(searchQuery,offset,limit);
                // Only BeatsException is caught, so the data must be a BeatsGenreRef array or
                // null. A null or empty array still yields SUCCESS, with curations left null.
                final BeatsGenreRef[] resultRefs=(BeatsGenreRef[]) result.getData();
                final int total=resultRefs!=null?resultRefs.length:0;
                BeatsCuration[] curations=null;
                if(total>0){
                    curations=new BeatsCuration[total];
                    for (int i = 0; i < total; i++) {
                        // If any getCuration call throws, the catch below drops the whole page.
                        curations[i]=service.getCuration(resultRefs[i].getId());
                    }
                }
                this.result =new BeatsGenre();
                // Total and offset come from the response, so the NoMoreData test matches what the
                // service reports.
                this.result.setTotal(result.getTotal());
                this.result.setOffset(result.getOffset());
                this.result.setGenres(curations);
                returnCode=BeatsResult.SUCCESS;
            } catch (BeatsException e) {
                // On failure this.result keeps the null set in the constructor. onPostExecute
                // reads it only on SUCCESS.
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
                final BeatsCuration[] curations=this.result.getGenres();
                final int curationsLength=curations!=null?curations.length:0;
                // Evaluates (count + offset) == total. Example: with total 16, the page at offset
                // 15 holding 1 curation gives 16, so no more pages are requested. A null genres
                // array counts as 0.
                mIntent.putExtra("NoMoreData", curationsLength+ this.result.getOffset()==this.result.getTotal());
                getBroadcastManager().sendBroadcast(mIntent);
            }else{
                final Intent mIntent = new Intent();
                mIntent.setAction(shouldShowActionBar());
                // The failure broadcast carries the BeatsResult from the exception.
                mIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(mIntent);
            }
        }
    }
}
