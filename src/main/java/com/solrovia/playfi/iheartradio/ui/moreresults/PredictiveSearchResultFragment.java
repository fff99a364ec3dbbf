/*
 * Shows search results while a query is typed, with at most three items per section and a top-hit
 * row. onCreate reads the query and the is_search flag from the arguments. For each load,
 * createTask builds a SearchTask: requestSearch calls iHeartRadioManager.search and stores the set
 * in the task, and deliverResult broadcasts either a success action with that set or a failure
 * action with the error code. updateQuery swaps the query, cancels the running task and reloads
 * the list. Tapping a result broadcasts a more-results action carrying the item's type and the
 * current query. formatTitle bolds the part of a title that matches the query.
 */
package com.solrovia.playfi.iheartradio.ui.moreresults;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractStationListFragment;
import com.solrovia.playfi.iheartradio.ui.lists.SearchResultsFragment;
import com.solrovia.playfi.sdk.iheartradio.Artist;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.Keywords;
import com.solrovia.playfi.sdk.iheartradio.SearchSuperSet;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.Station;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.Locale;

/**
 * Fragment that handles displaying predictive search results as the user types a query. Customized version of
 * {@link SearchResultsFragment}
 */
public class PredictiveSearchResultFragment extends SearchResultsFragment {

    /**
     * Set from the arguments in onCreate and replaced by updateQuery; read by createTask for the
     * request, by formatTitle for the bold match and by onItemSelected for the query extra.
     */
    private String searchQuery;

    /**
     * Comes from the is_search argument and is returned by isFavoriteFallback, which controls
     * whether STATION, TALKSHOW and FEATUREDSTATION top hits are built.
     */
    private boolean isSearch;

    /**
     * Runs one search for a fixed query and limit: requestSearch fills result and returns an error
     * code, and deliverResult turns that code into a local broadcast.
     */
    private class SearchTask extends DefaultPriorityAsyncTask {

        private String query;

        private int limit;

        /**
         * Written by requestSearch and read by deliverResult, so the result set travels through
         * this field while the task's return value carries only the error code.
         */
        private SearchSuperSet result;

        SearchTask(int limit, String query) {
            this.limit = limit;
            this.query = query;
        }

        /**
         * Only IHeartRadioException is caught and turned into its error code, and on that path
         * result is not assigned; the manager's login state is passed as the last argument.
         */
        protected IHeartRadioErrorCode requestSearch(Void... voids) {
            IHeartRadioErrorCode error = IHeartRadioErrorCode.SUCCESS;

            try {
                result = iHeartRadioManager.search(query, "0", "0", "0", "US", limit, true, true, true, true,
                        true, false, true, true, true, iHeartRadioManager.isLoggedIn());
            } catch (IHeartRadioException e) {
                error = e.getIHeartRadioErrorEnum();
            }

            return error;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the argument to the error code that requestSearch returns from doInBackground.
            deliverResult((IHeartRadioErrorCode) result);
        }

        protected void deliverResult(IHeartRadioErrorCode errorCode) {
            Intent broadcastIntent = new Intent();
            // On success a null result is replaced with an empty SearchSuperSet, so receivers
            // never get a null ResultSet extra; every success also carries NoMoreData set to true.
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                broadcastIntent.setAction(getMoreDataAction());
                if (result == null) {
                    result = new SearchSuperSet();
                }
                broadcastIntent.putExtra("ResultSet", result);
                broadcastIntent.putExtra("NoMoreData", true);
            } else {
                // Failure uses the action returned by shouldShowActionBar and carries only the
                // error code, with no result set.
                broadcastIntent.setAction(shouldShowActionBar());
                broadcastIntent.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
            }

            getBroadcastManager().sendBroadcast(broadcastIntent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSearch((Void[]) params);
        }
    }

    @Override
    protected int getMaxItemsPerSection() {
        // Caps each section of the predictive list at three items.
        return 3;
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioPredictiveSearchResultFragment";
    }

    @Override
    protected int getPagerAdapter() {
        return 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(getLogTag(), "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These keys match the ones written by the search fragment's createPredictiveFragment;
        // without a bundle, searchQuery stays null and isSearch stays false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchQuery = arguments.getString("com.solrovia.playfi.iheartradio.extra.search_query");
            isSearch = arguments.getBoolean("com.solrovia.playfi.iheartradio.extra.is_search");
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent and cast straight to TextView, so the layout's root view must
        // be a TextView.
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) v;
        text.setText(R.string.IHeartRadio_No_Results_Found);
        return v;
    }

    @Override
    protected int getProgressLayoutId() {
        return R.layout.rhapsody_list_search_progress;
    }

    @Override
    protected PriorityAsyncTask createTask(int section, int itemCount) {
        // section is ignored: every section's task searches the current searchQuery and uses
        // itemCount as its limit.
        return new SearchTask(itemCount, searchQuery);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.search_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.search_fail";
    }

    /**
     * Updates the search query and reloads the results, if the query is longer than one character.
     *
     * @param query Desired search query
     */
    public void updateQuery(String query) {
        // Queries of zero or one character are ignored and the previous results stay shown, which
        // matches the more-than-one-character threshold in the search fragment.
        if (query.length() > 1) {
            // The order matters: the running task is cancelled before the query changes, and
            // results are cleared before reloadListView so the list is rebuilt for the new query.
            cancelBackgroundTask();
            searchQuery = query;
            results = null;
            reloadListView();
        }
    }

    @Override
    protected void onItemSelected(
            AdapterView<?> parent,
            View view,
            int position,
            long id,
            ListItemData data
    ) {
        // The base handling runs first; then the payload's type picks the ItemType sent with the
        // more-results action.
        super.onItemSelected(parent, view, position, id, data);
        Object payload = data.getPayload();
        Intent intent = null;

        // The branches differ only in the ItemType extra and share the query extra and the action;
        // a payload of any other type, or null, leaves intent null and nothing is sent.
        if (payload instanceof AbstractStationListFragment.StationItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_STATION);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.AlbumItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_ALBUM);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.TrackItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_TRACK);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.ArtistItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_ARTIST);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.FeaturedStationItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_FEATURED_STATION);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.PodcastItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_PODCAST);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }
        else if (payload instanceof AbstractStationListFragment.PlaylistItem) {
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.more_result_item", ItemType.TYPE_PLAYLIST);
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
            intent.setAction("com.solrovia.playfi.iheartradio.more_results_fragment");
        }

        if (intent != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected ListItemData createTopHitItem(SearchSuperSet searchSuperset) {
        // The format string picks which collection to search, and the item whose id equals
        // getTopHitId becomes the row; null is returned for a null or unlisted format, a null
        // collection or no matching id.
        ListItemData data = null;
        String format = searchSuperset.getFormat();
        if (format != null) {
            // In each case the inner break leaves only the for loop at the first match, and the
            // break after the loop leaves the switch.
            switch (format) {

                case "STATION":
                    // Station, talk show and featured station top hits need isFavoriteFallback to
                    // be true, while track, artist and keyword hits do not.
                    if (searchSuperset.getStations() != null && isFavoriteFallback()) {
                        for (Station station : searchSuperset.getStations()) {
                            // Example: format "STATION", top hit id 42 and stations with ids 7 and
                            // 42 give a row for the second station, titled through formatTitle,
                            // labelled with its description, with its small live-station image URL
                            // as caption and a LiveStationItem payload.
                            if (station.getStationId() == searchSuperset.getTopHitId()) {
                                data = new ListItemData(
                                        ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON,
                                        ItemType.TYPE_STATION.ordinal());
                                data.setTitle(formatTitle(station.getName()));
                                data.setLabel(station.getDescription());
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(station.getStationId()),
                                        ImageUrlBuilder.ImageType.TYPE_LIVE_STATION,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.LiveStationItem stationItem =
                                        new AbstractStationListFragment.LiveStationItem(
                                                station.getStationId(), station.getName(), imageUrl);
                                data.setPayload(stationItem);
                                break;
                            }
                        }
                    }
                    break;

                case "TRACK":
                    if (searchSuperset.getTracks() != null) {
                        for (Track track : searchSuperset.getTracks()) {
                            if (track.getTrackId() == searchSuperset.getTopHitId()) {
                                data = new ListItemData(
                                        ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON,
                                        ItemType.TYPE_TRACK.ordinal());

                                data.setTitle(formatTitle(track.getTitle()));
                                // The row's label uses getArtist, while the payload takes
                                // getArtistName and getImagePath instead of the built image URL.
                                data.setLabel(track.getArtist());
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(track.getTrackId()),
                                        ImageUrlBuilder.ImageType.TYPE_TRACK,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.TrackItem3 trackItem =
                                        new AbstractStationListFragment.TrackItem3(
                                    track.getTrackId(),
                                    track.getTitle(),
                                    track.getImagePath(),
                                    track.getArtistName()
                                );
                                data.setPayload(trackItem);
                                break;
                            }
                        }
                    }
                    break;

                case "ARTIST":
                    if (searchSuperset.getArtists() != null) {
                        for (Artist artist : searchSuperset.getArtists()) {
                            if (artist.getArtistId() == searchSuperset.getTopHitId()) {
                                // Artist rows use the layout without subtext, so no label is set.
                                data = new ListItemData(
                                        ListItemType.LIST_ITEM_ART_TEXT_PLAYICON,
                                        ItemType.TYPE_ARTIST.ordinal());

                                data.setTitle(formatTitle(artist.getArtistName()));
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(artist.getArtistId()),
                                        ImageUrlBuilder.ImageType.TYPE_ARTIST,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.ArtistItem2 artistItem =
                                        new AbstractStationListFragment.ArtistItem2(
                                    artist.getArtistId(),
                                    artist.getArtistName(),
                                    artist.getLink()
                                );
                                data.setPayload(artistItem);
                                break;
                            }
                        }
                    }
                    break;

                case "TALKSHOW":
                    if (searchSuperset.getTalkShows() != null && isFavoriteFallback()) {
                        for (ShowRestValue show : searchSuperset.getTalkShows()) {
                            if (show.getId() == searchSuperset.getTopHitId()) {
                                // Talk shows are shown as podcast items.
                                data = new ListItemData(
                                        ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON,
                                        ItemType.TYPE_PODCAST.ordinal());
                                data.setTitle(formatTitle(show.getTitle()));
                                data.setLabel(show.getDescription());
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(show.getId()),
                                        ImageUrlBuilder.ImageType.TYPE_PODCASTS,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.PodcastItem2 podcastItem =
                                        new AbstractStationListFragment.PodcastItem2(
                                    show.getId(),
                                    show.getTitle(),
                                    show.getImagePath(),
                                    show.getDescription()
                                );
                                data.setPayload(podcastItem);
                                break;
                            }
                        }
                    }
                    break;

                case "KEYWORDS":
                    Keywords[] keywords = searchSuperset.getKeywords();
                    for (Keywords k : keywords) {
                        if (k.getId() == searchSuperset.getTopHitId()) {
                            // A keyword hit always gets the ARTIST item type, and its image URL
                            // and payload id come from the superset's getContentId rather than
                            // from the keyword's own id.
                            data = new ListItemData(
                                    ListItemType.LIST_ITEM_ART_TEXT_PLAYICON,
                                    ItemType.TYPE_ARTIST.ordinal());

                            data.setTitle(formatTitle(k.getName()));
                            String contentType = k.getContentType();
                            // contentType is compared without regard to case: "live" gives a
                            // live-station payload and "track" gives a TrackItem3 with the content
                            // id cast to int and an empty artist; any other type leaves a row with
                            // only a title, no caption and no payload.
                            if (contentType != null && contentType.equalsIgnoreCase("live")) {
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(searchSuperset.getContentId()),
                                        ImageUrlBuilder.ImageType.TYPE_LIVE_STATION,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.LiveStationItem stationItem =
                                        new AbstractStationListFragment.LiveStationItem(
                                    searchSuperset.getContentId(),
                                    k.getName(),
                                    imageUrl
                                );
                                data.setPayload(stationItem);
                            }
                            else if (contentType != null && contentType.equalsIgnoreCase("track")) {
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(searchSuperset.getContentId()),
                                        ImageUrlBuilder.ImageType.TYPE_TRACK,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                AbstractStationListFragment.TrackItem3 trackItem =
                                        new AbstractStationListFragment.TrackItem3(
                                    (int) searchSuperset.getContentId(),
                                    k.getName(),
                                    imageUrl,
                                    ""
                                );
                                data.setPayload(trackItem);
                            }
                            else if (contentType != null && contentType.equalsIgnoreCase("link")) {

                            }
                            break;
                        }
                    }
                    break;

                case "FEATUREDSTATION":
                    if (searchSuperset.getFeaturedStations() != null && isFavoriteFallback()) {
                        for (Station station : searchSuperset.getFeaturedStations()) {
                            if (station.getStationId() == searchSuperset.getTopHitId()) {
                                data = new ListItemData(
                                        ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON,
                                        ItemType.TYPE_FEATURED_STATION.ordinal());
                                data.setTitle(formatTitle(station.getName()));
                                data.setLabel(station.getDescription());
                                String imageUrl = ImageUrlBuilder.buildImageUrl(
                                        String.valueOf(station.getStationId()),
                                        ImageUrlBuilder.ImageType.TYPE_FEATURED_STATION,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL
                                );
                                data.setCaption(imageUrl);
                                // The featured-station payload carries the station id both as a
                                // number and as its string form.
                                AbstractStationListFragment.FeaturedStationItem2 featuredStationItem =
                                        new AbstractStationListFragment.FeaturedStationItem2(
                                    station.getStationId(),
                                    String.valueOf(station.getStationId()),
                                    station.getName(),
                                    imageUrl,
                                    station.getStationType(),
                                    -1L,
                                    false
                                );
                                data.setPayload(featuredStationItem);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return data;
    }

    @Override
    protected CharSequence formatTitle(String title) {
        // Example: query "CLA" and title "Rock Classics" lowercase to "cla" and "rock classics",
        // indexOf gives 5 and end gives 8, so "Cla" is bold; lowercasing uses the default locale,
        // and only the first match is styled.
        Spannable spanTitle = new SpannableString(title);

        String keywords = searchQuery;

        int start = title.toLowerCase(Locale.getDefault()).indexOf(keywords.toLowerCase(Locale.getDefault()));
        int end = start + keywords.length();

        // end is computed before this check but used only when a match exists; with no match the
        // title comes back without any style.
        if (start != -1) {
            CharacterStyle charStyle = new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null);
            spanTitle.setSpan(charStyle, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanTitle;
    }

    @Override
    protected boolean isFavoriteFallback() {
        // Returns the is_search argument, so for fragments built by the search fragment this
        // follows its isSearchResultAllowed.
        return isSearch;
    }
}
