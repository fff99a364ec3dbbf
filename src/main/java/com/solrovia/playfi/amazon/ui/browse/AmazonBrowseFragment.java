/*
 * Lists one level of an Amazon Music browse hierarchy page by page and acts on taps in that list.
 * A LoadBrowseTask fetches a page for the subclass's browse string and param plus the saved
 * next-page token. It then broadcasts either the page under a ResultSet extra or an action chosen
 * by the error code. readItemCount appends each page from such an intent to the accumulated
 * browseSet, and buildItems turns that set into list rows. Tapping a node broadcasts a deeper
 * browse, while tapping a track or station starts one loader at a time until onComplete clears it.
 * Paging and title state move through the state bundle.
 */
package com.solrovia.playfi.amazon.ui.browse;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.amazon.playback.PlayableLoadTask;
import com.solrovia.playfi.amazon.playback.PlaybackListener;
import com.solrovia.playfi.amazon.playback.RadioLoadTask;
import com.solrovia.playfi.amazon.ui.BrowseTypes.BrowseType;
import com.solrovia.playfi.amazon.ui.settings.AmazonSettingsFragment;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.BrowseSuperSet;
import com.solrovia.playfi.sdk.amazon.ItemDescription;
import com.solrovia.playfi.sdk.amazon.ItemDescriptions;
import com.solrovia.playfi.sdk.amazon.NavigationNodeDescription;
import com.solrovia.playfi.sdk.amazon.TrackDefinition;
import com.solrovia.playfi.sdk.amazon.TrackInstance;
import com.solrovia.playfi.sdk.amazon.TrackInstances;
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
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Implementation of {@link BaseSelectableListFragment} which is the base class for Browsing
 */
public abstract class AmazonBrowseFragment extends BaseSelectableListFragment implements PlaybackListener
{
    /**
     * Player singleton, set in onAttach; used to ask whether the active zone is active or prepared
     * and which media type it plays.
     */
    private PlayerManager playerManager;
    /**
     * App singleton, set in onAttach; supplies the active zone handed to playerManager.
     */
    private ApplicationSingleton appState;
    /**
     * Amazon service singleton, set in onAttach. It runs browse requests, resolves node
     * descriptions into container ids, reports the shuffle setting, account, current track and
     * now-playing id.
     */
    private AmazonService amazonManager;
    /**
     * Pages loaded so far, merged into one set by readItemCount. It is null until the first page
     * arrives or after resetBrowse, and then the next page is adopted whole. It is saved and
     * restored through the state bundle and returned by refreshTabs.
     */
    private BrowseSuperSet browseSet;
    /**
     * Token for the next page: the node description's next-page string cut at its first '#'. It is
     * null once a page arrives without a next page, and the browse call receives "" in its place.
     */
    private String nextPageToken;
    /**
     * Set by each fetch to whether both the browse string and the browse param are empty. When
     * true, buildItems makes plain text rows and appends a Settings row.
     */
    private boolean firstCall;
    /**
     * Station load in progress; while non-null no other station load is started, and onComplete
     * sets it back to null.
     */
    private RadioLoadTask stationLoader;
    /**
     * Track or playlist load in progress; while non-null no track tap or play-menu action starts
     * another, and onComplete sets it back to null.
     */
    private PlayableLoadTask playlistLoader;
    /**
     * Title of the current node's self summary, refreshed by handleResult. It is passed to
     * PlayableLoadTask and returned as the header text.
     */
    private String playlistName;
    /**
     * Identifier of this browse level, taken from the fragment arguments or the state bundle. It
     * is passed to PlayableLoadTask and compared with the now-playing id on long click.
     */
    private String containerId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are read only on a fresh creation; after recreation the value comes back
        // through restoreResultSet, which uses the same key.
        if (savedInstanceState == null) {
            containerId = getArguments().getString("com.solrovia.playfi.amazon.extra.container_id");
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Amazon;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Amazon_Music);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The next line casts the inflated root to TextView, so generic_emptyview_text must have a
        // TextView as its root view.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.No_Content_Found);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        // Returns -1 rather than a string resource id.
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 150;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem()
    {
        // Resolves the ab_main_icon attribute of the applied theme to a resource id, following
        // references because resolveRefs is true. The back arrow is then combined with that
        // theme's icon instead of a fixed one.
        TypedValue value = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(
            R.attr.ab_main_icon, value, true);
        int themeMainIconRes = value.resourceId;
        return ApplicationSingleton.getInstance()
                                   .combineImages(
                                       getResources(), R.drawable.generic_noskin_ic_arrow_back_small,
                                       themeMainIconRes);
    }


    @Override
    protected Object refreshTabs() {
        // Hands the accumulated set to the base class; this is null before any page has loaded or
        // after resetBrowse.
        return browseSet;
    }

    @Override
    public void onAttach(Context activity)
    {
        AppLog.log(logTag, "onAttach this [" + this + "]");

        super.onAttach(activity);
        // All three singletons are fetched here, so the click handlers and the browse task can use
        // them later without null checks.
        playerManager = PlayerManager.getInstance();
        appState = ApplicationSingleton.getInstance();
        amazonManager = AmazonService.getInstance();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // The intent is not read; every result routed here shows the same short toast.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Merges a newly delivered page into browseSet and returns how many entries that page alone
     * holds, not the running total. For example, with 20 node items held and a 10-item page
     * arriving, browseSet ends with 30 items and the method returns 10. When browseSet is null the
     * page is adopted whole.
     */
    @Override
    protected int readItemCount(Intent intent)
    {

        int count = 0;
        // When browseSet is already set, this page is dereferenced during the merge, so a non-null
        // ResultSet is required in that case.
        final BrowseSuperSet browseResult = (BrowseSuperSet)intent.getSerializableExtra("ResultSet");
        if (browseSet != null) {
            if (browseSet.getNodeDescription() != null) {
                if (browseResult.getNodeDescription() != null) {
                    // A fresh node description replaces the held one. Only the held self and
                    // parent summaries and the merged item list carry over, so other fields of
                    // both descriptions, including the next page, are dropped.
                    NavigationNodeDescription nodeDesc = new NavigationNodeDescription();
                    nodeDesc.setSelfSummary(browseSet.getNodeDescription().getSelfSummary());
                    nodeDesc.setParentSummary(browseSet.getNodeDescription().getParentSummary());
                    ItemDescriptions descriptions = new ItemDescriptions();
                    ItemDescription[] itemDescArr = null;
                    if (browseResult.getNodeDescription().getItems() != null)
                    {
                        // Held items may be null, and then the new page's items are used alone.
                        // Otherwise addAll concatenates held items first and new items after,
                        // keeping page order.
                        final ItemDescription[] playfiOriginalDescArr1 = browseSet.getNodeDescription().getItems() != null ? browseSet.getNodeDescription().getItems().getItemsList() : null;
                        final ItemDescription[] playfiOriginalDescArr2 = browseResult.getNodeDescription().getItems().getItemsList();

                        final ItemDescription[] playfiOriginalDescArrAll = playfiOriginalDescArr1 == null ? playfiOriginalDescArr2 : (ItemDescription[])ArrayUtils.addAll(playfiOriginalDescArr1,
                                                                                             playfiOriginalDescArr2);

                        // The stored item count is the new page's own count, not the sum of both
                        // lists.
                        descriptions.setItemDescCount(browseResult.getNodeDescription().getItems().getItemDescCount());
                        itemDescArr = playfiOriginalDescArrAll;
                    }
                    else {
                        // If the new page has no item list, the held items are kept unchanged.
                        itemDescArr = browseSet.getNodeDescription().getItems().getItemsList();
                    }

                    descriptions.setItemsList(itemDescArr);
                    nodeDesc.setItems(descriptions);
                    browseSet.setNodeDescripiotn(nodeDesc);
                }
            } else {
                // No held node description yet, so the new page's description is taken as is, even
                // when it is null.
                browseSet.setNodeDescripiotn(browseResult.getNodeDescription());
            }

            if (browseSet.getTrackChunkDesc() != null) {
                if (browseResult.getTrackChunkDesc() != null)
                {
                    // Track instances merge the same way: held list first, new list after, count
                    // from the new page. The held chunk's track instances are read without a null
                    // check, so they must be present here.
                    TrackInstances trackInstances = new TrackInstances();
                    final TrackInstance[] playfiOriginalTrackInstances1 = browseSet.getTrackChunkDesc().getTrackInstances().getInstanceList();
                    final TrackInstance[] playfiOriginalTrackInstances2 = browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList();

                    final TrackInstance[] allTrackInstances = (TrackInstance[])ArrayUtils.addAll(playfiOriginalTrackInstances1,
                                                                                playfiOriginalTrackInstances2);

                    trackInstances.setInstanceCount(browseResult.getTrackChunkDesc().getTrackInstances().getInstanceCount());
                    trackInstances.setInstanceList(allTrackInstances);
                    // The merged instances are set on the held chunk object in place, so that
                    // chunk's other fields stay as they were.
                    browseSet.getTrackChunkDesc().setTrackInstances(trackInstances);
                }
            } else {
                // No held track chunk yet, so the new page's chunk, possibly null, is adopted.
                browseSet.setTrackChunkDesc(browseResult.getTrackChunkDesc());
            }
        } else {
            browseSet = browseResult;
        }

        // In playlist browsing the single-tab header shows getHeaderText1, which returns
        // playlistName, so the header is rebuilt after every page.
        if (shouldShowSingleTab())
        {
            reinitializeHeader();
        }

        // The returned count looks only at the new page. It uses node items when the page has a
        // node description, otherwise track instances, and zero when neither exists or the lists
        // are null.
        if (browseResult != null) {
            if (browseResult.getNodeDescription() != null) {

                ItemDescription[] itemList = null;
                if (browseResult.getNodeDescription().getItems() != null)
                {
                    itemList = browseResult.getNodeDescription().getItems().getItemsList();
                }

                count = itemList != null ? itemList.length : 0;
            } else if (browseResult.getTrackChunkDesc() != null)
            {
                TrackInstance[] trackInstances = null;
                if (browseResult.getTrackChunkDesc().getTrackInstances() != null)
                {
                    trackInstances = browseResult.getTrackChunkDesc().getTrackInstances().getInstanceList();
                }


                count = trackInstances != null ?
                    trackInstances.length : 0;

            }
        }
        return count;
    }

    /**
     * Writes the merged set and paging state under the keys restoreResultSet reads back. The
     * playlist name is written only when non-empty, so an empty name leaves the restored field
     * unchanged.
     */
    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, browseSet);
        bundle.putBoolean("com.solrovia.playfi.amazon.ui.widget.extra_is_first_call", firstCall);
        if (playlistName != null && !TextUtils.isEmpty(playlistName))
        {
            bundle.putString("com.solrovia.playfi.amazon.ui.widget.extra_playlist_name", playlistName);
        }

        // Written even when null; restoring then sets nextPageToken to null, which the next fetch
        // sends as an empty token.
        bundle.putString("com.solrovia.playfi.amazon.ui.widget.extra_next_track_pointer_chunk", nextPageToken);
        bundle.putString("com.solrovia.playfi.amazon.extra.container_id", containerId);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key)
    {
        // The restored set replaces whatever is held, and paging continues from the restored
        // token.
        browseSet = (BrowseSuperSet)bundle.getSerializable(key);
        if (bundle.containsKey("com.solrovia.playfi.amazon.ui.widget.extra_next_track_pointer_chunk"))
        {
            nextPageToken = bundle.getString("com.solrovia.playfi.amazon.ui.widget.extra_next_track_pointer_chunk");
        }

        // Bundle.getBoolean yields false when the key is absent, so a bundle without it restores
        // firstCall as false.
        firstCall = bundle.getBoolean("com.solrovia.playfi.amazon.ui.widget.extra_is_first_call");
        if (bundle.containsKey("com.solrovia.playfi.amazon.ui.widget.extra_playlist_name"))
        {
            playlistName = bundle.getString("com.solrovia.playfi.amazon.ui.widget.extra_playlist_name");
        }

        if (bundle.containsKey("com.solrovia.playfi.amazon.extra.container_id"))
        {
            containerId = bundle.getString("com.solrovia.playfi.amazon.extra.container_id");
        }
    }

    /**
     * This method gets called from the base class when it needs to get the items in List.
     * @param dataSet must be a {@link BrowseSuperSet}.
     * @return List of ListItemData
     */
    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        ArrayList<ListItemData> allItems = new ArrayList<ListItemData>();
        // minIndex is fixed at 0, so both loops below start at the first item.
        int minIndex = 0;
        if (dataSet instanceof BrowseSuperSet) {
            BrowseSuperSet browserSet = (BrowseSuperSet) dataSet;
            NavigationNodeDescription navNodeDesc = browserSet.getNodeDescription();
            if (navNodeDesc != null && navNodeDesc.getItems() != null) {
                ItemDescription[] itemList = navNodeDesc.getItems().getItemsList();
                int currentIndex = 0;
                int maxIndex = itemList != null ? itemList.length : 0;
                //initialize currentIndex with min index
                currentIndex = minIndex;
                //maxIndex is already initialised above: based on item list size.
                boolean showListIcon = false;
                // First pass: if any item has image info or an image url, every non-track row at
                // this level uses an art layout. The pass stops at the first such item.
                for (int i = minIndex; i < maxIndex; i++)
                {
                    ItemDescription item = itemList[i];
                    if (item != null && ((item.getImageInfo() != null)
                        || (item.getImageUrl() != null)))
                    {
                        showListIcon = true;
                        break;
                    }
                }
                // Second pass builds one row per item. Items whose playable carries a track
                // definition are handed to addTrackItem, and all other items become navigation or
                // station rows here.
                for (int i = currentIndex; i < maxIndex; i++) {
                    ItemDescription item = itemList[i];
                    // An item gets a subtext layout when it has a subtitle or an artist name.
                    boolean isSubtextListEntry = item.getSubTitle() != null || item.getArtistName() != null;
                    String listPrimaryText = item.getItemLabel();
                    String listSubtitleText;
                    if (item.getPlayable() != null && item.getPlayable().getTrackDefinition() != null) {
                        addTrackItem(item, allItems);
                    } else {
                        ListItemData listItem;
                        // At the root level every non-track row is plain text without art, subtext
                        // or play icon, whatever showListIcon says.
                        if (firstCall) {
                            listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                        } else if (showListIcon) {
                            listSubtitleText = "";
                            if (isSubtextListEntry) {
                                listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                            } else {
                                listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                            }
                            // setSortOrder receives a small drawable id that marks the entry kind.
                            // A playable without a node summary gets the station icon, a playable
                            // with one gets the track icon, and a node without a playable gets the
                            // genre container icon.
                            if (item.getNavigationNodeSummary() == null && item.getPlayable() != null) {
                                listItem.setSortOrder(R.drawable.amazon_station_small);
                            } else if (item.getNavigationNodeSummary() != null && item.getPlayable() != null) {
                                listItem.setSortOrder(R.drawable.amazon_track_small);
                            } else {
                                listItem.setSortOrder(R.drawable.amazon_genre_container_small);
                            }

                            // The caption holds the art url, preferring the image info uri over
                            // the image url. It stays "" for an item without art even though
                            // another item turned the art layout on.
                            if (item.getImageInfo() != null) {
                                listSubtitleText = item.getImageInfo().getUri();
                            } else if (item.getImageUrl() != null) {
                                listSubtitleText = item.getImageUrl();
                            }

                            listItem.setCaption(listSubtitleText);
                        } else {
                            if (isSubtextListEntry) {
                                listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                            } else {
                                listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                            }
                        }

                        // The subtext prefers the subtitle and falls back to the artist name when
                        // the subtitle is empty. For example, subtitle "" with artist "X" gives
                        // the label "X".
                        if (!firstCall && isSubtextListEntry) {
                            listSubtitleText = item.getSubTitle();
                            if (TextUtils.isEmpty(listSubtitleText)) {
                                listSubtitleText = item.getArtistName();
                            }
                            listItem.setLabel(listSubtitleText);
                        }

                        listItem.setTitle(listPrimaryText);
                        // De-emphasized items stay in the list but are shown disabled.
                        if (item.isDeEmphasize())
                        {
                            listItem.setEnabled(false);
                        }
                        // The ItemDescription itself is the payload, which onItemSelected and
                        // onItemLongClick read back.
                        listItem.setPayload(item);
                        allItems.add(listItem);
                    }
                }
            }
        } else {
            // Any data set other than a BrowseSuperSet is rejected here rather than producing an
            // empty list.
            throw new IllegalStateException("getListDataSet invoked with a type other than BrowseSuperSet");
        }

        // The Settings row is appended after all items at the root level. Its payload serves
        // onItemSelected only as a type marker that triggers the settings broadcast.
        if (firstCall)
        {
            ListItemData settingsItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            settingsItem.setTitle(getResources().getString(R.string.Settings));
            settingsItem.setPayload(new AmazonSettingsFragment());
            allItems.add(settingsItem);
        }
        return allItems;
    }


    /**
     * Add a track list item
     */
    private void addTrackItem(final ItemDescription item, final ArrayList<ListItemData> allItems)
    {
        // buildItems calls this only after checking that the playable and its track definition are
        // non-null.
        TrackDefinition trackDef = item.getPlayable().getTrackDefinition();
        String listTitleText = trackDef.getTitle();
        // The art url stays "" when the track definition has neither image info nor an image url.
        String listAlbumArtUrl = "";
        if (trackDef.getImageInfo() != null) {
            listAlbumArtUrl = trackDef.getImageInfo().getUri();
        } else if (trackDef.getImageUrl() != null) {
            listAlbumArtUrl = trackDef.getImageUrl();
        }
        String artistName = trackDef.getArtistName();
        String albumName = trackDef.getAlbumName();
        // Artist and album names are trimmed directly, so both must be non-null; a blank or
        // whitespace-only name counts as absent.
        boolean hasArtistSubText = artistName.trim().length() > 0;
        String listSubtitleText;
        BrowseType browseType = getBrowseType();

        ListItemData trackListItem;

        // Playlist views show text rows without art, drawable or caption, using the artist alone
        // as subtext.
        if (browseType == BrowseType.PLAYLIST) {
            if (hasArtistSubText) {
                trackListItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                trackListItem.setLabel(artistName);
            } else {
                trackListItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
            }
        } else {
            // Other views always show art. Subtext appears when either the artist or the album is
            // non-blank.
            if (!hasArtistSubText && albumName.trim().length() <= 0) {
                trackListItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
            } else {
                trackListItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                // Artist "A" with album "B" gives the label "A / B"; a blank artist with album "B"
                // gives "B".
                if (artistName.trim().length() > 0 && albumName.trim().length() > 0) {
                    listSubtitleText = artistName + " / " + albumName;
                    trackListItem.setLabel(listSubtitleText);
                } else if (artistName.trim().length() > 0) {
                    listSubtitleText = artistName;
                    trackListItem.setLabel(listSubtitleText);
                } else if (albumName.trim().length() > 0) {
                    listSubtitleText = albumName;
                    trackListItem.setLabel(listSubtitleText);
                }
            }

            // The track drawable and the art url are set only outside playlist views.
            trackListItem.setSortOrder(R.drawable.amazon_track_small);

            trackListItem.setCaption(listAlbumArtUrl);
        }

        trackListItem.setTitle(listTitleText);
        trackListItem.setPayload(item);
        allItems.add(trackListItem);
    }


    /**
     * Payloads lead three ways: a node summary opens a deeper browse, a playable without a node
     * summary starts playback, and the settings marker opens settings. An item with neither a node
     * summary nor a playable does nothing.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem)
    {
        if (listItem.getPayload() instanceof ItemDescription)
        {
            ItemDescription item = (ItemDescription)listItem.getPayload();
            if (item.getNavigationNodeSummary() != null)
            {
                AppLog.log("AMAZON", " CLICKED PRODUCTION PATH  getBrowseString() = " + getBrowseString() + " getDescription() = " + item.getNavigationNodeSummary().getDescription());
            }

            if (item.getNavigationNodeSummary() != null)
            {
                Intent intent = new Intent();

                String description = item.getNavigationNodeSummary().getDescription();
                AtomicReference<String> titleName = new AtomicReference<String>();
                String browseNodePath = item.getNavigationNodeSummary().getBrowsePath();
                // resolveUrl turns the node description into a container id and may fill
                // titleName. An empty id sends titleName as the item title extra, and a non-empty
                // id is appended to the browse path; for example, path "p/" and id "42" give
                // "p/42".
                String containerId = amazonManager.resolveUrl(description, titleName);

                if (TextUtils.isEmpty(containerId))
                {
                    intent.putExtra("com.solrovia.playfi.amazon.extra.desc_item_title", titleName.get());
                }
                else
                {
                    browseNodePath += containerId;
                }

                intent.putExtra("com.solrovia.playfi.amazon.extra.browse_node_path", browseNodePath);
                // This extra carries the raw description, not the resolved id, under the same key
                // onCreate reads from the arguments.
                intent.putExtra("com.solrovia.playfi.amazon.extra.container_id", description);
                // The artist extra prefers a non-empty subtitle, falls back to a non-empty artist
                // name, and is left out when both are empty.
                if (item.getSubTitle() != null && !TextUtils.isEmpty(item.getSubTitle()))
                {
                    intent.putExtra("com.solrovia.playfi.amazon.extra.artist_name", item.getSubTitle());
                }
                else if (!TextUtils.isEmpty(item.getArtistName()))
                {
                    intent.putExtra("com.solrovia.playfi.amazon.extra.artist_name", item.getArtistName());
                }


                // A node that is also playable is sent with the PLAYLIST browse type; any other
                // node is sent as NODE.
                BrowseType theBrowseType = BrowseType.NODE;

                if (item.getPlayable() != null)
                {
                    theBrowseType = BrowseType.PLAYLIST;
                }

                intent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", false);

                // Station name and id are sent empty for node navigation.
                intent.putExtra("com.solrovia.playfi.amazon.extra.station_name", "");
                intent.putExtra("com.solrovia.playfi.amazon.extra.station_id", "");
                intent.putExtra("com.solrovia.playfi.amazon.extra.browse_type", theBrowseType);
                intent.putExtra("com.solrovia.playfi.amazon.extra.album_image_url",
                    item.getImageInfo() == null ?
                        "" :
                        item.getImageInfo().getUri());

                // The tapped row's title is passed on as the action bar title.
                intent.putExtra("com.solrovia.playfi.amazon.action_bar_title", listItem.getTitle());

                intent.setAction("com.solrovia.playfi.amazon.item.browse_node");
                getBroadcastManager().sendBroadcast(intent);

            }
            else if (item.getNavigationNodeSummary() == null && item.getPlayable() != null)
            {
                AppLog.log("AMAZON", " NavigationNodeSummary() is null ");
                if (item.getPlayable() != null)
                {
                    if (item.getPlayable().getTrackDefinition() != null)
                    {
                        AppLog.log("AMAZON", " Seems Track data is clicked ");


                        // A track load starts only when neither loader is running, so taps during
                        // any load are ignored until onComplete clears both references.
                        if (stationLoader == null && playlistLoader == null)
                        {
                            // This level's playlistName and containerId are passed along with the
                            // service's shuffle setting.
                            playlistLoader = new PlayableLoadTask(item.getPlayable(), getBroadcastManager(), this, amazonManager.canShuffle(), playlistName, containerId);
                            playlistLoader.execute();
                        }


                    }
                    else if (item.getPlayable().getNaturalTrackPointer() != null)
                    {
                        // Seems Station(s) data is clicked
                        AppLog.log("AMAZON", " Seems Stations data is clicked ");


                        // A prepared player counts as playing for this check.
                        boolean isPlaying = playerManager.isActive(appState.getActiveZone()) || playerManager.isPrepared(appState.getActiveZone());
                        // If the active zone already plays Amazon radio and the account's self
                        // link equals the tapped station's self address, ignoring case, the
                        // now-playing screen opens instead of reloading the station.
                        if (isPlaying
                            &&
                            playerManager.getMediaType(appState.getActiveZone()) == PlayerTypes.MusicService.AMAZON_RADIO
                            && amazonManager.getAccount() != null
                            && amazonManager.getAccount().getSelfLink() != null
                            && amazonManager.getAccount().getSelfLink().equalsIgnoreCase(item.getPlayable().getSelf())) {

                            openRadioNowPlaying();

                        }
                        else {
                            // Only the station loader is checked here, so a station can start
                            // while a playlist load is still running.
                            if (stationLoader == null)
                            {
                                stationLoader = new RadioLoadTask(item.getPlayable(), getBroadcastManager(), this);
                                // The station task is executed with 0 as its only parameter.
                                stationLoader.execute(0);
                            }
                        }
                    }
                }
            }
        }
        else if (listItem.getPayload() instanceof AmazonSettingsFragment)
        {
            AppLog.log("AMAZON", " SettingsFragment is clicked ");


            // The settings screen is opened by broadcast rather than by using the payload fragment
            // instance.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.amazon.settings_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }

    }

    /**
     * Page number and size are ignored; paging is driven by nextPageToken, and each call gets a
     * new task.
     */
    @Override
    protected PriorityAsyncTask createTask(int pageNumber, int pageSize)
    {
        return new LoadBrowseTask();
    }

    /**
     * Returns true only when the row is what the active zone is playing now. For Amazon tracks,
     * the track tags must be equal, the current title must be null or equal ignoring case, and
     * this level's containerId must equal the now-playing id. For Amazon radio, the account self
     * link must equal the row's playable self address.
     */
    @Override
    protected boolean onItemLongClick(ListItemData listItem, int position)
    {
        if (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone())
            || PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()))
        {
            if (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.AMAZON_TRACK
                && AmazonService.getInstance().getCurrentTrack() != null
                && AmazonService.getInstance().getCurrentTrack().getTrackDefinition() != null)
            {
                if (listItem.getPayload() instanceof ItemDescription)
                {
                    ItemDescription clickedItem = (ItemDescription)listItem.getPayload();
                    if (clickedItem.getPlayable() != null && clickedItem.getPlayable().getTrackDefinition() != null && clickedItem.getPlayable().getTrackDefinition().getTrackTag() != null)
                    {
                        // containerId is dereferenced here, so it must be non-null whenever a
                        // playing track's tag matches.
                        return clickedItem.getPlayable().getTrackDefinition().getTrackTag().equals(AmazonService.getInstance().getCurrentTrack().getTrackDefinition().getTrackTag())
                            && (amazonManager.getCurrentTrack().getTrackDefinition().getTitle() == null
                                || amazonManager.getCurrentTrack().getTrackDefinition().getTitle().equalsIgnoreCase(clickedItem.getPlayable().getTrackDefinition().getTitle()))
                            && containerId.equals(amazonManager.getNowPlayingId());
                    }
                }
            }
            else if (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.AMAZON_RADIO
                && AmazonService.getInstance().getAccount() != null && AmazonService.getInstance().getAccount().getSelfLink() != null
                && listItem.getPayload() instanceof ItemDescription)
            {
                ItemDescription clickedItem = (ItemDescription)listItem.getPayload();
                if (clickedItem.getPlayable() != null)
                {
                    String clickedItemPlayableAddr = clickedItem.getPlayable().getSelf();
                    if (AmazonService.getInstance().getAccount().getSelfLink().equalsIgnoreCase(clickedItemPlayableAddr))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onComplete()
    {
        // PlaybackListener callback: clearing both loader references lets the next tap or
        // play-menu action start a new load.
        if (stationLoader != null) {
            stationLoader = null;
        }
        if (playlistLoader != null)
        {
            playlistLoader = null;
        }
    }

    /**
     * Broadcasts the login screen request with the browse_fragment extra set to true; handleResult
     * calls this when authentication is required.
     */
    private void openLoginFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.amazon.login_fragment");
        intent.putExtra("com.solrovia.playfi.amazon.browse_fragment", true);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Opens radio now-playing through a broadcast; onItemSelected calls this when the tapped
     * station is already playing.
     */
    private void openRadioNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.amazon.radio_now_playing_fragment");
        intent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", false);
        getBroadcastManager().sendBroadcast(intent);
    }



    /**
     * This task will call Browse service on back grounds thread.
     */
    private class LoadBrowseTask extends DefaultPriorityAsyncTask
    {
        /**
         * Kept as a field so that handleResult, running on completion, can read the response that
         * doInBackground fetched.
         */
        private BrowseSuperSet result;

        @Override
        protected void onPostExecute(Object taskResult) {
            // doInBackground returns only what fetchBrowsePage returns, so the result is always an
            // AmazonErrorCode and the cast holds.
            handleResult((AmazonErrorCode) taskResult);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBrowsePage((Void[]) params);
        }

        /**
         * Returns an error code instead of throwing. An AmazonException becomes its own error
         * enum, a server error becomes AMAZON_REQ_ERROR_FAILED, a changed base url becomes
         * PLAYFI_AMAZON_BASEURL_CHANGED, and a null response becomes PLAYFI_AMAZON_JSON_ERROR.
         */
        protected AmazonErrorCode fetchBrowsePage(Void... voids) {
            AmazonErrorCode errorCode = AmazonErrorCode.SUCCESS;
            try
            {
                String browseStr = "";
                if (getBrowseString() != null)
                {
                    browseStr = getBrowseString() ;
                }

                String browseParam = "";
                if (getBrowseParam() != null)
                {
                    browseParam = getBrowseParam();
                }

                // firstCall is updated by every fetch before its result is handled, so buildItems
                // and the Settings row follow the most recent request.
                firstCall = browseStr.equalsIgnoreCase("") && browseParam.equalsIgnoreCase("");


                String nextPageToken1 = nextPageToken;
                // A null token is sent as "", so the first page and pages after resetBrowse use
                // the same empty token.
                BrowseSuperSet res = amazonManager.browse(browseStr, browseParam, nextPageToken1 != null ? nextPageToken1 : "");
                if (res != null) {
                    // result changes only on a non-null response; otherwise it keeps the previous
                    // page.
                    result = res;
                    // A server error takes precedence over a changed base url.
                    if (result.getServerError() != null) {
                        errorCode = AmazonErrorCode.AMAZON_REQ_ERROR_FAILED;
                    } else if (result.getIsBaseUrlChanged()) {
                        errorCode = AmazonErrorCode.PLAYFI_AMAZON_BASEURL_CHANGED;
                    }
                } else {
                    // No response is delivered as an empty final page.
                    errorCode = AmazonErrorCode.PLAYFI_AMAZON_JSON_ERROR;
                }
            }
            catch (AmazonException e)
            {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        /**
         * Broadcasts the outcome of the browse request.
         * @param errorCode Service response code.
         */
        protected void handleResult(AmazonErrorCode errorCode) {
            // On success the page is broadcast with the more-data action, and NoMoreData tells
            // whether paging should stop.
            if (errorCode == AmazonErrorCode.SUCCESS) {
                boolean noMoreData = true;

                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                // A page with no node description or no item list is sent with NoMoreData false,
                // and nextPageToken is left unchanged.
                if (result.getNodeDescription() == null || result.getNodeDescription().getItems() == null) {
                    noMoreData = false;
                } else {
                    // playlistName is refreshed from the self summary title on every page that has
                    // items and a self summary.
                    if (result.getNodeDescription().getSelfSummary() != null) {
                        playlistName = result.getNodeDescription().getSelfSummary().getTitle();
                    }
                    if (result.getNodeDescription().getNextPage() != null) {
                        // onPageAdvanced receives the token that fetched this page, or "" for the
                        // first page, before the token is replaced. For example, a next page of
                        // "t2#x" stores "t2" for the following fetch.
                        onPageAdvanced(nextPageToken != null ? nextPageToken : "");
                        nextPageToken = (result.getNodeDescription().getNextPage().subSequence(0, result.getNodeDescription().getNextPage().indexOf('#'))).toString();
                        noMoreData = false;
                    } else {
                        // No next page clears the token and NoMoreData stays true.
                        nextPageToken = null;
                    }
                }

                intent.putExtra("NoMoreData", noMoreData);

                // Broadcast the intent.
                getBroadcastManager().sendBroadcast(intent);
            }
            else if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_BASEURL_CHANGED)
            {

                AppLog.log(logTag, "AMAZON  PLAYFI_AMAZON_BASEURL_CHANGED .. cleanup urself and make a fresh Amazon request");
                // A base url change is only broadcast; this task does not retry.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.baseurl_changed_intent_action");
                getBroadcastManager().sendBroadcast(intent);
            }
            else if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED) {

                AppLog.log(logTag, "AMAZON PLAYFI_AMAZON_AUTHENTICATION_REQUIRED ");
                openLoginFragment();

            }
            else if (errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_FAILED)
            {

                // A server error sends now_playing_failure with skip set. Otherwise the error is
                // taken from the first item's track definition or the first track instance's track
                // definition and attached for the error dialog. If neither exists, nothing is
                // broadcast.
                if (result.getServerError() != null) {

                    Intent intent = new Intent();;
                    intent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", true);
                    intent.setAction("com.solrovia.playfi.amazon.now_playing_failure");
                    getBroadcastManager().sendBroadcast(intent);
                } else if (result.getNodeDescription() != null && result.getNodeDescription().getItems() != null &&
                    result.getNodeDescription().getItems().getItemsList() != null &&
                    result.getNodeDescription().getItems().getItemsList()[0].getPlayable() != null &&
                    result.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition() != null &&
                    result.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition().getError() != null)
                {
                    // Only the first item of the page is inspected for a track error.
                    com.solrovia.playfi.sdk.amazon.Error error = result.getNodeDescription().getItems().getItemsList()[0].getPlayable().getTrackDefinition().getError();




                    Intent intent = new Intent();;
                    intent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", true);
                    intent.putExtra("com.solrovia.playfi.amazon.playback_error_reporting_dialog", error);
                    intent.setAction("com.solrovia.playfi.amazon.now_playing_failure");
                    getBroadcastManager().sendBroadcast(intent);

                }
                else if (result.getTrackChunkDesc() != null && result.getTrackChunkDesc().getTrackInstances() != null &&
                    result.getTrackChunkDesc().getTrackInstances().getInstanceList() != null &&
                    result.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition() != null &&
                    result.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition().getError() != null)
                {
                    com.solrovia.playfi.sdk.amazon.Error error = result.getTrackChunkDesc().getTrackInstances().getInstanceList()[0].getTrackDefinition().getError();




                    Intent intent = new Intent();;
                    intent.putExtra("com.solrovia.playfi.amazon.extra.skip_this_fragment", true);
                    intent.putExtra("com.solrovia.playfi.amazon.playback_error_reporting_dialog", error);
                    intent.setAction("com.solrovia.playfi.amazon.now_playing_failure");
                    getBroadcastManager().sendBroadcast(intent);

                }

            }
            else if (errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_BAD_REQ || errorCode == AmazonErrorCode.AMAZON_REQ_METHOD_NOT_ALLOWED || errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_FORBIDDEN || errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_UN_AUTH || errorCode == AmazonErrorCode.PLAYFI_AMAZON_INVALID_REQUEST || errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_SERVER_ERR) {

                // Request-level failures are grouped into one browse_fragment broadcast that
                // carries the error enum.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.browse_fragment");
                intent.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(intent);

            }
            else if (errorCode == AmazonErrorCode.PLAYFI_AMAZON_JSON_ERROR || errorCode == AmazonErrorCode.AMAZON_REQ_ERROR_NOT_FIND) {
                // A missing or unparsable response and a not-found result are delivered as an
                // empty final page, so paging stops instead of showing an error.
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", new BrowseSuperSet());
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else if (errorCode == AmazonErrorCode.OPERATION_TIMED_OUT || errorCode == AmazonErrorCode.SSL_ERROR || errorCode == AmazonErrorCode.CONNECTION_FAILED || errorCode == AmazonErrorCode.COULD_NOT_RESOLVE_HOST)
            {
                // Network failures (timeout, SSL, connection, host lookup) go to the error dialog
                // action.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.error_dialog_fragment_intent_action");
                intent.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
            else {
                // Any other code is broadcast on the action named by shouldShowActionBar, under
                // the "error_code" extra rather than "error_code_enum".
                final Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                // Broadcast the intent.
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }



    /*
     * ***********************************************************************************************************
     * Aabstract methods
     * ***********************************************************************************************************
     */

    /**
     * Called with the current page token when another page is available.
     */
    protected abstract void onPageAdvanced(String nextPageNdx);


    @Override
    protected boolean shouldShowSingleTab()
    {
        // Playlist browsing shows a single tab, and readItemCount rebuilds its header after each
        // page.
        return getBrowseType() == BrowseType.PLAYLIST;
    }




    @Override
    protected String getHeaderText1()
    {
        // Null until a page with items and a self summary has been handled.
        return playlistName;
    }

    /**
     * May return null; fetchBrowsePage treats null as "", and an empty string together with an
     * empty browse string marks the root level.
     */
    protected abstract String getBrowseParam();

    protected abstract String getBrowseString();

    /**
     * The browse type selects the playlist row layout in addTrackItem, the single tab and the play
     * menu.
     */
    protected abstract BrowseType getBrowseType();


    @Override
    protected boolean shouldShowPrimaryArt() {
        return true;
    }

    @Override
    public void onResume() {
        AppLog.log(logTag, "onResume this [" + this + "]");

        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.log(logTag, "onPause this [" + this + "]");

        super.onPause();
   }




    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater)
    {
        // The play menu is added only when browsing a playlist.
        if (getBrowseType() == BrowseType.PLAYLIST)
        {
            inflater.inflate(R.menu.amazon_playlist_play_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val;

        switch (item.getItemId())
        {
            case R.id.action_play:


                // Plays the whole level through the self summary's playable, with its title and
                // containerId, only when that playable exists and no playlist load is running. The
                // event is consumed either way.
                if (browseSet != null && browseSet.getNodeDescription() != null &&
                    browseSet.getNodeDescription().getSelfSummary() != null &&
                    browseSet.getNodeDescription().getSelfSummary().getPlayable() != null)
                {

                    if (playlistLoader == null)
                    {
                        playlistLoader = new PlayableLoadTask(browseSet.getNodeDescription().getSelfSummary().getPlayable(), getBroadcastManager(), this, amazonManager.canShuffle(), browseSet.getNodeDescription().getSelfSummary().getTitle(), containerId);
                        playlistLoader.execute();
                    }
                }


                val = true;
                break;

            default:
                val = super.onOptionsItemSelected(item);

        }

        return val;

    }

    public void resetBrowse()
    {
        // Clears paging state before reloading. The "" token requests the first page just as null
        // would, and the null set makes the next page be adopted whole.
        nextPageToken = "";
        browseSet = null;
        reloadListView();
    }



}
