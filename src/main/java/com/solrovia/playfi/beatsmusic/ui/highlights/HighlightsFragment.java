/*
 * Lists Beats Music highlights, mixing albums and playlists, on top of CollapseSearchFragmentOne.
 * createTask returns a LoadHighlightsTask only for offset 0. That task fetches the search results
 * through the BeatsMusicManager. It then broadcasts either a success action carrying the result
 * set and a NoMoreData flag, or a failure action carrying the error code. readItemCount merges the
 * ResultSet extra of an intent into the resultSet field. refreshTabs hands that field back, and
 * buildItems turns it into rows whose payloads are AlbumEntry or PlaylistEntry records. Selecting
 * a row broadcasts an album or playlist contents action with that entry's details.
 */
package com.solrovia.playfi.beatsmusic.ui.highlights;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.ArrayUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentOne;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsItem;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsSearchResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the Beats Music highlights list, which contains
 * both albums and playlists.
 */
public class HighlightsFragment extends CollapseSearchFragmentOne {
    
    /**
     * Page size returned by getPagerAdapter; it is private, so JustForYouFragment declares its own
     * field with the same name and value.
     */
    private static int PAGE_SIZE = 20;

    /**
     * The manager used to interact with the SDK for the Beats Music service.
     */
    protected BeatsMusicManager beatsManager;
    
    /**
     * The result set accumulated from all loaded pages.
     */
    private BeatsSearchResult resultSet;
    /**
     * Title kept across state saves: saveResultSet writes it under ActionBarTitle and
     * restoreResultSet reads it back.
     */
    private CharSequence actionBarTitle;


    @Override
    protected String getLogTag() {
        return "BeatsHighlightsFragment";
    }
    
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_Highlights;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate( R.layout.generic_emptyview_text, null, false );
        TextView emptyView = ( (TextView) view );
        emptyView.setText( R.string.Beats_No_Highlights );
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
    protected Object refreshTabs(){
        // Returns the accumulated set, which is null until a page has been read or restored.
        return resultSet;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag , "onAttach this ["+this+"]");
        super.onAttach(context);
        // Fetched on each attach; the loader tasks here and in JustForYouFragment both call this
        // manager.
        beatsManager = BeatsMusicManager.getInstance();
    }


    @Override
    protected void handleResultIntent(Intent data) {
        // Shows a fixed short toast and reads nothing from the intent.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent data) {
        // The intent must carry a BeatsSearchResult under the ResultSet key, as the loader tasks'
        // success broadcasts do.
        BeatsSearchResult newResultSet = (BeatsSearchResult) data.getSerializableExtra("ResultSet");
        // Later pages are appended: the combined set takes total and offset from the newest page
        // and concatenates the items, and ArrayUtils.addAll accepts either array being null. For
        // example, 20 stored items plus a page of 15 gives 35 stored items, while the method
        // returns 15.
        if (resultSet != null) {
            BeatsSearchResult combined = new BeatsSearchResult();
            combined.setTotal(newResultSet.getTotal());
            combined.setOffset(newResultSet.getOffset());
            combined.setItems((BeatsItem[]) ArrayUtils.addAll(resultSet.getItems(), newResultSet.getItems()));
            resultSet = combined;
        }
        else {
            resultSet = newResultSet;
        }
        // The count covers only the newly read page, not the accumulated set.
        BeatsItem[] results = newResultSet.getItems();

        return results!=null ? results.length : 0;
    }


    @Override
    protected void saveResultSet(Bundle outState, String key) {
        
        // The whole result set is stored as a Serializable, so restoreResultSet brings back every
        // page loaded so far.
        outState.putSerializable(key, resultSet);
        outState.putCharSequence("ActionBarTitle", actionBarTitle);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (BeatsSearchResult) savedInstanceState.getSerializable(key);
        actionBarTitle = savedInstanceState.getCharSequence("ActionBarTitle"); 
    }

    /**
     * Convert a duration in seconds to a human readable string
     * 
     * @return "hours:minutes:seconds"
     */
    private static String formatDuration(int durationSec) {
        // Zero or negative durations keep this string.
        String timeStr = "0:0:0";
        if (durationSec > 0) {
            // Fields are not zero padded: 3725 seconds gives hour 1, min (3725 % 3600) / 60 = 2
            // and sec 3725 - 3600 - 120 = 5, so "1:2:5".
            int hour = durationSec / (60 * 60);
            int min = (durationSec % (60 * 60)) / 60;
            int sec = durationSec - (hour * 60 * 60) - (min * 60);
            timeStr = hour + ":" + min + ":" + sec;
        }
        return timeStr;
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {

        // Build the highlights list of albums/playlists
        List<ListItemData> type = new ArrayList<ListItemData>();
        
        if (data != null) {
            // This local shadows the field, so the method works only on the data passed in.
            BeatsSearchResult resultSet = (BeatsSearchResult) data;
            BeatsItem[] results = resultSet.getItems();
            int count = results != null ? results.length : 0;
            for (int i = 0; i < count; ++i) {
                BeatsItem item = results[i];
               
                ListItemData itemData = null;
                // Albums get a two-subtext row with the artist as label and the art URL as
                // summary. Playlists get a one-subtext row with the owner as label and no summary.
                // Each row's caption is an image URL built from the item's id and art type.
                if (item instanceof Album2) {
                    // album
                    Album2 album = (Album2) item;
                    String albumName = album.getName();
                    String albumId = album.getId();
                    int durationSec = album.getDuration();
                    int totalTracks = album.getTrackCount();
                    String label = album.getLabelName();
                    itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT);
                    itemData.setTitle(albumName);
                    itemData.setLabel(album.getArtistName());
                    itemData.setSummary(album.getArtUrl());
                    // The payload is what onItemSelected reads back to build its broadcast.
                    itemData.setPayload(new AlbumEntry(albumId, albumName, durationSec,
                            totalTracks, label));
                    itemData.setCaption(BeatsImageUrls.getImageUrl(albumId,
                            BeatsImageUrls.ArtType.TYPE_ALBUM));
                    
                } else if (item instanceof BeatsMood) {
                    // playlist
                    BeatsMood playlist = (BeatsMood) item;
                    String playlistName = playlist.getName();
                    String playlistId = playlist.getId();
                    int totalTracks = playlist.getTrackCount();
                    int durationSec = playlist.getDuration();
                    int subscribers = playlist.getSubscriberCount();
                    itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                    itemData.setTitle(playlistName);
                    itemData.setLabel(playlist.getOwnerName());
                    itemData.setPayload(new PlaylistEntry(playlistId, playlistName, durationSec,
                            totalTracks, subscribers));
                    itemData.setCaption(BeatsImageUrls.getImageUrl(playlistId,
                            BeatsImageUrls.ArtType.TYPE_PLAYLIST));
                }
                else {
                    // Items of any other type are logged and left out, so the list can be shorter
                    // than the item array.
                    AppLog.log(logTag, "Ignore Item ["+item+"] as its neither a playlist nor an album");
                }

                if (itemData != null) {
                    type.add(itemData);
                }
            }
        }
        return type;
    }
    
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        // The payload type picks the action: album rows broadcast the album contents action and
        // playlist rows the playlist contents action, both with id, name, track count and the
        // preformatted duration string.
        Intent intent = new Intent();
        Object payload = itemData.getPayload();
        if (payload instanceof AlbumEntry) { 
            AlbumEntry album = (AlbumEntry) payload;
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_id", album.albumId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_name", album.albumName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name", album.labelName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", album.trackCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", album.duration);
            intent.setAction("com.solrovia.playfi.beatsmusic.album_contents_fragment");
        } else if (payload instanceof PlaylistEntry) {
            PlaylistEntry playlist = (PlaylistEntry) payload;
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_id", playlist.playlistId);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_name", playlist.playlistName);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers",
                    playlist.subscriberCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", playlist.trackCount);
            intent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", playlist.duration);
            intent.setAction("com.solrovia.playfi.beatsmusic.playlist_contents_fragment");
        }
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Row payload for a playlist; the duration is formatted once at construction and kept as the
     * hours:minutes:seconds string.
     */
    private static class PlaylistEntry {

        private final String playlistId;
        private final String playlistName;
        private final String duration;
        private final int trackCount;
        private final int subscriberCount;

        PlaylistEntry(String playlistId, String name, int durationSec, int trackCount,
                int subscriberCount) {
            this.playlistId = playlistId;
            this.playlistName = name;
            this.duration = formatDuration(durationSec);
            this.trackCount = trackCount;
            this.subscriberCount = subscriberCount;
        }
    }

    /**
     * Row payload for an album, holding the formatted duration and the label name sent when the
     * row is selected.
     */
    private static class AlbumEntry {
        private final String albumId;
        private final String albumName;
        private final String duration;
        private final int trackCount;
        private final String labelName;

        AlbumEntry(String albumId, String albumName, int durationSec, int trackCount, String labelName) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.duration = formatDuration(durationSec);
            this.trackCount = trackCount;
            this.labelName = labelName;
        }
    }

    /**
     * Task that loads the Beats highlights.
     */
    private class LoadHighlightsTask extends DefaultPriorityAsyncTask{
        
        /**
         * Carries the search result from loadInBackground to onResult; it stays null if
         * getSearchResults throws.
         */
        private BeatsSearchResult result;

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns the BeatsResult from
            // loadInBackground.
            onResult((BeatsResult) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        protected BeatsResult loadInBackground(Void... params) {
            // A BeatsException is turned into its result code instead of propagating, so
            // onPostExecute gets a BeatsResult in both cases.
            BeatsResult returnCode = BeatsResult.SUCCESS;
            try {
                result = beatsManager.getSearchResults();
            } catch (BeatsException e) {
                returnCode= e.getResult();
            }
            return returnCode;
        }

        /**
         * Broadcast the success action with the result set if the query succeeded,
         * otherwise the failure action with the error code.
         * 
         * @param result
         *            Return code from the SDK
         */
        protected void onResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                boolean noMoreData = false;
                BeatsItem[] items = this.result.getItems();
                // The end is reached when offset plus this page's item count equals total: offset
                // 0 with 20 items and total 20 sets NoMoreData, while total 45 leaves it false.
                if ((items != null ? items.length : 0) + this.result.getOffset() == this.result.getTotal()) {
                    noMoreData = true;
                }
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failure broadcasts use the action from shouldShowActionBar with the BeatsResult
                // under error_code, and send no result set.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // The highlights query takes no paging arguments, so there is no page after the first.
        return offset == 0 ? new LoadHighlightsTask() : null;
    }

    @Override
    protected String shouldShowActionBar() {
        
        return "com.solrovia.playfi.beatsmusic.highlight_fail";
    }

    @Override
    protected String getMoreDataAction() {
        
        return "com.solrovia.playfi.beatsmusic.highlight_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        
        return getResources().getString(R.string.Beats_Highlights);
    }
}
