/*
 * Loads TuneIn browse or "more" results and turns them into list rows whose taps, long presses and
 * menus open other screens or start playback. BrowseLoadTask calls loadDataSet in the background
 * and broadcasts the result as "ResultSet" with a NoMoreData flag, or broadcasts an error code.
 * readItemCount merges each received page into the shared dataSet, and buildItems turns a
 * CommonDataSet into section headers and child rows. Clicks are dispatched on each child's default
 * behavior action, mostly by broadcasting intents. onAttach must run before any list interaction,
 * because the controller and player fields it sets are used without null checks.
 */
package com.solrovia.playfi.tunein.ui.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tunein.Behaviors;
import com.solrovia.playfi.sdk.tunein.BrowseDataSet;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.CommonDataSet;
import com.solrovia.playfi.sdk.tunein.Item;
import com.solrovia.playfi.sdk.tunein.MoreDataSet;
import com.solrovia.playfi.sdk.tunein.TuneInConstants;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.ui.AlertDialogFragment;
import com.solrovia.playfi.tunein.ui.FavoritesManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Presents the results of a Browse or More call
 */
public abstract class AbsBrowseFragment extends TuneInFragmentBase {

    /**
     * Set in onAttach and used by loadDataSet and onItemLongClick; it is null until the fragment
     * is attached.
     */
    protected TuneInController tuneInManager;
    /**
     * The data currently shown: readItemCount replaces it with the first page and extends it with
     * later "more" pages, and it is saved and restored with the instance state. playChild and
     * getBrowseItems dereference it directly, so it must be non-null before they run.
     */
    protected CommonDataSet dataSet;
    private PlayerManager playerManager;
    /**
     * Supplies the active zone that every player query in this class is made against.
     */
    private ApplicationSingleton nowPlaying;

    /**
     * Text for the empty view. It is chosen in onCreate on a fresh start and otherwise comes from
     * restoreResultSet, so it keeps its value across recreation.
     */
    protected String emptyMessage;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        tuneInManager = TuneInController.getInstance();
        playerManager = PlayerManager.getInstance();
        nowPlaying = ApplicationSingleton.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state, restoreResultSet reads back the copy written by saveResultSet, so the
        // message is only chosen here on a fresh start.
        if (savedInstanceState == null) {
            emptyMessage = isFavoritesMode() ? getString(R.string.No_Favorites_Found) : getString(R.string.No_Results_Found);
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object payload) {
        ArrayList<ListItemData> list = new ArrayList<>();
        // Any other payload type, null included, throws instead of producing an empty list.
        if (!(payload instanceof CommonDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than CommonDataSet");
        }

        CommonDataSet result = (CommonDataSet) payload;
        BrowseDataSet browseDataSet = result.getBrowseDataSet();
        MoreDataSet moreDataSet = result.getMoreDataSet();

        Item[] itemList = null;
        if (browseDataSet != null && browseDataSet.getItems() != null) {
            itemList = browseDataSet.getItems();
        }
        Child[] moreItemList = null;
        if (moreDataSet != null && moreDataSet.getChilds() != null) {
            moreItemList = moreDataSet.getChilds();
        }

        if (itemList != null) {
            if (itemList.length > 0) {
                for (Item i : itemList) {
                    String title = i.getTitle();
                    // Only titled items get a header row; the children of an untitled item are
                    // still added below.
                    if (StringUtils.isNotEmpty(title)) {
                        //Add as Section Divider
                        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                        // A "Prompt" item with no children gets the prompt spacing style but no
                        // footer and no payload, so onItemSelected ignores taps on it.
                        if (StringUtils.isNotEmpty(i.getType()) && i.getType().equals("Prompt") && i.getChildCount() < 1) {
                            //Add spacing to prompt type (no childs) items
                            item.setSpacing(R.style.Theme_TuneIn_PromptStyle);
                        } else if (i.getPivots() != null && i.getPivots().getMore() != null && StringUtils.isNotEmpty(i.getPivots().getMore().getUrl())) {
                            // A header with a "more" pivot URL shows the pivot's display name as
                            // footer and carries the Item as payload; onItemSelected opens a MORE
                            // list from it when that footer matches the More string.
                            item.setFooter(i.getPivots().getMore().getDisplayName());
                            item.setPayload(i);
                        } else {
                            // Headers without a pivot get an empty footer and no payload, so
                            // tapping them does nothing.
                            item.setFooter("");
                        }
                        item.setTitle(title);
                        list.add(item);
                    }
                    // Both a non-null array and a positive child count are required, but the loop
                    // then walks the whole array rather than getChildCount entries.
                    if (i.getChilds() != null && i.getChildCount() > 0) {
                        Child[] childList = i.getChilds();
                        for (Child c : childList) {
                            addChildItem(c, list);
                        }
                    }
                }
            }
        } else if (moreItemList != null && moreItemList.length > 0) {
            for (Child c : moreItemList) {
                addChildItem(c, list);
            }
        }

        return list;
    }

    /**
     * Rebuilds the empty view through createEmptyView so the current emptyMessage is shown. It
     * does nothing when either the list or the root view is missing.
     */
    protected void updateEmptyView() {
        if (getListView() != null && getView() != null) {
            LinearLayout mList = (LinearLayout) getView().findViewById(R.id.list_view_container);
            LayoutInflater inflater = (LayoutInflater) getThemedContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = createEmptyView(inflater);
            // setPadding takes raw pixels, so this is 10 px on each side regardless of screen
            // density.
            emptyView.setPadding(10, 0, 10, 0);
            if (null != mList) {
                // The old empty view is removed before the new one is added, so repeated calls
                // leave only one empty view in the container.
                mList.removeView(getListView().getEmptyView());
                mList.addView(emptyView);
                getListView().setEmptyView(emptyView);
            }
        }
    }

    /**
     * Picks the row type from the child's type. Station, Program, Topic and AudioClip get an
     * art/text/subtext/play-icon row with a favorite icon (favorites mode), an info icon (Topic,
     * AudioClip) or a context menu. Other children become a plain text row when they have neither
     * an image key nor an image, and an art row otherwise. Example: a "Link" child with image key
     * "news" gets an art row with the news drawable.
     */
    protected void addChildItem(Child c, ArrayList<ListItemData> dataList) {
        ListItemData item;
        String title = c.getTitle();
        String subtitle = c.getSubtitle();
        String caption = c.getImage();
        if (StringUtils.isNotEmpty(c.getType()) && (c.getType().equals("Station") || c.getType().equals("Program") || c.getType().equals("Topic") || c.getType().equals("AudioClip"))) {
            if (isFavoritesMode()) {
                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_ICON);
                item.setPosition(R.drawable.list_item_context_favorite_on);
            } else if (c.getType().equals("Topic") || c.getType().equals("AudioClip")) {
                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_ICON);
                item.setPosition(R.drawable.list_item_context_info);
            } else {
                item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                // This branch is never reached in favorites mode, so getItemMenuRes always yields
                // the list item menu here.
                item.setColumns(getItemMenuRes());
            }
            // A child whose default action is Play but which is not playable is marked expanded
            // and clickable and has its menu cleared to -1. onItemSelected skips expanded rows, so
            // tapping it starts no playback.
            if (c.getBehaviors() != null && c.getBehaviors().getDefaultBehaviourActionString().equals("Play")) {
                if (!c.isPlayable()) {
                    item.setExpanded(true);
                    item.setClickable(true);
                    item.setColumns(-1);
                }
            }
            item.setCaption(caption);
            item.setLabel(subtitle);
        } else if (StringUtils.isEmpty(c.getImageKey()) && StringUtils.isEmpty(caption)) {
            item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        } else {
            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
            // -1 from getMenuIconRes means an unrecognized key; such rows fall back to showing the
            // image URL as the caption.
            if (StringUtils.isNotEmpty(c.getImageKey()) && getMenuIconRes(c.getImageKey()) != -1) {
                item.setIcon(ContextCompat.getDrawable(getThemedContext(), getMenuIconRes(c.getImageKey())));
            } else {
                item.setCaption(c.getImage());
            }
        }
        item.setTitle(title);
        // Every child row carries its Child as payload; the click, long-click and menu handlers
        // cast it back.
        item.setPayload(c);
        dataList.add(item);
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int pos) {
        boolean longPressActivated = false;

        Child child = (Child) item.getPayload();
        if ((playerManager.isActive(nowPlaying.getActiveZone()) || playerManager.isPrepared(nowPlaying.getActiveZone())) &&
                (playerManager.getMediaType(nowPlaying.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_PODCAST || playerManager.getMediaType(nowPlaying.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_STATION)) {
            // This local Child shadows the field of the same name for the rest of the block.
            Child nowPlaying = tuneInManager.getCurrentChild();

            if (nowPlaying != null) {
                if (child.getGuideId().equals(nowPlaying.getGuideId())) {
                    // Currently Playing needs the long click to be handled here
                    if (child.getBehaviors() != null && child.getBehaviors().getDefaultBehaviourActionString().equals("Play")) {
                        longPressActivated = true;
                    }
                }
            }
        }

        return longPressActivated;
    }

    /**
     * Get resource id for menu icon based on TuneIn icon key name.
     *
     * @param tuneInIcon The TuneIn key used to find icon
     * @return The resource id of the menu icon
     */
    private int getMenuIconRes(String tuneInIcon) {
        // Matching is exact and case-sensitive. A null or empty key, or any key not listed,
        // returns -1, which callers treat as "no icon".
        int iconRes = -1;
        if (StringUtils.isNotEmpty(tuneInIcon)) {
            switch (tuneInIcon) {
                case "location":
                    iconRes = R.drawable.tunein_main_menu_location;
                    break;
                case "heart":
                    iconRes = R.drawable.tunein_main_menu_favorites;
                    break;
                case "note":
                    iconRes = R.drawable.tunein_main_menu_music;
                    break;
                case "bubble":
                    iconRes = R.drawable.tunein_main_menu_language;
                    break;
                case "hot":
                    iconRes = R.drawable.tunein_main_menu_trending;
                    break;
                case "news":
                    iconRes = R.drawable.tunein_main_menu_news;
                    break;
                case "trophy":
                    iconRes = R.drawable.tunein_main_menu_sports;
                    break;
                case "microphone":
                    iconRes = R.drawable.tunein_main_menu_talk;
                    break;
                case "clock":
                    iconRes = R.drawable.tunein_main_menu_recents;
                    break;
                case "local":
                    iconRes = R.drawable.tunein_main_menu_local;
                    break;
                case "podcasts":
                    iconRes = R.drawable.tunein_main_menu_podcasts;
            }
        }
        return iconRes;
    }

    /**
     * -1 stands for "no item menu"; addChildItem also writes -1 to clear the menu on unplayable
     * rows.
     */
    private int getItemMenuRes() {
        int menuRes;
        if (isFavoritesMode()) {
            menuRes = -1;
        } else {
            menuRes = R.menu.tunein_list_item_menu;
        }

        return menuRes;
    }

    @Override
    protected boolean canSwipeItem(ListItemData item, int pos) {
        // Every row may be swiped, whatever its type or payload.
        return true;
    }

    @Override
    protected boolean canShowItemMenu(ListItemData item, int pos) {
        // In favorites mode, any row with a child payload opens the unfavorite confirmation.
        // Otherwise Topic and AudioClip rows open the details broadcast. Rows without a payload,
        // and all other children, fall through to the base class.
        boolean handled = false;
        Child child = (Child) item.getPayload();

        if (child != null) {
            if (isFavoritesMode()) {
                handled = true;
                showUnfavoriteDialog(String.valueOf(item.getTitle()), child);
            } else if (child.getType().equals("Topic") || child.getType().equals("AudioClip")) {
                handled = true;
                showItemDetails(child);
            }
        }

        if (!handled) {
            handled = super.canShowItemMenu(item, pos);
        }

        return handled;
    }

    protected void showUnfavoriteDialog(String title, Child c) {
        Intent i = new Intent();

        // The dialog title is the Unfavorite format string filled with the child's own title; the
        // positive label is upper-cased.
        i.putExtra("alert_dialog_title", String.format(getString(R.string.Unfavorite), c.getTitle()));
        i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Remove).toUpperCase());
        i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        i.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.REMOVE_FAVORITE);
        // The child travels as the dialog object together with the REMOVE_FAVORITE type, so the
        // removal is tied to this exact child.
        i.putExtra("alert_dialog_object", c);

        i.setAction("com.solrovia.playfi.tunein.launch_alert_dialog");
        getBroadcastManager().sendBroadcast(i);
    }

    protected void showItemDetails(Child c) {
        // A null child sends nothing. The extras are the same ones onPopupMenuItemClick sends for
        // its details entry.
        if (c != null) {
            Intent i = new Intent("com.solrovia.playfi.tunein.launch_item_details");

            i.putExtra("alert_dialog_title", c.getTitle());
            i.putExtra("alert_dialog_subtitle", c.getSubtitle());
            i.putExtra("alert_dialog_message", c.getDescription());
            i.putExtra("alert_dialog_image_url", c.getImage());
            i.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.ITEM_DETAILS);

            getBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected abstract int getOptionsMenuId();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int resId = getOptionsMenuId();
        // A negative id means this screen has no options menu, so nothing is inflated.
        if (resId >= 0) {
            inflater.inflate(resId, menu);
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int pos, long id, ListItemData listItem) {
        if (listItem != null && listItem.getPayload() != null && !listItem.getExpanded()) {
            if (listItem.getPayload() instanceof Child) {
                Child child = (Child) listItem.getPayload();
                Behaviors behavior = child.getBehaviors();
                if (behavior != null) {
                    String handledAction = null;
                    if (behavior.getDefaultBehavior() != null) {
                        handledAction = behavior.getDefaultBehavior().getActionName();
                    }
                    if (handledAction != null) {
                        switch (handledAction) {
                            case "Browse":
                                Intent i = new Intent("com.solrovia.playfi.tunein.launch_common_fragment");
                                i.putExtra("com.solrovia.playfi.tunein.extras.child", child);
                                i.putExtra("com.solrovia.playfi.tunein.extras.content_type", TuneInConstants.SectionType.BROWSE);
                                getBroadcastManager().sendBroadcast(i);
                                break;
                            case "Profile":
                                Intent browse = new Intent("com.solrovia.playfi.tunein.launch_common_fragment");
                                browse.putExtra("com.solrovia.playfi.tunein.extras.child", child);
                                browse.putExtra("com.solrovia.playfi.tunein.extras.content_type", TuneInConstants.SectionType.PROFILE);
                                getBroadcastManager().sendBroadcast(browse);
                                break;
                            case "Search":
                                Intent search = new Intent("com.solrovia.playfi.tunein.launch_search");
                                search.putExtra("com.solrovia.playfi.tunein.extras.search_query", child.getTitle());
                                getBroadcastManager().sendBroadcast(search);
                                break;
                            case "Play":
                                if (child.getActions() != null && child.getActions().canPlay()) {
                                    playChild(child);
                                } else {
                                    Toast.makeText(getThemedContext(), getString(R.string.Station_Is_Unavailable), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "BrowseLocalRecents":
                                Intent recents = new Intent("com.solrovia.playfi.tunein.launch_recents_fragment_intent_action");
                                recents.putExtra("com.solrovia.playfi.tunein.extras.child", child);
                                recents.putExtra("com.solrovia.playfi.tunein.extras.content_type", TuneInConstants.SectionType.BROWSE_RECENTS);
                                getBroadcastManager().sendBroadcast(recents);
                                break;
                        }
                    }
                }
            } else if (listItem.getPayload() instanceof Item) {
                // A header counts as a More link when its title equals the TuneIn_More string or
                // its footer equals the More string. Because the footer comes from the pivot
                // display name, it matches only when that name equals the localized More text
                // exactly.
                if (listItem.getTitle().equals(getString(R.string.TuneIn_More))
                        || (StringUtils.isNotEmpty(listItem.getFooter()) && listItem.getFooter().equals(getString(R.string.More)))) {

                    Intent i = new Intent("com.solrovia.playfi.tunein.launch_common_fragment");
                    Item item = (Item) listItem.getPayload();
                    // The pivot URL is preferred as the browse string; without one, the whole Item
                    // is passed so its children can be listed.
                    if (item.getPivots() != null && item.getPivots().getMore() != null && StringUtils.isNotEmpty(item.getPivots().getMore().getUrl())) {
                        i.putExtra("com.solrovia.playfi.tunein.extras.browse_string", item.getPivots().getMore().getUrl());
                    } else {
                        i.putExtra("com.solrovia.playfi.tunein.extras.more_item_list", item);
                    }
                    i.putExtra("com.solrovia.playfi.tunein.extras.content_type", TuneInConstants.SectionType.MORE);
                    i.putExtra("com.solrovia.playfi.tunein.extras.action_bar_title", item.getTitle());
                    getBroadcastManager().sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Plays the given child together with the other children of the same type in this list,
     * or opens Now Playing if it is already playing.
     *
     * @param child The {@link Child} to play.
     */
    private void playChild(Child child) {
        // A station is matched by comparing the now-playing primary id to the child's guide id,
        // and a podcast by comparing the current secondary id. Otherwise a queue is built.
        // Example: tapping Station C among [Station A, Program B, Station C, Station D] queues [A,
        // C, D] with index 1.
        String type = child.getType();
        boolean isNowPlayingStation = false;
        boolean isNowPlayingPodcast = false;

        // Check to see if it's already playing, if so launch NowPlaying, otherwise proceed to play the station
        if ((playerManager.isActive(nowPlaying.getActiveZone()) || playerManager.isPrepared(nowPlaying.getActiveZone()))) {
            if (playerManager.getMediaType(nowPlaying.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_STATION) {
                if ((TuneInController.getInstance().getNowPlaying() != null)) {
                    if (TuneInController.getInstance().getNowPlaying().getPrimaryId().equals(child.getGuideId())) {
                        isNowPlayingStation = true;
                    }
                }
            } else if (playerManager.getMediaType(nowPlaying.getActiveZone()) == PlayerTypes.MusicService.TUNEIN_PODCAST) {
                if ((TuneInController.getInstance().getNowPlayingCurrent() != null)) {
                    if (TuneInController.getInstance().getNowPlayingCurrent().getSecondaryId().equals(child.getGuideId())) {
                        isNowPlayingPodcast = true;
                    }
                }
            }
        }

        if (isNowPlayingStation) {
            launchNowPlaying(true);
        } else if (isNowPlayingPodcast) {
            launchNowPlaying(false);
        } else {
            List<Child> childList = new ArrayList<>();

            // Recents screens supply their queue by overriding getRecentChildren; the default in
            // this class returns null.
            if (getContentType() == TuneInConstants.SectionType.BROWSE_RECENTS) {
                childList = getRecentChildren();
            } else if (getBrowseItems() != null) {
                for (Item i : getBrowseItems()) {
                    if (i.getChilds() != null && i.getChildCount() > 0) {
                        Child[] children = i.getChilds();
                        for (Child c : children) {
                            // Only children of the tapped child's type are queued, across all
                            // browse items and in display order.
                            if (c.getType().equals(type)) {
                                childList.add(c);
                            }
                        }
                    }
                }
            } else {
                // Without browse items, the "more" children are filtered by type in the same way.
                if (dataSet.getMoreDataSet() != null && dataSet.getMoreDataSet().getChildCount() > 0) {
                    Child[] children = dataSet.getMoreDataSet().getChilds();
                    for (Child c : children) {
                        if (c.getType().equals(type)) {
                            childList.add(c);
                        }
                    }
                }
            }

            Bundle metaData = new Bundle();
            // The cast holds because the list is an ArrayList, which is Serializable.
            metaData.putSerializable("com.solrovia.playfi.tunein.extras.child_list", (Serializable) childList);
            metaData.putString("com.solrovia.playfi.tunein.extras.playback_type", type);
            // indexOf uses equals on Child and gives -1 if the tapped child is not in the filtered
            // list.
            metaData.putInt("com.solrovia.playfi.tunein.extras.child_index", childList.indexOf(child));
            FavoritesManager.getInstance().startPlayback(TuneInConstants.PlayableType.PLAYABLE, metaData, getBroadcastManager());
        }
    }

    /**
     * Helper method to get the {@link Item}s from the fragment's data set.
     *
     * @return The {@link Item} array from the data set.
     */
    protected Item[] getBrowseItems() {
        // Returns null, not an empty array, when there is no browse set or its item array is
        // empty, so callers can test for null alone. dataSet itself must be non-null.
        Item[] itemList = null;
        BrowseDataSet browse = dataSet.getBrowseDataSet();
        if (browse != null && browse.getItems() != null && browse.getItems().length > 0) {
            itemList = browse.getItems();
        }

        return itemList;
    }

    /**
     * Default for screens without recents; subclasses that show recents override it.
     */
    protected List<Child> getRecentChildren() {
        return null;
    }

    abstract protected TuneInConstants.SectionType getContentType();

    /**
     * Broadcasts a request to open Now Playing for a station or a podcast.
     *
     * @param isStation Is the item passed to start playback of type 'Station'.
     */
    private void launchNowPlaying(boolean isStation) {
        Intent intent = new Intent();

        if (isStation) {
            intent.setAction("com.solrovia.playfi.tunein.launch_now_playing_station");
        } else {
            intent.setAction("com.solrovia.playfi.tunein.launch_now_playing_podcast");
        }
        getBroadcastManager().sendBroadcast(intent);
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
    protected View createEmptyView(LayoutInflater inflater) {
        // The view is inflated without a parent, and the cast assumes the layout's root is a
        // TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(emptyMessage);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_TuneIn;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData item, int pos) {
        super.onPopupMenuShown(menu, item, pos);

        MenuItem favoriteItem = menu.getMenu().findItem(R.id.favorite);
        if (favoriteItem != null) {
            if (item.getPayload() != null && item.getPayload() instanceof Child) {
                Child child = (Child) item.getPayload();
                if (child.getType().equals("Topic") || child.getType().equals("AudioClip")) {
                    favoriteItem.setVisible(false);
                }
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem item, ListItemData data, int pos) {
        // Returns true for the favorite and details ids even when the payload is not a Child, so
        // those clicks count as handled without doing anything. Any other id returns false.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.favorite:
                if (data.getPayload() != null && data.getPayload() instanceof Child) {
                    Child child = (Child) data.getPayload();
                    // Toggles the favorite state of the child through the manager obtained for the
                    // themed context.
                    FavoritesManager.getInstance().getFavoriteManager(getThemedContext()).toggleFavorite(null, child, false, getThemedContext());
                }
                break;
            case R.id.details:
                if (data.getPayload() != null && data.getPayload() instanceof Child) {
                    Child c = (Child) data.getPayload();
                    if (c != null) {
                        Intent i = new Intent("com.solrovia.playfi.tunein.launch_item_details");

                        i.putExtra("alert_dialog_title", c.getTitle());
                        i.putExtra("alert_dialog_subtitle", c.getSubtitle());
                        i.putExtra("alert_dialog_message", c.getDescription());
                        i.putExtra("alert_dialog_image_url", c.getImage());
                        i.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.ITEM_DETAILS);

                        getBroadcastManager().sendBroadcast(i);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    protected Object refreshTabs() {
        return dataSet;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int tabIndex, int offset) {
        return new BrowseLoadTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        if (intent != null && intent.hasExtra("com.solrovia.playfi.tunein.extras.error_code_enum") && intent.getSerializableExtra("com.solrovia.playfi.tunein.extras.error_code_enum") != null) {
            TuneInErrorCode code = (TuneInErrorCode) intent.getSerializableExtra("com.solrovia.playfi.tunein.extras.error_code_enum");
            if (code != TuneInErrorCode.OPERATION_TIMED_OUT) {
                Toast.makeText(getThemedContext(), code.name(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        CommonDataSet pageDataSet = (CommonDataSet) intent.getSerializableExtra("ResultSet");
        if (dataSet != null && dataSet.getMoreDataSet() != null) {
            MoreDataSet moreDataSet = new MoreDataSet();
            // The page must carry a more data set here. The count is reset from the array returned
            // by ArrayUtils.addAll, and paging follows the newest page so the next request continues from it.
            Child[] moreItemList = (Child[]) ArrayUtils.addAll(dataSet.getMoreDataSet().getChilds(), pageDataSet.getMoreDataSet().getChilds());
            moreDataSet.setChilds(moreItemList);
            moreDataSet.setChildCount(moreItemList.length);
            moreDataSet.setPaging(pageDataSet.getMoreDataSet().getPaging());
            dataSet.setMoreDataSet(moreDataSet);
        } else {
            // On the first load, or when the current data has no "more" set, the page replaces the
            // whole dataSet.
            dataSet = pageDataSet;
        }

        // Always returns 0, whatever number of children arrived.
        return 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tunein.browse_load_success_intent_action";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure broadcast action; BrowseLoadTask sends its error codes under it.
        return "com.solrovia.playfi.tunein.browse_load_fail_intent_action";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saves dataSet and emptyMessage together; restoreResultSet reads both back with the same
        // keys.
        outState.putSerializable(key, dataSet);
        outState.putString("com.solrovia.playfi.tunein.empty_string_message", emptyMessage);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        dataSet = (CommonDataSet) savedInstanceState.getSerializable(key);
        emptyMessage = savedInstanceState.getString("com.solrovia.playfi.tunein.empty_string_message");
    }

    protected abstract String getBrowseString();

    @Override
    protected String getLogTag() {
        return AbsBrowseFragment.class.getSimpleName();
    }

    protected abstract void loadNextPage(String page);

    /**
     * Favorites mode wraps the controller's browse data in a fresh CommonDataSet. Otherwise the
     * set returned by the browse call is used as is. It runs on BrowseLoadTask's background
     * thread, and a TuneInException passes through to fetchResult.
     */
    protected CommonDataSet loadDataSet() throws TuneInException {
        CommonDataSet localDataSet = new CommonDataSet();
        if (isFavoritesMode()) {
            localDataSet.setBrowseDataSet(tuneInManager.getBrowseData());
        } else {
            localDataSet = tuneInManager.browse(getBrowseString(), getContentType());
        }
        return localDataSet;
    }

    protected abstract boolean isFavoritesMode();

    /**
     * doInBackground calls fetchResult, which stores the loaded set in result, and onPostExecute
     * hands the error code to handleResult, which broadcasts the outcome. result is written on the
     * background thread and read only after execution finishes.
     */
    private class BrowseLoadTask extends DefaultPriorityAsyncTask {

        private CommonDataSet result;

        protected TuneInErrorCode fetchResult(Void... params) {
            // Stays at success unless a TuneInException is caught; any other exception propagates
            // out of the task.
            TuneInErrorCode errorCode = TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS;
            try {
                result = loadDataSet();
            } catch (TuneInException e) {
                e.printStackTrace();
                errorCode = e.getTuneInErrorEnum();
            }

            return errorCode;
        }

        protected void handleResult(TuneInErrorCode errorCode) {
            // The base class's post-execute runs with the code before anything is broadcast.
            super.onPostExecute(errorCode);
            if (errorCode == TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                // When the page has a non-empty next link, loadNextPage is called with it before
                // this page is broadcast, and NoMoreData is false. Missing paging or an empty link
                // sets NoMoreData to true.
                if(result != null && result.getMoreDataSet() != null && result.getMoreDataSet().getPaging() != null && !TextUtils.isEmpty(result.getMoreDataSet().getPaging().getNext())) {
                    loadNextPage(result.getMoreDataSet().getPaging().getNext());
                    intent.putExtra("NoMoreData",false);
                }
                else {
                    intent.putExtra("NoMoreData", true);
                }
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The error code goes under the same key that handleResultIntent reads.
                intent.putExtra("com.solrovia.playfi.tunein.extras.error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResult((Void[])params);
        }

        /**
         * Receives what doInBackground returned, which is always a TuneInErrorCode from
         * fetchResult.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleResult((TuneInErrorCode) result);
        }
    }
}
