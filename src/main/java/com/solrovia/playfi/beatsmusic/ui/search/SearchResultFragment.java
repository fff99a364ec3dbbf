/*
 * Builds a combined search screen for one query. A background loader searches artists, genres,
 * albums and playlists in turn, attaches curation data to each genre, album details to each album
 * and mood data to each playlist, then broadcasts either a serializable result set or a failure
 * code. readItemCount takes the result set from the success intent, and buildItems turns it into
 * list rows: a header before each section, then the section's items, plus a See All footer once a
 * section's third item is added and its server total is above three. Tapping a row broadcasts an
 * intent whose action and extras depend on the row's payload class. onAttach obtains the manager
 * and onCreate reads the query; the loader needs both before it runs.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.BeatsAlbumRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsArtistRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsCuration;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsGenreRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistRef;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResponse;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsSearchItem;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchResultFragment extends BaseSelectableListFragment {

    /**
     * Returned as the log tag, so every AppLog line from this fragment is tagged with it.
     */
    private static final String KEY = "BeatsSearchResultFragment";

    /**
     * Shared manager instance set in onAttach; the loader calls it for every search and detail
     * request.
     */
    protected BeatsMusicManager beatsManager;
    /**
     * Query taken from the fragment arguments; it is sent to all four searches and forwarded in
     * every See All intent.
     */
    private String searchQuery;

    /**
     * Latest result set, written by readItemCount or restoreResultSet and read by refreshTabs and
     * saveResultSet; the loader keeps its own separate copy until it is broadcast.
     */
    private SearchResultSet results;

    /**
     * Cached once in onCreate so buildItems can put the text into each playlist label without a
     * resource lookup per row.
     */
    private String songsLabel;
    private String seeAllLabel;

    /**
     * Each row built in buildItems passes one of these ordinals as its view type, so the order of
     * constants fixes the view type numbers.
     */
    enum ResultType {
        TYPE_ARTIST,
        TYPE_HEADER,
        TYPE_GENRE,
        TYPE_PLAYLIST,
        TYPE_ALBUM,
        TYPE_SEE_ALL_FOOTER,
        TYPE_INVALID
    }

    @Override
    protected String getLogTag() {
        return KEY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        songsLabel = getResources().getString(R.string.Songs);
        seeAllLabel = getResources().getString(R.string.Beats_See_All);

        Bundle args = getArguments();

        //noinspection ConstantConditions
        searchQuery = args.getString("com.solrovia.playfi.beatsmusic.extra.search_query");
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        beatsManager = BeatsMusicManager.getInstance();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_SearchResult;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.Beats_No_Search_Results);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 3;
    }

    /**
     * Formats a given time duration (expressed in seconds) in hh:mm:ss.
     *
     * @param seconds The duration of time in seconds.
     *
     * @return a string containing the formatted time duration.
     */
    private static String formatDuration(int seconds) {
        String displayableDuration = "0:0:0";

        if(seconds > 0) {
            int hours, minutes;

            hours = seconds / (60 * 60);
            seconds = seconds % (60 * 60);

            minutes = seconds / 60;
            seconds = seconds % 60;

            displayableDuration = hours + ":" + minutes + ":" + seconds;
        }

        return displayableDuration;
    }

    /**
     * With the seven constants declared, this evaluates to 6, which covers every ordinal passed in
     * buildItems; inserting a constant before TYPE_INVALID raises the count automatically.
     */
    @Override
    protected int getViewTypeCount() {
        //TYPE_INVALID is declared last, so its ordinal is the number of real view types
        return ResultType.TYPE_INVALID.ordinal();
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        ArrayList<ListItemData> listItems = new ArrayList<>();

        if(resultSet != null) {
            SearchResultSet results = (SearchResultSet) resultSet;

            // Per-section counters of rows added so far; each See All check compares them against
            // 3.
            int albumsShown = 0;
            int artistsShown = 0;
            int genresShown = 0;
            int playlistsShown = 0;

            // The header flags make each section header appear once, on that section's first item;
            // the See All flags make each footer appear at most once.
            boolean artistHeader = false;
            boolean giveArtistSeeAll = false;
            boolean albumHeader = false;
            boolean giveAlbumSeeAll = false;
            boolean playlistHeader = false;
            boolean givePlaylistSeeAll = false;
            boolean genreHeader = false;
            boolean giveGenreSeeAll = false;

            for (BeatsSearchItem resultItem : results.items) {
                ListItemData playfiItem = null;

                String itemName = resultItem.getName();
                String itemId = resultItem.getId();

                // Each branch first adds the section header if needed, then builds the item row.
                // The header is disabled and gets no payload, so tapping it sends nothing.
                if (resultItem instanceof BeatsAlbumRef) {
                    if(!albumHeader){
                        //Add Album section header to list
                        ListItemData albumHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER, ResultType.TYPE_HEADER.ordinal());
                        albumHeaderItem.setEnabled(false);
                        albumHeaderItem.setTitle(getResources().getString(R.string.Album).toUpperCase(Locale.getDefault()));
                        listItems.add(albumHeaderItem);

                        albumHeader = true;
                    }

                    BeatsAlbumRef beatsAlbumRef = (BeatsAlbumRef)resultItem;
                    Album2 album = beatsAlbumRef.getAlbum();
                    // Defaults hold when the album details are missing: empty label and artist,
                    // zero tracks and zero duration, which AlbumResult formats as "0:0:0".
                    String labelName = "";
                    String artistName = "";
                    int totalTracks = 0;
                    int durationS = 0;
                    if(album != null){
                        labelName = album.getLabelName();
                        totalTracks = album.getTotalTracks();
                        durationS = album.getDuration();
                        artistName = album.getArtistName();
                    }

                    playfiItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT, ResultType.TYPE_ALBUM.ordinal());
                    playfiItem.setTitle(itemName);
                    playfiItem.setLabel(artistName);
                    // The caption carries the artwork URL built from the item id and art type, not
                    // display text.
                    playfiItem.setCaption(BeatsImageUrls.getImageUrl(itemId, BeatsImageUrls.ArtType.TYPE_ALBUM));
                    playfiItem.setPayload(new AlbumResult(itemId, itemName, durationS, totalTracks, labelName));

                    albumsShown++;
                }
                else if (resultItem instanceof BeatsArtistRef) {
                    if(!artistHeader){
                        //Add Artist section header to list
                        ListItemData artistHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER, ResultType.TYPE_HEADER.ordinal());
                        artistHeaderItem.setEnabled(false);
                        artistHeaderItem.setTitle(getResources().getString(R.string.Artist).toUpperCase(Locale.getDefault()));
                        listItems.add(artistHeaderItem);

                        artistHeader = true;
                    }

                    playfiItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_ARTIST.ordinal());
                    playfiItem.setTitle(itemName);
                    playfiItem.setCaption(BeatsImageUrls.getImageUrl(itemId, BeatsImageUrls.ArtType.TYPE_ARTIST));
                    playfiItem.setPayload(new ArtistResult(itemId, itemName));

                    artistsShown++;
                }
                else if (resultItem instanceof BeatsPlaylistRef) {
                    if(!playlistHeader){
                        //Add Playlist section header to list
                        ListItemData playlistHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER, ResultType.TYPE_HEADER.ordinal());
                        playlistHeaderItem.setEnabled(false);
                        playlistHeaderItem.setTitle(getResources().getString(R.string.Beats_Playlist).toUpperCase(Locale.getDefault()));
                        listItems.add(playlistHeaderItem);

                        playlistHeader = true;
                    }

                    // Zero defaults stand in when the playlist has no mood data attached, so the
                    // label then reads "0 Songs - 0:0:0" (with the localized Songs text).
                    int totalTracks= 0;
                    int totalSubscribers = 0;
                    int durationS = 0;

                    BeatsMood playlist = ((BeatsPlaylistRef)resultItem).getMood();
                    if(playlist != null){
                        totalSubscribers = playlist.getTotalSubscribers();
                        totalTracks = playlist.getTotalTracks();
                        durationS = playlist.getDuration();
                    }

                    // Formatted once and reused for both the visible label and the payload; for 12
                    // tracks and 3725 seconds the label becomes "12 Songs - 1:2:5".
                    String duration = formatDuration(durationS);

                    playfiItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT, ResultType.TYPE_PLAYLIST.ordinal());
                    playfiItem.setTitle(itemName);
                    playfiItem.setLabel(totalTracks + " " + songsLabel + " - " + duration);
                    playfiItem.setCaption(BeatsImageUrls.getImageUrl(itemId, BeatsImageUrls.ArtType.TYPE_PLAYLIST));
                    playfiItem.setPayload(new PlaylistResult(itemId, itemName, duration, totalTracks, totalSubscribers));

                    playlistsShown++;
                }
                else if(resultItem instanceof BeatsGenreRef){
                    if(!genreHeader){
                        //Add Genre section header to list
                        ListItemData genreHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER, ResultType.TYPE_HEADER.ordinal());
                        genreHeaderItem.setEnabled(false);
                        genreHeaderItem.setTitle(getResources().getString(R.string.Genre).toUpperCase(Locale.getDefault()));
                        listItems.add(genreHeaderItem);

                        genreHeader = true;
                    }

                    BeatsGenreRef beatsGenreRef = (BeatsGenreRef)resultItem;
                    BeatsCuration curation = beatsGenreRef.getCuration();
                    // Counts stay zero when no curation was fetched for this genre.
                    int genrePlaylistCount = 0;
                    int genreSubscribers = 0;

                    if(curation != null){
                        genrePlaylistCount = curation.getPlaylistCount();
                        genreSubscribers = curation.getTotalSubscribers();
                    }

                    playfiItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_GENRE.ordinal());
                    // Genre rows use their own spacing style, unlike the artist rows that share
                    // the same list item type.
                    playfiItem.setSpacing(R.style.Theme_BeatsMusic_SearchResult_GenreListItem);
                    playfiItem.setTitle(itemName);
                    playfiItem.setCaption(BeatsImageUrls.getImageUrl(itemId, BeatsImageUrls.ArtType.TYPE_GENRE));
                    playfiItem.setPayload(new GenreResult(itemId, itemName, genrePlaylistCount, genreSubscribers));

                    genresShown++;
                }
                // A null row means the item matched none of the four reference types; it is logged
                // and skipped, and no See All check runs for it.
                if(playfiItem != null){
                    listItems.add(playfiItem);

                    // The count must equal exactly 3 at this point, so the footer goes directly
                    // after the third row of its section. For example, with genreTotal 10 the
                    // footer follows the third genre row; with genreTotal 3 none is added, because
                    // every genre is already shown. The four checks run after every row, but only
                    // the section just incremented can newly match.
                    if(!giveGenreSeeAll && genresShown == 3 && results.genreTotal > 3){
                        //Add See All item to list
                        ListItemData seeAllItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_SEE_ALL_FOOTER.ordinal());
                        seeAllItem.setSpacing(R.style.Theme_BeatsMusic_SearchResult_SeeAllItem);
                        seeAllItem.setTitle(seeAllLabel);
                        // The footer row passes the chevron drawable id through setSortOrder, and
                        // its payload class alone tells onItemSelected which full search to open.
                        seeAllItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        seeAllItem.setPayload(new GenresSeeAllFooter());
                        listItems.add(seeAllItem);

                        giveGenreSeeAll = true;
                    }
                    if(!giveArtistSeeAll && artistsShown == 3 && results.artistTotal > 3){
                        //Add See All item to list
                        ListItemData seeAllItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_SEE_ALL_FOOTER.ordinal());
                        seeAllItem.setSpacing(R.style.Theme_BeatsMusic_SearchResult_SeeAllItem);
                        seeAllItem.setTitle(seeAllLabel);
                        seeAllItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        seeAllItem.setPayload(new ArtistsSeeAllFooter());
                        listItems.add(seeAllItem);

                        giveArtistSeeAll = true;
                    }
                    if(!giveAlbumSeeAll && albumsShown == 3 && results.albumTotal > 3){
                        //Add See All item to list
                        ListItemData seeAllItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_SEE_ALL_FOOTER.ordinal());
                        seeAllItem.setSpacing(R.style.Theme_BeatsMusic_SearchResult_SeeAllItem);
                        seeAllItem.setTitle(seeAllLabel);
                        seeAllItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        seeAllItem.setPayload(new AlbumsSeeAllFooter());
                        listItems.add(seeAllItem);

                        giveAlbumSeeAll = true;
                    }
                    if(!givePlaylistSeeAll && playlistsShown == 3 && results.playlistTotal > 3){
                        //Add See All item to list
                        ListItemData seeAllItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ResultType.TYPE_SEE_ALL_FOOTER.ordinal());
                        seeAllItem.setSpacing(R.style.Theme_BeatsMusic_SearchResult_SeeAllItem);
                        seeAllItem.setTitle(seeAllLabel);
                        seeAllItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        seeAllItem.setPayload(new PlaylistsSeeAllFooter());
                        listItems.add(seeAllItem);

                        givePlaylistSeeAll = true;
                    }
                }
                else{
                    AppLog.log(logTag, "Unknown Search Result found [" + resultItem + "]");
                }
            }
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
        Object data = selectedItem.getPayload();

        Intent launchIntent = null;

        if(data instanceof GenreResult){
            GenreResult currentGenre = (GenreResult)data;
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.genre_id", currentGenre.id);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.genre_name", currentGenre.name);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_count", currentGenre.playlistCount);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", currentGenre.totalSubscribers);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.genre_playlists_fragment");
        }
        else if(data instanceof ArtistResult){
            ArtistResult currentArtist = (ArtistResult)data;
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_id", currentArtist.id);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", currentArtist.name);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.artist_contents_fragment");
        }
        else if(data instanceof AlbumResult){
            AlbumResult currentAlbum = (AlbumResult)data;
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_id", currentAlbum.id);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_name", currentAlbum.name);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name", currentAlbum.labelName);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", currentAlbum.totalTracks);
            // The album payload already holds the formatted hh:mm:ss string, matching the key
            // name, rather than raw seconds.
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", currentAlbum.duration);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.album_contents_fragment");
        }
        else if(data instanceof PlaylistResult){
            PlaylistResult currentPlaylist = (PlaylistResult)data;
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_id", currentPlaylist.id);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.playlist_name", currentPlaylist.name);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", currentPlaylist.totalSubscribers);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", currentPlaylist.totalTracks);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", currentPlaylist.duration);
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", true);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.playlist_contents_fragment");
        }
        else if(data instanceof GenresSeeAllFooter){
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_query", searchQuery);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.search_genres_fragment");
        }
        else if(data instanceof ArtistsSeeAllFooter){
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_query", searchQuery);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.search_artists_fragment");
        }
        else if(data instanceof AlbumsSeeAllFooter){
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_query", searchQuery);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.search_albums_fragment");
        }
        else if(data instanceof PlaylistsSeeAllFooter){
            launchIntent = new Intent();
            launchIntent.putExtra("com.solrovia.playfi.beatsmusic.extra.search_query", searchQuery);
            launchIntent.setAction("com.solrovia.playfi.beatsmusic.search_playlists_fragment");
        }

        if(launchIntent != null) {
             getBroadcastManager().sendBroadcast(launchIntent);
        }
    }

    @Override
    protected Object refreshTabs() {
        return results;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new SearchResultLoader(offset, limit);
    }

    @Override
    protected void handleResultIntent(Intent resultIntent) {
        Toast toast = Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT);
        toast.show();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected int readItemCount(Intent resultIntent) {
        // The key must match the one deliverResult writes. The returned size counts items from all
        // four sections together, not the rows built later, which also include headers and
        // footers.
        results = (SearchResultSet)resultIntent.getSerializableExtra("ResultSet");
        return results.items.size();
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Works because SearchResultSet is Serializable; serialization also needs every item in it
        // to be serializable at the moment the state is saved.
        savedInstanceState.putSerializable(key, results);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        results = (SearchResultSet)savedInstanceState.getSerializable(key);
    }

    @Override
    protected String getMoreDataAction() {
        // The loader broadcasts its success intent with this action.
        return "com.solrovia.playfi.beatsmusic.search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // The loader uses this string as the action of its failure broadcast.
        return "com.solrovia.playfi.beatsmusic.search_result_fail";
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
        // Uses the framework Resources.getDrawable(int) overload, taking no theme.
        return getResources().getDrawable(R.drawable.beats_ab_main_icon);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    // Helper class for reporting results
    private static class SearchResultSet implements Serializable {
        ArrayList<BeatsSearchItem> items;
        int artistTotal;
        int playlistTotal;
        int genreTotal;
        int albumTotal;

        SearchResultSet() {
            items = new ArrayList<>();
        }

        /**
         * A response with no items array adds nothing. Call order sets the section order of the
         * list.
         */
        void appendItems(BeatsResponse response) {
            BeatsSearchItem[] temp = response.getItems();
            if (temp != null) {
                items.addAll(Arrays.asList(temp));
            }
        }
    }

    /**
     * Row payload for an artist; its id and name become the extras when the row is tapped.
     */
    private static class ArtistResult {
        private final String id;
        private final String name;

        ArtistResult(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Row payload for a playlist; duration is stored already formatted, because buildItems needs
     * the same string for its label.
     */
    private static class PlaylistResult {
        private final String id;
        private final String name;
        private final String duration;
        private final int totalTracks;
        private final int totalSubscribers;

        PlaylistResult(String id, String name, String duration, int totalTracks, int totalSubscribers) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.totalTracks = totalTracks;
            this.totalSubscribers = totalSubscribers;
        }
    }

    /**
     * Row payload for a genre, with the counts read from the attached curation or zero when there
     * is none.
     */
    private static class GenreResult {
        private final String id;
        private final String name;
        private final int playlistCount;
        private final int totalSubscribers;

        GenreResult(String id, String name, int playlistCount, int totalSubscribers) {
            this.id = id;
            this.name = name;
            this.playlistCount = playlistCount;
            this.totalSubscribers = totalSubscribers;
        }
    }

    /**
     * Takes duration in raw seconds and formats it once here, so onItemSelected can send the
     * string directly.
     */
    private static class AlbumResult {
        private final String id;
        private final String name;
        private final String duration;
        private final int totalTracks;
        private final String labelName;

        AlbumResult(String id, String name, int duration, int totalTracks, String albumLabelName) {
            this.id = id;
            this.name = name;
            this.duration = formatDuration(duration);
            this.totalTracks = totalTracks;
            this.labelName = albumLabelName;
        }
    }

    /**
     * Marker payload with no state; onItemSelected needs only its class to open the full genre
     * search.
     */
    private static class GenresSeeAllFooter {

    }

    private static class ArtistsSeeAllFooter {

    }

    private static class AlbumsSeeAllFooter {

    }

    private static class PlaylistsSeeAllFooter {

    }

    /**
     * Inner (non-static) class, so it reads the fragment's beatsManager and searchQuery and
     * broadcasts through the fragment. Its results field is separate from the fragment's and is
     * only set after a fully successful fetch.
     */
    private class SearchResultLoader extends DefaultPriorityAsyncTask {
        private int offset;
        private int limit;
        private SearchResultSet results;

        SearchResultLoader(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object... voids) {
            // Work runs in the background; the BeatsResult it returns reaches onPostExecute, which
            // broadcasts from there.
            return fetchResults((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((BeatsResult)result);
        }

        protected BeatsResult fetchResults(Void... args) {
            // Starts as SUCCESS and is replaced only by a BeatsException's result, which then
            // skips building the result set.
            BeatsResult result = BeatsResult.SUCCESS;

            //Fetch search results
            BeatsResponse tResponse = null;
            BeatsResponse gResponse = null;
            BeatsResponse alResponse = null;
            BeatsResponse pResponse = null;

            // Requests run one after another: artists, genres with one curation call per genre,
            // albums with one details call per album, then playlists with one mood call per
            // playlist. Any BeatsException leaves the remaining requests undone.
            try {
                //Artist task
                tResponse = beatsManager.searchArtists(searchQuery, offset, limit);

                //Genre task
                gResponse = beatsManager.searchGenres(searchQuery, offset, limit);

                //Getting of the curation item.
                BeatsGenreRef[] genreRefArr = (BeatsGenreRef[]) gResponse.getItems();
                // The cast requires getItems to return an array whose runtime type is
                // BeatsGenreRef[]; a null array gives zero length and skips the loop. Curation is
                // set on the same objects the response holds, so appendItems later sees it.
                int length = genreRefArr != null ? genreRefArr.length : 0;

                for(int index = 0; index < length; index ++){
                    String id = genreRefArr[index].getId();
                    BeatsCuration curation = beatsManager.getCuration(id);

                    genreRefArr[index].setCuration(curation);
                }

                //Album task
                alResponse = beatsManager.searchAlbums(searchQuery, offset, limit);

                //Getting of the album item.
                BeatsAlbumRef[] beatsAlbumRef = (BeatsAlbumRef[]) alResponse.getItems();
                // Album details come from getAuthToken, one call per album id, and are stored on
                // each reference for buildItems to read.
                int length1 = beatsAlbumRef != null ? beatsAlbumRef.length : 0;

                for(int index = 0; index < length1; index ++){
                    String id = beatsAlbumRef[index].getId();
                    Album2 album = beatsManager.getAuthToken(id);

                    beatsAlbumRef[index].setAlbum(album);
                }

                //Playlist task
                pResponse = beatsManager.searchPlaylists(searchQuery, offset, limit);

                //Getting of the mood item.
                BeatsPlaylistRef[] playlistRefs = (BeatsPlaylistRef[]) pResponse.getItems();
                // Each playlist reference gets its mood object, the source of the subscriber,
                // track and duration values in buildItems.
                int length2 = playlistRefs != null ? playlistRefs.length : 0;

                for(int index = 0; index < length2; index ++){
                    String id = playlistRefs[index].getId();
                    BeatsMood mood = beatsManager.getMood(id);

                    playlistRefs[index].setMood(mood);
                }
            }
            catch (BeatsException e) {
                result = e.getResult();
            }

            // Totals and items are read only on success, when all four responses were assigned.
            // Genres are appended first, so they come first in the list.
            if (result == BeatsResult.SUCCESS) {
                this.results = new SearchResultSet();
                results.albumTotal = alResponse.getTotal();
                results.artistTotal = tResponse.getTotal();
                results.genreTotal = gResponse.getTotal();
                results.playlistTotal = pResponse.getTotal();

                //Genres first, then artists, albums and playlists
                results.appendItems(gResponse);
                results.appendItems(tResponse);
                results.appendItems(alResponse);
                results.appendItems(pResponse);
            }

            return result;
        }

        /**
         * Success sends the result set under "ResultSet" with "NoMoreData" always true. Failure
         * sends the BeatsResult under "error_code", using the action from shouldShowActionBar.
         */
        protected void deliverResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent successIntent = new Intent();
                successIntent.setAction(getMoreDataAction());
                successIntent.putExtra("ResultSet", results);
                successIntent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(successIntent);
            }
            else {
                Intent failIntent = new Intent();
                failIntent.setAction(shouldShowActionBar());
                failIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(failIntent);
            }
        }
    }
}
