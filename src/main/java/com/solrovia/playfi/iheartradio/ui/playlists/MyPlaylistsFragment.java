/*
 * Loads the user's playlists page by page and lists them, one row per playlist. For each requested
 * page, a background task fetches the collection and reports back through a local broadcast: on
 * success the broadcast carries the page and a NoMoreData flag, and on failure it carries the
 * error code. readItemCount appends each page to userCollection, and buildItems turns that
 * collection into rows. Each row carries a PlaylistEntry payload, and tapping a row broadcasts a
 * request for the playlist's details with its id, name, image and track ids. The accumulated
 * collection is saved and restored with the fragment state.
 */
package com.solrovia.playfi.iheartradio.ui.playlists;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.UserCollectionInfo;
import com.solrovia.playfi.sdk.iheartradio.UserData;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Extend {@link BaseSelectableListFragment} to implement {@link Fragment} that supports obtaining
 * and presenting a paged list of user playlists.
 */
public class MyPlaylistsFragment extends BaseSelectableListFragment{

    /**
     * This is set in onAttach, and the background task reads it, so no task can run before the
     * fragment is attached.
     */
    private IHeartRadioManager2 iHeartRadioManager;

    /**
     * Holds every playlist loaded so far. It is null until the first successful page, grows in
     * readItemCount, is returned by refreshTabs, and is kept across state saves.
     */
    private UserCollectionInfo userCollection;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        iHeartRadioManager = IHeartRadioManager2.getInstance();
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
           return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Juke_My_Playlists);
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return userCollection;
    }

    /**
     * Extend this class to obtain user playlists and expand playlist data objects with playlist content data.
     */
    private class LoadUserPlaylistsTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode>{

        private int offset;

        private int count;

        /**
         * Set only when the fetch succeeds in doInBackground; onPostExecute reads it on the UI
         * thread.
         */
        private UserCollectionInfo result;

        /**
         * @param offset The current offset of the list.
         * @param count The current number of items loaded.
         */
        public LoadUserPlaylistsTask(int offset, int count) {
            this.count = count;
            this.offset = offset;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {

            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try
            {
                // Asks for count playlists starting at offset, with the remaining arguments passed
                // as fixed values. An IHeartRadioException becomes its error code instead of
                // propagating, so onPostExecute always receives a status.
                result = iHeartRadioManager.fetchUserCollection(offset, count, "published", true, "playfi.appliance.us", "");
            }
            catch (IHeartRadioException e)
            {
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(final IHeartRadioErrorCode status) {
            Intent broadcastIntent = new Intent();

            if (status == IHeartRadioErrorCode.SUCCESS) {
                broadcastIntent.setAction(getMoreDataAction());
                // A null result is still sent as the ResultSet extra; readItemCount counts it as 0
                // items.
                broadcastIntent.putExtra("ResultSet", result);
                // A response shorter than the page size is flagged as having no more data.
                broadcastIntent.putExtra("NoMoreData", result == null || result.getUserDataCount() < count);
            } else {
                // On failure, the action is the failure string from shouldShowActionBar, and the
                // error code enum is added as an extra.
                broadcastIntent.setAction(shouldShowActionBar());
                broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.error_code", status);
            }

            getBroadcastManager().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int count) {
        return new LoadUserPlaylistsTask(offset, count);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows a fixed short toast; the error code in the intent is not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Example: if userCollection holds 20 playlists and this page brings 5, the merged
        // collection has 25 and the method returns 5, the size of the new page only.
        UserCollectionInfo resultSet = (UserCollectionInfo) intent.getSerializableExtra("ResultSet");
        if (resultSet != null){

            if (userCollection != null){
                UserCollectionInfo newResultSet = new UserCollectionInfo();
                // ArrayUtils.addAll copies both arrays into a new one and accepts null on either
                // side. Only the data array is carried into the merged object.
                UserData[] updatedItems = (UserData[]) ArrayUtils.addAll(userCollection.getData(), resultSet.getData());
                newResultSet.setData(updatedItems);
                userCollection = newResultSet;
            }
            else{
                userCollection = resultSet;
            }
            return resultSet.getUserDataCount();
        }

        return 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.my_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
         return "com.solrovia.playfi.iheartradio.my_playlists_failure";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saves the whole accumulated collection, not just the last page, so a restore brings back
        // every loaded row.
        outState.putSerializable(key, userCollection);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // If nothing was saved under key, this leaves userCollection null.
        userCollection = (UserCollectionInfo) savedInstanceState.getSerializable(key);
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioMyPlaylists";
    }

    @Override
    protected List<ListItemData> buildItems(Object itemSet) {
        final List<ListItemData> listItems = new ArrayList<>();

        if (itemSet != null){
            final UserCollectionInfo itemList = (UserCollectionInfo) itemSet;
            final UserData[] items = itemList.getData();
            if (items != null) {

                String playlistName;
                String trackCount;
                String imageUrl;

                UserData item;
                // Null entries in the array are skipped, so there can be fewer rows than array
                // elements.
                for(int i=0; i < items.length; i++){
                    item = items[i];

                    if (item != null) {

                        playlistName = "";

                        if (StringUtils.isNotEmpty(item.getName())) {
                            playlistName = item.getName();
                        }

                        // A track count of -1 leaves the literal "0"; any other value goes through
                        // the plural resource, so 3 gives the three-song form.
                        trackCount = "0";
                        if (item.getTrackCount() != -1) {
                            trackCount = getResources().getQuantityString(R.plurals.QQMusic_Playlist_Songs, item.getTrackCount(), item.getTrackCount());
                        }

                        imageUrl = "";
                        if (item.getImageUrl() != null) {
                            imageUrl = item.getImageUrl();
                        }

                        final ListItemData playlist = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        playlist.setTitle(playlistName);
                        playlist.setLabel(trackCount);
                        // The caption carries the image URL, or an empty string when there is
                        // none.
                        playlist.setCaption(imageUrl);
                        // The payload keeps id, name, image and track ids so onItemSelected can
                        // send them on without looking the playlist up again.
                        playlist.setPayload(new PlaylistEntry(item.getId(), playlistName, imageUrl, item.getTrackIds()));
                        listItems.add(playlist);
                    }
                }
            }
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData currentItem) {

        // Rows whose payload is not a PlaylistEntry are ignored.
        if(currentItem.getPayload() instanceof PlaylistEntry){

            PlaylistEntry selectedItem = ( PlaylistEntry)currentItem.getPayload();

            Intent broadcastIntent = new Intent();
            // These extras use the same keys PlaylistDetailsFragment reads from its arguments in
            // onAttach. No owner id is sent, so there it falls back to 0.
            broadcastIntent.setAction("com.solrovia.playfi.iheartradio.my_playlist_details_fragment");
            broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_id", selectedItem.getId());
            broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_name", selectedItem.getName());
            broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_image_url", selectedItem.getImageUrl());
            broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_track_ids", selectedItem.getTrackIds());
            getBroadcastManager().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Container class used to hold obtained Playlist attributes.
     *
     */
    private class PlaylistEntry {

        private String id;
        private String name;
        private String imageUrl;
        private long[] trackIds;

        public PlaylistEntry(final String id, final String name, final String imageUrl, final long[] trackIds){
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
            this.trackIds = trackIds;
        }

        public String getId(){
            return id;
        }

        public String getName(){
            return name;
        }

        public String getImageUrl(){
            return imageUrl;
        }
        public long[] getTrackIds(){
            return trackIds;
        }

    }
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Shown when no playlists load. The layout's root view is cast directly to TextView.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView message = (TextView)view;
        message.setText(R.string.No_Playlists);
        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Rdio_No_More_Data;
    }

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_IHeartRadio;
    }

}
