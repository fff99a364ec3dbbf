/*
 * Shows iHeartRadio search results for one category, one page at a time. The category, the query
 * and a search flag come from the fragment arguments. For each page, createTask builds a
 * SearchResultsTask that runs the search with only that category's fetch flag set and copies that
 * category into a fresh SearchSuperSet. The task then broadcasts either a success action with the
 * set and a NoMoreData flag, or a failure action with the error code. readItemCount takes such an
 * intent, appends the page's items of the chosen category to the inherited results set and returns
 * how many the page held. onCreate must run first, since the title, the empty view, the task and
 * the item counting all read the fields it fills.
 */
package com.solrovia.playfi.iheartradio.ui.moreresults;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.playfi.iheartradio.ui.lists.SearchResultsBase;
import com.solrovia.playfi.iheartradio.ui.lists.SearchResultsFragment.ItemType;
import com.solrovia.playfi.sdk.iheartradio.Album;
import com.solrovia.playfi.sdk.iheartradio.Artist;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.Playlists;
import com.solrovia.playfi.sdk.iheartradio.SearchSuperSet;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.Station;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Shows further search results of a single {@link ItemType}, loaded page by page. <p> This class
 * extends {@link SearchResultsBase} for common functionality.
 */
public class SearchResultsFragment extends SearchResultsBase {

    /** The {@link ItemType} to show */
    private ItemType itemType;

    /**
     * Picks the empty-view message: true shows the empty-search text, false the create-station
     * text; it stays false when the argument is missing.
     */
    private boolean isSearch;

    /** The query which was passed in by the user. */
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, itemType and searchQuery stay null and isSearch stays false; the task
        // then skips the search and the title is empty.
        if (getArguments() != null) {
            // The item type arrives as a Serializable extra and is cast back to the enum; a
            // missing key leaves it null.
            itemType = (ItemType) getArguments().getSerializable("com.solrovia.playfi.iheartradio.extra.more_result_item");
            searchQuery = getArguments().getString("com.solrovia.playfi.iheartradio.extra.search_query");
            isSearch = getArguments().getBoolean("com.solrovia.playfi.iheartradio.extra.is_search", false);
        }
    }

    @Override
    protected CharSequence getTitle() {
        // Stays empty when there is no themed context or no item type, so the title is an empty
        // string rather than null.
        String title = "";

        if (getThemedContext() != null) {
            Resources res = getThemedContext().getResources();

            String format = res.getString(R.string.IHeartRadio_More_Section);

            if (itemType != null) {
                // Each case fills its category label into the shared section format string with
                // String.format, so all titles share one pattern.
                switch (itemType) {
                    case TYPE_ALBUM:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Albums));
                        break;
                    case TYPE_ARTIST:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Artists));
                        break;
                    case TYPE_STATION:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Stations));
                        break;
                    case TYPE_TRACK:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Songs));
                        break;
                    case TYPE_PODCAST:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Podcasts));
                        break;
                    case TYPE_FEATURED_STATION:
                        title = String.format(format, res.getString(R.string.IHeartRadio_Featured_Stations));
                        break;
                    case TYPE_PLAYLIST:
                        title = String.format(format, res.getString(R.string.Playlists));
                        break;
                }
            }
        }

        return title;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent so that the layout params set below decide its size and
        // margins; the root is cast to TextView, so the layout's root must be one.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(isSearch ? R.string.IHeartRadio_Empty_Search_Info : R.string.IHeartRadio_Create_Station_Info);
        ((TextView) emptyView).setCompoundDrawablePadding(5);
        ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(null,
                                                                       getThemedContext().getResources().getDrawable(R.drawable.iheartradio_search_icon_big),
                                                                       null,
                                                                       null);
        ((TextView) emptyView).setTextColor(Color.BLACK);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels, and dividing by density turns the value back into its dp
        // number, which setMargins then uses as pixels. For a 16dp margin at density 2.0, 32 / 2.0
        // = 16, so the margin is 16 px.
        int margin = (int) (getResources().getDimension(R.dimen.iheart_search_empty_text_margin) / getResources().getDisplayMetrics().density);
        int sideMargins = (int) (getResources().getDimension(R.dimen.iheart_search_empty_text_margin_sides) / getResources().getDisplayMetrics().density);
        params.setMargins(sideMargins, margin, sideMargins, 0);
        ((TextView) emptyView).setLayoutParams(params);

        return emptyView;
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        // A new task is made for each page and carries that page's offset and size.
        return new SearchResultsTask(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action used by the failure broadcast from onPostExecute; that intent carries the error
        // code extra.
        return "com.solrovia.playfi.iheartradio.more_results_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Action used by the success broadcast, whose ResultSet extra readItemCount reads back.
        return "com.solrovia.playfi.iheartradio.more_results__success";
    }

    @Override
    protected boolean isDeletable() {
        // Results shown here cannot be deleted from the list.
        return false;
    }

    @Override
    protected int readItemCount(Intent intent) {
        int n = 0;

        // The task copies in only the one requested category, so the other categories in this set
        // are null.
        SearchSuperSet searchSet = (SearchSuperSet) intent.getSerializableExtra("ResultSet");

        // A missing ResultSet, as sent when the query was empty, or a null item type returns 0 and
        // leaves results untouched.
        if (itemType != null && searchSet != null) {
            switch (itemType) {
                case TYPE_ALBUM:
                    // On the first page the incoming set becomes results as it is. Later pages are
                    // appended with ArrayUtils.addAll, which copies both arrays into a new one and
                    // returns a copy of the non-null array when the other is null. With 20 albums
                    // held and 20 arriving, results then holds 40.
                    if (results != null) {
                        Album[] newGroup = (Album[]) ArrayUtils.addAll(results.getAlbums(), searchSet.getAlbums());
                        results.setAlbums(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    // Counts only this page's items, not the running total; a null array counts as
                    // 0.
                    n = (searchSet.getAlbums() != null) ? searchSet.getAlbums().length : 0;
                    break;
                case TYPE_ARTIST:
                    if (results != null) {
                        Artist[] newGroup = (Artist[]) ArrayUtils.addAll(results.getArtists(), searchSet.getArtists());
                        results.setArtists(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getArtists() != null) ? searchSet.getArtists().length : 0;
                    break;
                case TYPE_STATION:
                    if (results != null) {
                        Station[] newGroup = (Station[]) ArrayUtils.addAll(results.getStations(), searchSet.getStations());
                        results.setStations(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getStations() != null) ? searchSet.getStations().length : 0;
                    break;
                case TYPE_TRACK:
                    if (results != null) {
                        Track[] newGroup = (Track[]) ArrayUtils.addAll(results.getTracks(), searchSet.getTracks());
                        results.setTracks(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getTracks() != null) ? searchSet.getTracks().length : 0;
                    break;
                case TYPE_PODCAST:
                    if (results != null) {
                        ShowRestValue[] newGroup = (ShowRestValue[]) ArrayUtils.addAll(results.getTalkShows(), searchSet.getTalkShows());
                        results.setTalkShows(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getTalkShows() != null) ? searchSet.getTalkShows().length : 0;
                    break;
                case TYPE_FEATURED_STATION:
                    if (results != null) {
                        Station[] newGroup = (Station[]) ArrayUtils.addAll(results.getFeaturedStations(), searchSet.getFeaturedStations());
                        results.setFeaturedStations(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getFeaturedStations() != null) ? searchSet.getFeaturedStations().length : 0;
                    break;
                case TYPE_PLAYLIST:
                    if (results != null) {
                        Playlists[] newGroup = (Playlists[]) ArrayUtils.addAll(results.getPlaylists(), searchSet.getPlaylists());
                        results.setPlaylists(newGroup);
                    }
                    else {
                        results = searchSet;
                    }
                    n = (searchSet.getPlaylists() != null) ? searchSet.getPlaylists().length : 0;
                    break;
            }
        }

        return n;
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioMoreSearchResultsFragment";
    }

    /**
     * Custom implementation of an {@link DefaultPriorityAsyncTask} to fetch individual search category data in a background thread.
     */
    private class SearchResultsTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {

        /** The {@link SearchSuperSet} object containing the requested data from this background task. */
        private SearchSuperSet resultSet;

        /** The number of results per page */
        private final int limit;

        /** The offset String */
        private final String offsetString;

        /**
         * Constructs a new {@link SearchResultsTask}.
         *
         * @param offset
         *            The number which this request should be offset by.
         * @param limit
         *            The number of results to request.
         */
        public SearchResultsTask(int offset, int limit) {
            // The offset is kept as text because the search call takes it as a String.
            this.offsetString = String.valueOf(offset);
            this.limit = limit;
        }

        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS, so only a caught exception yields a failure code.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            // A null or empty query skips the search and still reports SUCCESS. resultSet then
            // stays null, so the broadcast carries no items and NoMoreData is false.
            if (searchQuery != null && !searchQuery.contentEquals("")) {
                boolean fetchTracks = false;
                boolean fetchAlbums = false;
                boolean fetchArtists = false;
                boolean fetchStations = false;
                boolean fetchFeatured = false;
                boolean fetchTalkShows = false;
                boolean fetchPlaylists = false;

                SearchSuperSet responseSet;

                try {
                    // Only the flag that matches the fragment's item type is set, so the search
                    // asks for that category alone.
                    switch (itemType) {
                        case TYPE_TRACK:
                            fetchTracks = true;
                            break;
                        case TYPE_ALBUM:
                            fetchAlbums = true;
                            break;
                        case TYPE_ARTIST:
                            fetchArtists = true;
                            break;
                        case TYPE_STATION:
                            fetchStations = true;
                            break;
                        case TYPE_PODCAST:
                            fetchTalkShows = true;
                            break;
                        case TYPE_FEATURED_STATION:
                            fetchFeatured = true;
                            break;
                        case TYPE_PLAYLIST:
                            fetchPlaylists = true;
                            break;
                    }

                    // Blocking call made inside doInBackground; the offset and limit select which
                    // page of the category comes back, and an IHeartRadioException from it is
                    // caught below.
                    responseSet = iHeartRadioManager.search(searchQuery,
                                                            "0",
                                                            "0",
                                                            offsetString,
                                                            "US",
                                                            limit,
                                                            false,
                                                            fetchTracks,
                                                            fetchAlbums,
                                                            fetchArtists,
                                                            fetchStations,
                                                            fetchFeatured,
                                                            fetchTalkShows,
                                                            false,
                                                            false,
                                                            fetchPlaylists);

                    // A fresh set is built for each page so that the broadcast carries only the
                    // requested category; if the response is null, the set stays empty and counts
                    // as 0 results.
                    resultSet = new SearchSuperSet();
                    if (responseSet != null) {

                        switch (itemType) {
                            case TYPE_ALBUM:
                                Album[] albums = responseSet.getAlbums();
                                if (albums != null) {
                                    resultSet.setAlbums(albums);
                                }
                                break;
                            case TYPE_ARTIST:
                                Artist[] artists = responseSet.getArtists();
                                if (artists != null) {
                                    resultSet.setArtists(artists);
                                }
                                break;
                            case TYPE_STATION:
                                Station[] stations = responseSet.getStations();
                                if (stations != null) {
                                    resultSet.setStations(stations);
                                }
                                break;
                            case TYPE_TRACK:
                                Track[] tracks = responseSet.getTracks();
                                if (tracks != null) {
                                    resultSet.setTracks(tracks);
                                }
                                break;
                            case TYPE_PODCAST:
                                ShowRestValue[] talkShows = responseSet.getTalkShows();
                                if (talkShows != null) {
                                    resultSet.setTalkShows(talkShows);
                                }
                                break;
                            case TYPE_FEATURED_STATION:
                                Station[] featuredStations = responseSet.getFeaturedStations();
                                if (featuredStations != null) {
                                    resultSet.setFeaturedStations(featuredStations);
                                }
                                break;
                            case TYPE_PLAYLIST:
                                Playlists[] playlists = responseSet.getPlaylists();
                                if (playlists != null) {
                                    resultSet.setPlaylists(playlists);
                                }
                                break;
                        }
                    }
                }
                catch (IHeartRadioException e) {
                    // The exception's error code replaces SUCCESS, so onPostExecute sends the
                    // failure broadcast instead of results.
                    errorCode = e.getIHeartRadioErrorEnum();
                    e.printStackTrace();
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode result) {
            // The result code alone decides which of the two actions, and which extras, the intent
            // carries.
            Intent returnIntent = new Intent();
            if (result == IHeartRadioErrorCode.SUCCESS) {
                returnIntent.setAction(getMoreDataAction());
                returnIntent.putExtra("ResultSet", resultSet);

                boolean noMoreData = false;

                if (resultSet != null) {
                    int resultsReturned = 0;
                    // Counts the items of the requested category in this page, with a null array
                    // counting as 0.
                    switch (itemType) {
                        case TYPE_ALBUM:
                            Album[] albums = resultSet.getAlbums();
                            resultsReturned = albums != null ? albums.length : 0;
                            break;
                        case TYPE_ARTIST:
                            Artist[] artists = resultSet.getArtists();
                            resultsReturned = artists != null ? artists.length : 0;
                            break;
                        case TYPE_STATION:
                            Station[] stations = resultSet.getStations();
                            resultsReturned = stations != null ? stations.length : 0;
                            break;
                        case TYPE_TRACK:
                            Track[] tracks = resultSet.getTracks();
                            resultsReturned = tracks != null ? tracks.length : 0;
                            break;
                        case TYPE_PODCAST:
                            ShowRestValue[] talkShows = resultSet.getTalkShows();
                            resultsReturned = talkShows != null ? talkShows.length : 0;
                            break;
                        case TYPE_FEATURED_STATION:
                            Station[] featuredStations = resultSet.getFeaturedStations();
                            resultsReturned = featuredStations != null ? featuredStations.length : 0;
                            break;
                        case TYPE_PLAYLIST:
                            Playlists[] playlists = resultSet.getPlaylists();
                            resultsReturned = playlists != null ? playlists.length : 0;
                            break;
                    }

                    // Any count other than exactly 20 ends the paging.
                    noMoreData = resultsReturned != 20;
                }

                // The page size is checked against the literal 20, not the task's limit: 20 items
                // keeps NoMoreData false, while 7 or 0 items sets it true. If resultSet is null,
                // NoMoreData stays false.
                returnIntent.putExtra("NoMoreData", noMoreData);
            }
            else {
                // On failure the intent carries the error code instead of the ResultSet and
                // NoMoreData extras.
                returnIntent.setAction(shouldShowActionBar());
                returnIntent.putExtra("com.solrovia.playfi.iheartradio.error_code", result);
            }

            // The task hands its outcome back only through this broadcast; it never changes the
            // fragment's results itself.
            getBroadcastManager().sendBroadcast(returnIntent);
        }
    }
}
