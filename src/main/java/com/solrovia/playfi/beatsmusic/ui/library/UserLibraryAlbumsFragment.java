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
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.AlbumPage;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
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

/**
 * Fragment responsible for displaying a page worth of a user's library albums in a list.
 */
public class UserLibraryAlbumsFragment extends BaseSelectableListFragment {
    //The number of albums that will be loaded at once.
    private static int pageSize = 20;

    //The API calls made in this Fragment will go through this client.
    protected BeatsMusicManager client;

    //The albums fetched so far, merged across pages.
    private AlbumPage albumResults;

    //An object for handling and tracking the liking of albums in this list.
    private BeatsLikeDislikeHelper likeHandler;

    //A boolean representing whether the header for this fragment's list of items has been initially added.
    private boolean headerAdded;

    @Override
    protected String getLogTag(){
        return "BeatsUserLibraryAlbumsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }


    /**
     * Inflated with no parent, and the cast on the next line needs the layout's root view to be a
     * TextView.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) root;
        text.setText(R.string.No_Albums_Found);
        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    /**
     * Hands pageSize to the base class, so each window it asks for is 20 albums.
     */
    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    /**
     * Returns null until the first page arrives; buildItems gives an empty list for null.
     */
    @Override
    protected Object refreshTabs() {
        return albumResults;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        likeHandler = BeatsManager.getInstance().getLikeDislikeHelper(context);
        // fetchAlbums calls client directly, so it has to be set before any AlbumLoadTask runs.
        client = BeatsMusicManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // A new task each time, tied to one offset and limit window.
        return new AlbumLoadTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent results) {
        // The same fixed toast whatever the intent holds; none of its extras are read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent results) {
        // The page arrives under "ResultSet" from onFetchComplete. Total and offset are copied
        // from this newest page, so after the page fetched at offset 40 the stored set reports
        // offset 40.
        AlbumPage newResults = (AlbumPage) results.getSerializableExtra("ResultSet");
        if(albumResults != null){
            AlbumPage all = new AlbumPage();
            all.setTotal(newResults.getTotal());
            all.setOffset(newResults.getOffset());
            Album2[] albums = (Album2[]) ArrayUtils.addAll(albumResults.getItems(), newResults.getItems());
            all.setItems(albums);
            albumResults = all;
        }else
            albumResults = newResults;

        // Counts the new page only, not the combined set; null items count as 0.
        Album2[] artists = newResults.getItems();
        return artists != null ? artists.length : 0;
    }

    /**
     * 
     * @return A boolean representing whether a header will be shown for this fragment's list of items.
     */
    protected boolean shouldShowHeader(){
        // Always false here, so buildItems never adds a header unless a subclass overrides this.
        return false;
    }

    @Override
    protected void onPrepareAdapter() {
        // Cleared so that a rebuilt adapter can get its header once more from the next buildItems
        // call.
        headerAdded = false;
    }

    @Override
    protected String shouldShowActionBar() {
        // Failure action; onFetchComplete sends each error code under it.
        return "com.solrovia.playfi.beatsmusic.user_library_album_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Success action; onFetchComplete sends each page under it with "ResultSet" and
        // "NoMoreData".
        return "com.solrovia.playfi.beatsmusic.user_library_album_success";
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String setName) {
        // Stores all of albumResults under setName; restoreResultSet reads it back under the same
        // key.
        savedInstanceState.putSerializable(setName, albumResults);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String setName) {
        // Null if nothing was saved, and readItemCount then treats the next page as the first.
        albumResults = (AlbumPage) savedInstanceState.getSerializable(setName);
    }

    protected String getContentsAction(){
        // Action that onItemSelected broadcasts to open an album's contents.
        return "com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment";
    }

    protected boolean isSearchEnabled(){
        // True here, so the search_disabled extra sent on selection is false.
        return true;
    }

    /**
     * Convert the parsed total duration of a track or album to a formatted String.
     *
     * @param durationHms The total duration to convert.
     * @return The converted duration.
     */
    private static String formatDuration(int durationHms){
        // Zero or negative input gives "0:0:0". Parts are not zero-padded: 3725 gives "1:2:5" and
        // 65 gives "0:1:5".
        String formattedHms = "0:0:0";
        if(durationHms > 0){
            int hours = durationHms / 3600;
            int mins = (durationHms % 3600) / 60;
            // Same as durationHms % 60, since whole hours and minutes have been taken off.
            int secs = durationHms - (hours * 60 * 60) - (mins * 60);
            formattedHms = hours+":"+mins+":"+secs;
        }
        return formattedHms;
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        List<ListItemData> items = new ArrayList<>();
        if(results != null){
            AlbumPage pageResult = (AlbumPage)results;
            Album2[] albums = pageResult.getItems();
            int albumCount = albums != null ? albums.length : 0;

            //If we don't have a header, and we should have one, and albums exist, add a header to the pool of items.
            if(!headerAdded && albumCount > 0 && shouldShowHeader()) {
                ListItemData artistHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                // Upper-cased using the device's default locale.
                String title = getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault());
                artistHeader.setTitle(title);
                artistHeader.setEnabled(false);
                items.add(artistHeader);
                headerAdded = true;
            }

            //Go through each album in the parsed page object, and create a List Item for it.
            for(int i = 0; i < albumCount; i++) {
                String albumCaption = albums[i].getCaption();
                String albumId = albums[i].getId();
                String albumName = albums[i].getName();
                int durationHms = albums[i].getDuration();
                int totalTracks = albums[i].getTotalTracks();
                String labelName = albums[i].getLabelName();

                // Albums use the track-list popup menu, so onPopupMenuShown and
                // onPopupMenuItemClick apply to these rows.
                ListItemData albumItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                albumItem.setTitle(albumName);
                albumItem.setColumns(R.menu.beatsmusic_track_list_item_menu);
                albumItem.setLabel(albumCaption);
                // The caption holds an image URL built from the album id, not text.
                albumItem.setCaption(BeatsImageUrls.getImageUrl(albumId, BeatsImageUrls.ArtType.TYPE_ALBUM));
                // The payload keeps what onItemSelected sends; the duration is formatted once,
                // here.
                albumItem.setPayload(new AlbumItem(albumId, albumName, durationHms, totalTracks, labelName));
                items.add(albumItem);
            }
        }

        return items;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData data, int position){
        Object payload = data.getPayload();
        // Rows whose payload is not an AlbumItem get no changes.
        if(payload instanceof AlbumItem){
            AlbumItem item = (AlbumItem)payload;
            MenuItem like = menu.getMenu().findItem(R.id.like);
            // All four items start disabled. Nothing here enables addToLibrary or addToPlaylist
            // again; like and dislike go to likeHandler along with the album id.
            like.setEnabled(false);
            MenuItem dislike = menu.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);
            MenuItem addToLibrary = menu.getMenu().findItem(R.id.addToLibrary);
            addToLibrary.setEnabled(false);
            MenuItem addToPlaylist = menu.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);
            likeHandler.toggleRating(item.albumId, like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem item, ListItemData data, int position){
        Object payload = data.getPayload();
        if(payload instanceof AlbumItem) {
            String albumId = ((AlbumItem) payload).albumId;
            MenuItem like = menu.getMenu().findItem(R.id.like);
            MenuItem dislike = menu.getMenu().findItem(R.id.dislike);
            int menuItemId = item.getItemId();
            // Only like and dislike count as handled; addToLibrary and any other id fall through
            // to false.
            switch (menuItemId) {
                case R.id.like:
                    likeHandler.setRating(albumId, like, dislike, true);
                    return true;
                case R.id.dislike:
                    likeHandler.setRating(albumId, like, dislike, false);
                    return true;
                case R.id.addToLibrary:
                    return false;
            }
        }
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        Object payload = data.getPayload();
        if(payload instanceof AlbumItem) {
            //Broadcast the pressed album so that its contents are shown in detail.
            AlbumItem item = (AlbumItem) payload;
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_id", item.albumId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_name", item.albumName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name", item.labelName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", item.totalTracks);
            // Sent as formatted hours:minutes:seconds text, not as seconds.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", item.durationText);
            // Negated because the extra names the disabled state.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", !isSearchEnabled());
            intent.setAction(getContentsAction());
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Data object containing values for an album to be shown in this fragment's list.
     */
    private static class AlbumItem{
        private final String albumName;
        private final String albumId;
        private final String durationText;
        private final int totalTracks;
        private final String labelName;

        AlbumItem(String albumId, String albumName, int durationHms, int totalTracks, String labelName){
            this.albumId = albumId;
            this.albumName = albumName;
            // The duration is kept only as text, so the raw seconds are not available afterwards.
            this.durationText = formatDuration(durationHms);
            this.totalTracks = totalTracks;
            this.labelName = labelName;
        }
    }

    /**
     * AsyncTask used to load a page of albums from the user's library.
     */
    private class AlbumLoadTask extends DefaultPriorityAsyncTask {
        private int offset;
        private int limit;
        private AlbumPage result;

        AlbumLoadTask(int offset, int limit){
            super();
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params){
            // Runs in the background and returns only the result code; the page itself is left in
            // result.
            return fetchAlbums((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result){
            // Receives the code that doInBackground returned.
            onFetchComplete((BeatsResult) result);
        }

        protected BeatsResult fetchAlbums(Void... params){
            // result stays null when a BeatsException is caught; onFetchComplete reads it only on
            // SUCCESS.
            BeatsResult errorCode = BeatsResult.SUCCESS;
            try{
                result = client.getAlbumById(offset, limit);
            }catch(BeatsException e){
                errorCode = e.getResult();
            }
            return errorCode;
        }

        protected void onFetchComplete(BeatsResult errorCode){
            if(errorCode == BeatsResult.SUCCESS){
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                //If the total albums we have so far + the newly fetched albums equals the total available albums on Beats,
                //we've come to the end of the list of available content, so send a boolean to disable the scroll listeners.
                Album2[] artists = result.getItems();
                int artistCount = artists != null ? artists.length : 0;
                // With offset 40, 20 items and total 60 this is true; with 20 items and total 100
                // it is false. An empty page, or one that reaches the total, ends paging.
                boolean noMoreData = artistCount == 0 || (artistCount + result.getOffset()) >= result.getTotal();
                intent.putExtra("NoMoreData", noMoreData);

                getBroadcastManager().sendBroadcast(intent);
            }else{
                Intent errorResultIntent = new Intent();
                errorResultIntent.setAction(shouldShowActionBar());
                // Carries the BeatsResult taken from the caught exception.
                errorResultIntent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(errorResultIntent);
            }
        }
    }
}
