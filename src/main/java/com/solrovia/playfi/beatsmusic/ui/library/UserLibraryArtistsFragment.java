package com.solrovia.playfi.beatsmusic.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.sdk.beatsmusic.ArtistData;
import com.solrovia.playfi.sdk.beatsmusic.ArtistResultSet2;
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
 * Fragment responsible for displaying a page worth of a user's library artists in a list.
 */
public class UserLibraryArtistsFragment extends BaseSelectableListFragment {
    //The number of artists that will be loaded at once.
    private static int pageSize = 20;

    //The API calls made in this Fragment will go through this client.
    protected BeatsMusicManager client;

    //The artists fetched so far, merged across pages.
    private ArtistResultSet2 artistResults;

    //Different labels for different types of media in an artist's page. For example their "# of Albums".
    private String songsLabel;
    private String albumsLabel;

    //A boolean representing whether the header for this fragment's list of items has been initially added.
    private boolean headerAdded;

    @Override
    protected String getLogTag(){
        return "BeatsUserLibraryArtistsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated with no parent, and the cast on the next line needs the layout's root view to
        // be a TextView.
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) root;
        text.setText(R.string.Beats_No_Artists);
        return root;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        // Hands pageSize to the base class, so each window it asks for is 20 artists.
        return pageSize;
    }

    @Override
    protected Object refreshTabs() {
        // Returns null until the first page arrives; buildItems gives an empty list for null.
        return artistResults;
    }


    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Read after super.onAttach so the fragment has a host when resources are looked up;
        // buildItems puts these labels into every row.
        songsLabel = getResources().getString(R.string.Songs);
        albumsLabel = getResources().getString(R.string.Albums);
        // fetchArtists calls client directly, so it has to be set before any ArtistLoadTask runs.
        client = BeatsMusicManager.getInstance();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new ArtistLoadTask(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent results) {
        // The same fixed toast whatever the intent holds; none of its extras are read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent results) {
        // Total and offset are copied from this newest page, so the stored set always reports the
        // latest page's offset.
        ArtistResultSet2 newResults = (ArtistResultSet2) results.getSerializableExtra("ResultSet");
        if(artistResults != null){
            ArtistResultSet2 all = new ArtistResultSet2();
            all.setTotal(newResults.getTotal());
            all.setOffset(newResults.getOffset());
            ArtistData[] artists = (ArtistData[]) ArrayUtils.addAll(artistResults.getItems(), newResults.getItems());
            all.setItems(artists);
            artistResults = all;
        }else
            artistResults = newResults;

        // Counts the new page only, not the combined set; null items count as 0.
        ArtistData[] artists = newResults.getItems();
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
        return "com.solrovia.playfi.beatsmusic.user_library_artist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_library_artist_success";
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String setName) {
        // Stores all of artistResults under setName; restoreResultSet reads it back under the same
        // key.
        savedInstanceState.putSerializable(setName, artistResults);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String setName) {
        // Null if nothing was saved, and readItemCount then treats the next page as the first.
        artistResults = (ArtistResultSet2) savedInstanceState.getSerializable(setName);
    }

    protected String getContentsAction(){
        return "com.solrovia.playfi.beatsmusic.user_library_artist_contents_fragment";
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        List<ListItemData> items = new ArrayList<>();
        if(results != null){
            ArtistResultSet2 resultSet = (ArtistResultSet2)results;
            ArtistData[] artists = resultSet.getItems();
            int artistCount = artists != null ? artists.length : 0;

            //If we don't have a header, and we should have one, and artists exist, add a header to the pool of items.
            if(!headerAdded && artistCount > 0 && shouldShowHeader()) {
                ListItemData artistHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                String title = getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault());
                artistHeader.setTitle(title);
                artistHeader.setEnabled(false);
                items.add(artistHeader);
                headerAdded = true;
            }

            //Go through each artist in the parsed page object, and create a List Item for it.
            for(int i = 0; i < artistCount; i++) {
                String artistName = artists[i].getName();
                String artistId = artists[i].getId();
                int totalSongs = artists[i].getTotalSongs();
                int totalAlbums = artists[i].getTotalAlbums();

                // Artist rows have no context menu, so there are no popup handlers in this class.
                ListItemData artistItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                artistItem.setTitle(artistName);
                // 3 albums and 42 songs give "3 " + albumsLabel + " - 42 " + songsLabel.
                artistItem.setLabel(totalAlbums+" "+albumsLabel+" - "+ totalSongs+" "+songsLabel);
                // The caption holds an image URL built from the artist id, not text.
                artistItem.setCaption(BeatsImageUrls.getImageUrl(artistId, BeatsImageUrls.ArtType.TYPE_ARTIST));
                artistItem.setPayload(new ArtistItem(artistId, artistName));
                items.add(artistItem);
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Rows whose payload is not an ArtistItem do nothing when selected.
        Object payload = data.getPayload();
        if(payload instanceof ArtistItem) {
            ArtistItem item = (ArtistItem) payload;
            //Broadcast the pressed artist so that its contents are shown in detail.
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_id", item.artistId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", item.artistName);
            // Negated because the extra names the disabled state; it is false while
            // isSearchEnabled returns true.
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", !isSearchEnabled());
            intent.setAction(getContentsAction());
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    protected boolean isSearchEnabled(){
        // True here, so the search_disabled extra sent on selection is false.
        return true;
    }

    /**
     * Data object containing values for an artist to be shown in this fragment's list.
     */
    private static class ArtistItem{
        private final String artistName;
        private final String artistId;

        ArtistItem(String artistId, String artistName){
            this.artistId = artistId;
            this.artistName = artistName;
        }
    }

    /**
     * AsyncTask used to load a page of artists from the user's library.
     */
    private class ArtistLoadTask extends DefaultPriorityAsyncTask {
        private int offset;
        private int limit;
        private ArtistResultSet2 result;

        ArtistLoadTask(int offset, int limit){
            super();
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params){
            // Runs in the background and returns only the result code; the page itself is left in
            // result.
            return fetchArtists((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result){
            onFetchComplete((BeatsResult) result);
        }

        protected BeatsResult fetchArtists(Void... params){
            // result stays null when a BeatsException is caught; onFetchComplete reads it only on
            // SUCCESS.
            BeatsResult errorCode = BeatsResult.SUCCESS;
            try{
                result = client.getArtist(offset, limit);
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

                //If the total artists we have so far + the newly fetched artists equals the total available artists on Beats,
                //we've come to the end of the list of available content, so send a boolean to disable the scroll listeners.
                ArtistData[] artists = result.getItems();
                int artistCount = artists != null ? artists.length : 0;
                // With offset 20, 15 items and total 35 this is true; with 20 items and total 80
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
