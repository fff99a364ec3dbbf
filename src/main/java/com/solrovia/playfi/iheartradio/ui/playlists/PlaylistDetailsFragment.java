/*
 * Shows the tracks of one playlist, loaded in pages, with header buttons to play, pause or
 * shuffle, and starts playback when a track is tapped. The playlist's identity and track ids come
 * from the fragment arguments read in onAttach. If no ids are given, the first load looks them up
 * through the curated-playlists call and keeps them for later pages. Each page is fetched by a
 * background task, broadcast back, and appended to playlistInfo in readItemCount, and buildItems
 * turns that into rows. Play requests go through a single StreamingUrlTask at a time, which
 * onTaskFinished releases. While the fragment is resumed, player events for the active zone
 * rebuild the header so the play/pause icon follows the player.
 */
package com.solrovia.playfi.iheartradio.ui.playlists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.tasks.StreamingUrlTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.CuratedPlaylists;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.ItemContent;
import com.solrovia.playfi.sdk.iheartradio.PlayedFromType;
import com.solrovia.playfi.sdk.iheartradio.StationType;
import com.solrovia.playfi.sdk.iheartradio.StreamItems;
import com.solrovia.playfi.sdk.iheartradio.StreamingUrlInfo;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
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
 * and presenting a paged list of user playlist tracks.
 */
public class PlaylistDetailsFragment extends BaseSelectableListFragment implements TaskCallback, EventListener {

    /**
     * These are filled from the arguments in onAttach. trackIds may start null and is then filled
     * by the first load; ownerId is 0 when not given.
     */
    private String playlistId;
    private String playlistName;
    private String playlistImageUrl;
    private long[] trackIds;
    private long ownerId;

    /**
     * Holds every track row loaded so far, merged page by page in readItemCount. The playback
     * checks and play requests all read it.
     */
    private StreamingUrlInfo playlistInfo;
    /**
     * Non-null while a streaming task runs. playFromIndex starts nothing while it is set, and
     * onTaskFinished clears it.
     */
    private StreamingUrlTask playTask;

    private IHeartRadioManager2 iHeartRadioManager;
    private PlayerManager playbackManager;

    private ApplicationSingleton playFiManager;

    /**
     * Extend this class to obtain playlist tracks and expand track data objects with track content data.
     */
    private class LoadPlaylistTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {

        /**
         * These are copies taken when createTask runs, so the background thread works on its own
         * values rather than the fragment's fields.
         */
        private int offset;

        private String playlistId;

        private long ownerId;

        private long[] trackIds;

        private StreamingUrlInfo result;

        /**
         * @param offset Current offset of the list. In other words, the current number of items loaded.
         * @param playlistId The playlist to get tracks from
         * @param ownerId The id of the owner of the list
         * @param trackIds The list of track ids that will be searched
         */
        public LoadPlaylistTask(int offset, final String playlistId, final long ownerId, final long[] trackIds) {
            this.offset = offset;
            this.playlistId = playlistId;
            this.trackIds = trackIds;
            this.ownerId = ownerId;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {

            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try
            {
                // With no ids yet, the curated-playlists lookup for this owner and playlist
                // supplies them. A null response leaves trackIds null.
                if(trackIds == null){
                    CuratedPlaylists playlists = iHeartRadioManager.fetchCuratedPlaylists(ownerId, playlistId);
                    if(playlists != null && playlists.getTrackIds() != null){
                        trackIds = playlists.getTrackIds();
                    }
                }

                // Without any track ids there is nothing to request, so an empty page ends the list.
                if(trackIds == null){
                    result = new StreamingUrlInfo();
                    result.setStreamItems(new StreamItems[0]);
                    return errorCode;
                }

                // Requests the page starting at offset. The full id array and its length are sent
                // every time; only offset changes between pages.
                result = iHeartRadioManager.fetchStreamingUrl(playlistId, StationType.STATION_COLLECTION.ordinal(),"playfi.appliance.us", PlayedFromType.PLAYED_FROM_TYPE_PLAYLIST_COLLECTION.ordinal(), offset, trackIds, trackIds.length, -1);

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
                // Writes the ids back to the fragment so later pages skip the curated lookup and
                // getHeaderText1 can count them.
                PlaylistDetailsFragment.this.trackIds = trackIds;
                // playlistName here is the fragment's field, since the task has no field of that
                // name. Name and id are stamped on every page before it is sent.
                result.setPlaylistName(playlistName);
                result.setPlaylistId(PlaylistDetailsFragment.this.playlistId);
                broadcastIntent.setAction(getMoreDataAction());
                broadcastIntent.putExtra("ResultSet", result);
                // NoMoreData is false only when exactly 10 items came back, the same value
                // getPagerAdapter returns. For example, 10 items gives false and 7 gives true.
                broadcastIntent.putExtra("NoMoreData", result != null && 10 != result.getItemsCount());
            } else {
                // On failure, the action is the failure string from shouldShowActionBar, with the
                // error code as an extra.
                broadcastIntent.setAction(shouldShowActionBar());
                broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.error_code", status);
            }

            getBroadcastManager().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        playbackManager = PlayerManager.getInstance();
        playFiManager = ApplicationSingleton.getInstance();
        iHeartRadioManager = IHeartRadioManager2.getInstance();

        // Arguments are read here, before the view exists. A missing bundle leaves the strings and
        // trackIds null and ownerId 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            playlistId = bundle.getString("com.solrovia.playfi.iheartradio.extra.playlist_id");
            playlistName = bundle.getString("com.solrovia.playfi.iheartradio.extra.playlist_name");
            playlistImageUrl = bundle.getString("com.solrovia.playfi.iheartradio.extra.playlist_image_url");
            trackIds = bundle.getLongArray("com.solrovia.playfi.iheartradio.extra.playlist_track_ids");
            ownerId = bundle.getLong("com.solrovia.playfi.iheartradio.extra.playlist_owner_id", 0);
        }
    }

    @Override
    public void onResume() {

        AppLog.verbose(logTag, "onResume this [" + this + "]");

        super.onResume();

        // Playback events arrive only between resume and pause; onPause removes this listener for
        // the active zone.
        playbackManager.addListener(this, playFiManager.getActiveZone());
    }

    @Override
    public void onPause(){

        AppLog.verbose(logTag, "onPause this [" + this + "]");

        super.onPause();

        playbackManager.removeListener(this, playFiManager.getActiveZone());
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if(getView() != null){
            // Hides the header's album-art background and gradient, gives the header a flat color,
            // and makes its second text line black and single-line.
            RelativeLayout listHeaderImageLayout = (RelativeLayout) getView().findViewById(R.id.list_header_container);
            if (listHeaderImageLayout != null) {
                ImageView background = (ImageView) listHeaderImageLayout.findViewById(R.id.header_album_art_background);
                if (background != null){
                    background.setVisibility(View.GONE);
                }
                ImageView backgroundGradient = (ImageView) listHeaderImageLayout.findViewById(R.id.header_album_art_background_gradient);
                if (backgroundGradient != null){
                    backgroundGradient.setVisibility(View.GONE);
                }
                listHeaderImageLayout.setBackgroundColor(getResources().getColor(R.color.iheartradio_material_action_ic_colorPrimary));
                TextView textView2 = (TextView)listHeaderImageLayout.findViewById(R.id.text2);
                textView2.setTextColor(Color.BLACK);
                textView2.setSingleLine(true);
            }
        }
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
        return playlistName != null ? playlistName : "";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected boolean hasHeaderActions() {
        return true;
    }

    @Override
    protected List<Integer> getHeaderActionArtResIds() {
        final List<Integer> fabList = new ArrayList<>();
        int playButtonResId = R.drawable.iheartradio_list_header_button_play;
        // Pause shows only when this playlist is loaded in the player and the active zone is
        // actually playing; prepared-but-idle shows play.
        if (isPlayingThisPlaylist() && playbackManager.isActive(playFiManager.getActiveZone())) {
            playButtonResId = R.drawable.iheartradio_list_header_button_pause;
        }

        // The order is fixed: shuffle first, then play/pause.
        fabList.add(R.drawable.iheartradio_list_header_button_shuffle);
        fabList.add(playButtonResId);
        return fabList;
    }

    @Override
    protected void onHeaderControlClicked(View view, int resId) {

        if (view == null){
            return;
        }

        switch (resId){

            case R.drawable.iheartradio_list_header_button_play:
            case R.drawable.iheartradio_list_header_button_pause:

                ImageView playButton = (ImageView)view;
                // If this playlist is loaded: when playing, the icon switches to play and playback
                // pauses; when only prepared, the icon switches to pause and playback resumes;
                // otherwise nothing happens. If the playlist is not loaded, play starts from index
                // 0 without shuffle.
                if (isPlayingThisPlaylist()){
                    if (playbackManager.isActive(playFiManager.getActiveZone())) {
                        playButton.setImageResource(R.drawable.iheartradio_list_header_button_play);
                        playbackManager.pause(playFiManager.getActiveZone());
                    }
                    else if (playbackManager.isPrepared(playFiManager.getActiveZone())) {
                        playButton.setImageResource(R.drawable.iheartradio_list_header_button_pause);
                        playbackManager.resume(playFiManager.getActiveZone());
                    }
                }
                else{
                    playFromIndex(0, false);
                }

                break;

            case R.drawable.iheartradio_list_header_button_shuffle:
                // Shuffle always asks for a new start from index 0, even when this playlist is
                // already playing.
                playFromIndex(0, true);
                break;

        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when rows are loaded with a playlist id, the active zone is active or prepared
        // on the playlist media type, and the manager's current streaming info carries the same
        // playlist id.
        if (playlistInfo != null &&
            playlistInfo.getStreamItems() != null &&
            playlistInfo.getPlaylistId() != null &&
            (playbackManager.isActive(playFiManager.getActiveZone()) || playbackManager.isPrepared(playFiManager.getActiveZone())) &&
            playbackManager.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {

            StreamingUrlInfo currentInfo = iHeartRadioManager.getStreamingUrlInfo();
            if (currentInfo != null && currentInfo.getPlaylistId() != null && playlistInfo.getPlaylistId().equals(currentInfo.getPlaylistId())) {
                return true;
            }
        }

        return false;
    }

    private void playFromIndex(final int index, final boolean isShuffle) {
        // Nothing happens before the first page arrives or while an earlier task is still running.
        // The row index is passed as the task's only argument.
        if (playlistInfo != null && playlistInfo.getStreamItems() != null) {
            if (playTask == null) {
                playTask = new StreamingUrlTask(playlistInfo, getBroadcastManager(), this, isShuffle);
                playTask.execute(new Integer[]{index});
            }
        }
    }

    @Override
    protected String getHeaderText1() {
        // Counts all track ids, not loaded rows: 12 ids give the twelve-song plural even if only
        // 10 rows are loaded so far.
        return trackIds != null ? getResources().getQuantityString(R.plurals.QQMusic_Playlist_Songs, trackIds.length, trackIds.length) : "";
    }

    @Override
    protected String getOffscreenLimit(){
        // Returns the playlist image URL, or an empty string when the arguments gave none.
        return playlistImageUrl != null ? playlistImageUrl : "";
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    @Override
    protected Object refreshTabs() {
        return playlistInfo;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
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

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int count) {
        // offset is passed on but count is not; the task works from the id list instead.
        return new LoadPlaylistTask(offset, playlistId, ownerId, trackIds);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        StreamingUrlInfo resultSet = (StreamingUrlInfo) intent.getSerializableExtra("ResultSet");
        if (resultSet != null){

            if (playlistInfo != null){
                StreamingUrlInfo newResultSet = new StreamingUrlInfo();
                // Example: with 10 rows held and a new page of 10, the merged set has 20 and 10 is
                // returned. The name and id come from the new page.
                StreamItems[] updatedItems = (StreamItems[]) ArrayUtils.addAll(playlistInfo.getStreamItems(), resultSet.getStreamItems());
                newResultSet.setStreamItems(updatedItems);
                newResultSet.setPlaylistName(resultSet.getPlaylistName());
                newResultSet.setPlaylistId(resultSet.getPlaylistId());
                playlistInfo = newResultSet;
            }
            else{
                playlistInfo = resultSet;
            }

            int itemCount = resultSet.getItemsCount();

            // The header is rebuilt after every page, so its text and buttons reflect the latest
            // rows.
            reinitializeHeader();

            return itemCount;
        }

        return 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.my_playlist_details_success";
    }

    @Override
    protected String shouldShowActionBar() {
         return "com.solrovia.playfi.iheartradio.pmy_playlist_details_failure";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {

        // trackIds is saved separately because the ids may have come from the curated lookup
        // rather than the arguments.
        outState.putSerializable(key, playlistInfo);
        if(trackIds != null){
            outState.putLongArray("TRACK_IDS", trackIds);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {

        playlistInfo = (StreamingUrlInfo) savedInstanceState.getSerializable(key);
        // A missing key yields null, which makes the next LoadPlaylistTask fetch the ids again.
        trackIds = savedInstanceState.getLongArray("TRACK_IDS");
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioMyPlaylistDetails";
    }

    @Override
    protected List<ListItemData> buildItems(Object itemSet) {
        final List<ListItemData> listItems = new ArrayList<>();

        if (itemSet != null) {
            final StreamingUrlInfo itemList = (StreamingUrlInfo) itemSet;
            final StreamItems[] items = itemList.getStreamItems();

            // Without the required subscription, each row is marked expanded and clickable.
            // onItemSelected ignores expanded rows, so tapping plays only when the subscription is
            // present.
            boolean isExpanded = !iHeartRadioManager.hasRequiredSubscription();

            if (items != null) {
                // These are declared outside the loop, so an item that is not a TRACK with content
                // repeats the previous row's text and image (empty strings if it comes first).
                // Every item still gets a row.
                String trackName = "";
                String costText = "";
                String imageUrl = "";

                for (StreamItems item : items) {

                    final ListItemData track = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);

                    if (item.getContentType().contentEquals("TRACK") && item.getItemContent() != null) {

                        final ItemContent itemContent = item.getItemContent();
                        if (itemContent != null) {

                            if (StringUtils.isNotEmpty(itemContent.getTitle())) {
                            }
                            trackName = itemContent.getTitle();
                            // The subtext is "artist / album" when both are set, the artist alone
                            // when only it is set, and otherwise the album name as returned.
                            if (StringUtils.isNotEmpty(itemContent.getArtistName()) && StringUtils.isNotEmpty(itemContent.getAlbumName())) {
                                costText = itemContent.getArtistName() + " / " + itemContent.getAlbumName();
                            }
                            else if (StringUtils.isNotEmpty(itemContent.getArtistName())) {
                                costText = itemContent.getArtistName();
                            }
                            else{
                                costText = itemContent.getAlbumName();
                            }
                        }

                        // The image URL is built from the content id as a small track image.
                        imageUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(itemContent.getId()), ImageUrlBuilder.ImageType.TYPE_TRACK, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    }

                    track.setTitle(trackName);
                    track.setLabel(costText);
                    track.setCaption(imageUrl);
                    track.setExpanded(isExpanded);
                    track.setClickable(isExpanded);
                    track.setPayload(item);
                    listItems.add(track);
                }
            }
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id, final ListItemData currentItem) {
        // Expanded rows do nothing. A row that is already playing opens the now-playing list
        // instead of starting playback again.
        if (currentItem != null && !currentItem.getExpanded()) {
            final StreamItems streamItem = (StreamItems)currentItem.getPayload();
            if (streamItem != null) {
                if (isItemPlaying(streamItem, iHeartRadioManager.getStreamingUrlInfo(), iHeartRadioManager.getPlaylistPosition())) {
                    openNowPlayingTracks();
                }
                else {
                    playFromIndex(position, false);
                }
            }
        }
    }

    private void openNowPlayingTracks(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_tracks_fragment");
        getBroadcastManager().sendBroadcast(broadcastIntent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData currentItem, int position) {

        final StreamItems streamItem = (StreamItems)currentItem.getPayload();
        // A long press is consumed only for the row that is both playing and at the player's
        // current position.
        return isItemPlaying(streamItem, iHeartRadioManager.getStreamingUrlInfo(), iHeartRadioManager.getPlaylistPosition()) &&  iHeartRadioManager.getPlaylistPosition() == position;
    }

    /**
     * Determines if the service is playing the provided {@link StreamItems} item.
     *
     * @param item The {@link StreamItems} item to determine if it is playing.
     * @param streamingInfo The current {@link StreamingUrlInfo} being used by the service.
     * @param playingIndex The current index being used by the service.
     *
     * @return True if the service is playing the provided {@link StreamItems} item, false otherwise.
     */
    private boolean isItemPlaying(final StreamItems item, final StreamingUrlInfo streamingInfo,
                                  final int playingIndex) {
        // Requires the active zone to be active or prepared on the playlist media type. It then
        // compares the item's content id with the one at playingIndex in the service's list, where
        // -1 means none.
        if ((playbackManager.isActive(playFiManager.getActiveZone()) || playbackManager.isPrepared(playFiManager.getActiveZone())) && playbackManager.getMediaType(playFiManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            if (streamingInfo != null
                    && streamingInfo.getPlaylistId() != null
                    && playingIndex != -1) {
                final StreamItems[] streamItems = streamingInfo.getStreamItems();
                if (streamItems != null) {
                    final StreamItems playingItem = streamItems[playingIndex];
                    if (playingItem != null && playingItem.getItemContentId() == item.getItemContentId()) {
                        // Return true if the playing item has the same item content id as the provided item as well as playing playlist id has the same id as this playlist.
                        return playlistInfo != null && playlistInfo.getPlaylistId() != null && playlistInfo.getPlaylistId().equals(streamingInfo.getPlaylistId());
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onTaskFinished(){
        // Clearing the task lets the next play or shuffle request start a new one.
        if(playTask != null){
            playTask = null;
        }
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneEnum, PlayerTypes.MusicService audioSourceEnum, PlaybackConstants.PlaybackEvent status) {
        AppLog.debug(logTag, "onSystemStateChanged - status: " + status + ", zoneEnum: " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum);
        // Only events for the active zone and the playlist media type count. These five statuses
        // rebuild the header so the play/pause icon follows the player.
        if (zoneEnum == playFiManager.getActiveZone() && audioSourceEnum == PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST) {
            switch (status) {
                case EXTERNAL_PAUSE:
                case PAUSED:
                case RESUMED:
                case END_OF_TRACK:
                case PLAY_STARTED:
                    reinitializeHeader();
                    break;
                default:
                    break;
            }
        }
    }
}
