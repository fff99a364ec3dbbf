/*
 * Shows Beats predictive search suggestions for one query as a selectable list, and turns a tapped
 * row into a broadcast that opens an artist, album or track screen. The base list fragment drives
 * loading: createTask starts PredictiveSearchTask, which fetches suggestions plus album details on
 * a background thread and broadcasts success or failure. readItemCount then stores the response in
 * searchResults, refreshTabs hands it back, and buildItems turns it into rows whose payloads carry
 * the ids that onItemSelected puts into its intent. searchQuery comes from the fragment arguments,
 * is replaced by performSearch, and is saved and restored together with the results.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.BeatsAlbumRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsArtistRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsSearchItem;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the results of a Beats predictive search query.
 */
public class PredictiveSearchResultFragment extends BaseSelectableListFragment implements ErrorListener {

    /**
     * Set in onAttach; PredictiveSearchTask uses this field for both the suggestion call and each
     * album lookup.
     */
    protected BeatsMusicManager beatsManager;

    /**
     * Last response read by readItemCount or restored from saved state; it is null before the
     * first load and after performSearch, and refreshTabs returns it as is.
     */
    private BeatsResponse searchResults;
    /**
     * The three labels are resolved once in onCreate and set as each row's label in buildItems, so
     * a row shows which kind of result it is.
     */
    private String songLabel;
    private String albumLabel;
    private String artistLabel;
    /**
     * Read by the task inside fetchResults when it runs rather than when it is created, so the
     * reload that performSearch starts uses the new value.
     */
    private String searchQuery;

    @Override
    protected String getLogTag() {
        return "BeatsPredictiveSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate ["+this+"]");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        songLabel = getResources().getString(R.string.Song);
        albumLabel = getResources().getString(R.string.Album);
        artistLabel = getResources().getString(R.string.Artist);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle under this key, as SearchFragment2.createPredictiveFragment does.
        searchQuery = getArguments().getString("com.solrovia.playfi.beatsmusic.extra.search_query");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu items for predictive results.
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this ["+this+"]");
        super.onAttach(context);
        beatsManager = BeatsMusicManager.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_Search;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent, and the cast assumes the layout's root view is a TextView.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)view).setText(R.string.Beats_No_Search_Results);
        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    /**
     * Helper to format a duration in seconds as hours:minutes:seconds.
     *
     * @param duration Integer duration, in seconds.
     * @return Returns String containing formatted duration in hours, minutes, and seconds.
     */
    private static String formatDuration(int duration) {
        // Zero or negative durations give "0:0:0". Fields are not zero padded: 3725 gives hours
        // 3725/3600=1, minute (3725%3600)/60=125/60=2, second 3725-3600-120=5, so "1:2:5".
        String formattedDuration = "0:0:0";
        if (duration > 0) {
            int hours = duration/3600;
            int minute = (duration%3600)/60;
            int second = (duration - (hours*60*60) - (minute*60));
            formattedDuration = hours+":"+minute+":"+second;
        }
        return formattedDuration;
    }

    @Override
    protected List<ListItemData> buildItems(final Object result) {
        List<ListItemData> listItemsData = new ArrayList<ListItemData>();

        // A null result gives an empty list, and a null items array below gives zero rows.
        if(result != null) {

            final BeatsResponse searchResults = (BeatsResponse)result;
            BeatsSearchItem[] searchItems = searchResults.getItems();
            int numSearchItems =  ((searchItems != null) ? searchItems.length : 0);

            for(int i = 0; i < numSearchItems; ++i) {
                final BeatsSearchItem searchItem = searchItems[i];
                final String title = searchItem.getTitle();
                final String id = searchItem.getId();

                ListItemData listItemData = null;
                // An album row still appears when no Album2 was attached; it then carries an empty
                // label name and zero duration and track count.
                if(searchItem instanceof BeatsAlbumRef) {
                    Album2 album = ((BeatsAlbumRef)searchItem).getAlbum();
                    String labelName = "";
                    int totalTime = 0;
                    int totalTracks = 0;
                    if(album != null) {
                        labelName = album.getLabelName();
                        totalTracks = album.getTotalTracks();
                        totalTime = album.getDuration();
                    }

                    listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    listItemData.setTitle(title);
                    listItemData.setLabel(albumLabel);
                    // AlbumItem formats the duration once, at construction, so the intent later
                    // carries text rather than seconds.
                    listItemData.setPayload(new AlbumItem(id, title, totalTime, totalTracks, labelName));
                } else if(searchItem instanceof BeatsArtistRef) {
                    listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    listItemData.setTitle(title);
                    listItemData.setLabel(artistLabel);
                    listItemData.setPayload(new ArtistItem(id, title));

                } else if(searchItem instanceof BeatsTrack) {
                    listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    listItemData.setTitle(title);
                    listItemData.setLabel(songLabel);
                    listItemData.setPayload(new TrackItem(id, title));
                }

                // Items of any other type are logged and dropped, so the list can be shorter than
                // the count readItemCount returned.
                if(listItemData != null) {
                    listItemsData.add(listItemData);
                } else {
                    AppLog.debug(logTag, "Unknown Search Result found ["+searchItem+"]");
                }
            }
        }

        return listItemsData;
    }

    @Override
    protected void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id, final ListItemData listItem) {
        // The payload type set in buildItems picks the destination: each branch fills the extras
        // for that screen and names it through the intent action.
        final Object payload = listItem.getPayload();
        Intent startIntent = null;
        if(payload instanceof ArtistItem) {
            ArtistItem artist = (ArtistItem) payload;
            startIntent = new Intent();
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_id", artist.artistId);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", artist.artistName);
            // Artist and album intents carry search_disabled set to true; the track intent does
            // not set it.
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            startIntent.setAction("com.solrovia.playfi.beatsmusic.artist_contents_fragment");
        } else if(payload instanceof AlbumItem) {
            AlbumItem album = (AlbumItem) payload;
            startIntent = new Intent();
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_id", album.albumId);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_name", album.albumName);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name", album.labelName);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", album.totalTracks);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", album.durationText);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            startIntent.setAction("com.solrovia.playfi.beatsmusic.album_contents_fragment");
        } else if(payload instanceof TrackItem) {
            TrackItem track = (TrackItem) payload;
            startIntent = new Intent();
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.track_id", track.trackId);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.track_name", track.trackName);
            startIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", "TODO: Unknown Artist Name");
            startIntent.setAction("com.solrovia.playfi.beatsmusic.track_playback_fragment");
        }

        // A payload of any other type leaves startIntent null, so nothing is sent.
        if(startIntent != null) {
            getBroadcastManager().sendBroadcast(startIntent);
        }
    }

    /**
     * Payload holding only the values onItemSelected copies into the artist intent.
     */
    private static class ArtistItem {
        private final String artistId;
        private final String artistName;

        ArtistItem(String artistId, String artistName) {
            this.artistId = artistId;
            this.artistName = artistName;
        }
    }

    /**
     * Payload for album rows; durationText is derived from the seconds passed in, using
     * formatDuration.
     */
    private static class AlbumItem {
        private final String albumId;
        private final String albumName;
        private final String durationText;
        private final int totalTracks;
        private final String labelName;

        AlbumItem(String albumId, String albumName, int durationSecs, int totalTracks, String labelName) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.durationText = formatDuration(durationSecs);
            this.totalTracks = totalTracks;
            this.labelName = labelName;
        }
    }

    /**
     * Payload holding only the values onItemSelected copies into the track intent.
     */
    private static class TrackItem {
        private final String trackId;
        private final String trackName;

        TrackItem(String trackId, String trackName) {
            this.trackId = trackId;
            this.trackName = trackName;
        }
    }

    @Override
    protected Object refreshTabs() {
        // Returns whatever readItemCount or restoreResultSet last stored, or null when nothing is
        // loaded.
        return searchResults;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int page, int priority) {
        // page and priority are not used: each call makes a task that fetches the whole suggestion
        // set, and its success broadcast sets NoMoreData to true.
        return new PredictiveSearchTask();
    }

    @Override
    protected void handleResultIntent(final Intent data) {
        // Shows the same fixed message whatever the intent holds.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(final Intent data) {
        // "ResultSet" matches the extra that broadcastResult writes; storing it here is what gives
        // refreshTabs and saveResultSet a value to return.
        searchResults = (BeatsResponse)data.getSerializableExtra("ResultSet");

        BeatsSearchItem[] items = searchResults.getItems();
        return  ((items != null) ? items.length : 0);
    }

    @Override
    protected void saveResultSet(final Bundle outState, final String key) {
        outState.putSerializable(key, searchResults);
        // The query is saved next to the results so both come back together in restoreResultSet.
        outState.putString("SearchQuery", searchQuery);
    }

    @Override
    protected void restoreResultSet(final Bundle savedState, final String key) {
        searchResults = (BeatsResponse)savedState.getSerializable(key);
        searchQuery = savedState.getString("SearchQuery");
    }

    @Override
    protected String getMoreDataAction() {
        // Action of the success broadcast that carries the response under "ResultSet".
        return "com.solrovia.playfi.beatsmusic.predictive_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Action of the failure broadcast that carries the BeatsResult under "error_code".
        return "com.solrovia.playfi.beatsmusic.predictive_search_result_fail";
    }

    public void performSearch(final String query) {
        // An empty query is ignored, leaving the current query and results in place; query must
        // not be null.
        if(query.length() > 0) {
            // The running task for the old query is cancelled before the field it reads is
            // replaced.
            cancelBackgroundTask();
            searchQuery = query;

            // Discard existing results...
            searchResults  = null;
            // With searchResults cleared, refreshTabs returns null until the new load succeeds.
            reloadListView();
        }
    }

    @Override
    public void onError(String query) {
        // Only cancels the running task; searchQuery and searchResults are left as they are.
        cancelBackgroundTask();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected Drawable getActionBarIcon() {
        return getResources().getDrawable(R.drawable.beats_ab_main_icon);
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    /**
     * Each run makes one suggestion call plus one call per album result, and hands its outcome to
     * the fragment only by broadcast.
     */
    private class PredictiveSearchTask extends DefaultPriorityAsyncTask {
        /**
         * Written on the background thread and read in onPostExecute. On failure it is not
         * broadcast.
         */
        private BeatsResponse results;

        @Override
        protected void onPostExecute(Object result) {
            // result is the BeatsResult that fetchResults returned.
            broadcastResult((BeatsResult)result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResults((Void[])params);
        }

        protected BeatsResult fetchResults (final Void... notUsed) {
            // Stays SUCCESS unless a BeatsException is caught; other exceptions are not caught
            // here.
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                // Assigned before the album loop, so a failure in a later album lookup leaves
                // results set, but the failure broadcast does not send it.
                results = beatsManager.getSearchSuggestions(searchQuery);

                BeatsSearchItem[] searchItems = results.getItems();
                int numSearchItems =  ((searchItems != null) ? searchItems.length : 0);
                for(int i = 0; i < numSearchItems; ++i) {
                    final BeatsSearchItem searchItem = searchItems[i];
                    // For example, a response with three album results leads to four calls in
                    // total: the suggestions plus three album lookups, each stored on its album
                    // ref.
                    if(searchItem instanceof BeatsAlbumRef) {
                        // Load the album details for each album result
                        Album2 album = beatsManager.getAuthToken(searchItem.getId());
                        ((BeatsAlbumRef)searchItem).setAlbum(album);
                    }
                }
            } catch (final BeatsException e){
                // The exception's result code becomes the error_code extra of the failure
                // broadcast.
                result = e.getResult();
            }

            return result;
        }

        protected void broadcastResult (final BeatsResult result) {
            if(result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", results);
                // One response is the whole result set, so no further page is marked as available.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
