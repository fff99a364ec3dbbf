/*
 * Searches playlists for a query given in the arguments, on top of the paging and item menus of
 * UserPlaylistsFragment. SearchPlaylistsTask fetches each page through api, resolves every
 * playlist reference into a BeatsMood, and broadcasts the page with a NoMoreData flag, or an error
 * code on failure. Each result row has a popup menu. When the menu is shown,
 * controller.toggleRating gets the like and dislike items. When like or dislike is clicked,
 * controller.setRating is called with both items and the chosen rating.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.beatsmusic.ui.playlists.UserPlaylistsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BeatsPlaylistsSearchFragment extends UserPlaylistsFragment {
    /**
     * Items requested per page, handed to the superclass through getPagerAdapter.
     */
    private static final int pageSize = 15;

    private String searchQuery;

    @Override
    protected String getLogTag() {
        return "BeatsPlaylistsSearchFragment";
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
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyPlaylists;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int nextPage, int count) {
        // nextPage is used as the search offset and count as the limit.
        return new SearchPlaylistsTask(nextPage, count);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action used for the failure broadcast in SearchPlaylistsTask.onPostExecute.
        return "com.solrovia.playfi.beatsmusic.search_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.search_playlist_success";
    }

    @Override
    protected int getItemMenuResId() {
        // The item popup menu used for search results is the subscribed-playlist menu. Its items
        // are then enabled or left disabled in onPopupMenuShown.
        return R.menu.beatsmusic_subscribed_playlist_list_item_menu;
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData listItem, final int position) {
        final Object payload = listItem.getPayload();
        // Rows whose payload is not a PlaylistItem leave the menu as inflated.
        if (payload instanceof PlaylistItem) {
            final PlaylistItem playlistItem = (PlaylistItem) payload;

            // All four items start disabled. Only like and dislike are passed to toggleRating.
            // Subscribe and add-to-playlist stay disabled in this method.
            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            likeItem.setEnabled(false);
            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);
            dislikeItem.setEnabled(false);
            final MenuItem subscribeItem = menu.getMenu().findItem(R.id.subscribeToPlaylist);
            subscribeItem.setEnabled(false);
            final MenuItem addToPlaylistItem = menu.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylistItem.setEnabled(false);

            // Receives the playlist id together with the like and dislike items.
            controller.toggleRating(playlistItem.getPlaylistId(), likeItem, dislikeItem);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(final PopupMenu menu, final MenuItem item, ListItemData listItem, final int position) {
        // Returns true only when a PlaylistItem row's like or dislike item is clicked.
        // addToPlaylist, any other item id, and rows without a PlaylistItem payload all return
        // false.
        final Object payload = listItem.getPayload();
        if (payload instanceof PlaylistItem) {
            final PlaylistItem playlistItem = (PlaylistItem) payload;

            final String playlistId = playlistItem.getPlaylistId();
            // Both rating items are looked up again so that setRating gets the like and dislike
            // pair whichever one was clicked.
            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);
            switch (item.getItemId()) {
                case R.id.like:
                    // true marks this as a like and false as a dislike, for the same playlist id.
                    controller.setRating(playlistId, likeItem, dislikeItem, true);
                    return true;
                case R.id.dislike:
                    controller.setRating(playlistId, likeItem, dislikeItem, false);
                    return true;
                case R.id.addToPlaylist:
                    return false;
            }
        }
        return false;
    }

    /**
     * Fetches one page of playlist results. result is set in doInBackground and read in
     * onPostExecute only on SUCCESS.
     */
    private class SearchPlaylistsTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult>{

        private BeatsPlaylistResultSet result;
        private int offset;
        private int limit;

        SearchPlaylistsTask(int offset, int limit) {
            this.offset=offset;
            this.limit=limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... params) {
            BeatsResult returnCode;
            try {
                final BeatsResponse result=api.searchPlaylists(searchQuery,offset,limit);
                // Only BeatsException is caught, so the data must be a BeatsPlaylistRef array or
                // null. A null or empty array still yields SUCCESS, with playlists left null.
                final BeatsPlaylistRef[] resultRefs=(BeatsPlaylistRef[]) result.getData();
                final int total=resultRefs!=null?resultRefs.length:0;
                BeatsMood[] playlists=null;
                if(total>0){
                    playlists=new BeatsMood[total];
                    for (int i = 0; i < total; i++) {
                        // If any getMood call throws, the catch below drops the whole page,
                        // including playlists already fetched.
                        playlists[i]= api.getMood(resultRefs[i].getId());
                    }
                }
                this.result =new BeatsPlaylistResultSet();
                // Offset and total are copied from the response and feed the NoMoreData check.
                this.result.setTotal(result.getTotal());
                this.result.setOffset(result.getOffset());
                this.result.setPlaylists(playlists);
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
                final BeatsMood[] playlists=this.result.getPlaylists();
                final int playlistsLength=(playlists!=null?playlists.length:0);
                // Computed as (count + offset) == total. Example: with total 45, the page at
                // offset 30 holding 15 playlists gives 45, which is true. At offset 15 it gives
                // 30, which is false. A null array counts as 0.
                mIntent.putExtra("NoMoreData", playlistsLength+ this.result.getOffset()==this.result.getTotal());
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
