/*
 * Shows the tracks in the user's library as a paged list with a like/dislike popup menu.
 * createTask supplies a TrackLoadTask for an offset and limit. The task fetches that page on a
 * background thread, then broadcasts it under the success action, or broadcasts an error code
 * under the failure action. readItemCount takes the page from a success broadcast and merges it
 * into trackResults. buildItems turns a page into rows carrying a TrackItem payload, which the
 * menu and tap handlers read back. onAttach must run before any load or menu use, since it sets
 * client and likeHandler.
 */
package com.solrovia.playfi.beatsmusic.ui.library;

import android.content.Context;
import android.content.Intent;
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
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistService;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack3;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment responsible for displaying a page worth of a user's library tracks in a list.
 */
public class UserLibraryTracksFragment extends BaseSelectableListFragment {
    //The number of tracks that will be loaded at once.
    private static int pageSize = 20;

    //The API calls made in this Fragment will go through this client.
    protected BeatsMusicManager client;

    //The tracks fetched so far, merged across pages.
    private BeatsPlaylistService trackResults;

    //An object for handling and tracking the liking of tracks in this list.
    private BeatsLikeDislikeHelper likeHandler;

    @Override
    protected String getLogTag(){
        return "BeatsUserLibraryTracksFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) root;
        text.setText(R.string.No_Songs_Found);
        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected Object refreshTabs() {
        return trackResults;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Set here and used by both popup menu handlers, so a menu shown before attach would hit a
        // null helper.
        likeHandler = BeatsManager.getInstance().getLikeDislikeHelper(context);
        // TrackLoadTask.fetchTracks reads this field from its background thread, so it must be set
        // before any task runs.
        client = BeatsMusicManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new TrackLoadTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent results) {
        // The intent's contents are ignored; every result routed here shows the same fixed toast.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent results) {
        // The key matches the one TrackLoadTask.onFetchComplete writes with the fetched page.
        BeatsPlaylistService newResults = (BeatsPlaylistService) results.getSerializableExtra("ResultSet");
        if(trackResults != null){
            // With pages already held, a new set is built: total and offset come from the newest
            // page, and items are joined with the older ones first. For example, 20 held plus 20
            // new gives 40 items, with the new page's offset of 20.
            BeatsPlaylistService all = new BeatsPlaylistService();
            all.setTotal(newResults.getTotal());
            all.setOffset(newResults.getOffset());
            BeatsTrack3[] tracks = (BeatsTrack3[]) ArrayUtils.addAll(trackResults.getItems(), newResults.getItems());
            all.setItems(tracks);
            trackResults = all;
        }else
            trackResults = newResults;

        // Returns only the new page's size, not the merged size, and 0 when that page has no item
        // array.
        BeatsTrack3[] artists = newResults.getItems();
        return artists != null ? artists.length : 0;
    }

    @Override
    protected String shouldShowActionBar() {
        // Action used by onFetchComplete for failure broadcasts, which carry the "error_code"
        // extra.
        return "com.solrovia.playfi.beatsmusic.user_library_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Action used by onFetchComplete for success broadcasts, which carry "ResultSet" and
        // "NoMoreData".
        return "com.solrovia.playfi.beatsmusic.user_library_track_success";
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String setName) {
        // Saves the merged set, so a restore brings back every page fetched so far, not just the
        // last one.
        savedInstanceState.putSerializable(setName, trackResults);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String setName) {
        trackResults = (BeatsPlaylistService) savedInstanceState.getSerializable(setName);
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        List<ListItemData> items = new ArrayList<>();
        if(results != null){
            BeatsPlaylistService pageResult = (BeatsPlaylistService)results;
            BeatsTrack3[] tracks = pageResult.getItems();
            // A page with no item array yields an empty list, the same as a null results argument.
            int trackCount = tracks != null ? tracks.length : 0;

            //Go through each track in the parsed page object, and create a List Item for it.
            for(int i = 0; i < trackCount; i++) {
                String trackName = tracks[i].getName();
                String trackId = tracks[i].getId();
                boolean canPlay = tracks[i].isPlayable();
                String artistName = tracks[i].getArtistName();

                // This row type carries a context menu, whose menu resource is handed over through
                // setColumns.
                ListItemData trackItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                trackItem.setTitle(trackName);
                trackItem.setLabel(artistName);
                trackItem.setColumns(R.menu.beatsmusic_track_list_item_menu);
                trackItem.setCaption(BeatsImageUrls.getImageUrl(trackId, BeatsImageUrls.ArtType.TYPE_TRACK));
                //Flag tracks that can't be played back.
                trackItem.setExpanded(!canPlay);
                // The payload keeps the id, names and playable flag, so the tap and menu handlers
                // need no further lookup.
                trackItem.setPayload(new TrackItem(trackId, trackName, artistName, canPlay));
                items.add(trackItem);
            }
        }

        return items;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData data, int position){
        Object payload = data.getPayload();
        if(payload instanceof TrackItem){
            TrackItem item = (TrackItem)payload;
            MenuItem like = menu.getMenu().findItem(R.id.like);
            // All four entries start disabled. Only like and dislike are then passed to the helper
            // along with the track id; add-to-library and add-to-playlist stay disabled here.
            like.setEnabled(false);
            MenuItem dislike = menu.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);
            MenuItem addToLibrary = menu.getMenu().findItem(R.id.addToLibrary);
            addToLibrary.setEnabled(false);
            MenuItem addToPlaylist = menu.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);
            likeHandler.toggleRating(item.trackId, like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem menuItem, ListItemData data, int position){
        Object payload = data.getPayload();
        if(payload instanceof TrackItem) {
            String id = ((TrackItem) payload).trackId;
            // The same menu's like and dislike entries go to setRating, so the helper can update
            // both together.
            MenuItem like = menu.getMenu().findItem(R.id.like);
            MenuItem dislike = menu.getMenu().findItem(R.id.dislike);
            int menuItemId = menuItem.getItemId();
            switch (menuItemId) {
                case R.id.like:
                    // Returning true marks the click as handled; like passes true and dislike
                    // passes false as the rating.
                    likeHandler.setRating(id, like, dislike, true);
                    return true;
                case R.id.dislike:
                    likeHandler.setRating(id, like, dislike, false);
                    return true;
                case R.id.addToLibrary:
                    // Add-to-library is left unhandled, as are unmatched ids and rows without a
                    // TrackItem payload.
                    return false;
            }
        }
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        Object payload = data.getPayload();
        if(payload instanceof TrackItem) {
            TrackItem item = (TrackItem) payload;
            //Only playable tracks are broadcast for playback.
            if(item.playable){
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.beatsmusic.extra.track_id", item.trackId);
                intent.putExtra("com.solrovia.playfi.beatsmusic.extra.track_name", item.trackName);
                intent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", item.artistName);
                // The playback request goes out as a local broadcast rather than a direct call, so
                // any receiver registered for this action handles it.
                intent.setAction("com.solrovia.playfi.beatsmusic.track_playback_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Data object containing values for a track to be shown in this fragment's list.
     */
    private static class TrackItem{
        private final String trackName;
        /**
         * Used as the key for image lookup, rating calls and the playback broadcast.
         */
        private final String trackId;
        private final String artistName;
        //A boolean representing if this track can be played back.
        private final boolean playable;

        TrackItem(String trackId, String trackName, String artistName, boolean playable){
            this.trackId = trackId;
            this.trackName = trackName;
            this.artistName = artistName;
            this.playable = playable;
        }
    }

    /**
     * AsyncTask used to load a page of tracks from the user's library.
     */
    private class TrackLoadTask extends DefaultPriorityAsyncTask {
        /**
         * Fixed at construction; each task fetches exactly one page.
         */
        private int offset;
        private int limit;
        /**
         * Written on the background thread by fetchTracks and read by onFetchComplete on the main
         * thread. It is assigned only when the call returns without a BeatsException.
         */
        private BeatsPlaylistService result;

        TrackLoadTask(int offset, int limit){
            super();
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params){
            return fetchTracks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result){
            onFetchComplete((BeatsResult) result);
        }

        protected BeatsResult fetchTracks(Void... params){
            // Starts as SUCCESS. A BeatsException replaces it with that exception's result code;
            // any other exception is not caught here.
            BeatsResult errorCode = BeatsResult.SUCCESS;
            try{
                result = client.getTracksById(offset, limit);
            }catch(BeatsException e){
                errorCode = e.getResult();
            }
            return errorCode;
        }

        protected void onFetchComplete(BeatsResult errorCode){
            // Only the success path reads result, since it may be unset after a failure.
            if(errorCode == BeatsResult.SUCCESS){
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                //If the total tracks we have so far + the newly fetched tracks equals the total available tracks on Beats,
                //we've come to the end of the list of available content, so send a boolean to disable the scroll listeners.
                BeatsTrack3[] artists = result.getItems();
                // Despite its name, this holds the number of tracks in the page just fetched.
                int artistCount = artists != null ? artists.length : 0;
                // With offset 40, 20 items and total 60 this is true; with 20 items and total 61
                // it is false. An empty page, or one that reaches the total, ends paging.
                boolean noMoreData = artistCount == 0 || (artistCount + result.getOffset()) >= result.getTotal();
                // Sent with every success broadcast so the receiver can stop asking for more
                // pages.
                intent.putExtra("NoMoreData", noMoreData);

                getBroadcastManager().sendBroadcast(intent);
            }else{
                Intent errorResultIntent = new Intent();
                errorResultIntent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the BeatsResult code and no partial data.
                errorResultIntent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(errorResultIntent);
            }
        }
    }
}
