/*
 * Lists the playlists of one activity page by page, titled with the activity name passed in the
 * arguments along with its id. createTask returns a loader that requests a page for that activity
 * id and broadcasts either the success action, with the page and a NoMoreData flag, or the failure
 * action, with the error code. Each row's popup menu hands like and dislike to controller and
 * keeps subscribe and add-to-playlist disabled. Tapping like or dislike sends the rating through
 * controller.setRating.
 */
package com.solrovia.playfi.beatsmusic.ui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.beatsmusic.ui.playlists.BaseSearchMenuFragment;
import com.solrovia.playfi.beatsmusic.ui.playlists.UserPlaylistsFragment.PlaylistItem;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class ActivityContentsFragment extends BaseSearchMenuFragment {

    @Override
    protected String getLogTag() {
        return "BeatsActivityContentsFragment";
    }

    /**
     * Page size returned through getPagerAdapter.
     */
    private static int pageSize = 20;
    private String activityId;
    private String activityName;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

       // getArguments must be non-null. The name read here becomes the title through getTitle.
       Bundle arguments = getArguments();
       // A missing key leaves activityId null, and that null is then passed to every page request.
       activityId = arguments.getString("com.solrovia.playfi.beatsmusic.extra.activity_id");
       activityName = arguments.getString("com.solrovia.playfi.beatsmusic.extra.activity_name");
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // Each call builds a fresh loader, so every page request keeps its own offset, limit and
        // result.
        return new ActivityContentsLoader(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.activity_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.activity_playlist_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // Null if the activity_name argument was missing.
        return activityName;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_collapse_search_menu;
    }

    @Override
    protected int getItemMenuResId() {
        // Per-row popup menu; onPopupMenuShown and onPopupMenuItemClick expect it to hold the
        // like, dislike, subscribeToPlaylist and addToPlaylist items.
        return R.menu.beatsmusic_subscribed_playlist_list_item_menu;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int listPosition) {
        // Only PlaylistItem payloads adjust the menu; other rows get it unchanged.
        Object payload = listItem.getPayload();

        if (payload instanceof PlaylistItem) {
            PlaylistItem playlist = (PlaylistItem) payload;

            // findItem results are used without a null check, so the item menu resource must
            // define each of these ids.
            MenuItem like = popupMenu.getMenu().findItem(R.id.like);
            like.setEnabled(false);
            MenuItem dislike = popupMenu.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);

            MenuItem subscribe = popupMenu.getMenu().findItem(R.id.subscribeToPlaylist);
            subscribe.setEnabled(false);

            MenuItem addToPlaylist = popupMenu.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);

            // Like and dislike start disabled and are handed, with the playlist id, to
            // controller.toggleRating. Subscribe and add stay disabled in this list.
            controller.toggleRating(playlist.getPlaylistId(), like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData listItem, int listPosition) {
        Object payload = listItem.getPayload();

        if (payload instanceof PlaylistItem) {
            PlaylistItem playlist = (PlaylistItem) payload;
            String playlistId = playlist.getPlaylistId();

            MenuItem like = popupMenu.getMenu().findItem(R.id.like);
            MenuItem dislike = popupMenu.getMenu().findItem(R.id.dislike);

            // Returning true for like and dislike marks the click as handled; add-to-playlist and
            // any other item return false, as do rows whose payload is not a PlaylistItem.
            switch (menuItem.getItemId()) {
                case R.id.like: {
                    controller.setRating(playlistId, like, dislike, true);
                    return true;
                }
                case R.id.dislike: {
                    controller.setRating(playlistId, like, dislike, false);
                    return true;
                }
                case R.id.addToPlaylist: {
                    return false;
                }
                default: {
                    return false;
                }
            }
        }

        return false;
    }

    private class ActivityContentsLoader extends DefaultPriorityAsyncTask {
        /**
         * Set by fetchPage and read by publishResult after onPostExecute; stays null when the
         * fetch throws.
         */
        private BeatsPlaylistResultSet page;
        private int offset;
        private int limit;

        ActivityContentsLoader(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        protected BeatsResult fetchPage(Void... params) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                // The activity id from the arguments selects whose playlists are fetched; on a
                // BeatsException its result replaces SUCCESS.
                page = api.getSearchArtists(activityId, offset, limit);
            } catch (BeatsException e) {
                result = e.getResult();
            }

            return result;
        }

        protected void publishResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", page);

                BeatsMood[] items = page.getItems();
                int pageSize = items != null ? items.length : 0;
                // Paging stops when offset plus count equals total: offset 20 with 20 items and
                // total 40 gives 40, so NoMoreData is true, while a total of 45 reports more data.
                boolean moreData = page.getOffset() + pageSize != page.getTotal();
                intent.putExtra("NoMoreData", !moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the BeatsResult under error_code.
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Receives the BeatsResult that doInBackground returned from fetchPage.
            publishResult((BeatsResult) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((Void[]) params);
        }
    }

}
