/*
 * Turns one search response into a flat list of adapter rows: an optional top-hit block, then
 * sections for stations, artists, tracks, featured stations, podcasts and playlists, in that
 * order. Each section adds an upper-cased header, up to getMaxItemsPerSection() entry rows with a
 * typed payload, and a "more" row when the number of entries walked differs from the section total
 * the response reports. Rows matching the top hit are left out of the sections by comparing ids.
 * Every section but playlists is dropped entirely when its single entry is the top hit. Subclasses
 * supply the row limit, the top-hit row, title formatting and the isFavoriteFallback() switch that
 * gates four of the sections.
 */
package com.solrovia.playfi.iheartradio.ui.lists;

import android.content.Intent;

import com.solrovia.playfi.sdk.iheartradio.Artist;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageSize;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder.ImageType;
import com.solrovia.playfi.sdk.iheartradio.Playlists;
import com.solrovia.playfi.sdk.iheartradio.SearchSuperSet;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.Station;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SearchResultsFragment extends SearchResultsBase {

    /**
     * TYPE_INVALID is the last constant, so its ordinal equals the number of real row types, ten.
     * A new type must be declared before it, or this count and the view types handed to
     * ListItemData will disagree.
     */
    @Override
    protected int getViewTypeCount() {
        return ItemType.TYPE_INVALID.ordinal();
    }

    /**
     * Ordinals of these constants are used as the view-type ids of every ListItemData built below.
     * TYPE_INVALID only marks the count and is never given to a row here.
     */
    public enum ItemType {
        TYPE_HEADER,
        TYPE_TOP_HIT,
        TYPE_STATION,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_ALBUM,
        TYPE_FEATURED_STATION,
        TYPE_PODCAST,
        TYPE_MORE_RESULT,
        TYPE_PLAYLIST,
        TYPE_INVALID
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> items = new ArrayList<>();

        // A null result yields an empty list. A non-null result must be a SearchSuperSet, or the
        // cast throws ClassCastException.
        if(result != null) {
            SearchSuperSet searchResults = (SearchSuperSet) result;

            ListItemData topHit = createTopHitItem(searchResults);

            // The response carries two ids for the top hit: getTopHitId() and getContentId(). The
            // stations and tracks sections compare against both. Artists, featured stations and
            // podcasts compare only against getTopHitId().
            long topHitId = searchResults.getContentId();

            // The Top Hit header and row appear together, and only when the response has a format
            // and the subclass built a row. A null from createTopHitItem hides the whole block.
            if(searchResults.getFormat() != null && topHit != null) {
                ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                itemHeader.setEnabled(false);
                itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Top_Hit).toUpperCase(Locale.getDefault()));

                items.add(itemHeader);
                items.add(topHit);
            }

            // Stations
            if(searchResults.getStations() != null && searchResults.getStations().length > 0 && isFavoriteFallback()) {

                boolean stationsListContainsTopHit = false;
                // The section counts as holding only the top hit when there is exactly one station
                // and its id matches either top-hit id. In that case header, rows and more row are
                // all skipped.
                if(searchResults.getStations().length == 1 && (searchResults.getStations()[0].getStationId() == searchResults.getTopHitId() || searchResults.getStations()[0].getStationId() == topHitId)) {
                    stationsListContainsTopHit = true;
                }

                // Suppress the Station header if the Station list contains only the Top Hit.
                if(!stationsListContainsTopHit) {

                    // Header
                    ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    itemHeader.setEnabled(false);
                    itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Stations).toUpperCase(Locale.getDefault()));
                    items.add(itemHeader);

                    int i = 0;
                    int j;
                    // Starts at the subclass limit and grows by one for each skipped top hit, so
                    // the hit never uses up a visible slot.
                    int max = getMaxItemsPerSection();
                    // The bound is tested after reading, so at least one entry is always consumed;
                    // the length > 0 check above keeps that first read in range. With max 3 and
                    // ids [A, TOP, B, C, D]: A is added (j=1), TOP is skipped so max=4 (j=2), B is
                    // added (j=3), C is added (j=4), then j >= max stops the loop with three rows
                    // and j=4.
                    for (j = i; ; ) {
                        // Only add the item if it's not the top hit
                        Station curItem = searchResults.getStations()[j++];
                        if (curItem.getStationId() != searchResults.getTopHitId() && curItem.getStationId() != topHitId) {
                            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_STATION.ordinal());
                            item.setTitle(formatTitle(curItem.getName()));
                            item.setLabel(curItem.getDescription());
                            // The small live-station image URL is derived from the id. The same
                            // string serves as the row caption and goes into the payload.
                            String imageUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(curItem.getStationId()), ImageType.TYPE_LIVE_STATION, ImageSize.SIZE_SMALL);
                            item.setCaption(imageUrl);

                            AbstractStationListFragment.LiveStationItem data = new AbstractStationListFragment.LiveStationItem(curItem.getStationId(), curItem.getName(), imageUrl);
                            item.setPayload(data);

                            items.add(item);
                        } else {

                            // A skipped top hit does not count towards the section limit.
                            max++;
                        }

                        if (j >= max || j >= searchResults.getStations().length) {
                            break;
                        }
                    }

                    // If we're not showing the full list of results, add a "more" button.
                    if (j != searchResults.getTotalStations()) {
                        // j counts entries walked, including a skipped top hit. With j=4 and a
                        // reported total of 5 the more row is added. When the walk covered exactly
                        // the total, it is not.
                        ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                        moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                        // The section name is filled into the IHeartRadio_More_Section format
                        // string. The payload is an empty StationItem, a different type from the
                        // LiveStationItem carried by entry rows.
                        moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.IHeartRadio_Stations)));
                        moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        moreResultsItem.setPayload(new AbstractStationListFragment.StationItem());
                        items.add(moreResultsItem);
                    }
                }
            }

            // Artists
            if(searchResults.getArtists() != null && searchResults.getArtists().length > 0) {

                // Suppress the Artist header if the Artist list only contains the Top Hit.
                boolean artistListContainsTopHit = searchResults.getArtists().length == 1 && searchResults.getArtists()[0].getArtistId() == searchResults.getTopHitId();
                // The single-entry test for artists checks getTopHitId() only.
                if(!artistListContainsTopHit) {
                    ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    itemHeader.setEnabled(false);
                    itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Artists).toUpperCase(Locale.getDefault()));
                    items.add(itemHeader);

                    int i = 0;
                    int j;
                    int max = getMaxItemsPerSection();
                    for (j = i; ; ) {

                        // Don't add the Top Hit again
                        Artist curItem = searchResults.getArtists()[j++];
                        // An artist whose id matches only getContentId() is still listed here.
                        if (curItem.getArtistId() != searchResults.getTopHitId()) {
                            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON, ItemType.TYPE_ARTIST.ordinal());
                            item.setTitle(formatTitle(curItem.getArtistName()));
                            String imageUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(curItem.getArtistId()), ImageType.TYPE_ARTIST, ImageSize.SIZE_SMALL);
                            item.setCaption(imageUrl);
                            // The payload keeps the artist id, name and the same small image URL
                            // used as caption.
                            AbstractStationListFragment.ArtistItem2 data = new AbstractStationListFragment.ArtistItem2(curItem.getArtistId(), curItem.getArtistName(), imageUrl);
                            item.setPayload(data);

                            items.add(item);
                        } else {

                            // A skipped top hit does not count towards the section limit.
                            max++;
                        }

                        if (j >= max || j >= searchResults.getArtists().length) {
                            break;
                        }
                    }

                    // The same walked-versus-total rule as for stations decides the more row. It
                    // carries an ArtistItem, while entry rows carry ArtistItem2.
                    if (j != searchResults.getTotalArtists()) {
                        ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                        moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.IHeartRadio_Artists)));
                        moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                        moreResultsItem.setPayload(new AbstractStationListFragment.ArtistItem());
                        items.add(moreResultsItem);
                    }
                }
            }

            // Tracks
            if(searchResults.getTracks() != null && searchResults.getTracks().length > 0) {

                // Suppress the Track header if the Track list only contains the Top Hit.
                boolean topHitListContainsTopHit = false;
                // This uses the same two-id test as the stations section, so a lone track matching
                // either id hides the Songs section.
                if(searchResults.getTracks().length == 1 && (searchResults.getTracks()[0].getTrackId() == searchResults.getTopHitId() || searchResults.getTracks()[0].getTrackId() == topHitId)) {
                    topHitListContainsTopHit = true;
                }

                if(!topHitListContainsTopHit) {
                    ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    itemHeader.setEnabled(false);
                    itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Songs).toUpperCase(Locale.getDefault()));

                    items.add(itemHeader);

                    int i = 0;
                    int j;
                    int max = getMaxItemsPerSection();
                    for (j = i; ; ) {
                        // Only add the item if it's not the top hit
                        Track curItem = searchResults.getTracks()[j++];
                        if (curItem.getTrackId() != searchResults.getTopHitId() && curItem.getTrackId() != topHitId) {
                            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_TRACK.ordinal());
                            item.setTitle(formatTitle(curItem.getTitle()));
                            item.setLabel(curItem.getArtist());
                            // The caption image is built from the track id. The payload instead
                            // carries the track's own image path and its artist name.
                            item.setCaption(ImageUrlBuilder.buildImageUrl(String.valueOf(curItem.getTrackId()), ImageType.TYPE_TRACK, ImageSize.SIZE_SMALL));
                            AbstractStationListFragment.TrackItem3 data = new AbstractStationListFragment.TrackItem3(curItem.getTrackId(), curItem.getTitle(), curItem.getImagePath(), curItem.getArtistName());
                            item.setPayload(data);

                            items.add(item);
                        } else {

                            // A skipped top hit does not count towards the section limit.
                            max++;
                        }

                        if (j >= max || j >= searchResults.getTracks().length) {
                            break;
                        }
                    }

                    // The total comes from getTotalTracks(). A response listing every track, with
                    // no top hit among them, shows no more row.
                    if (j != searchResults.getTotalTracks()) {
                        ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                        moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.IHeartRadio_Songs)));
                        moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                        moreResultsItem.setPayload(new AbstractStationListFragment.TrackItem());
                        items.add(moreResultsItem);
                    }
                }
            }

            // Featured Stations
            if(searchResults.getFeaturedStations() != null && searchResults.getFeaturedStations().length > 0 && isFavoriteFallback()) {

                // Suppress the Featured Station header if the Featured Station list only
                // contains the Top Hit.
                boolean topHitListContainsTopHit = searchResults.getFeaturedStations().length == 1 && searchResults.getFeaturedStations()[0].getStationId() == searchResults.getTopHitId();
                // Featured stations are shown only when isFavoriteFallback() is true. Both this
                // single-entry test and the skip in the loop check getTopHitId() only.
                if(!topHitListContainsTopHit) {

                    ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    itemHeader.setEnabled(false);
                    itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Featured_Stations).toUpperCase(Locale.getDefault()));
                    items.add(itemHeader);
                    int i = 0;
                    int j = 0;
                    int max = getMaxItemsPerSection();
                    for (j = i; ; ) {

                        // Only add the item if it isn't the top hit
                        Station curItem = searchResults.getFeaturedStations()[j++];
                        if (curItem.getStationId() != searchResults.getTopHitId()) {
                            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_FEATURED_STATION.ordinal());
                            item.setTitle(formatTitle(curItem.getName()));
                            item.setLabel(curItem.getDescription());
                            String imageUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(curItem.getStationId()), ImageType.TYPE_FEATURED_STATION, ImageSize.SIZE_SMALL);
                            item.setCaption(imageUrl);
                            // The payload receives the station id both as a number and as its
                            // decimal string, together with the station type from the response.
                            AbstractStationListFragment.FeaturedStationItem2 data = new AbstractStationListFragment.FeaturedStationItem2(curItem.getStationId(), String.valueOf(curItem.getStationId()), curItem.getName(), imageUrl, curItem.getStationType(), -1, false);
                            item.setPayload(data);

                            items.add(item);
                        } else {

                            // A skipped top hit does not count towards the section limit.
                            max++;
                        }

                        if (j >= max || j >= searchResults.getFeaturedStations().length) {
                            break;
                        }
                    }

                    // The more row carries a FeaturedStationItem, while entry rows carry
                    // FeaturedStationItem2.
                    if (j != searchResults.getTotalFeaturedStations()) {
                        ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                        moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.IHeartRadio_Featured_Stations)));
                        moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                        moreResultsItem.setPayload(new AbstractStationListFragment.FeaturedStationItem());
                        items.add(moreResultsItem);
                    }
                }
            }

            // Podcasts
            if(searchResults.getTalkShows() != null && searchResults.getTalkShows().length > 0 && isFavoriteFallback()) {

                // Suppress the Podcast header if the Podcast list only contains the Top Hit.
                boolean podcastListContainsTopHit = searchResults.getTalkShows().length == 1 && searchResults.getTalkShows()[0].getId() == searchResults.getTopHitId();
                // Podcasts compare their getId() with getTopHitId() only, both here and in the
                // loop.
                if(!podcastListContainsTopHit) {
                    ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                    itemHeader.setEnabled(false);
                    itemHeader.setTitle(getResources().getString(R.string.IHeartRadio_Podcasts).toUpperCase(Locale.getDefault()));

                    items.add(itemHeader);
                    int i = 0;
                    int j;
                    int max = getMaxItemsPerSection();
                    for (j = i; ; ) {
                        // Only add the item if it's not the top hit
                        ShowRestValue curItem = searchResults.getTalkShows()[j++];
                        if (curItem.getId() != searchResults.getTopHitId()) {
                            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_PODCAST.ordinal());
                            item.setTitle(formatTitle(curItem.getTitle()));
                            item.setLabel(curItem.getDescription());
                            // The caption is built from the podcast id. The payload uses the
                            // podcast's image path and subtitle.
                            item.setCaption(ImageUrlBuilder.buildImageUrl(String.valueOf(curItem.getId()), ImageType.TYPE_PODCASTS, ImageSize.SIZE_SMALL));
                            AbstractStationListFragment.PodcastItem2 data = new AbstractStationListFragment.PodcastItem2(curItem.getId(), curItem.getTitle(), curItem.getImagePath(), curItem.getSubtitle());
                            item.setPayload(data);

                            items.add(item);
                        } else {

                            // A skipped top hit does not count towards the section limit.
                            max++;
                        }

                        if (j >= max || j >= searchResults.getTalkShows().length) {
                            break;
                        }
                    }

                    // The more row appears when the walked count differs from getTotalTalkShows().
                    if (j != searchResults.getTotalTalkShows()) {
                        ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                        moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.IHeartRadio_Podcasts)));
                        moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                        moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                        moreResultsItem.setPayload(new AbstractStationListFragment.PodcastItem());
                        items.add(moreResultsItem);
                    }
                }
            }

            // Playlists
            if(searchResults.getPlaylists() != null && searchResults.getPlaylists().length > 0 && isFavoriteFallback()) {

                // Playlists have no top-hit test. The header is always added once the section is
                // shown, and the loop never extends max, so at most getMaxItemsPerSection() rows
                // appear.
                ListItemData itemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER, ItemType.TYPE_HEADER.ordinal());
                itemHeader.setEnabled(false);
                itemHeader.setTitle(getResources().getString(R.string.Playlists).toUpperCase(Locale.getDefault()));

                items.add(itemHeader);

                int i = 0;
                int j;
                int max = getMaxItemsPerSection();
                for (j = i; ; ) {
                    Playlists curItem = searchResults.getPlaylists()[j++];

                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_PLAYLIST.ordinal());
                    item.setTitle(formatTitle(curItem.getName()));
                    item.setLabel(curItem.getDescription());
                    // The caption is the image URL from the response itself, not one built by
                    // ImageUrlBuilder.
                    item.setCaption(curItem.getImageUrl());
                    // Long.parseLong throws NumberFormatException for a null or non-numeric user
                    // id. That exception leaves buildItems without returning any list.
                    AbstractStationListFragment.TrackItem2 data = new AbstractStationListFragment.TrackItem2(curItem.getId(), curItem.getName(), curItem.getImageUrl(), "", Long.parseLong(curItem.getUserId()), -1);
                    item.setPayload(data);

                    items.add(item);

                    if (j >= max || j >= searchResults.getPlaylists().length) {
                        break;
                    }
                }

                // With a limit of 3 and 5 playlists, j ends at 3 and, against a total of 5, the
                // more row is added.
                if (j != searchResults.getTotalPlaylists()) {
                    ListItemData moreResultsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT, ItemType.TYPE_MORE_RESULT.ordinal());
                    moreResultsItem.setTitle(String.format(getResources().getString(R.string.IHeartRadio_More_Section), getResources().getString(R.string.Playlists)));
                    moreResultsItem.setSortOrder(R.drawable.beats_see_all_chevron);
                    moreResultsItem.setSpacing(R.style.Theme_IHeartRadio_MoreResultsItem);
                    moreResultsItem.setPayload(new AbstractStationListFragment.PlaylistItem());
                    items.add(moreResultsItem);
                }
            }
        }

        // Sections appear in a fixed order. An empty list results when the response is null or
        // every section is empty or gated off.
        return items;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The deserialized set is stored in the inherited results field, and 0 is returned
        // whatever it holds. A missing extra stores null.
        results = (SearchSuperSet) intent.getSerializableExtra("ResultSet");
        return 0;
    }

    /**
     * When this returns true, the stations, featured stations, podcasts and playlists sections are
     * enabled. Artists and tracks appear either way.
     */
    @Override
    protected abstract boolean isFavoriteFallback();

    /**
     * Sets how many visible rows a section shows before its more row. Any value below 1 still lets
     * one entry be walked and shown.
     */
    protected abstract int getMaxItemsPerSection();

    /**
     * May return null, which omits the Top Hit header and row.
     */
    protected abstract ListItemData createTopHitItem(SearchSuperSet searchResults);

    /**
     * Applied to the title of every entry row, but not to headers or more rows.
     */
    protected abstract CharSequence formatTitle(String title);
}
