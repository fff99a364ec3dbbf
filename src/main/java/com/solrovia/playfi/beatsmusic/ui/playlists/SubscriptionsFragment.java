/*
 * Lists the playlists the user has subscribed to. It reuses the list, row building and popup
 * handling of UserPlaylistsFragment and replaces the empty text, the loading task, the broadcast
 * actions and the item menu. createTask hands each page request to LoadSubscriptionsTask, which
 * fetches through the Beats API in the background and then sends a local broadcast under the
 * success or failure action defined here. On the popup menu, like and dislike go to the inherited
 * rating controller, while add-to-playlist is left unhandled.
 */
package com.solrovia.playfi.beatsmusic.ui.playlists;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

/**
 * Subscriptions Fragment
 */
public class SubscriptionsFragment extends UserPlaylistsFragment {

    /**
     * Hides the api field inherited from UserPlaylistsFragment; LoadSubscriptionsTask reads this
     * one, so it must be assigned in onAttach before any page is loaded.
     */
    private com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager api;

    /**
     * Returned from getPagerAdapter; holds the same 20 as the parent's PAGE_SIZE.
     */
    private static int PAGE_SIZE3 = 20;

    /*****************************************************************************
     * Parent class methods
     * **************************************************************************/

    @Override
    protected String getLogTag() {
        return "BeatsUserSubscriptionsFragment";
    }

    /**
     * create the view to be display if the adapter has no data
     * @param inflater LayoutInflater used to create the view
     * @return the empty view
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)view).setText(R.string.Beats_No_Subscriptions);

        return view;
    }

    @Override
    protected int getPagerAdapter() {
        return PAGE_SIZE3;
    }

    /*************************************************************************
     * Fragment Lifecycle
     *************************************************************************/

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");

        // super.onAttach must run first because it fills songsLabel and controller, which the
        // inherited buildItems and the popup handlers here depend on.
        super.onAttach(context);

        api = BeatsMusicManager.getInstance();
    }

    /*************************************************************************
     * Data loading
     *************************************************************************/

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // offset and limit are passed unchanged to api.getSubscriptions when the task runs.
        return new LoadSubscriptionsTask(offset, limit);
    }

    /*************************************************************************
     * BaseSelectableListFragment Implementation
     *************************************************************************/

    @Override
    protected String shouldShowActionBar() {
        // Action of the failure broadcast; LoadSubscriptionsTask sends it with the BeatsResult
        // under error_code.
        return "com.solrovia.playfi.beatsmusic.user_subscription_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Action of the success broadcast that carries ResultSet and NoMoreData; it differs from
        // the action used by UserPlaylistsFragment.
        return "com.solrovia.playfi.beatsmusic.user_subscription_success";
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.beatsmusic_subscribed_playlist_list_item_menu;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData data, int position) {
        // update the menu based on like/dislike
        Object payload = data.getPayload();

        // Rows built by the inherited buildItems carry a PlaylistItem payload; any other row
        // leaves the menu as inflated.
        if (payload instanceof PlaylistItem) {
            PlaylistItem item = (PlaylistItem) payload;

            MenuItem like = popup.getMenu().findItem(R.id.like);
            like.setEnabled(false);

            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);

            // This menu also has a subscribe item, which is disabled along with like, dislike and
            // add-to-playlist before the like and dislike items go to controller.toggleRating with
            // the playlist id.
            MenuItem subscribeToPlaylist = popup.getMenu().findItem(R.id.subscribeToPlaylist);
            subscribeToPlaylist.setEnabled(false);

            MenuItem addToPlaylist = popup.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);

            controller.toggleRating(item.getPlaylistId(), like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem menuItem, ListItemData data, int position) {
        // retrieve the playlist item
        Object payload = data.getPayload();
        if (payload instanceof UserPlaylistsFragment.PlaylistItem) {
            UserPlaylistsFragment.PlaylistItem item = (UserPlaylistsFragment.PlaylistItem) payload;
            String playlistId = item.getPlaylistId();

            MenuItem like = popup.getMenu().findItem(R.id.like);
            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);

            // based on the menu selected, process the event
            switch (menuItem.getItemId()) {
                case R.id.like:
                    controller.setRating(playlistId, like, dislike, true);
                    return true;
                case R.id.dislike:
                    controller.setRating(playlistId, like, dislike, false);
                    return true;
                // Returning false leaves add-to-playlist, like any id not listed, unconsumed by
                // this fragment.
                case R.id.addToPlaylist:
                    // not handled here
                    return false;
            }
        }

        return false;
    }

    /**
     * LoadSubscriptionsTask async task loads a page of the user's subscriptions and
     * broadcasts the result
     */
    private class LoadSubscriptionsTask extends DefaultPriorityAsyncTask {
        private int offset;
        private int limit;
        private BeatsPlaylistResultSet result;

        LoadSubscriptionsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params array is passed on as varargs; loadSubscriptions does not read it.
            return loadSubscriptions((Void[]) params);
        }

        /**
         * Runs the request and returns only its status; the page itself goes into this.result,
         * which is set only when getSubscriptions returns without throwing.
         */
        protected BeatsResult loadSubscriptions(Void... params) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                this.result = api.getSubscriptions(offset, limit);
            } catch (BeatsException e) {
                // A BeatsException is turned into its BeatsResult, so a failed request still
                // reaches onPostExecute and is broadcast as a failure.
                result = e.getResult();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((BeatsResult) result);
        }

        /**
         * broadcastResult will broadcast the result of the subscriptions request
         * @param result the result of the request
         */
        protected void broadcastResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);

                // peek at the results
                BeatsMood[] arr = this.result.getItems();
                int count = (arr != null) ? arr.length : 0;

                // NoMoreData is true when this page reaches the total: offset 20, 15 items and
                // total 35 give 35 == 35. A null items array counts as zero items.
                intent.putExtra("NoMoreData", ((count + this.result.getOffset()) == this.result.getTotal()));

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the status; this.result is not read on this
                // path.
                intent.putExtra("error_code", result);

                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
