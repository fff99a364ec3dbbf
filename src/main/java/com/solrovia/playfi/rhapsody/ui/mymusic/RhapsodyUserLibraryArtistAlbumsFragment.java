/*
 * Library albums of one artist. It reuses the user library albums screen but loads through the
 * service's searchAlbumsByArtist, using the artist id passed in the fragment arguments. The artist
 * name from the same arguments becomes the title. LoadArtistAlbumsTask fetches a page in the
 * background and broadcasts success or failure under this class's own action strings, which keeps
 * its results apart from the general albums screen.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;

public class RhapsodyUserLibraryArtistAlbumsFragment extends RhapsodyUserLibraryAlbumsFragment
{
    /**
     * Both are read from the arguments in onCreate; artistId scopes every fetch and the
     * authenticate call.
     */
    private String artistName;
    private String artistId;

    @Override
    protected String getLogTag(){
        return "RhapsodyUserLibraryArtistAlbumsFragment";
    }

    @Override
    protected int getPagerAdapter(){
        return 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The arguments must carry these extras; a missing key leaves the field null.
        artistId = arguments.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        artistName = arguments.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    protected CharSequence getTitle(){
        return artistName;
    }

    @Override
    protected String shouldShowActionBar(){
        return "com.solrovia.playfi.rhapsody.user_library_artist_album_fail";
    }

    @Override
    protected String getMoreDataAction(){
        return "com.solrovia.playfi.rhapsody.user_library_artist_album_success";
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int currentItemCount,
                                                          int requestedNbItemsToLoad){
        return new LoadArtistAlbumsTask(currentItemCount, requestedNbItemsToLoad);
    }

    @Override
    public void onLibraryUpdated(){
        // Unlike the parent, passes the artist id to authenticate instead of null.
        if(RhapsodyManager.getInstance().getSessionManager().authenticate("MyMusicAlbumsFragment", artistId)){
            albums = null;
            reloadListView();
        }
    }

    /**
     * Fetches one page of the artist's albums, starting at offset with at most limit items, and
     * reports it by broadcast from onPostExecute.
     */
    private class LoadArtistAlbumsTask extends DefaultPriorityAsyncTask
    {
        private RhapsodyAlbumResultSet result;
        private final int offset;
        private final int limit;

        LoadArtistAlbumsTask(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params){
            return fetchAlbums((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result){
            handleResult((RhapsodyErrorCode)result);
        }

        /**
         * A RhapsodyException is turned into its error enum; otherwise SUCCESS is returned and the
         * page is kept in result.
         */
        protected RhapsodyErrorCode fetchAlbums(Void... params){
            RhapsodyErrorCode result = RhapsodyErrorCode.SUCCESS;
            try{
                this.result = rhapsodyService.searchAlbumsByArtist(artistId, offset, limit);
            }
            catch(RhapsodyException re){
                result = re.getErrorEnum();
            }
            return result;
        }

        protected void handleResult(RhapsodyErrorCode result){
            if(result == RhapsodyErrorCode.SUCCESS){
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                final RhapsodyAlbum[] items = this.result.getAlbums();
                // NoMoreData is set unless the page holds exactly 20 albums; for example, 8
                // albums, or a missing array counted as 0, marks the last page.
                intent.putExtra("NoMoreData", 20 != (items != null ? items.length : 0));
                getBroadcastManager().sendBroadcast(intent);
            }
            else{
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
