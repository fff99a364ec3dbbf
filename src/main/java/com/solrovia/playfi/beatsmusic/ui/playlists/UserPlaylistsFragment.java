/*
 * Shows the user's playlists as a paged, selectable list loaded from the Beats API. createTask
 * starts LoadPlaylistsTask for a range; the task fetches in the background and sends a local
 * broadcast with the page and a NoMoreData flag, or with an error code. When a page arrives,
 * readItemCount appends it to the held resultSet, and buildItems turns result sets into rows. Each
 * row's PlaylistItem payload drives the like/dislike popup and the broadcast that opens a
 * playlist's contents. api, controller and songsLabel are set in onAttach and must exist before
 * loading or building rows.
 */
package com.solrovia.playfi.beatsmusic.ui.playlists;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.BeatsManager;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.beatsmusic.ui.BeatsLikeDislikeHelper;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class UserPlaylistsFragment extends BaseSelectableListFragment {

    /**
     * Localized word placed between the track count and the duration in each row label; read in
     * onAttach.
     */
    private String songsLabel;

    protected BeatsMusicManager api;
    /**
     * Like/dislike helper from BeatsManager; the popup handlers pass it the like and dislike menu
     * items.
     */
    protected BeatsLikeDislikeHelper controller;
    /**
     * All pages received so far, merged by readItemCount; refreshTabs returns it, and
     * saveResultSet and restoreResultSet keep it across a Bundle.
     */
    private BeatsPlaylistResultSet resultSet;

    private static int PAGE_SIZE = 20;

    /**
     * Limits the Playlists header to one per adapter fill: buildItems sets it after adding the
     * header, and onPrepareAdapter clears it.
     */
    private boolean headerShown;

    @Override
    protected String getLogTag() {
        return "BeatsUserPlaylistsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return com.polk.playfi.R.style.Theme_BeatsMusic_MyPlaylists;
    }

    /**
     * create the view to be display if the adapter has no data
     * @param inflater LayoutInflater used to create the view
     * @return the empty view
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)view).setText(R.string.No_Playlists);

        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return PAGE_SIZE;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the merged set, which holds every page read so far, not just the last one.
        return resultSet;
    }

    /*************************************************************************
     * Fragment Lifecycle
     *************************************************************************/

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        Resources res = getResources();
        songsLabel = res.getString(R.string.Songs);

        controller = BeatsManager.getInstance().getLikeDislikeHelper(context);
        api = BeatsMusicManager.getInstance();
    }

    /*************************************************************************
     * Data loading
     *************************************************************************/

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new LoadPlaylistsTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // The same short toast is shown whatever the intent carries; its extras are not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int count = 0;

        // get the resultSet
        BeatsPlaylistResultSet rs = (BeatsPlaylistResultSet) intent.getSerializableExtra("ResultSet");

        // The first page is stored as is. Later pages take the new page's total and offset, and
        // their items come from ArrayUtils.addAll applied to the held items and then the new ones.
        if (resultSet != null) {
            BeatsPlaylistResultSet newResultSet = new BeatsPlaylistResultSet();

            // total, offset
            newResultSet.setTotal(rs.getTotal());
            newResultSet.setOffset(rs.getOffset());

            // items
            BeatsMood[] oItems = resultSet.getItems();
            BeatsMood[] nItems = rs.getItems();
            // addAll keeps order with the held items first: 20 held items plus a second page of 20
            // with offset 20 and total 45 give 40 items, offset 20 and total 45.
            newResultSet.setItems((BeatsMood[]) ArrayUtils.addAll(oItems, nItems));

            resultSet = newResultSet;
        }
        else {
            // On the first page, or when no set is held, the page is stored as received.
            resultSet = rs;
        }

        // determine the number of items in the result
        BeatsMood[] arr = rs.getItems();
        // Only the new page's items are counted, not the merged total: in the example above this
        // returns 20.
        if (arr != null) {
            count = arr.length;
        }

        return count;
    }

    protected boolean shouldShowHeader() {
        // Returns false here, so buildItems adds no header unless a subclass overrides this.
        return false;
    }

    protected int getItemMenuResId() {
        return R.menu.beatsmusic_user_playlist_list_item_menu;
    }

    @Override
    protected void onPrepareAdapter() {
        // Clearing the flag before the adapter is filled lets the header be added again on the
        // next build.
        headerShown = false;
    }

    /*************************************************************************
     * BaseSelectableListFragment Implementation
     *************************************************************************/

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.user_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_playlist_success";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        resultSet = (BeatsPlaylistResultSet) bundle.getSerializable(key);
    }

    protected boolean isSearchEnabled() {
        // Sent inverted as the search_disabled extra when a playlist is opened, so true here gives
        // false in that extra.
        return true;
    }

    /**
     * Formats seconds as hours and minutes without zero padding: 3725 seconds give hour 1 and min
     * 2, so "1:2". Zero or negative input gives "0:0".
     */
    private static String formatDuration(int seconds) {
        String duration = "0:0";
        if (seconds > 0) {
            int hour = seconds / 3600;
            int min = (seconds % 3600) / 60;
            int sec = seconds - hour * 60 * 60 - min * 60;

            duration = hour + ":" + min;
        }

        return duration;
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        ArrayList<ListItemData> entries = new ArrayList<>();

        if (results != null) {
            // This local resultSet hides the field; rows are built only from the set passed in.
            BeatsPlaylistResultSet resultSet = (BeatsPlaylistResultSet) results;
            BeatsMood[] arr = resultSet.getItems();

            int count = (arr != null) ? arr.length : 0;

            // "Playlists"
            if (!headerShown && count > 0 && shouldShowHeader()) {
                ListItemData data = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                data.setTitle(getResources().getString(R.string.Playlists).toUpperCase(Locale.getDefault()));
                data.setEnabled(false);
                entries.add(data);

                headerShown = true;
            }

            for (int i = 0; i < count; i++) {
                // retrieve the "Name" value
                String name = arr[i].getName();

                // retrieve the playlist id
                String imageId = arr[i].getId();

                // retrieve the tracks value
                int tracks = arr[i].getTrackCount();

                // retrieve the "Duration" value
                String duration = formatDuration(arr[i].getDuration());

                // retrieve the subscribers count
                int subscribers = arr[i].getSubscriberCount();

                // assemble the entry object
                ListItemData data = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                data.setTitle(name);
                // getItemMenuResId is read for each row, so a subclass override such as the
                // subscriptions menu is what gets stored.
                data.setColumns(getItemMenuResId());

                // set the label in the format of [track_size_str] Songs - [duration]
                data.setLabel(tracks + " " + songsLabel + " - " + duration);

                // set the artwork url
                data.setCaption(BeatsImageUrls.getImageUrl(imageId, BeatsImageUrls.ArtType.TYPE_PLAYLIST));

                // set the payload
                PlaylistItem item = new PlaylistItem(imageId, name, duration, tracks, subscribers);
                // The label above joins track count, songsLabel and the formatted duration: 12
                // tracks and 3725 seconds give "12 Songs - 1:2" when songsLabel is Songs. The same
                // id serves the artwork URL and the payload's playlist id.
                data.setPayload(item);

                // add it to the entry set
                entries.add(data);
            }
        }

        return entries;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData data, int position) {
        // update the menu based on like/dislike
        Object payload = data.getPayload();

        if (payload instanceof PlaylistItem) {
            PlaylistItem item = (PlaylistItem) payload;

            MenuItem like = popup.getMenu().findItem(R.id.like);
            // like, dislike and add-to-playlist are disabled before the like and dislike items are
            // passed with the playlist id to controller.toggleRating.
            like.setEnabled(false);

            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);

            MenuItem addToPlaylist = popup.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);

            controller.toggleRating(item.getPlaylistId(), like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem menuItem, ListItemData data, int position) {
        // retrieve the playlist item
        Object payload = data.getPayload();
        if (payload instanceof PlaylistItem) {
            PlaylistItem item = (PlaylistItem) payload;
            String playlistId = item.getPlaylistId();

            MenuItem like = popup.getMenu().findItem(R.id.like);
            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);

            // based on the menu selected, process the event
            switch (menuItem.getItemId()) {
                // true marks the click as handled; setRating gets both menu items, with true for
                // like and false for dislike.
                case R.id.like:
                    controller.setRating(playlistId, like, dislike, true);
                    return true;
                case R.id.dislike:
                    controller.setRating(playlistId, like, dislike, false);
                    return true;
            }
        }

        // Rows without a PlaylistItem payload and unmatched menu ids are reported as not handled.
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        Object payload = data.getPayload();
        if (payload instanceof PlaylistItem) {
            PlaylistItem item = (PlaylistItem) payload;

            // build an intent to start a load.
            Intent intent = new Intent();
            // The fields are read straight from PlaylistItem, whose private fields the enclosing
            // class can reach; the duration sent is the formatted hours:minutes string.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_id", item.playlistId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_name", item.playlistName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", item.subscribers);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", item.tracks);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", item.duration);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", !isSearchEnabled());

            // Opening the playlist is requested through a local broadcast under this action.
            intent.setAction("com.solrovia.playfi.beatsmusic.playlist_contents_fragment");

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * LoadPlaylistsTask async task loads a page of the user's playlists and
     * broadcasts the result
     */
    private class LoadPlaylistsTask extends DefaultPriorityAsyncTask {
        private int offset;
        private int limit;
        /**
         * The fetched page, set only when getUserPlaylists returns without throwing;
         * broadcastResult reads it only on success.
         */
        private BeatsPlaylistResultSet result;

        /**
         * playlists loading async task
         * @param offset index of the first playlist to load
         * @param limit number of playlists to load
         */
        LoadPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPlaylists((Void[]) params);
        }

        protected BeatsResult loadPlaylists(Void... params) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                this.result = api.getUserPlaylists(offset, limit);
            } catch (BeatsException e) {
                // A BeatsException becomes its BeatsResult, so failures are broadcast and not
                // thrown out of the background step.
                result = e.getResult();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((BeatsResult) result);
        }

        /**
         * broadcastResult will broadcast the result of the playlist request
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

                // NoMoreData is true when offset plus this page's item count equals the total:
                // offset 0, 20 items and total 20 give true, while total 45 gives false.
                intent.putExtra("NoMoreData", ((count + this.result.getOffset()) == this.result.getTotal()));

                getBroadcastManager().sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries the BeatsResult under error_code and no result
                // set.
                intent.putExtra("error_code", result);

                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Immutable payload attached to each row; only playlistId has a getter, and the enclosing
     * fragment reads the other fields directly when a row is selected.
     */
    public static class PlaylistItem {
        private final String playlistId;
        private final String playlistName;
        private final String duration;
        private final int tracks;
        private final int subscribers;

        PlaylistItem(String playlistId, String playlistName, String duration, int tracks, int subscribers) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.duration = duration;
            this.tracks = tracks;
            this.subscribers = subscribers;
        }

        public String getPlaylistId() {
            return playlistId;
        }
    }
}
