/*
 * Turns a search result set into list rows and acts on taps and long presses for those rows.
 * buildItems walks the stations, artists, tracks, featured stations, talk shows and playlists of
 * the set in that order, giving each row a view type, title, label, image URL and a payload
 * object. onItemSelected dispatches on that payload's class. If the active zone is already playing
 * or paused on the matching radio service and station, it broadcasts a now-playing intent.
 * Otherwise it starts a custom radio, live radio or talk station task, or broadcasts a request to
 * open playlist details. Each task kind has one field slot, and onTaskFinished empties all of them
 * once a task reports back.
 */
package com.solrovia.playfi.iheartradio.ui.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.tasks.CustomRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.LiveRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TalkStationTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.iheartradio.Artist;
import com.solrovia.playfi.sdk.iheartradio.CustomStationBasedOn;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.PlayedFromType;
import com.solrovia.playfi.sdk.iheartradio.PlaylistRequest;
import com.solrovia.playfi.sdk.iheartradio.Playlists;
import com.solrovia.playfi.sdk.iheartradio.SearchSuperSet;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.Station;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the latest result set for subclasses to fill, plus one pending-task slot per playback
 * kind; implementing TaskCallback lets the started tasks report completion back here so the slots
 * can be freed.
 */
public abstract class SearchResultsBase extends AbstractStationListFragment implements TaskCallback {
    // Base fragment for search results, extended by other fragments

    protected SearchSuperSet results;
    /**
     * Non-null while a custom radio task started from this fragment is pending; the artist,
     * featured-station and track branches all share it, so a second tap of any of those kinds is
     * ignored until onTaskFinished clears it.
     */
    private CustomRadioTask customRadioTask;
    /**
     * Pending live radio task, set only by startLiveStation and cleared by onTaskFinished.
     */
    private LiveRadioTask liveStationTask;
    /**
     * Pending talk station task, set only by startTalkStation and cleared by onTaskFinished.
     */
    private TalkStationTask talkStationTask;

    /**
     * Always reports true to the base class.
     */
    @Override
    protected boolean isFavoriteFallback() {
        return true;
    }

    /**
     * Hands the current result set to the base class; it stays null until a subclass or
     * restoreResultSet assigns it.
     */
    @Override
    protected Object refreshTabs() {
        return results;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The whole result set is stored as one Serializable value under the caller's key, so
        // restoreResultSet must be called with the same key.
        outState.putSerializable(key, results);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key) {
        // If nothing was stored under the key, Bundle returns null and results becomes null, which
        // buildItems turns into an empty list.
        results = (SearchSuperSet) inState.getSerializable(key);
    }

    @Override
    protected int getViewTypeCount() {
        // TYPE_INVALID is declared last, so its ordinal equals the number of real item types
        // before it; with eight such constants this returns 8.
        return ItemType.TYPE_INVALID.ordinal();
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        // Rows are appended section by section in a fixed order, and no header rows are inserted
        // between sections.
        List<ListItemData> favoriteListItems = new ArrayList<>();
        // A null result set yields an empty list rather than an error.
        if (results != null) {
            // The argument must be a SearchSuperSet; any other type throws ClassCastException
            // here.
            SearchSuperSet searchResultSet = (SearchSuperSet) results;

            // Each section is skipped when its array is null or empty, so partially filled result
            // sets still build the sections that are present.
            if (searchResultSet.getStations() != null && searchResultSet.getStations().length > 0) {
                for (Station station : searchResultSet.getStations()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_STATION.ordinal());
                    listItemData.setTitle(station.getName());

                    listItemData.setLabel(station.getDescription());

                    // The image URL is built from the numeric station id turned into a string, at
                    // small size; the same URL is shown as the caption and kept in the payload.
                    String imagePath = ImageUrlBuilder.buildImageUrl(String.valueOf(station.getStationId()),
                            ImageUrlBuilder.ImageType.TYPE_LIVE_STATION, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    listItemData.setCaption(imagePath);
                    // The payload's class decides which branch of onItemSelected and
                    // onItemLongClick handles this row.
                    listItemData.setPayload(new LiveStationItem(station.getStationId(), station.getName(), imagePath));

                    favoriteListItems.add(listItemData);
                }
            }

            if (searchResultSet.getArtists() != null && searchResultSet.getArtists().length > 0) {
                for (Artist artist : searchResultSet.getArtists()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON, ItemType.TYPE_ARTIST.ordinal());
                    listItemData.setTitle(artist.getArtistName());

                    String imagePath = ImageUrlBuilder.buildImageUrl(String.valueOf(artist.getArtistId()),
                            ImageUrlBuilder.ImageType.TYPE_ARTIST, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    listItemData.setCaption(imagePath);
                    // The artist id stored here is later used as the seed for a custom artist
                    // radio.
                    listItemData.setPayload(new ArtistItem2(artist.getArtistId(), artist.getArtistName(), imagePath));

                    favoriteListItems.add(listItemData);
                }
            }

            if (searchResultSet.getTracks() != null && searchResultSet.getTracks().length > 0) {
                for (Track track : searchResultSet.getTracks()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_TRACK.ordinal());
                    listItemData.setTitle(track.getTitle());

                    listItemData.setLabel(track.getArtist());

                    String imagePath = ImageUrlBuilder.buildImageUrl(String.valueOf(track.getTrackId()),
                            ImageUrlBuilder.ImageType.TYPE_TRACK, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    listItemData.setCaption(imagePath);
                    // The caption uses the built URL, while the payload keeps the track's own
                    // image path and artist name.
                    listItemData.setPayload(new TrackItem3(track.getTrackId(), track.getTitle(), track.getImagePath(), track.getArtistName()));

                    favoriteListItems.add(listItemData);
                }
            }

            if (searchResultSet.getFeaturedStations() != null && searchResultSet.getFeaturedStations().length > 0) {
                for (Station station : searchResultSet.getFeaturedStations()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_FEATURED_STATION.ordinal());
                    listItemData.setTitle(station.getName());

                    listItemData.setLabel(station.getDescription());

                    String imagePath = ImageUrlBuilder.buildImageUrl(String.valueOf(station.getStationId()),
                            ImageUrlBuilder.ImageType.TYPE_FEATURED_STATION, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    listItemData.setCaption(imagePath);
                    // The station id is passed both as a number and as its string form; selection
                    // parses the string back with Integer.valueOf to use it as a custom radio
                    // seed.
                    listItemData.setPayload(new FeaturedStationItem2(station.getStationId(),
                            String.valueOf(station.getStationId()),
                            station.getName(),
                            imagePath,
                            station.getStationType(),
                            -1,
                            false));

                    favoriteListItems.add(listItemData);
                }
            }

            if (searchResultSet.getTalkShows() != null && searchResultSet.getTalkShows().length > 0) {
                for (ShowRestValue podcast : searchResultSet.getTalkShows()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_PODCAST.ordinal());
                    listItemData.setTitle(podcast.getTitle());

                    listItemData.setLabel(podcast.getDescription());

                    String imagePath = ImageUrlBuilder.buildImageUrl(String.valueOf(podcast.getId()),
                            ImageUrlBuilder.ImageType.TYPE_PODCASTS, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                    listItemData.setCaption(imagePath);
                    // The talk show id becomes the payload's station id, which selection uses as
                    // the seed show of a new TalkStation.
                    listItemData.setPayload(new PodcastItem2(podcast.getId(), podcast.getTitle(), podcast.getImagePath(), podcast.getSubtitle()));

                    favoriteListItems.add(listItemData);
                }
            }

            if (searchResultSet.getPlaylists() != null && searchResultSet.getPlaylists().length > 0) {
                for (Playlists playlist : searchResultSet.getPlaylists()) {
                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON, ItemType.TYPE_PLAYLIST.ordinal());
                    listItemData.setTitle(playlist.getName());

                    listItemData.setLabel(playlist.getDescription());

                    // Playlists carry their own image URL, so no URL is built for them.
                    listItemData.setCaption(playlist.getImageUrl());
                    // The image URL goes into the slot read back as getStationSubtext and the
                    // parsed owner id into the slot read back as getTrackId. Long.parseLong needs
                    // the user id to be a decimal number; a null or non-numeric id throws
                    // NumberFormatException and stops building the list.
                    listItemData.setPayload(new TrackItem2(playlist.getId(), playlist.getName(), playlist.getImageUrl(), "", Long.parseLong(playlist.getUserId()), -1));

                    favoriteListItems.add(listItemData);
                }
            }
        }
        return favoriteListItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {

        Object listItemSelected = listItemData.getPayload();
        // When the service check fails the tap does nothing at all, with no message shown.
        if (AppNavigator.isServiceAvailable(getActivity().getApplicationContext())) {

            if (listItemSelected instanceof LiveStationItem) {
                // Live station is currently playing so we navigate to the now playing fragment
                LiveStationItem stationItem = (LiveStationItem) listItemSelected;
                // Playing and paused both count as active, but only when the active zone's current
                // service is live radio.
                if (((playerManager.isPlaying(appHelper.getActiveZone())) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO)) {
                    // Here the playing live station is matched to the tapped row by name, using an
                    // exact, case-sensitive comparison.
                    if ((iHeartRadioManager.getCurrentLiveStation() != null) && (iHeartRadioManager.getCurrentLiveStation().getName().contentEquals(stationItem.getStationName()))) {
                        sendNowPlayingLiveRadio();
                    } else {
                        // The station is looked up by its id as a string; a null station or one
                        // without a name is treated as not yet downloaded, so the user gets a wait
                        // message instead of playback.
                        LiveStation station = iHeartRadioManager.getLiveStation(String.valueOf(stationItem.getStationId()));
                        if(station == null || station.getName() == null){
                            Toast.makeText(getThemedContext(), R.string.IHeartRadio_Please_Wait_Downloading_Alert, Toast.LENGTH_SHORT).show();
                        }else {
                            startLiveStation(station);
                        }
                    }
                } else {
                    // With no live radio active in the zone, the tap always goes through the same
                    // lookup and start path.
                    LiveStation station = iHeartRadioManager.getLiveStation(String.valueOf(stationItem.getStationId()));
                    if(station == null || station.getName() == null){
                        Toast.makeText(getThemedContext(), R.string.IHeartRadio_Please_Wait_Downloading_Alert, Toast.LENGTH_SHORT).show();
                    }else {
                        startLiveStation(station);
                    }
                }
            } else if (listItemSelected instanceof ArtistItem3) {
                ArtistItem3 artistItem = (ArtistItem3) listItemSelected;

                if (((playerManager.isPlaying(appHelper.getActiveZone())) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO)) {
                    // A custom radio already running is matched to this row by its id, ignoring
                    // case.
                    if ((iHeartRadioManager.getCustomRadio() != null) && (iHeartRadioManager.getCustomRadio().getId().equalsIgnoreCase(artistItem.getStationId()))) {
                        sendNowPlayingCustomRadio();
                        return;
                    }
                }

                // While a custom radio task is pending, further taps are dropped rather than
                // queued.
                if (customRadioTask == null) {
                    // The string station id is parsed with Integer.valueOf, so a non-numeric id
                    // throws NumberFormatException before any task is created.
                    customRadioTask = new CustomRadioTask(getBroadcastManager(), this,
                            CustomRadioTask.CustomRadioMode.ADD, Integer.valueOf(artistItem.getStationId()),
                            CustomStationBasedOn.CUSTOM_ARTIST, PlaylistRequest.PLAYLISTDETAILS,
                            PlayedFromType.PLAYED_FROM_CR_SEARCH_ALL.getCode());
                    customRadioTask.execute();
                }


            } else if (listItemSelected instanceof FeaturedStationItem2) {
                // NP Featured station
                // Start custom radio with seed as featured station
                FeaturedStationItem2 featuredItem = (FeaturedStationItem2) listItemSelected;

                if (((playerManager.isPlaying(appHelper.getActiveZone()) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO))) {
                    // The running custom radio matches when its now-playing seed equals the
                    // featured station id parsed from its string form.
                    if ((iHeartRadioManager.getCustomRadio() != null) && (iHeartRadioManager.getCustomRadio().getNowPlayingSeed() == Integer.valueOf(featuredItem.getStationId()))) {
                        sendNowPlayingCustomRadio();
                        return;
                    }
                }

                if (customRadioTask == null) {
                    // Same ADD request as for artists, but based on a live station seed.
                    customRadioTask = new CustomRadioTask(getBroadcastManager(), this,
                            CustomRadioTask.CustomRadioMode.ADD, Integer.valueOf(featuredItem.getStationId()),
                            CustomStationBasedOn.CUSTOM_LIVE, PlaylistRequest.PLAYLISTDETAILS,
                            PlayedFromType.PLAYED_FROM_CR_SEARCH_ALL.getCode());
                    customRadioTask.execute();
                }

            } else if (listItemData.getPayload() instanceof PodcastItem2) {
                PodcastItem2 podcastItem = (PodcastItem2) listItemData.getPayload();
                // Play the Talk station file
                if ((playerManager.isPlaying(appHelper.getActiveZone()) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK)) {
                    // A talk station already playing counts as the same one when its seed show
                    // equals the podcast id.
                    if ((iHeartRadioManager.getTalkStation() != null) && (iHeartRadioManager.getTalkStation().getSeedShow() == podcastItem.getStationId())) {
                        sendNowPlayingCustomTalk();
                        return;
                    }
                }

                // Only the seed show and name are set on the new TalkStation before
                // startTalkStation hands it to a task.
                TalkStation talkStation = new TalkStation();
                talkStation.setSeedShow(podcastItem.getStationId());
                talkStation.setName(podcastItem.getStationName());
                startTalkStation(talkStation);
            } else if (listItemSelected instanceof ArtistItem2) {
                ArtistItem2 artistItem = (ArtistItem2) listItemSelected;

                if (((playerManager.isPlaying(appHelper.getActiveZone()) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO))) {
                    // A running custom radio counts as this artist's when its seed artist id
                    // equals the row's artist id.
                    if ((iHeartRadioManager.getCustomRadio() != null) && (iHeartRadioManager.getCustomRadio().getSeedArtistId() == artistItem.getStationId())) {
                        sendNowPlayingCustomRadio();
                        return;
                    }
                }

                if (customRadioTask == null) {
                    // The numeric id is passed directly, so no string parsing happens on this
                    // path.
                    customRadioTask = new CustomRadioTask(getBroadcastManager(), this,
                            CustomRadioTask.CustomRadioMode.ADD, artistItem.getStationId(),
                            CustomStationBasedOn.CUSTOM_ARTIST, PlaylistRequest.PLAYLISTDETAILS,
                            PlayedFromType.PLAYED_FROM_CR_SEARCH_ALL.getCode());
                    customRadioTask.execute();
                }
            } else if (listItemSelected instanceof TrackItem3) {
                TrackItem3 trackItem = (TrackItem3) listItemSelected;

                if (((playerManager.isPlaying(appHelper.getActiveZone()) || playerManager.isPaused(appHelper.getActiveZone())) && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO))) {
                    // The running custom radio is compared by seed artist id against the track id
                    // held in this payload.
                    if ((iHeartRadioManager.getCustomRadio() != null) && (iHeartRadioManager.getCustomRadio().getSeedArtistId() == trackItem.getStationId())) {
                        sendNowPlayingCustomRadio();
                        return;
                    }
                }

                if (customRadioTask == null) {
                    // A track-based station is requested with SONG2START instead of
                    // PLAYLISTDETAILS, unlike the artist and featured branches.
                    customRadioTask = new CustomRadioTask(getBroadcastManager(), this,
                            CustomRadioTask.CustomRadioMode.ADD, trackItem.getStationId(),
                            CustomStationBasedOn.CUSTOM_TRACK, PlaylistRequest.SONG2START,
                            PlayedFromType.PLAYED_FROM_CR_SEARCH_ALL.getCode());
                    customRadioTask.execute();
                }
            } else if (listItemSelected instanceof TrackItem2) {
                TrackItem2 playlistItem = (TrackItem2) listItemSelected;
                // Playlists start no playback; the tap only asks for the playlist details screen,
                // with the row's data packed as extras.
                Bundle bundle = new Bundle();
                bundle.putString("com.solrovia.playfi.iheartradio.extra.playlist_id", playlistItem.getStationId());
                bundle.putString("com.solrovia.playfi.iheartradio.extra.playlist_name", playlistItem.getStationName());
                bundle.putString("com.solrovia.playfi.iheartradio.extra.playlist_image_url", playlistItem.getStationSubtext());
                // Track ids are sent as null, so the receiver gets no track list from this screen.
                bundle.putLongArray("com.solrovia.playfi.iheartradio.extra.playlist_track_ids", null);
                // getTrackId holds the owner id that buildItems parsed from the playlist's user
                // id.
                bundle.putLong("com.solrovia.playfi.iheartradio.extra.playlist_owner_id", playlistItem.getTrackId());

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.my_playlist_details_fragment");
                intent.putExtras(bundle);
                // The request goes out as a broadcast through the fragment's broadcast manager,
                // not as a direct fragment transaction.
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    private void startLiveStation(LiveStation station) {
        // Ignored while a live radio task is pending; the slot frees only when onTaskFinished
        // runs.
        if (liveStationTask == null) {
            // The task gets the application context, not the activity, as its context argument.
            liveStationTask = new LiveRadioTask(station, getBroadcastManager(), this,
                    LiveRadioTask.LiveRadioMode.ADD, getActivity().getApplicationContext());
            liveStationTask.execute();
        }
    }

    private void startTalkStation(TalkStation station) {
        // Ignored while a talk station task is pending.
        if (talkStationTask == null) {
            talkStationTask = new TalkStationTask(station, getBroadcastManager(), this,
                    TalkStationTask.TalkStationMode.ADD);
            talkStationTask.execute();
        }
    }

    private void sendNowPlayingLiveRadio() {
        // The intent carries no extras; only its action identifies which now-playing screen is
        // requested.
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    private void sendNowPlayingCustomTalk() {
        // Action-only broadcast, sent when the tapped podcast is already the one playing.
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    private void sendNowPlayingCustomRadio() {
        // Action-only broadcast, shared by the artist, featured-station and track branches.
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {
        // Returns true if music is playing and the item matches the playing service and station
        if ((playerManager.isPaused(appHelper.getActiveZone())) || playerManager.isPlaying(appHelper.getActiveZone())) {
            if (listItemData.getPayload() instanceof ArtistItem3) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                    if(iHeartRadioManager.getCustomRadio() != null) {
                        // Compares the row's station id with the custom radio id as an exact,
                        // case-sensitive string.
                        if(((ArtistItem3) listItemData.getPayload()).getStationId().contentEquals(iHeartRadioManager.getCustomRadio().getId())) {
                            return true;
                        }else{
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else if (listItemData.getPayload() instanceof FeaturedStationItem2) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                    if(iHeartRadioManager.getCustomRadio() != null) {
                        // The featured station's string id is parsed to an Integer and compared
                        // with the custom radio's now-playing seed.
                        return (Integer.valueOf(((FeaturedStationItem2) listItemData.getPayload()).getStationId()) == iHeartRadioManager.getCustomRadio().getNowPlayingSeed());
                    }else{
                        return false;
                    }
                }
            } else if (listItemData.getPayload() instanceof LiveStationItem) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO) {
                    if(iHeartRadioManager.getCurrentLiveStation() != null) {
                        // Live rows are matched here by station id.
                        return (Integer.valueOf(((LiveStationItem) listItemData.getPayload()).getStationId()) == iHeartRadioManager.getCurrentLiveStation().getId());
                    }else{
                        return false;
                    }
                }
            } else if (listItemData.getPayload() instanceof PodcastItem2) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK) {
                    if(iHeartRadioManager.getEpisode() != null) {
                        // Podcast rows are matched against the current episode's show id, not a
                        // talk station seed.
                        return (((PodcastItem2) listItemData.getPayload()).getStationId() == iHeartRadioManager.getEpisode().getShowId());
                    }else{
                        return false;
                    }
                }
            } else if (listItemData.getPayload() instanceof ArtistItem2) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                    if(iHeartRadioManager.getCustomRadio() != null) {
                        // Artist rows match when their id equals the custom radio's seed artist
                        // id.
                        return (((ArtistItem2) listItemData.getPayload()).getStationId() == iHeartRadioManager.getCustomRadio().getSeedArtistId());
                    }else{
                        return false;
                    }
                }
            } else if (listItemData.getPayload() instanceof TrackItem3) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO) {
                    if(iHeartRadioManager.getCustomRadio() != null) {
                        // Track rows are compared with the same seed artist id as artist rows.
                        return (((TrackItem3) listItemData.getPayload()).getStationId() == iHeartRadioManager.getCustomRadio().getSeedArtistId());
                    }else{
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onTaskFinished() {
        if (customRadioTask != null) {
            customRadioTask = null;
        }
        if (liveStationTask != null) {
            liveStationTask = null;
        }
        if (talkStationTask != null) {
            talkStationTask = null;
        }
    }

    /**
     * The enum is used to set the ViewType on each list item.
     */
    protected enum ItemType {
        /**
         * Each row's view type is its constant's ordinal, starting at 0, so reordering or
         * inserting constants changes the numbers handed to the list.
         */
        TYPE_HEADER,
        TYPE_STATION,
        TYPE_ARTIST,
        TYPE_TRACK,
        TYPE_ALBUM,
        TYPE_FEATURED_STATION,
        TYPE_PODCAST,
        /**
         * With ordinal 7, this is the highest view type buildItems emits, one less than the count
         * getViewTypeCount reports.
         */
        TYPE_PLAYLIST,
        //This must be the last declared item
        TYPE_INVALID;
    }
}
