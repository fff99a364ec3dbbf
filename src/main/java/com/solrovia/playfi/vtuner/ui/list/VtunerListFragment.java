/*
 * Base list screen for vTuner content: it loads raw items in the background, reshapes them into
 * grouped and sorted rows, and reacts to taps by broadcasting navigation intents or by starting
 * playback. A subclass supplies loadItems. ResultLoadTask runs it and broadcasts the result set,
 * readItemCount stores that set in resultSet, and buildItems turns it into ListItemData through
 * filterResults and groupStations. Favorite lists group stations by FM, AM and internet before
 * podcasts, pure station lists get the same band grouping, and location lists drop two categories.
 * Selecting a station or episode that the active zone is already playing opens the now-playing
 * screen instead of restarting it.
 */
package com.solrovia.playfi.vtuner.ui.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.vtuner.BrowseRequest;
import com.solrovia.playfi.sdk.vtuner.PodcastInfo;
import com.solrovia.playfi.sdk.vtuner.Playlist2;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.StationStatus;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.VtunerCommonResultSet;
import com.solrovia.playfi.vtuner.ui.PlaybackSession;
import com.solrovia.playfi.vtuner.ui.favorite.VTunerFavoriteManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses override isFavorite, isLocation, getSearchQuery and getPodcast to change filtering
 * and navigation; here they default to false or null.
 */
public abstract class VtunerListFragment extends VtunerSearchableFragment {

    /**
     * vTuner service singleton, set in onAttach; used to look up what is playing and whether a
     * podcast episode session is valid.
     */
    protected VtunerFacade vtunerManager;
    protected VTunerFavoriteManager vtunerHelper;
    /**
     * Last loaded results, filled from the load broadcast in readItemCount, kept across state save
     * and restore, and returned by refreshTabs; SearchResultFragment sets it to null before
     * reloading.
     */
    protected VtunerCommonResultSet resultSet;

    /**
     * Used together with playerSession to ask whether the active zone is playing or paused and
     * which music service it is using.
     */
    private PlayerManager playerManager;
    private ApplicationSingleton playerSession;

    /**
     * Text for the empty view; onCreate picks a default, and a String item in loaded results
     * replaces it.
     */
    private String emptyMessage;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        vtunerManager = VtunerFacade.getInstance();
        playerManager = PlayerManager.getInstance();
        vtunerHelper = PlaybackSession.getInstance().getPageCache(context);
        playerSession = ApplicationSingleton.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no empty message is set yet, set the default empty message
        if (emptyMessage == null) {
            // Set only when no message is held yet. A String item in the loaded results can replace it
            // later.
            emptyMessage = isFavorite() ? getString(R.string.No_Favorites_Saved) : getString(R.string.No_Songs_Found);
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object items) {

        if (items instanceof VtunerCommonResultSet) {

            List<ListItemData> listItemDataSet = new ArrayList<>();

            ArrayList<Object> objects = filterResults(((VtunerCommonResultSet)items).getItems());

            if (objects.size() > 0) {

                ListItemData listItemData = null;

                // Header rows made by filterResults are already ListItemData and are added
                // unchanged.
                for (Object vTunerObject : objects) {

                    // Check if This is just an informational message
                    if (vTunerObject instanceof String) {

                        // A String item ends the build: it becomes the empty-view text, and items
                        // after it are not turned into rows, though rows built before it are kept.
                        emptyMessage = vTunerObject.toString();

                        updateEmptyView();

                        break;

                    }

                    // Get the type of the current object and parse into ListItemData that can be used by the adapter

                    // Check if this is already a listitemdata
                    if (vTunerObject instanceof ListItemData)
                        listItemData = (ListItemData)vTunerObject;

                    // Check if this is a top level menu
                    else if (vTunerObject instanceof BrowseRequest) {

                        final BrowseRequest menuObject = (BrowseRequest)vTunerObject;

                        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);

                        listItemData.setTitle(menuObject.getTitle());

                        listItemData.setPayload(menuObject);

                    }

                    // Check if this is a Station
                    else if (vTunerObject instanceof Track2) {

                        final Track2 station = ((Track2) vTunerObject);

                        // If in favorites list, show favorite icon
                        if (isFavorite()) {

                            // Favorite station rows use the layout with an extra icon slot, and
                            // setPosition receives the favorite drawable for it.
                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON_ICON);

                            listItemData.setPosition(R.drawable.internet_radio_favorite_on);

                        }
                        else {

                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);

                        }

                        // A null or blank frequency shows the name alone; otherwise the frequency
                        // and the name are passed as the first and second arguments of the
                        // Station_Name format string.
                        if (station.getFrequency() == null || StringUtils.isBlank(station.getFrequency())) {
                            listItemData.setTitle(station.getName());
                        }
                        else
                            listItemData.setTitle(String.format(getString(R.string.Station_Name), station.getFrequency(), station.getName()));

                        listItemData.setLabel(station.getSubtitle());

                        listItemData.setSummary(station.getSummary());

                        listItemData.setPayload(station);

                    }

                    // Check if this is a Podcast
                    else if (vTunerObject instanceof Podcast) {

                        final Podcast podcast = ((Podcast) vTunerObject);

                        // If in favorites list, show favorite icon
                        if (isFavorite()) {

                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_ICON);

                            listItemData.setPosition(R.drawable.internet_radio_favorite_on);

                        }
                        else {

                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);

                        }

                        listItemData.setTitle(podcast.getTitle());

                        listItemData.setPayload(podcast);

                    }

                    // Check if This is an individual podcast
                    else if (vTunerObject instanceof PodcastInfo) {

                        final PodcastInfo podcastInfo = ((PodcastInfo) vTunerObject);

                        // Episodes with a description get the subtext layout carrying it; a null
                        // or empty description falls back to the title-and-play-icon layout.
                        if (StringUtils.isNotEmpty(podcastInfo.getDescription())) {
                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);

                            listItemData.setLabel(podcastInfo.getDescription());
                        }
                        else
                            listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);

                        // The row can be clicked only when the vTuner service reports a valid
                        // session for this episode.
                        listItemData.setClickable(vtunerManager.isSessionValid(podcastInfo));

                        listItemData.setTitle(podcastInfo.getTitle());

                        listItemData.setPayload(podcastInfo);

                    }

                    // Add the current item to our items list
                    listItemDataSet.add(listItemData);

                }

            }

            // Null or empty input, or a String first item, yields an empty row list.
            return listItemDataSet;

        }
        else {

            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");

        }

    }

    /**
     * Builds a new list. Null or empty input returns it empty. Exactly one branch runs: favorites,
     * pure station lists, location lists, or pass-through. Playlist2 entries are removed at the
     * end whichever branch ran.
     */
    private ArrayList<Object> filterResults(ArrayList<Object> results) {

        ArrayList<Object> items = new ArrayList<>();

        if (results == null || results.size() <= 0)
            return items;

        // If this is favorites then group favorites by type, stations then podcasts
        if (isFavorite() && (results.get(1) instanceof Track2 || results.get(1) instanceof Podcast)) {

            List<Object> stations = new ArrayList<>();
            List<Object> podcasts = new ArrayList<>();

            for (Object object : results) {

                if (object instanceof Track2)
                    stations.add(object);
                else if (object instanceof Podcast)
                    podcasts.add(object);

            }

            // Check if we need to add station headers
            if (stations.size() > 0) {

                items.addAll(groupStations(stations));

            }

            // Check if we need to add podcast headers
            if (podcasts.size() > 0) {

                ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                header.setTitle(getString(R.string.Podcasts).toUpperCase(Locale.getDefault()));

                items.add(header);

                // Titles are compared with String.compareTo, which is case-sensitive, so "Zebra"
                // sorts before "apple".
                Collections.sort(podcasts, new Comparator<Object>() {
                    @Override
                    public int compare(Object unsortedObjectA, Object unsortedObjectB) {

                        final Podcast podcastA = (Podcast) unsortedObjectA;
                        final Podcast podcastB = (Podcast) unsortedObjectB;

                        return podcastA.getTitle().compareTo(podcastB.getTitle());
                    }
                });

                items.addAll(podcasts);

            }

        }

        // If the list holds only stations and playlists, group and sort the stations
        else if (isStationList(results)) {

            // Reached only when every entry is a Track2 or Playlist2; groupStations leaves the
            // playlists out.
            items.addAll(groupStations(results));

        }

        
        // If this is a location list, get rid of the Public and Internet Only subcategories
        else if (isLocation()) {

            // The loop walks a clone so that removing from results inside it does not throw
            // ConcurrentModificationException. Categories are matched ignoring case, and
            // BrowseRequests with a null category stay.
            for (Object object : (ArrayList<Object>)results.clone()) {

                if (object instanceof BrowseRequest
                        && ((BrowseRequest) object).getCategory() != null
                        && (((BrowseRequest) object).getCategory().equalsIgnoreCase("Public") || ((BrowseRequest) object).getCategory().equalsIgnoreCase("Internet Only"))) {

                    results.remove(object);

                }

            }

            items.addAll(results);

        }

        else
            items.addAll(results);

        // Remove playlists from the results
        for (Object o : (ArrayList<Object>) items.clone()) {
            
            // This loop also walks a clone so entries can be removed while iterating;
            // List.remove(Object) drops the first equal element.
            if (o instanceof Playlist2)
                items.remove(o);

        }

        return items;

    }

    /**
     * Returns true when every element is a Track2 or Playlist2, and also for an empty list; the
     * first element of any other type returns false.
     */
    private static boolean isStationList(List<Object> unsortedObjects) {

        for (Object unsortedObject : unsortedObjects) {

            if (!(unsortedObject instanceof Track2)
                    && !(unsortedObject instanceof Playlist2)) {
                return false;
            }

        }

        return true;

    }

    /**
     * Parses the first run of digits and dots, with an optional leading minus, as a Float: "FM
     * 98.5" gives 98.5 and "1010 kHz" gives 1010.0. No match, as in "online", throws
     * NumberFormatException, and so does a run Float.valueOf rejects, such as "1.2.3".
     */
    private Float parseFrequency(String input) {

        // Default to looking for numbers and periods
        String regex = "-?[\\d\\.]+";

        final Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(input);

        if (!matcher.find()) {
            throw new NumberFormatException("For input string [" + input + "]");
        }

        return Float.valueOf(matcher.group());
    }

    /**
     * Splits stations into FM, AM and internet buckets and returns them in that order, each under
     * its header row. FM and AM are sorted by parsed frequency, ascending, and internet by name.
     * Entries that are not Track2, such as playlists, are not copied to the output. Band values
     * are compared, ignoring case, with the localized AM and FM strings.
     */
    private List<Object> groupStations(List<Object> unsortedObjects) {

        List<Object> fmObjects = new ArrayList<>();
        List<Object> amObjects = new ArrayList<>();
        List<Object> internetObjects = new ArrayList<>();
        List<Object> sortedObjects = new ArrayList<>();

        for (Object object : unsortedObjects) {

            // Check if this is a station
            if (object instanceof Track2) {

                AppLog.debug(logTag, "Station");

                Track2 station = (Track2)object;

                // A station counts as AM or FM only with a matching band and a frequency that
                // parses. A parse failure throws NumberFormatException, which is caught below, so
                // the station goes to the internet bucket; for example, band FM with frequency
                // "1.2.3" ends up under internet radio.
                try {
                    if ((station.getBand() != null) && (station.getBand().equalsIgnoreCase(getString(R.string.AM_Amplitude_Modulation)))
                            && (station.getFrequency() != null) && !(station.getFrequency().equals(""))
                            && (parseFrequency(station.getFrequency()) != null)) {

                        // Valid AM station with frequency
                        AppLog.debug(logTag, "Adding station in AM list as " + station.getFrequency());
                        amObjects.add(object);

                    } else if ((station.getBand() != null) && (station.getBand().equalsIgnoreCase(getString(R.string.FM_Frequency_Modulation)))
                            && (station.getFrequency() != null) && !(station.getFrequency().equals(""))
                            && (parseFrequency(station.getFrequency()) != null)) {

                        // Valid FM station with frequency
                        AppLog.debug(logTag, "Adding station in FM list as " + station.getFrequency());
                        fmObjects.add(object);

                    } else {

                      // Internet radio
                        AppLog.debug(logTag, "Adding station in Internet list as " + station.getName());
                        internetObjects.add(object);

                    }
                }
                catch (NumberFormatException e) {

                    // Internet radio
                    AppLog.debug(logTag, "Adding station in Internet list as " + station.getName());
                    internetObjects.add(object);

                }

            }

        }

        // Add a header for FM stations
        if (fmObjects.size() > 0) {

            // FM and AM headers use the resource text unchanged, while the internet header is
            // upper-cased with the default locale.
            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(R.string.FM_Frequency_Modulation));

            sortedObjects.add(header);

            // Frequencies are parsed again on every comparison; only stations whose frequency
            // parsed above are in these lists. The order is numeric, so 101.1, 88.7 and 99.5 sort
            // to 88.7, 99.5, 101.1, whereas string order would put "101.1" first.
            Collections.sort(fmObjects, new Comparator<Object>() {
                @Override
                public int compare(Object unsortedObjectA, Object unsortedObjectB) {

                    final Track2 stationA = (Track2) unsortedObjectA;
                    final Track2 stationB = (Track2) unsortedObjectB;

                    return parseFrequency(stationA.getFrequency()).compareTo(parseFrequency(stationB.getFrequency()));
                }
            });

            sortedObjects.addAll(fmObjects);

        }

        // Add a header for AM stations
        if (amObjects.size() > 0) {

            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(R.string.AM_Amplitude_Modulation));

            sortedObjects.add(header);

            Collections.sort(amObjects, new Comparator<Object>() {
                @Override
                public int compare(Object unsortedObjectA, Object unsortedObjectB) {

                    final Track2 stationA = (Track2) unsortedObjectA;
                    final Track2 stationB = (Track2) unsortedObjectB;

                    return parseFrequency(stationA.getFrequency()).compareTo(parseFrequency(stationB.getFrequency()));
                }
            });

            sortedObjects.addAll(amObjects);

        }

        // Add a header for Internet stations
        if (internetObjects.size() > 0) {

            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);

            header.setTitle(getString(R.string.Internet_Radio).toUpperCase(Locale.getDefault()));

            sortedObjects.add(header);

            // Internet stations are ordered by name with case-sensitive String.compareTo.
            Collections.sort(internetObjects, new Comparator<Object>() {
                @Override
                public int compare(Object unsortedObjectA, Object unsortedObjectB) {

                    final Track2 stationA = (Track2) unsortedObjectA;
                    final Track2 stationB = (Track2) unsortedObjectB;

                    return stationA.getName().compareTo(stationB.getName());
                }
            });

            sortedObjects.addAll(internetObjects);

        }

        return sortedObjects;

    }

    /**
     * Inflates the empty-view layout, whose root must be a TextView for the cast, and fills it
     * from getEmptyMessage so that subclasses can override the text.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View defaultEmptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)defaultEmptyView).setText(getEmptyMessage());

        return defaultEmptyView;
    }

    protected String getEmptyMessage() {
        return emptyMessage;
    }

    /**
     * Rebuilds the empty view after its message changes. Does nothing unless both the list view
     * and the fragment view exist, or when the list_view_container layout is missing.
     */
    protected void updateEmptyView() {

        if (getListView() != null && getView() != null) {
            final LinearLayout listViewContainer = (LinearLayout) getView().findViewById(R.id.list_view_container);
            final LayoutInflater inflater = (LayoutInflater) getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View defaultEmptyView = createEmptyView(inflater);
            // setPadding works in pixels, so this is 10 raw pixels on each side whatever the
            // screen density.
            defaultEmptyView.setPadding(10, 0, 10, 0);

            // Replace the current empty view with the new one
            if (listViewContainer != null) {
                // The old empty view is removed from the container before the new one is added, so
                // the two do not stack.
                listViewContainer.removeView(getListView().getEmptyView());
                listViewContainer.addView(defaultEmptyView);
                getListView().setEmptyView(defaultEmptyView);
            }
        }

    }

    /**
     * Dispatches on the payload type, and rows without data or payload are ignored. BrowseRequest
     * and Podcast rows open a nested list by broadcast, view-all markers open the full search
     * results, and stations or episodes go to openItem. Any other payload does nothing.
     */
    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData itemData) {

        if (itemData == null || itemData.getPayload() == null)
            return;

        final Object object = itemData.getPayload();

        // Check if this is a top level menu item
        if (object instanceof BrowseRequest) {

            final Intent launchCommonListFragmentIntent = new Intent("com.solrovia.playfi.vtuner.launch_common_list_fragment");

            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", (BrowseRequest)object);
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_favorite", isFavorite());
            // Reads is_local from the fragment arguments, so arguments must be set when such a row
            // is tapped; the flag is passed on unchanged.
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_local", getArguments().getBoolean("com.solrovia.playfi.vtuner.extras.is_local"));
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_location", isLocation());

            getBroadcastManager().sendBroadcast(launchCommonListFragmentIntent);

        }

        // Check if this is a Podcast
        else if (object instanceof Podcast) {

            final Podcast podcast = (Podcast)object;

            final Intent launchCommonListFragmentIntent = new Intent("com.solrovia.playfi.vtuner.launch_common_list_fragment");

            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", podcast);
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_favorite", isFavorite());
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_local", getArguments().getBoolean("com.solrovia.playfi.vtuner.extras.is_local"));
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_location", isLocation());
            // Unlike menu rows, podcast rows also pass a visible-header flag and the podcast
            // title.
            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_fragment_header_visible", true);

            launchCommonListFragmentIntent.putExtra("com.solrovia.playfi.vtuner.extras.podcast_title", podcast.getTitle());

            getBroadcastManager().sendBroadcast(launchCommonListFragmentIntent);
        }

        // Check if this is one of the 'view all' objects
        else if (object instanceof ViewAllStationsItem || object instanceof ViewAllPodcastsItem) {

            // The is_podcast extra records which view-all marker was tapped, and the query from
            // getSearchQuery goes along; the query is null unless a subclass overrides it.
            final Intent launchFullSearchResultsIntent = new Intent("com.solrovia.playfi.vtuner.launch_full_search_results");

            // Are we looking for all podcast results?
            launchFullSearchResultsIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_podcast", (object instanceof ViewAllPodcastsItem));

            launchFullSearchResultsIntent.putExtra("com.solrovia.playfi.vtuner.extras.search_query", getSearchQuery());

            getBroadcastManager().sendBroadcast(launchFullSearchResultsIntent);

        }

        else if (object instanceof Track2 || object instanceof PodcastInfo)
                openItem(object);

    }

    /**
     * Checks whether the chosen station or episode is what the active zone is already playing or
     * has paused. On a match it broadcasts the matching now-playing request; otherwise it hands
     * the item to PlaybackSession.
     */
    private void openItem(Object object) {

        // Station reference used to determine if the current selection is a station
        Track2 station = null;

        if (object instanceof Track2)
            station = (Track2)object;

        // Podcast reference used to determine if the current selection is a podcast
        PodcastInfo podcastInfo = null;

        if (object instanceof PodcastInfo)
            podcastInfo = (PodcastInfo)object;

        // Flags used to determine if the current station/podcast is already playing
        boolean stationPlaying = false;
        boolean podcastPlaying = false;

        // Check if radio/podcast is playing on the currently active zone
        if (playerManager.isPlaying(playerSession.getActiveZone()) || playerManager.isPaused(playerSession.getActiveZone())) {

            // Compare the selection with what the active service is playing
            if (playerManager.getMusicService(playerSession.getActiveZone()) == PlayerTypes.MusicService.VTUNER_RADIO) {

                // For radio, the service's current item ID is compared, ignoring case, with the
                // selected station's ID.
                if (vtunerManager.getCurrentItem() != null && vtunerManager.getCurrentItem().getId() != null
                        && vtunerManager.getCurrentItem().getId().equalsIgnoreCase((station != null) ? station.getId() : ""))
                    stationPlaying = true;

            } else if (playerManager.getMusicService(playerSession.getActiveZone()) == PlayerTypes.MusicService.VTUNER_PODCAST) {

                // For podcasts, the current session ID is compared the same way with the selected
                // episode's ID.
                if (vtunerManager.getCurrentSession() != null && vtunerManager.getCurrentSession().getId() != null
                        && vtunerManager.getCurrentSession().getId().equalsIgnoreCase((podcastInfo != null) ? podcastInfo.getId() : ""))
                    podcastPlaying = true;

            }

        }

        // Case where the selected station is already playing (Launch Now Playing Station fragment)
        if (stationPlaying) {

            launchNowPlayingStation();

        }

        // Case where the selected podcast is already playing (Launch Now Playing Podcast fragment)
        else if (podcastPlaying) {

            launchNowPlayingPodcast();

        }

        // Case where this is a station or podcast we are not already playing
        else {

            // Extras handed to the PlaybackSession
            Bundle extras = new Bundle();

            // Insert extras 'general object' and 'podcast session object'
            extras.putSerializable("com.solrovia.playfi.vtuner.extras.general_object", (Serializable) object);
            // The podcast from getPodcast, null by default, goes along with the item, and the
            // bundle is passed to playIfFree marked PLAYABLE.
            extras.putSerializable("com.solrovia.playfi.vtuner.extras.podcast_object", getPodcast());

            // Hand the item to the PlaybackSession
            PlaybackSession.getInstance().playIfFree(getBroadcastManager(), extras, StationStatus.Playability.PLAYABLE);

        }

    }

    /**
     * Returns true, consuming the long press, only when the active zone is playing or paused on
     * vTuner radio or podcast and the row's station or episode ID equals the one currently
     * playing. Otherwise it returns false.
     */
    @Override
    protected boolean onItemLongClick(ListItemData itemData, int position) {

        if ((playerManager.isPaused(playerSession.getActiveZone()) || playerManager.isPlaying(playerSession.getActiveZone()))
                && (playerManager.getMusicService(playerSession.getActiveZone()) == PlayerTypes.MusicService.VTUNER_RADIO
                || playerManager.getMusicService(playerSession.getActiveZone()) == PlayerTypes.MusicService.VTUNER_PODCAST)) {

            final Object object = itemData.getPayload();

            if (object instanceof Track2 && vtunerManager.getCurrentItem() != null) {

                if (((Track2)object).getId().equals(vtunerManager.getCurrentItem().getId())) {

                    // Selection is what is currently playing
                    return true;

                }

            }
            else if (object instanceof PodcastInfo && vtunerManager.getCurrentSession() != null) {

                if (((PodcastInfo)object).getId().equals(vtunerManager.getCurrentSession().getId())) {

                    // Selection is what is currently playing
                    return true;

                }

            }


        }

        return false;
    }

    private void launchNowPlayingStation() {

        final Intent launchNowPlayingStationIntent = new Intent("com.solrovia.playfi.vtuner.launch_now_playing_station");
        getBroadcastManager().sendBroadcast(launchNowPlayingStationIntent);

    }

    private void launchNowPlayingPodcast() {

        final Intent launchNowPlayingPodcastIntent = new Intent("com.solrovia.playfi.vtuner.launch_now_playing_podcast");
        getBroadcastManager().sendBroadcast(launchNowPlayingPodcastIntent);

    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.No_Songs_Found;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Vtuner;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    /**
     * Returns the cached result set, which is null until a load or a restore fills it.
     */
    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * start and numItems are ignored: each load fetches the whole list through loadItems, and the
     * task reports NoMoreData as true.
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int numItems) {
        return new ResultLoadTask();
    }

    /**
     * Shows a short load-failure toast whatever the intent carries.
     */
    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the result set from the ResultSet extra, the key that ResultLoadTask writes, and
     * always returns 0.
     */
    @Override
    protected int readItemCount(Intent intent) {
        resultSet = (VtunerCommonResultSet)intent.getSerializableExtra("ResultSet");
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Save and restore use the same key, so resultSet survives the fragment being recreated.
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (VtunerCommonResultSet)savedInstanceState.getSerializable(key);
    }

    /**
     * Default hooks make the screen a plain list, not favorites and not locations, with no query
     * or podcast.
     */
    protected boolean isFavorite() {
        return false;
    }

    protected boolean isLocation() {
        return false;
    }

    protected String getSearchQuery() {
        return null;
    }

    protected Podcast getPodcast() {
        return null;
    }

    /**
     * Called on ResultLoadTask's background thread; a VtunerException thrown here becomes the
     * error code broadcast on failure.
     */
    protected abstract ArrayList<Object> loadItems() throws VtunerException;

    /**
     * Payload markers for the view-all rows; onItemSelected only checks their type.
     */
    public class ViewAllPodcastsItem { }

    public class ViewAllStationsItem { }

    /**
     * Loads items away from the main thread and reports the outcome by broadcast instead of
     * touching the view directly.
     */
    private class ResultLoadTask extends DefaultPriorityAsyncTask<Void, Void, VtunerError> {

        private ArrayList<Object> items;

        @Override
        protected VtunerError doInBackground(Void... params) {
            // Starts as SUCCESS; if loadItems throws, the exception's error code replaces it and
            // items stays null.
            VtunerError vtunerError = VtunerError.SUCCESS;

            try {
                items = loadItems();
            } catch (VtunerException e) {
                e.printStackTrace();
                vtunerError = e.getError();
            }

            return vtunerError;
        }

        @Override
        protected void onPostExecute(VtunerError vtunerError) {
            super.onPostExecute(vtunerError);

            if (vtunerError == VtunerError.SUCCESS) {
                // The items are wrapped in a new VtunerCommonResultSet under the ResultSet extra
                // that readItemCount reads, with NoMoreData set because everything arrives in one
                // load.
                VtunerCommonResultSet tempSet = new VtunerCommonResultSet(); 
                tempSet.setItems(items);
                
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", tempSet);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
                
            } else {
                // On failure the action comes from shouldShowActionBar and the error travels in
                // the error_code extra.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", vtunerError);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
