/*
 * Searches albums for a query given in the arguments and feeds the results, page by page, into the
 * paging it inherits from UserLibraryAlbumsFragment. The superclass asks createTask for a page.
 * SearchAlbumsTask runs the search with that offset and limit and turns each returned album
 * reference into an Album2. It then broadcasts either a success action with the page and a
 * NoMoreData flag, or a fail action with an error code. Both action strings come from
 * getMoreDataAction and shouldShowActionBar, so they must match what the receivers register for.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.beatsmusic.ui.library.UserLibraryAlbumsFragment;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.AlbumPage;
import com.solrovia.playfi.sdk.beatsmusic.BeatsAlbumRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BeatsAlbumsSearchFragment extends UserLibraryAlbumsFragment {
    /**
     * Number of items requested per page. It is handed to the superclass through getPagerAdapter.
     */
    private static final int pageSize = 15;

    private String searchQuery;


    @Override
    protected String getLogTag() {
        return "BeatsAlbumsSearchFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Read once here and reused by getTitle and by every search task. The arguments bundle
        // must be present.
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
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int nextPage, int count) {
        // nextPage is used as the result offset and count as the limit of the search request.
        return new SearchAlbumsTask(nextPage, count);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action used for the failure broadcast in SearchAlbumsTask.onPostExecute.
        return "com.solrovia.playfi.beatsmusic.search_album_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.search_album_success";
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.beatsmusic.album_contents_fragment";
    }

    /**
     * Runs the search for one page. doInBackground fills result and returns a status, and
     * onPostExecute turns that status into one broadcast. result is written in doInBackground and
     * read in onPostExecute.
     */
    private class SearchAlbumsTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult>{

        private AlbumPage result;
        private int offset;
        private int limit;

        SearchAlbumsTask(int offset, int limit) {
            this.offset=offset;
            this.limit=limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... params) {
            BeatsResult returnCode;
            try {
                final BeatsResponse result=client.searchAlbums(searchQuery,offset,limit);
                // Only BeatsException is caught, so the response data must be a BeatsAlbumRef
                // array or null. A null or empty array still yields a SUCCESS page, with albums
                // left null.
                final BeatsAlbumRef[] resultRefs=(BeatsAlbumRef[]) result.getData();
                final int total=resultRefs!=null?resultRefs.length:0;
                Album2[] albums=null;
                if(total>0){
                    albums=new Album2[total];
                    for (int i = 0; i < total; i++) {
                        // If any getAuthToken call throws, the catch below drops the whole page,
                        // including albums already fetched.
                        albums[i]=client.getAuthToken(resultRefs[i].getId());
                    }
                }
                this.result =new AlbumPage();
                // Total and offset are taken from the response, not from the task's own offset, so
                // the NoMoreData check uses the values the service reports.
                this.result.setTotal(result.getTotal());
                this.result.setOffset(result.getOffset());
                this.result.setAlbums(albums);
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
                final Album2[] albums=this.result.getAlbums();
                final int albumsLength=albums!=null?albums.length:0;
                // + binds tighter than ==, so this tests (count + offset) == total. Example: with
                // total 32, the page at offset 15 holding 15 albums gives 30, which is false. The
                // page at offset 30 holding 2 albums gives 32, which is true. A null albums array
                // counts as 0.
                mIntent.putExtra("NoMoreData", albumsLength+ this.result.getOffset()==this.result.getTotal());
                getBroadcastManager().sendBroadcast(mIntent);
            }else{
                final Intent mIntent = new Intent();
                mIntent.setAction(shouldShowActionBar());
                // The failure broadcast carries the BeatsResult taken from the caught exception.
                mIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(mIntent);
            }
        }
    }
}
