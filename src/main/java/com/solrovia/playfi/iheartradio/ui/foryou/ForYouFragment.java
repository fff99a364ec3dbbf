/*
 * Shows the iHeartRadio "For You" list, loaded a page at a time by ForYouLoadTask and turned into
 * rows by buildItems. The first page also gets up to three recently played stations spliced in.
 * Each page comes back as a local broadcast whose "ResultSet" readItemCount appends to forYouData,
 * the one data set that buildItems, saveResultSet and the update receiver share. Selecting a row
 * either opens the matching now-playing screen or starts one of three playback tasks, and
 * onTaskFinished releases them. The receiver also handles full refreshes and similar-artist
 * results, which pendingSimilarIds queues by content id.
 */
package com.solrovia.playfi.iheartradio.ui.foryou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.RefreshListener;
import com.solrovia.playfi.iheartradio.ui.StationType;
import com.solrovia.playfi.iheartradio.ui.listener.ContentListener;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractStationListFragment;
import com.solrovia.playfi.iheartradio.ui.tasks.CustomRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.LiveRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.SimilarArtistTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TalkStationTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.iheartradio.CollectionKind;
import com.solrovia.playfi.sdk.iheartradio.CustomRadio;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioInfo;
import com.solrovia.playfi.sdk.iheartradio.CustomStationBasedOn;
import com.solrovia.playfi.sdk.iheartradio.ForYou;
import com.solrovia.playfi.sdk.iheartradio.ForYouDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.PlayedFromType;
import com.solrovia.playfi.sdk.iheartradio.PlaylistRequest;
import com.solrovia.playfi.sdk.iheartradio.RecentPlayListInfo;
import com.solrovia.playfi.sdk.iheartradio.RecentlyPlayedField;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.player.PlayerTypes;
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
 * Fragment for the iHeartRadio "For You" list.
 */
public class ForYouFragment extends AbstractStationListFragment implements TaskCallback, RefreshListener, ContentListener {

    /**
     * Because it is final and set to a literal, this is a constant expression, so it can serve as
     * a case label in the receiver's switch. onRefreshRequested broadcasts it to drop the cached
     * data and reload.
     */
    public final String forYouUpdateAction = "com.solrovia.playfi.iheart.for_you_update";

    /**
     * Seed coordinates handed unchanged to fetchForYou. They come from the fragment arguments or
     * from restored state, and stay null when neither supplies them.
     */
    private String latitude;
    private String longitude;
    /**
     * Registered in createContentView and unregistered in onDestroyView, so it only receives
     * updates while a view exists.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Format pattern for the similar-artist label. It is filled with a single argument, the names
     * string from the broadcast.
     */
    private String featuringText;

    /**
     * Every page loaded so far, concatenated in load order; null means nothing is loaded yet.
     * Setting it to null makes the next readItemCount start a fresh set instead of appending.
     */
    private ForYouDataSet forYouData;

    /**
     * Each task field stays non-null from the moment onItemSelected starts it until
     * onTaskFinished. While set, further taps of that kind are ignored.
     */
    private CustomRadioTask customRadioTask;
    private LiveRadioTask liveStationTask;
    private TalkStationTask talkStationTask;
    /**
     * Content ids waiting for a similar-artist lookup. An id is removed from this list at the
     * moment its SimilarArtistTask is created, so the list holds only ids whose lookup has not
     * started.
     */
    private ArrayList<Long> pendingSimilarIds = new ArrayList<>();
    /**
     * Set true in onCreate and false in onDestroyView. While false, onRefreshRequested records a
     * pending refresh for refreshIfCached to act on later.
     */
    private boolean isResumed;

    @Override
    protected int getPagerAdapter() {
        // Page size for this list. deliverResult compares each page against the same literal 20 to
        // detect the last page, so the two values must change together.
        return 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the fragment as having a live view, as far as onRefreshRequested is concerned,
        // until onDestroyView clears it.
        isResumed = true;


        // With no arguments, both coordinates stay null until restoreResultSet possibly fills
        // them.
        if (getArguments() != null) {
            latitude = getArguments().getString("com.solrovia.playfi.iheartradio.extra.latitude");
            longitude = getArguments().getString("com.solrovia.playfi.iheartradio.extra.logitude");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreate because it needs the activity; the receiver is the
        // only user.
        featuringText = getActivity().getApplicationContext().getResources().getString(R.string.IHeartRadio_Featuring);
    }

    @Override
    protected View createContentView(Context context, ViewGroup rootView, Bundle savedInstanceState) {
        // The base class builds the view before the receiver is attached, so broadcasts are only
        // handled once a view exists.
        View view = super.createContentView(context, rootView, savedInstanceState);

        // One receiver handles both the full-refresh action and the similar-artist result action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(forYouUpdateAction);
        filter.addAction("com.solrovia.playfi.iheart.similar_artist_update");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only the two actions below, so the switch needs no default
                // case.
                switch(intent.getAction()) {
                    case forYouUpdateAction:
                        // Clearing the data and the queued ids means the reload starts from an
                        // empty set, so rows are not appended to stale ones.
                        forYouData = null;
                        if(pendingSimilarIds != null) {
                            pendingSimilarIds.clear();
                        }

                        // This refresh satisfies any refresh marked while the view was gone, so
                        // the mark is dropped and refreshIfCached will not repeat the reload.
                        AppNavigator.getInstance().getRefreshTracker().clearPendingRefresh(ForYouFragment.class.getSimpleName(), null);

                        reloadListView();
                        break;
                    case "com.solrovia.playfi.iheart.similar_artist_update":
                        // A content id of 0 is the default when the extra is missing and is
                        // treated as no result.
                        if(intent.getExtras() != null) {
                            String similarArtists = intent.getStringExtra("com.solrovia.playfi.iheartradio.list_item_subtitle");
                            long contentId = intent.getLongExtra("com.solrovia.playfi.iheartradio.content_id",0L );

                            // The label is only applied when data is loaded and both the names and
                            // a real id arrived. Otherwise the code falls through to start the
                            // next queued lookup.
                            if(forYouData != null && forYouData.getForYous() != null && StringUtils.isNotEmpty(similarArtists) && contentId != 0) {
                                ForYou forYous[] = forYouData.getForYous();
                                for (ForYou forYou : forYous) {
                                    // Only non-recent ARTIST or TRACK entries with a matching id
                                    // get the names; the string comparison here is case-sensitive.
                                    // Every matching entry is updated, so duplicate ids across
                                    // pages all receive the label.
                                    if(forYou != null && !forYou.isRecentlyPlayed() && (forYou.getSubType().contentEquals("ARTIST") || forYou.getSubType().contentEquals("TRACK"))  && forYou.getContentId() == contentId){
                                        forYou.setSimilarArtistsName(String.format(featuringText, similarArtists));
                                    }
                                }
                                // Writes the modified array back into the shared data set so later
                                // rebuilds and saved state carry the labels.
                                forYouData.setForYou(forYous);

                                // Rebuilding makes populateContentItem find the stored names and
                                // use them as the label instead of queuing the id again. Without a
                                // view there is nothing to redraw, and the stored names appear on
                                // the next build.
                                if(getView() != null) {
                                    setItems(buildItems(forYouData));
                                }
                            }
                        }

                        // This runs after every similar-artist broadcast, even one without usable
                        // extras, so one failed result does not halt the queue.
                        if(!pendingSimilarIds.isEmpty()){
                            new SimilarArtistTask(getBroadcastManager(), pendingSimilarIds.remove(0)).execute(new Void[0]);
                        }
                        break;
                }
            }
        };

        //add the intent filter to the broadcast manager and the broadcast receiver
        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return view;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_For_You);
    }

    @Override
    protected PriorityAsyncTask createTask(int itemPosition, int totalItemsToLoad) {
        // The task constructor takes page size first and offset second, so totalItemsToLoad
        // becomes the page size and itemPosition the offset.
        return new ForYouLoadTask(totalItemsToLoad, itemPosition, latitude, longitude);
    }

    @Override
    protected ContentListener getItemListener() {
        // The fragment is its own content listener; its onContentLoaded and onContentCleared do
        // nothing.
        return this;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The extra is the ForYouDataSet that deliverResult put under "ResultSet".
        final ForYouDataSet intentData = (ForYouDataSet) intent.getSerializableExtra("ResultSet");

        // A later page is joined onto the earlier ones in a new set; ArrayUtils.addAll returns a
        // new array, so the old set's array is not modified. For example, 23 earlier entries plus
        // a 20-entry page gives a 43-entry set.
        if (forYouData != null) {
            final ForYouDataSet newForYouData = new ForYouDataSet();
            newForYouData.setForYou((ForYou[]) ArrayUtils.addAll(forYouData.getForYous(), intentData.getForYous()));
            forYouData = newForYouData;
        } else {
            forYouData = intentData;
        }

        // The count covers only the page just received, recents included, so a first page of 20
        // with three recents returns 23.
        ForYou[] forYous = intentData.getForYous();
        return (forYous != null) ? forYous.length : 0;
    }

    @Override
    protected String getMoreDataAction() {
        // The same action deliverResult uses for a successful page.
        return "com.solrovia.playfi.iheartradio.for_you_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // The action deliverResult broadcasts, with the error code extra, when a page fails.
        return "com.solrovia.playfi.iheartradio.for_you_failure";
    }

    @Override
    protected void saveResultSet(Bundle outState, String keyResultSet) {
        // Saves the accumulated data and the queued similar-artist ids so a restored fragment
        // neither reloads nor loses its pending lookups.
        outState.putSerializable(keyResultSet, forYouData);
        outState.putSerializable("com.solrovia.playfi.iheartradio.pending_intent_key", pendingSimilarIds);
        // Coordinates are saved only when both are non-empty, so a lone coordinate is never
        // restored.
        if(StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty((longitude))) {
            outState.putString("LATITUDE", latitude);
            outState.putString("LONGITUDE", longitude);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String keyResultSet) {
        // Reverses saveResultSet: the data set under the caller's key and the queue under its
        // fixed key.
        forYouData = (ForYouDataSet) savedInstanceState.getSerializable(keyResultSet);
        pendingSimilarIds = (ArrayList<Long>) savedInstanceState.getSerializable("com.solrovia.playfi.iheartradio.pending_intent_key");

        // Coordinates are restored only as a pair, matching how saveResultSet writes them.
        if(savedInstanceState.containsKey("LATITUDE") && savedInstanceState.containsKey("LONGITUDE")) {
            latitude = savedInstanceState.getString("LATITUDE");
            longitude = savedInstanceState.getString("LONGITUDE");
        }
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioForYouFragment";
    }

    @Override
    protected boolean isNotForMeAllowed() {
        return true;
    }

    @Override
    protected Object refreshTabs() {
        return forYouData;
    }

    /**
     * This method is used to clear all the pending similar artists ids.
     */
    public void clearPendingSimilarIds() {
        // Same reset as the receiver's refresh branch; refreshIfCached calls it before reloading.
        if(pendingSimilarIds != null) {
            pendingSimilarIds.clear();
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object source) {
        // Walks the entries in order and produces at most one row each. Recently played entries
        // become rows labelled "Recently Played", and other entries become rows whose payload type
        // depends on type and subType. Entries that match no branch, or that are filtered out, add
        // no row.
        final ArrayList<ListItemData> listItems = new ArrayList<>();

        if (source != null) {
            ForYou[] forYous = ((ForYouDataSet) source).getForYous();
            if (forYous != null) {
                // Checked once per build; without the subscription, curated DL entries are skipped
                // below.
                boolean userHasAllAccess = iHeartRadioManager.hasRequiredSubscription();
                for (final ForYou forYou : forYous) {
                    // Null slots in the array are skipped rather than producing empty rows.
                    if (forYou == null) continue;
                    if (forYou.isRecentlyPlayed() == true) {
                        ListItemData item = null;

                        // Recently played entries carry their station data in the CustomRadioInfo
                        // set by fetchForYou, not in the ForYou fields.
                        final CustomRadioInfo customRadioInfo = forYou.getCustomRadioInfo();
                        String recentlyPlayedStationName = customRadioInfo.getName();
                        String label = getString(R.string.IHeartRadio_Recently_Played);

                        // Recently played entries whose station name fails this check, or that have no
                        // station type, add no item.
                        if (StringUtils.isNotEmpty(recentlyPlayedStationName) == true && customRadioInfo.getStationType() != null) {
                            String recentStationId = customRadioInfo.getId();
                            String url = "";
                            // The last word decides the title. For example, "Jazz" (one word) gets
                            // the custom-station suffix applied, while "Jazz Radio" ends in
                            // "Radio" and is used unchanged; the single word "Radio" still gets
                            // the suffix.
                            String[] tempNameList = recentlyPlayedStationName.split(" ");
                            long lastPlayedDate = customRadioInfo.getLastPlayedDate();
                            if (customRadioInfo.getStationType().contentEquals(StationType.ARTIST.name())
                                    || customRadioInfo.getStationType().contentEquals(StationType.TRACK.name())) {
                                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                // The same naming rule as for MOOD rows below.
                                if (tempNameList.length == 1 || !tempNameList[tempNameList.length - 1].contentEquals("Radio")) {
                                    item.setTitle(getString(R.string.IHeartRadio_Custom_Station_Suffix, recentlyPlayedStationName));
                                } else {
                                    item.setTitle(recentlyPlayedStationName);
                                }

                                // Artist stations take art from the seed artist id, track stations
                                // from the id of the first content entry. When content is null,
                                // url stays empty and the caption is blank.
                                if (customRadioInfo.getStationType().contentEquals(StationType.ARTIST.name())) {
                                    url = ImageUrlBuilder.buildImageUrl(String.valueOf((customRadioInfo.getSeedArtistId())),
                                            ImageUrlBuilder.ImageType.TYPE_ARTIST,
                                            ImageUrlBuilder.ImageSize.SIZE_SMALL);
                                } else {
                                    if (customRadioInfo.getContent() != null) {
                                        url = ImageUrlBuilder.buildImageUrl(String.valueOf((customRadioInfo.getContent()[0].getId())),
                                                ImageUrlBuilder.ImageType.TYPE_TRACK,
                                                ImageUrlBuilder.ImageSize.SIZE_SMALL);
                                    }
                                }

                                item.setCaption(url);
                                item.setColumns(getItemMenuResource());
                                // The payload carries the seed artist id that onItemSelected and
                                // onItemLongClick compare with the playing custom radio.
                                item.setPayload(new ArtistItem3(recentStationId, recentlyPlayedStationName, lastPlayedDate, customRadioInfo.getSeedArtistId(), url, customRadioInfo.isFavorite(), true));

                            } else if (customRadioInfo.getStationType().contentEquals(StationType.MOOD.name())) {
                                // Mood rows use a layout without subtext.
                                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                                // With no content, the seed id stays 0 and the image URL is built
                                // from "0".
                                long seedStationId = 0;

                                if (customRadioInfo.getContent() != null) {
                                    seedStationId = customRadioInfo.getContent()[0].getId();
                                }

                                url = ImageUrlBuilder.buildImageUrl(String.valueOf(seedStationId),
                                        ImageUrlBuilder.ImageType.TYPE_FEATURED_STATION,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL);

                                if (tempNameList.length == 1 || !tempNameList[tempNameList.length - 1].contentEquals("Radio")) {
                                    item.setTitle(getString(R.string.IHeartRadio_Custom_Station_Suffix, recentlyPlayedStationName));
                                } else {
                                    item.setTitle(recentlyPlayedStationName);
                                }

                                item.setCaption(url);
                                item.setColumns(getItemMenuResource());
                                // The seed id is narrowed to int for this payload, so ids above
                                // Integer.MAX_VALUE would wrap.
                                item.setPayload(new FeaturedStationItem2((int) seedStationId, customRadioInfo.getId(), recentlyPlayedStationName, url, StationType.MOOD.name(), customRadioInfo.getLastPlayedDate(), customRadioInfo.isFavorite(), true));
                            } else if (customRadioInfo.getStationType().contentEquals(StationType.LIVE.name())) {
                                // Live station titles are used as-is, without the suffix rule.
                                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                item.setTitle(recentlyPlayedStationName);

                                url = ImageUrlBuilder.buildImageUrl(recentStationId,
                                        ImageUrlBuilder.ImageType.TYPE_LIVE_STATION,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL);

                                item.setCaption(url);
                                // Long.valueOf requires the station id string to be a decimal
                                // number; otherwise it throws NumberFormatException.
                                item.setPayload(new LiveStationItem(Long.valueOf(recentStationId),
                                        recentlyPlayedStationName,
                                        url,
                                        lastPlayedDate,
                                        true));
                                item.setColumns(getItemMenuResource());
                            } else if (customRadioInfo.getStationType().contentEquals(StationType.TALKSHOW.name())) {
                                // Talk shows take their image and seed show from the first content
                                // entry, or use 0 when there is none.
                                long seedStationId = 0;

                                if (customRadioInfo.getContent() != null) {
                                    seedStationId = customRadioInfo.getContent()[0].getId();
                                }

                                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                item.setTitle(recentlyPlayedStationName);

                                url = ImageUrlBuilder.buildImageUrl(String.valueOf(seedStationId),
                                        ImageUrlBuilder.ImageType.TYPE_PODCASTS,
                                        ImageUrlBuilder.ImageSize.SIZE_SMALL);

                                item.setCaption(url);
                                item.setColumns(getItemMenuResource());
                                item.setPayload(new ArtistStationItem(String.valueOf(recentStationId),
                                        recentlyPlayedStationName,
                                        (int) seedStationId,
                                        url,
                                        lastPlayedDate,
                                        true));

                            } else if (customRadioInfo.getStationType().contentEquals(StationType.COLLECTION.name())) {
                                // Collection rows use a layout without a context menu and set no
                                // menu columns.
                                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                                item.setTitle(recentlyPlayedStationName);
                                if (customRadioInfo.getImageUrl() != null) {
                                    item.setCaption(customRadioInfo.getImageUrl());
                                }
                                // Long.parseLong requires a numeric owner id and throws
                                // NumberFormatException otherwise. The caption is set only when an
                                // image URL exists.
                                item.setPayload(new TrackItem2(customRadioInfo.getPlaylistId(), customRadioInfo.getName(), customRadioInfo.getImageUrl(), "", Long.parseLong(customRadioInfo.getOwnerId()), lastPlayedDate, true));
                            }

                            // Station types other than the five handled leave item null, so the
                            // entry adds no row.
                            if (item != null) {
                                item.setLabel(label);
                                listItems.add(item);
                            }
                        }
                    } else if (forYou.getContentId() != 0) {
                        // Non-recent entries with a content id of 0 are skipped entirely. For the
                        // rest, the title comes from label or name, whichever is first to be
                        // non-blank, and is empty if both are blank.
                        String name = "";

                        if (forYou.getLabel() != null && (forYou.getLabel().trim().contentEquals("") == false)) {
                            name = forYou.getLabel();
                        } else if (forYou.getName() != null && (forYou.getName().trim().contentEquals("") == false)) {
                            name = forYou.getName();
                        }

                        String subText = "";

                        // The subtext follows the same rule: sublabel first, then description,
                        // otherwise empty.
                        if (forYou.getSubLabel() != null && (forYou.getSubLabel().trim().contentEquals("") == false)) {
                            subText = forYou.getSubLabel();
                        } else if (forYou.getDescription() != null && (forYou.getDescription().trim().contentEquals("") == false)) {
                            subText = forYou.getDescription();
                        }

                        String subType = forYou.getSubType();
                        String type = forYou.getType();
                        // Both type and subType are dereferenced, so these entries must have them.
                        // Curated DL entries need the subscription, and CR favorites are never
                        // listed.
                        if ((type.contentEquals("DL") && subType.equalsIgnoreCase("CURATED") && userHasAllAccess == false)
                                || (type.contentEquals("CR") && subType.equalsIgnoreCase("FAVORITES")) == true) {
                            continue;
                        }

                        ListItemData item;

                        // Curated playlists get no context menu; every other row gets the
                        // fragment's menu columns.
                        if (type.contentEquals("DL") && subType.equalsIgnoreCase("CURATED")) {
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        } else {
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            item.setColumns(getItemMenuResource());
                        }

                        // The subtext becomes the label. For artist and track rows,
                        // populateContentItem later replaces it with a placeholder or
                        // similar-artist names.
                        item.setLabel(subText);

                        // LRRM and LR entries get a live-station payload only when subType is
                        // LIVE; otherwise the row is still added with only its label set and no
                        // payload.
                        if (type.contentEquals("LRRM") || type.contentEquals("LR")) {
                            if (subType.equalsIgnoreCase("LIVE")) {
                                item = populateLiveStationItem(item, forYou, name, subText, type);
                            }
                        } else if (type.contentEquals("LN") || type.contentEquals("LRRL")) {
                            // LN and LRRL entries are always treated as live stations, whatever
                            // their subType.
                            item = populateLiveStationItem(item, forYou, name, subText, type);
                        } else if (type.contentEquals("CR") || type.contentEquals("CRRL")) {
                            if (subType.equalsIgnoreCase("ARTIST") || subType.equalsIgnoreCase("TRACK")) {
                                // CR and CRRL entries become artist or track stations; other
                                // subtypes keep a payload-less row.
                                item = populateContentItem(item, forYou, name, type, subType);
                            }
                        } else if (type.contentEquals("DL")) {
                            // DL entries branch on subType; LINK rows and unrecognised subtypes
                            // are added without a payload, so tapping them does nothing.
                            if (subType.equalsIgnoreCase("LIVE")) {
                                item = populateLiveStationItem(item, forYou, name, subText, type);
                            } else if (subType.equalsIgnoreCase("CURATED")) {
                                item = populatePlaylistItem(item, forYou, name);
                            } else if (subType.equalsIgnoreCase("LINK")) {
                                //links are listed without a payload
                            } else if (subType.equalsIgnoreCase("ARTIST") || subType.equalsIgnoreCase("TRACK") || subType.equalsIgnoreCase("P4")) {
                                item = populateContentItem(item, forYou, name, type, subType);
                            }
                        } else {
                            // Entries of any other type still produce a row, with a label but no
                            // payload.
                            item.setPayload(null);
                        }

                        if (item != null) {
                            listItems.add(item);
                        }
                    }
                }
            }
        }

        return listItems;
    }

    /**
     * Helper method to populate iHeart content (artist/track/featured station).
     *
     * @return {@link ListItemData}
     */
    private ListItemData populateContentItem(ListItemData item, ForYou forYou, String name, String type, String subType) {
        // Builds an artist, track or P4 featured-station row for a non-recent entry. Only artist
        // and track rows get the custom-station title and the similar-artist label.
        String artUrl = "";
        long id = 0;
        // The content id serves both as the art lookup key and as the key for the similar-artist
        // queue.
        id = forYou.getContentId();
        // The subType comparisons here are case-sensitive, unlike the caller's; any other value
        // reaches the final else and returns the item unchanged.
        if (subType.contentEquals("ARTIST")) {
            artUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(id),
                    ImageUrlBuilder.ImageType.TYPE_ARTIST,
                    ImageUrlBuilder.ImageSize.SIZE_SMALL);
            // The id is narrowed to int for the payload.
            item.setPayload(new ArtistItem2((int) id, name, artUrl));
        } else if (subType.contentEquals("TRACK")) {
            artUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(id),
                    ImageUrlBuilder.ImageType.TYPE_TRACK,
                    ImageUrlBuilder.ImageSize.SIZE_SMALL);
            item.setPayload(new TrackItem3((int) id, name, artUrl, ""));
        } else if (subType.contentEquals("P4")) {
            // P4 rows return early, so they keep the caller's label and take the plain name as
            // title, skipping the suffix and the similar-artist lookup.
            artUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(id),
                    ImageUrlBuilder.ImageType.TYPE_FEATURED_STATION,
                    ImageUrlBuilder.ImageSize.SIZE_SMALL);

            item.setTitle(name);
            item.setCaption(artUrl);
            item.setPayload(new FeaturedStationItem2((int) id, String.valueOf(id), name, artUrl, type, -1, false));
            // The -1 and false passed above stand for no last-played date and not a recent entry,
            // matching how populatePlaylistItem passes -1.
            return item;
        } else {
            return item;
        }
        // Artist and track rows share the caption and the suffixed title.
        item.setCaption(artUrl);
        item.setTitle(getString(R.string.IHeartRadio_Custom_Station_Suffix, name));

        //similar artists are fetched in the background; the label stays blank until they arrive.
        if (forYou.getSimilarArtistsName() == null) {
            // An id still waiting in the queue is not added twice. Once it has been handed to a
            // task it is no longer in the list.
            if (pendingSimilarIds.contains(id) == false) {
                pendingSimilarIds.add(id);
                item.setLabel(" ");

                // An id added to an empty queue is taken straight back out, and its lookup starts
                // here. The receiver starts the lookups for ids left queued as each result
                // arrives.
                if (pendingSimilarIds.size() == 1) {
                    new SimilarArtistTask(getBroadcastManager(), pendingSimilarIds.remove(0).longValue()).execute(new Void[0]);
                }
            }
        } else {
            // Once the receiver has stored the formatted names on the entry, later builds show
            // them and start no new lookup.
            item.setLabel(forYou.getSimilarArtistsName());
        }

        return item;
    }

    /**
     * Helper method to populate iHeart live stations.
     *
     * @return {@link ListItemData}
     */
    private ListItemData populateLiveStationItem(ListItemData item, ForYou forYou, String name, String subText, String type) {
        String band = "";
        String callLetters = "";
        String secureRtmp = "";
        String shoutCastStream = "";
        String hlsStream = "";
        String plsStream = "";
        // Copies the entry's stream fields into a LiveStation, which is carried in the payload so
        // a tap can start playback without fetching the station again.
        long id = forYou.getContentId();

        band = forYou.getBand();
        callLetters = forYou.getCallLetters();
        secureRtmp = forYou.getSecureRtmpStream();
        shoutCastStream = forYou.getShoutcastStream();
        hlsStream = forYou.getHlsStream();
        plsStream = forYou.getPlsStream();

        String url = ImageUrlBuilder.buildImageUrl(String.valueOf(id),
                ImageUrlBuilder.ImageType.TYPE_LIVE_STATION,
                ImageUrlBuilder.ImageSize.SIZE_SMALL);
        LiveStation liveStation = new LiveStation();
        liveStation.setBand(band);
        // The station id is narrowed to int here, while the payload below keeps the full long.
        liveStation.setId((int) id);
        liveStation.setName(name);
        liveStation.setDescription(subText);
        liveStation.setCallLetters(callLetters);
        liveStation.setSecureRtmpStream(secureRtmp);
        liveStation.setShoutcastStream(shoutCastStream);
        liveStation.setHlsStream(hlsStream);
        liveStation.setPlsStream(plsStream);
        item.setCaption(url);
        item.setTitle(name);
        // The type tag (LR, LN, DL, ...) is stored with the station.
        item.setPayload(new LiveStationItem(id, name, url, type, liveStation));

        return item;
    }

    /**
     * Helper method to populate iHeart playlist.
     *
     * @return {@link ListItemData}
     */
    private ListItemData populatePlaylistItem(ListItemData item, ForYou forYou, String name) {
        // Curated playlists use the entry's own image path instead of a built URL, and -1 as the
        // last-played time.
        String playlistId = forYou.getPlaylistId();
        String reportingKey = forYou.getReportingKey();
        long ownerId = forYou.getOwnerId();
        String imageUrl = forYou.getImagePath();

        item.setCaption(imageUrl);
        item.setTitle(name);
        item.setPayload(new TrackItem2(playlistId, name, imageUrl, reportingKey, ownerId, -1));

        return  item;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        // Rows without a payload (links, unknown types, some live entries) are ignored.
        if (itemData.getPayload() == null) {
            return;
        }
        // The instanceof chain picks the action for each payload type. For most types, if the same
        // station is already playing or paused in the active zone, the now-playing screen opens
        // instead of a restart.
        if (itemData.getPayload() instanceof LiveStationItem) {
            LiveStationItem liveRadioItem = (LiveStationItem) itemData.getPayload();
            // The live station counts as current only when the zone's service is live radio and
            // the manager has a current station; only then are ids compared.
            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO)
                    && iHeartRadioManager.getCurrentLiveStation() != null)) {
                if (Integer.valueOf(liveRadioItem.getStationId()).intValue() == iHeartRadioManager.getCurrentLiveStation().getId()) {
                    openLiveRadioNowPlaying();
                    return;
                }
            }

            // A favorite's station is fetched from the manager by id; otherwise the LiveStation
            // stored by populateLiveStationItem is used.
            if (liveStationTask == null) {
                LiveStation liveStation = liveRadioItem.isFavorite() ? iHeartRadioManager.getLiveStation(String.valueOf(liveRadioItem.getStationId())) : liveRadioItem.getLiveStation();
                liveStationTask = new LiveRadioTask(liveStation, getBroadcastManager(), this, LiveRadioTask.LiveRadioMode.ADD, getActivity().getApplicationContext());
                liveStationTask.execute(new Integer[0]);
            }
        } else if (itemData.getPayload() instanceof ArtistItem2) {
            // Artist rows from non-recent entries start an artist-seeded custom station, credited
            // to For You.
            ArtistItem2 artistItem = (ArtistItem2) itemData.getPayload();
            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO)
                    && (iHeartRadioManager.getCustomRadio() != null))
                    && iHeartRadioManager.getCustomRadio().getSeedArtistId() == artistItem.getStationId()) {
                openCustomRadioNowPlaying();
                return;
            }

            // Only one custom-radio task may be in flight; taps made while one runs are dropped
            // until onTaskFinished.
            if (customRadioTask == null) {
                customRadioTask = new CustomRadioTask(getBroadcastManager(),
                        this,
                        CustomRadioTask.CustomRadioMode.ADD,
                        artistItem.getStationId(),
                        CustomStationBasedOn.CUSTOM_ARTIST,
                        PlaylistRequest.PLAYLISTDETAILS,
                        PlayedFromType.PLAYED_FROM_CR_FOR_YOU.getCode());
                customRadioTask.execute(new Integer[0]);
            }
        } else if (itemData.getPayload() instanceof TrackItem3) {
            // Track rows compare the playing station's track seed rather than its seed artist.
            TrackItem3 trackItem = (TrackItem3) itemData.getPayload();
            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO)
                    && iHeartRadioManager.getCustomRadio() != null)) {
                if (iHeartRadioManager.getCustomRadio().getTrackSeed() == trackItem.getStationId()) {
                    openCustomRadioNowPlaying();
                    return;
                }
            }

            CustomRadioInfo customRadio = new CustomRadioInfo();
            customRadio.setName(trackItem.getStationName());
            customRadio.setTrackSeed(trackItem.getStationId());

            // Track stations use the SONG2START playlist request, while the other custom stations
            // here use PLAYLISTDETAILS.
            if (customRadioTask == null) {
                customRadioTask = new CustomRadioTask(getBroadcastManager(),
                        this,
                        CustomRadioTask.CustomRadioMode.ADD,
                        trackItem.getStationId(),
                        CustomStationBasedOn.CUSTOM_TRACK,
                        PlaylistRequest.SONG2START,
                        PlayedFromType.PLAYED_FROM_CR_FOR_YOU.getCode());
                customRadioTask.execute(new Integer[0]);
            }
        } else if (itemData.getPayload() instanceof AbstractStationListFragment.FeaturedStationItem2) {
            // Featured stations open now playing whenever any custom radio is active or paused,
            // without comparing station ids.
            AbstractStationListFragment.FeaturedStationItem2 trackItem = (FeaturedStationItem2) itemData.getPayload();

            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO)
                    && iHeartRadioManager.getCustomRadio() != null)) {
                openCustomRadioNowPlaying();
                return;
            }

            CustomRadioInfo customRadio = new CustomRadioInfo();
            // Integer.valueOf requires the station id to be numeric; it throws
            // NumberFormatException otherwise.
            customRadio.setFeaturedStationId(Integer.valueOf(trackItem.getStationId()));
            customRadio.setName(trackItem.getStationName());
            customRadio.setStationType(trackItem.getFeaturedTag());

            // Featured stations are started as CUSTOM_LIVE stations seeded by the numeric station
            // id.
            if (customRadioTask == null) {
                customRadioTask = new CustomRadioTask(getBroadcastManager(),
                        this,
                        CustomRadioTask.CustomRadioMode.ADD,
                        Integer.valueOf(trackItem.getStationId()),
                        CustomStationBasedOn.CUSTOM_LIVE,
                        PlaylistRequest.PLAYLISTDETAILS,
                        PlayedFromType.PLAYED_FROM_CR_FOR_YOU.getCode());
                customRadioTask.execute(new Integer[0]);
            }

        } else if (itemData.getPayload() instanceof TrackItem2) {
            //this would be a playlist

            TrackItem2 item = (TrackItem2) itemData.getPayload();

            // Playlist rows start no playback; they ask for the playlist details screen through a
            // broadcast carrying id, name, image and owner extras taken from the payload.
            Intent newIntent = new Intent();
            newIntent.setAction("com.solrovia.playfi.iheartradio.my_playlist_details_fragment");
            newIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_id", item.getStationId());
            newIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_name", item.getStationName());
            newIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_image_url", item.getStationSubtext());
            newIntent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_owner_id", item.getTrackId());

            getBroadcastManager().sendBroadcast(newIntent);
        } else if (itemData.getPayload() instanceof ArtistItem3) {
            // Recent artist or track rows reach this branch. The played-from code reports favorite
            // or recent depending on the payload's favorite flag.
            ArtistItem3 artistItem = (ArtistItem3) itemData.getPayload();

            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO)
                    && (iHeartRadioManager.getCustomRadio() != null))
                    && iHeartRadioManager.getCustomRadio().getSeedArtistId() == artistItem.getArtistSeed()) {
                openCustomRadioNowPlaying();
                return;
            }

            if (customRadioTask == null) {
                customRadioTask = new CustomRadioTask(getBroadcastManager(),
                        this,
                        CustomRadioTask.CustomRadioMode.ADD,
                        artistItem.getArtistSeed(),
                        CustomStationBasedOn.CUSTOM_ARTIST,
                        PlaylistRequest.PLAYLISTDETAILS,
                        artistItem.isFavoriteArtist() ? PlayedFromType.PLAYED_FROM_CR_MY_STATION_FAV.getCode() : PlayedFromType.PLAYED_FROM_CR_MY_STATION_RECENT.getCode());
                customRadioTask.execute(new Integer[0]);
            }
        } else if (itemData.getPayload() instanceof ArtistStationItem) {
            // Talk-show rows compare the playing talk station's id string with the payload's
            // station id.
            ArtistStationItem podcastItem = (ArtistStationItem) itemData.getPayload();

            if (((playerManager.isPlaying(appHelper.getActiveZone())
                    || (playerManager.isPaused(appHelper.getActiveZone())))
                    && (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK)
                    && (iHeartRadioManager.getTalkStation() != null))
                    && iHeartRadioManager.getTalkStation().getTalkStationId().contentEquals(podcastItem.getStationId())) {
                openCustomTalkNowPlaying();
                return;
            }

            if (talkStationTask == null) {
                // The seed show is the id that buildItems took from the first content entry, or 0.
                TalkStation talkStation = new TalkStation();
                talkStation.setSeedShow(podcastItem.getArtistId());
                talkStation.setName(podcastItem.getStationName());

                talkStationTask = new TalkStationTask(talkStation, getBroadcastManager(), this, TalkStationTask.TalkStationMode.ADD);
                talkStationTask.execute(new Integer[0]);
            }
        }
    }

    private void openCustomTalkNowPlaying() {
        // Like the other now-playing openers, this only broadcasts an action; whoever receives it
        // does the navigation.
        Intent newIntent = new Intent();
        newIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
        getBroadcastManager().sendBroadcast(newIntent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int position) {
        // Returns true only when the row's station is the one playing or paused in the active
        // zone, using the same id matching as onItemSelected.
        boolean isPlaying = false;
        if (playerManager.isPaused(appHelper.getActiveZone()) || playerManager.isPlaying(appHelper.getActiveZone())) {
            if (listItemData.getPayload() instanceof LiveStationItem) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO && iHeartRadioManager.getCurrentLiveStation() != null) {
                    LiveStationItem item = (LiveStationItem) listItemData.getPayload();
                    if (Integer.valueOf(item.getStationId()).intValue() == iHeartRadioManager.getCurrentLiveStation().getId()) {
                        isPlaying = true;
                    }
                }
            } else if (listItemData.getPayload() instanceof ArtistItem2) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO && iHeartRadioManager.getCustomRadio() != null) {
                    ArtistItem2 item = (ArtistItem2) listItemData.getPayload();
                    if (item.getStationId() == iHeartRadioManager.getCustomRadio().getSeedArtistId()) {
                        isPlaying = true;
                    }
                }
            } else if (listItemData.getPayload() instanceof TrackItem3) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO && iHeartRadioManager.getCustomRadio() != null) {
                    TrackItem3 item = (TrackItem3) listItemData.getPayload();
                    if (item.getStationId() == iHeartRadioManager.getCustomRadio().getTrackSeed()) {
                        isPlaying = true;
                    }
                }
            } else if (listItemData.getPayload() instanceof FeaturedStationItem2) {
                // Unlike onItemSelected, this branch never reports a featured station as playing.
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO && iHeartRadioManager.getCustomRadio() != null) {
                    //featured stations are never marked as playing
                }
            } else if (listItemData.getPayload() instanceof ArtistItem3) {
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO && iHeartRadioManager.getCustomRadio() != null) {
                    ArtistItem3 item = (ArtistItem3) listItemData.getPayload();
                    if (item.getArtistSeed() == iHeartRadioManager.getCustomRadio().getSeedArtistId()) {
                        isPlaying = true;
                    }
                }
            } else if (listItemData.getPayload() instanceof ArtistStationItem) {
                // Talk rows are matched against the current episode's show id, not the talk
                // station id used in onItemSelected.
                if (playerManager.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK && iHeartRadioManager.getEpisode() != null) {
                    ArtistStationItem item = (ArtistStationItem) listItemData.getPayload();
                    if (item.getArtistId() == iHeartRadioManager.getEpisode().getShowId()) {
                        isPlaying = true;
                    }
                }
            }
        }
        return isPlaying;
    }

    @Override
    public void onTaskFinished() {

        // All three task fields are cleared on any finish, so one task ending also re-enables taps
        // of the other two kinds.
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
     * Private method to send the broadcast to the main activity to open Live Radio now playing
     */
    private void openLiveRadioNowPlaying() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
        getBroadcastManager().sendBroadcast(newIntent);
    }

    /**
     * Private method to send the broadcast to the main activity to open My Custom Radio now playing
     */
    private void openCustomRadioNowPlaying() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment");
        getBroadcastManager().sendBroadcast(newIntent);
    }

    @Override
    public void onContentLoaded() {

    }

    @Override
    public void onRefreshRequested() {
        // When the view is gone, the refresh is recorded so refreshIfCached can reload once the
        // fragment is shown again; the broadcast below only reaches a registered receiver.
        if(isResumed == false){
            AppNavigator.getInstance().getRefreshTracker().markPendingRefresh(ForYouFragment.class.getSimpleName(), null);
        }

        // The fragment's own receiver handles this action, so the refresh runs through the same
        // path as one triggered elsewhere.
        Intent newIntent = new Intent();
        newIntent.setAction(forYouUpdateAction);
        getBroadcastManager().sendBroadcast(newIntent);
    }

    @Override
    public void onContentCleared() {

    }

    @Override
    public void onDestroyView() {

        //remove the receiver from the broadcast manager
        getBroadcastManager().unregisterReceiver(updateReceiver);
        // The receiver is removed before the base class tears the view down, so no broadcast
        // arrives for a view that is being destroyed.
        super.onDestroyView();

        // Marks the view as gone so refreshes requested from now on are recorded as pending.
        isResumed = false;
    }

    @Override
    public void refreshIfCached() {
        // Does the same reset as the receiver's refresh branch, but only when a refresh was marked
        // while the view was gone.
        if (AppNavigator.getInstance().getRefreshTracker().hasPendingRefresh(ForYouFragment.class.getSimpleName(), null)) {
            forYouData = null;
            clearPendingSimilarIds();
            reloadListView();
        }
    }

    /**
     * Loads one page in the background. On the first page it also splices in recently played
     * stations, then reports success or failure as a broadcast.
     */
    private class ForYouLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Offset and page size as received from createTask.
         */
        private int pageSize, offset;
        private ForYouDataSet result;
        private String seedLatitude;
        private String seedLongitude;

        public ForYouLoadTask(int pageSize, int offset, String seedLatitude, String seedLongitude) {
            this.pageSize = pageSize;
            this.offset = offset;
            this.seedLatitude = seedLatitude;
            this.seedLongitude = seedLongitude;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The background work returns an error code rather than the data; the data is kept in
            // result for deliverResult.
            return fetchForYou((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The value passed here is the error code from fetchForYou, not the data set.
            deliverResult((IHeartRadioErrorCode) result);
        }

        protected IHeartRadioErrorCode fetchForYou(Void... params) {
            // Starts as SUCCESS and is replaced only when the manager throws, so a null result
            // from the fetch still counts as success.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try {
                // Assigns the fetched page to result, which deliverResult broadcasts.
                result = iHeartRadioManager.fetchForYou(offset, pageSize,
                        CollectionKind.FORYOU_COLLECTIONS.ordinal(), seedLatitude, seedLongitude, 10035);

                // For example, with a 20-entry page and three recents: inserting at 0, then 4,
                // then 7 in turn leaves them at indices 0, 4 and 7 of a 23-entry array. Each later
                // insert lands after the earlier ones, so it does not move them.
                if(offset == 0) {
                    //get the first 3 recently played stations and insert into this list in positions 0, 4, 7
                    RecentPlayListInfo recents = iHeartRadioManager.fetchRecentPlaylists(0,
                            3,
                            RecentlyPlayedField.RECENTLY_PLAYED_STATIONS_LAST_PLAYED.ordinal(),
                            CollectionKind.PLAYLIST_COLLECTIONS.ordinal());

                    // The recents are skipped unless both the recents response and the fetched
                    // page have arrays.
                    if(recents != null && recents.getHits() != null) {
                        if(result != null && result.getForYous() != null) {
                            CustomRadioInfo[] radioHits = recents.getHits();
                            ForYou[] forYous = result.getForYous();
                            // Declared outside the loop, so a fourth hit would keep the previous
                            // value and also go in at position 7.
                            int insertLocation = 0;
                            for(int i = 0; i < radioHits.length; i++) {
                                CustomRadioInfo recent = radioHits[i];
                                ForYou forYou = new ForYou();
                                forYou.setName(recent.getName());
                                forYou.setIsRecentlyPlayed(true);
                                forYou.setCustomRadioInfo(recent);
                                switch (i) {
                                    case 0:
                                        insertLocation = 0;
                                        break;
                                    case 1:
                                        insertLocation = 4;
                                        break;
                                    case 2:
                                        insertLocation = 7;
                                        break;
                                    default:
                                        break;
                                }
                                // The array grows by one per hit, so each position refers to the
                                // array as it stands after earlier inserts.
                                forYous = insertAt(forYous, forYou, insertLocation);
                            }
                            result.setForYou(forYous);
                        }
                    }
                }

            } catch (final IHeartRadioException e) {
                // A failure in either fetch produces an error code; deliverResult then sends the
                // failure broadcast instead of the data.
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        private ForYou[] insertAt(ForYou[] forYous, ForYou customRadioInfo, int position) {
            // a list shorter than the position gets the entry appended
            position = Math.min(position, forYous.length);

            // Returns a new array one longer than the input; the input array is not changed.
            ForYou[] temp = new ForYou[forYous.length + 1];

            // Copies the entries before the insertion point unchanged.
            System.arraycopy(forYous, 0, temp, 0, position);

            // Moves each entry from the insertion point onward one slot right. For example,
            // inserting N into [A, B] at 0 gives temp[2]=B, temp[1]=A, then temp[0]=N.
            for(int i = forYous.length - 1; i > position - 1; i--) {
                temp[i + 1] = forYous[i];
            }

            // After clamping, position is at most forYous.length, so this slot exists. For [A, B]
            // and position 4, it becomes 2 and the result is [A, B, N].
            temp[position] = customRadioInfo;

            return temp;
        }

        protected void deliverResult(IHeartRadioErrorCode result) {
            // A successful page is broadcast under the action readItemCount's data arrives with; a
            // failed page goes out under the failure action with its error code.
            if (result == IHeartRadioErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                boolean noMoreData = false;
                // Only non-null, non-recent entries are counted, so the spliced-in recents do not
                // affect the end-of-data test.
                ForYou[] forYous = this.result.getForYous();
                int size = 0;
                if (forYous != null) {
                    for (ForYou forYou : forYous) {
                        if (forYou != null && !forYou.isRecentlyPlayed()) {
                            size++;
                        }
                    }
                }
                // More data is reported only when the page holds exactly 20 loaded entries, not
                // counting inserted recents. A page of 19, for example, sets NoMoreData to true.
                // The 20 here matches the value getPagerAdapter returns.
                if (20 != size) {
                    noMoreData = true;
                }
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                // A failed page carries its error code under a fixed extra key and no data.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
