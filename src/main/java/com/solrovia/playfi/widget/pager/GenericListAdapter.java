/*
 * Renders a list of ListItemData rows through one BaseAdapter that supports dozens of row layouts,
 * picking the layout from each item's getType when a row view is first inflated and storing the
 * found child views in a ViewHolder kept in the view's tag. Each getView call then checks the item
 * against that holder, binds text, images, tints, alphas and selection state, and attaches click
 * and touch handlers that forward row interactions to ItemActionListener and menu clicks to
 * ContextMenuListener. The adapter also registers with PlayerManager for the active zone while it
 * has items and forwards playback events to PlaybackListener, which also decides which row shows
 * the now playing indicator. Image loads go through the shared ImageLoader, and their ids are
 * tracked so that release() can cancel whatever is still pending, dismiss any open popup and drop
 * the playback listener.
 */
package com.solrovia.playfi.widget.pager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiSeekBar;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.speaker.SpeakerTintUtils;
import com.solrovia.playfi.widget.ImageLoader;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements EventListener to receive playback events from PlayerManager, and
 * ImageLoader.ImageLoadListener so that image loads started by loadArtwork can be tracked from
 * start to completion or failure.
 */
public class GenericListAdapter extends BaseAdapter implements EventListener, ImageLoader.ImageLoadListener {

    /**
     * The caller's list object itself is stored, so clearItems, addItems and setItems change that
     * same list, and the caller sees those changes.
     */
    private final List<ListItemData> items;
    /**
     * Holds the media ids of image loads reported as started and not yet completed or failed;
     * release() cancels each one. ArrayList allows duplicates, and remove() drops only the first
     * match, so an id reported as started twice needs two completions to leave the list.
     */
    private final List<String> boundTags = new ArrayList<>();
    /**
     * The shared ImageLoader that both displays row artwork and, through the ImageLoadListener
     * callbacks, feeds boundTags.
     */
    private final ImageLoader manager;
    /**
     * Base inflater taken from the constructor's context; getView swaps in a themed inflater only
     * for items that set a spacing override.
     */
    private final LayoutInflater inflater;

    private final ContextMenuListener menuListener;
    private final PlaybackListener stateListener;
    private final ItemActionListener actionListener;
    /**
     * Adapter-wide fallback artwork, used when an item's getRows returns -1.
     */
    private final int defaultImageRes;

    /**
     * Position of the last row that PlaybackListener.isNowPlaying confirmed during binding, or -1.
     * notifyDataSetChanged, notifyDataSetInvalidated and release reset it, so it is rebuilt only
     * as rows are bound again.
     */
    private int selectedPosition;
    /**
     * Returned from getViewTypeCount; Android requires every getItemViewType result, here an
     * item's getOrdinal, to lie in the range 0 to this value minus 1.
     */
    private final int viewTypeCount;
    /**
     * The popup opened by the last showContextMenu call. When a ContextMenuListener is set, the
     * dismiss callback sets it back to null, and release() dismisses any popup that is still held.
     */
    private PopupMenu popupMenu;


    /**
     * @param context          An instance of the {@link Context}.
     * @param items            The list items, must not be null.
     * @param defaultImgRes    Default image resource to be displayed when image is not present.
     * @param menuListener     An instance of the {@link ContextMenuListener} which receives context menu callbacks.
     * @param playStateQuery   An instance of the {@link PlaybackListener} which tells which item is playing.
     * @param actionListener   An instance of the {@link ItemActionListener} which receives item actions.
     * @param viewTypeCount    The number of view types supported by the adapter.
     */
    public GenericListAdapter(Context context, List<ListItemData> items, int defaultImgRes, ContextMenuListener menuListener,
                              PlaybackListener playStateQuery, ItemActionListener actionListener, int viewTypeCount) {
        // Null is rejected at once because every adapter method reads items directly; an empty
        // list is the way to start with no rows.
        if (items == null) {
            throw new IllegalArgumentException("List of items can't be null, should at least be an empty list");
        }
        this.items = items;

        //Obtains the instance of the manager which is used to load images.
        this.manager = ImageLoader.getInstance();
        //Obtains the instance of the layout inflater which is used to create the view.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.menuListener = menuListener;
        this.stateListener = playStateQuery;
        this.actionListener = actionListener;
        this.defaultImageRes = defaultImgRes;
        // -1 means no row has been seen playing yet.
        this.selectedPosition = -1;
        this.viewTypeCount = viewTypeCount;

        // Registers for playback events of the zone active at this moment only when there are
        // rows. With an empty list, addItems does the registration later when the first non-empty
        // batch arrives.
        if (!items.isEmpty()) {
            PlayerManager.getInstance().addListener(this, ApplicationSingleton.getInstance().getActiveZone());
        }
    }

    /**
     * Re-adds this adapter as a playback listener for the currently active zone, paired with
     * unregister(). With no items it does nothing, the same rule the constructor and addItems
     * follow.
     */
    public void register() {
        if (!items.isEmpty()) {
            PlayerManager.getInstance().addListener(this, ApplicationSingleton.getInstance().getActiveZone());
        }
    }

    /**
     * Removes the listener for whatever zone is active at the time of the call, so the zone needs
     * to be the one that was active when the adapter registered for the removal to match. It runs
     * even if the adapter never registered.
     */
    public void unregister() {
        PlayerManager.getInstance().removeListener(this, ApplicationSingleton.getInstance().getActiveZone());
    }

    /**
     * Called by ImageLoader when a load begins; the id is kept so release() can cancel it.
     */
    @Override
    public void onLoadStart(String itemMediaId) {
        boundTags.add(itemMediaId);
    }

    /**
     * A finished load no longer needs cancelling, so its id leaves boundTags.
     */
    @Override
    public void onLoadComplete(String itemMediaId) {
        boundTags.remove(itemMediaId);
    }

    /**
     * A failed load is removed in the same way as a completed one, so boundTags only holds loads
     * that are still running.
     */
    @Override
    public void onLoadFailed(String itemMediaId) {
        boundTags.remove(itemMediaId);
    }

    /**
     * Only PAUSED, EXTERNAL_PAUSE, RESUMED and PLAY_STARTED are forwarded, and every other event
     * is dropped. The listener receives this adapter in shouldHandlePlayback so it can tell which
     * adapter is asking before taking the event.
     */
    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService source, PlaybackConstants.PlaybackEvent playbackEvent) {

        switch (playbackEvent) {
            case PAUSED:
            case EXTERNAL_PAUSE:
            case RESUMED:
            case PLAY_STARTED: {

                //Only forwards the event if the listener accepts it for this adapter
                if (stateListener != null && stateListener.shouldHandlePlayback(this)) {
                    stateListener.onPlayerStateChanged(zone, source, playbackEvent);
                }
            }
            break;
        }
    }

    //Returns the number of view types
    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    //Returns the type of the view
    @Override
    public int getItemViewType(int position) {
        // The ordinal picks the recycling bucket, and a recycled view's holder is reused as is.
        // Two item types that share an ordinal would therefore receive each other's views, so each
        // layout type needs its own ordinal below viewTypeCount.
        return getItemAt(position).getOrdinal();
    }

    //Returns the number of items int the list
    @Override
    public int getCount() {
        return items.size();
    }

    //Returns a {@link ListItemData} at the position passed in
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    //Returns a {@link ListItemData} at the position passed in
    public ListItemData getItemAt(int position) {
        // Delegates to List.get, so a position outside 0 to getCount minus 1 throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    //Supposed to return item id but not used in this adapter
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is enabled only when its item's getEnabled is true, which ListView uses to decide
        // whether the row can be clicked and selected.
        return items.get(position).getEnabled();
    }

    /**
     * Works in two phases. When no view is recycled, it inflates the layout for the item's type,
     * fills a ViewHolder with only the children that layout has, applies padding and stores the
     * holder in the view's tag. Then, on every call, it validates the item against the holder and
     * binds each view the holder has, attaching fresh listeners that capture this item and
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Set only by layouts whose container must not react to row taps; those layouts keep their
        // own buttons clickable.
        View viewToDisableClicking = null;
        ViewHolder holder;
        // Declared final because every listener created below captures it, together with position.
        final ListItemData listItem = getItemAt(position);

        // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
        if (convertView == null) {

            ListItemType layoutType = listItem.getType();

            //we need to inflate the view again if we are overriding the spacing
            int listItemSpacing = listItem.getSpacing();
            LayoutInflater inflater = this.inflater; //we use create overriden styled views instead if needed
            // -1 means no override. Any other getSpacing value is used as a theme resource for a
            // ContextThemeWrapper, so that one row is inflated with that theme's attributes while
            // the shared inflater stays unchanged.
            if (listItemSpacing != -1) {
                Context inflaterContext = new ContextThemeWrapper(this.inflater.getContext(), listItemSpacing);
                inflater = (LayoutInflater) inflaterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            switch (layoutType) {
                // Each case inflates with attachToRoot false, because the AdapterView adds the
                // returned view itself and only needs parent for layout parameters. Fields a
                // layout lacks stay null, and the binding code below treats null as "this layout
                // has no such view".
                case LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_subtext, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    // This layout, like the LIST_ITEM_TEXT and subtext2 playicon layouts, uses
                    // framework ids (android.R.id.title, text1, text2) rather than the app's
                    // R.id.text ids, so both id sets occur across these layouts.
                    holder.titleText = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleText1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleText2 = (TextView) convertView.findViewById(android.R.id.text2);
                }
                break;
                case LIST_ITEM_HEADER: {
                    convertView = inflater.inflate(R.layout.generic_list_item_separator, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.list_separator);
                }
                break;
                case LIST_ITEM_ART_TEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                }
                break;
                case LIST_ITEM_TEXT_INFO: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_info, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.infoText = (TextView) convertView.findViewById(R.id.text2);
                }
                break;
                case LIST_ITEM_ART_TEXT_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext2, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text3);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext3, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text3);
                    holder.subtitleText3 = (TextView) convertView.findViewById(R.id.text4);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext4, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text3);
                    holder.subtitleText3 = (TextView) convertView.findViewById(R.id.text4);
                    holder.subtitleText4 = (TextView) convertView.findViewById(R.id.text5);
                }
                break;
                case LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_subtext3_button, parent, false);

                    holder = new ViewHolder();
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text2);
                    holder.subtitleText3 = (TextView) convertView.findViewById(R.id.text3);
                    holder.actionButton = (Button) convertView.findViewById(R.id.button1);

                    // The container's touches are swallowed further down, so taps land only on the
                    // action button and the row itself never reacts.
                    viewToDisableClicking = convertView.findViewById(R.id.list_item_container);
                }
                break;
                case LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_subtext2_button, parent, false);

                    holder = new ViewHolder();
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text2);
                    holder.actionButton = (Button) convertView.findViewById(R.id.button1);

                    viewToDisableClicking = convertView.findViewById(R.id.list_item_container);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_styleable_subtext, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_simple, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                }
                break;
                case LIST_ITEM_TEXT_WITH_DIVIDER: {
                    convertView = inflater.inflate(R.layout.generic_list_item_simple_with_divider, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                }
                break;
                case LIST_ITEM_TEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    // The indicator holder receives the whole row view, so it finds its own
                    // children inside the layout.
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_ART_TEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_count_text_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                    holder.countText = (TextView) convertView.findViewById(R.id.count);
                }
                break;
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_count_text_subtext_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.countText = (TextView) convertView.findViewById(R.id.count);
                }
                break;
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_count_text_subtext_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                    holder.countText = (TextView) convertView.findViewById(R.id.count);
                }
                break;
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = inflater.inflate(R.layout.generic_list_item_count_text_subtext_dragsort, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_button);
                    holder.countText = (TextView) convertView.findViewById(R.id.count);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_info_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.infoText = (TextView) convertView.findViewById(R.id.text3);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_info_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.infoText = (TextView) convertView.findViewById(R.id.text3);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_subtext_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.subtitleText2 = (TextView) convertView.findViewById(R.id.text3);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_dragsort, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_button);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_dragsort, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_button);
                }
                break;
                case LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_drag_text_subtext_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_TEXT_CHECKBOX: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_checkbox, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_checkbox, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                }
                break;
                case LIST_ITEM_ICON_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_number_text_subtext_context_menu, parent, false);

                    holder = new ViewHolder();
                    // The icon view is stored in the albumArt field, so these icon layouts follow
                    // the same image rules (resource, drawable, URL, default) as album art rows.
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.iconNumberText = (TextView) convertView.findViewById(R.id.icon_number);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_ICON_TEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                }
                break;
                case LIST_ITEM_ICON_TEXT_CHECKBOX: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text_checkbox, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                }
                break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text_subtext, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                }
                break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text_subtext_audio_cue, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.audioCueView = convertView.findViewById(R.id.button1);
                }
                break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text_subtext_checkbox, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_checkbox);
                }
                break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_icon_text_subtext_menu, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_PROGRESSBAR_ICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_progressbar_icon, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);

                    // With a maximum of 100, the value from getOffset is read as a percentage; for
                    // example 45 fills 45 of the 100 units.
                    holder.progressBar.setMax(100);
                }
                break;
                case LIST_ITEM_TEXT_AUDIO_CUE: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_audio_cue, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.audioCueView = convertView.findViewById(R.id.button1);
                }
                break;
                case LIST_ITEM_TEXT_ICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_icon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                }
                break;
                case LIST_ITEM_TEXT_ICON_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_icon_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_ART_TEXT_ICON_PLAYICON_CONTEXT_MENU: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_icon_playicon_menu, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon1);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    // An ImageButton is stored in the ImageView field; ImageButton is a subclass
                    // of ImageView, so the menu code below handles it the same way.
                    holder.menuIcon = (ImageButton) convertView.findViewById(R.id.context_menu);
                }
                break;
                case LIST_ITEM_TEXT_INC_DEC_COUNTERBOX: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_inc_dec_counterbox, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.decButton = (ImageButton) convertView.findViewById(R.id.dec_button);
                    holder.incButton = (ImageButton) convertView.findViewById(R.id.inc_button);
                    holder.counterText = (TextView) convertView.findViewById(R.id.counter_text);
                    // This progress bar belongs to the counter; applyEnabledAlpha shows it while
                    // the row is in its disabled state and hides it otherwise.
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.counter_text_progress);

                    viewToDisableClicking = convertView.findViewById(R.id.list_item_container);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_audio_cue, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.audioCueView = convertView.findViewById(R.id.button1);
                }
                break;
                case LIST_ITEM_SPEAKER_SEEKBAR: {
                    convertView = inflater.inflate(R.layout.generic_list_item_speaker_seekbar, parent, false);

                    holder = new ViewHolder();
                    holder.muteButton = (ImageView) convertView.findViewById(R.id.speaker_mute_button);
                    holder.seekBar = (PlayFiSeekBar) convertView.findViewById(R.id.list_item_seek_bar);
                    // The speaker row's progress bar; as with the counterbox layout,
                    // applyEnabledAlpha sets its visibility after binding.
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.seekbar_progress);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext2_playicon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleText1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleText2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                }
                break;
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON_ICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_text_subtext2_playicon_icon, parent, false);

                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleText1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleText2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                }
                break;
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_ICON: {
                    convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_playicon_icon, parent, false);

                    holder = new ViewHolder();
                    holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                    holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                    holder.subtitleText1 = (TextView) convertView.findViewById(R.id.text2);
                    holder.playIcon = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon1);
                }
                break;
                default: {
                    // Any ListItemType without a case fails here, before a holder exists, so a new
                    // type needs both a case and a layout.
                    throw new UnsupportedOperationException("Layout [" + layoutType + "] isn't supported");
                }
            }

            //Consumes all touches on the container so the row itself can't be clicked
            if (viewToDisableClicking != null) {
                viewToDisableClicking.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch event, including ACTION_DOWN, so the
                        // container never receives the rest of the gesture and can't be clicked.
                        return true;
                    }
                });
            }

            // The layout type is stored so applyEnabledAlpha can choose its branch on recycled
            // views without looking at the item again.
            holder.layoutType = layoutType;
            convertView.setTag(holder);
            // Padding is applied only when the view is created, so a recycled view keeps the
            // padding from its first creation.
            ApplicationSingleton.applyPadding(convertView, actionListener.getMenuListener());
        } else {
            // Reuse expects the tag to be the ViewHolder of the same layout as this item, which
            // holds as long as getItemViewType separates the types.
            holder = (ViewHolder) convertView.getTag();
        }

        // Validation runs before any binding, so an item whose data doesn't fit the layout fails
        // with IllegalStateException before any view is changed.
        validateViews(listItem, holder);

        // Artwork precedence: a getSortOrder value other than -1 is used as a drawable resource,
        // then a non-null getIcon drawable, then a non-empty getCaption URL loaded asynchronously,
        // otherwise the default. For example, sortOrder -1, icon null and an empty caption show
        // the default image.
        if (holder.albumArt != null) {
            int resId = listItem.getSortOrder();
            String url = listItem.getCaption();
            Drawable artwork = listItem.getIcon();

            // An item's getRows value other than -1 replaces the adapter-wide default for this
            // row, both as the placeholder during a URL load and as the final fallback.
            int defaultImageRes = listItem.getRows() != -1 ? listItem.getRows() : this.defaultImageRes;

            if (resId != -1) {
                holder.albumArt.setImageResource(resId);
            } else if (artwork != null) {
                holder.albumArt.setImageDrawable(artwork);
            } else if (!TextUtils.isEmpty(url)) {
                loadArtwork(holder, url, defaultImageRes);
            } else {
                holder.albumArt.setImageResource(defaultImageRes);
            }
        }

        // The badge is set even when it is null; TextView shows null as empty text.
        if (holder.iconNumberText != null) {
            String title = listItem.getBadge();
            holder.iconNumberText.setText(title);
        }

        // A getPosition value other than -1 is used as the icon's image resource; -1 leaves the
        // icon's image unchanged.
        if (holder.icon != null) {
            int pos = listItem.getPosition();

            if (pos != -1) {
                holder.icon.setImageResource(pos);
            }

            // canDelete decides whether the icon reacts to taps, and a tap calls canSelect. In the
            // other case the listener is removed and the view made non-clickable, because a
            // recycled view may still carry a listener from an earlier row.
            if (actionListener.canDelete(listItem, position)) {

                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.canSelect(listItem, position);
                    }
                });
            } else {
                holder.icon.setOnClickListener(null);
                holder.icon.setClickable(false);
            }
        }

        CharSequence title = listItem.getTitle();
        // A null title leaves the title view's text unchanged.
        if (title != null) {
            if (holder.titleText != null) {
                holder.titleText.setText(title);
            }
        }

        // Kept in a final local so the counter and both button touch handlers can pass the same
        // TextView to the listener.
        final TextView counter = holder.counterText;
        CharSequence subtitle = listItem.getSubtitle();

        if (counter != null) {
            if (subtitle != null) {
                counter.setText(subtitle);
            }

            // A new listener replaces the one from the last binding, so the callback always
            // receives the item and position currently shown.
            counter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onCounterClick(listItem, position, counter);
                }
            });
        }

        if (holder.decButton != null) {
            // ACTION_DOWN calls canStop and ACTION_UP or ACTION_CANCEL calls canDecrement. True is
            // returned for those actions because a view that doesn't consume ACTION_DOWN receives
            // no later events of the gesture; other actions, such as moves, return false.
            holder.decButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            actionListener.canStop(listItem, position, counter);
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            actionListener.canDecrement(listItem, position);
                            return true;
                    }

                    return false;
                }
            });
        }

        if (holder.incButton != null) {
            // Mirrors the decrement button: pressing calls canStart, and releasing or cancelling
            // calls canIncrement, both with this row's item and position.
            holder.incButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            actionListener.canStart(listItem, position, counter);
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            actionListener.canIncrement(listItem, position);
                            return true;
                    }

                    return false;
                }
            });
        }

        if (holder.seekBar != null) {
            // The maximum is set before the progress, so a progress up to getLimit is not clamped
            // against the seek bar's old maximum.
            holder.seekBar.setMax(listItem.getLimit());

            int progress = listItem.getProgress();
            if (progress != -1) {
                holder.seekBar.setProgress(progress);
            }

            // getRightPadding gives the tint for the seek bar; -666 leaves the current tint
            // untouched.
            int tintType = listItem.getRightPadding();
            if(tintType != -666) {
                SpeakerTintUtils.applySeekBarTint(holder.seekBar, tintType);
            }

            // Only the start and end of a drag are reported: canSeekTo gets the progress when the
            // touch begins and onSeekStop gets the final progress. onProgressChanged is left
            // empty, so intermediate values are not forwarded.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //no-op
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    actionListener.canSeekTo(listItem, position, seekBar.getProgress());
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    actionListener.onSeekStop(listItem, position, seekBar.getProgress());
                }
            });

            // The mute button is used without a null check, which relies on every layout with a
            // seek bar also having a mute button, as the speaker seekbar layout does.
            holder.muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onMuteClick(listItem, position);
                }
            });

            // getDividerVisible serves as the mute flag: level 1 selects the muted drawable state
            // and level 0 the unmuted one, and a muted row disables its seek bar.
            // applyEnabledAlpha later sets the seek bar's enabled state again for the speaker
            // layout.
            boolean mute = listItem.getDividerVisible();
            holder.muteButton.setImageLevel(mute ? 0x1 : 0x0);
            if (progress != -1) {
                holder.seekBar.setProgress(progress);
            }
            holder.seekBar.setEnabled(!mute);
        }

        // The label is set whenever it is non-null, but visibility only changes when getChecked is
        // true. For example, checked true with a null label hides the view (GONE), while checked
        // false leaves the visibility unchanged.
        if (holder.subtitleText1 != null) {
            String subtitle1 = listItem.getLabel();

            int visibility = View.GONE;
            if (subtitle1 != null) {
                holder.subtitleText1.setText(subtitle1);
                visibility = View.VISIBLE;
            }

            boolean isChecked = listItem.getChecked();
            if(isChecked) {
                holder.subtitleText1.setVisibility(visibility);
            }

            // The first binding of a holder records the layout's own colours before any tint is
            // applied, so later bindings of the recycled view can restore them.
            if(holder.defaultTitleColor == null) {
                holder.defaultTitleColor = holder.subtitleText1.getTextColors();
            }

            // getTintEnabled true restores the recorded colours; otherwise a getTintColor value
            // other than -666 is applied as a single colour, and -666 keeps whatever colour the
            // view already has.
            boolean tintTypePrimaryEnabled = listItem.getTintEnabled();
            if(tintTypePrimaryEnabled) {
                holder.subtitleText1.setTextColor(holder.defaultTitleColor);
            } else {
                int tintType = listItem.getTintColor();
                if(tintType != -666) {
                    holder.subtitleText1.setTextColor(tintType);
                }
            }
        }

        // Each extra subtitle is written only when both the item value and its view exist; a null
        // value leaves the view's text unchanged.
        String subtitle2 = listItem.getSummary();
        if (subtitle2 != null &&
                holder.subtitleText2 != null) {
            holder.subtitleText2.setText(subtitle2);
        }

        String subtitle3 = listItem.getDetail();
        if (subtitle3 != null &&
                holder.subtitleText3 != null) {
            holder.subtitleText3.setText(subtitle3);
        }

        String subtitle4 = listItem.getNote();
        if (subtitle4 != null &&
                holder.subtitleText4 != null) {
            holder.subtitleText4.setText(subtitle4);
        }

        // The info colour logic sits inside the non-null footer check, so a row without a footer
        // keeps the info view's current colour.
        String info = listItem.getFooter();
        if (info != null &&
                holder.infoText != null) {
            holder.infoText.setText(info);

            if(holder.defaultInfoColor == null) {
                holder.defaultInfoColor = holder.infoText.getTextColors();
            }

            // Same restore-or-tint rule as subtitleText1, using the item's secondary tint values.
            boolean tintTypePrimaryEnabled = listItem.getSecondaryTintEnabled();
            if(tintTypePrimaryEnabled) {
                holder.infoText.setTextColor(holder.defaultInfoColor);
            } else {
                int tintType = listItem.getSecondaryTintColor();
                if(tintType != -666) {
                    holder.infoText.setTextColor(tintType);
                }
            }
        }

        // The menu resource is read when the icon is tapped, not at binding. getColumns -1 hands
        // the tap to ContextMenuListener.onItemMenuClick, if set; any other value is the menu
        // resource for a popup.
        if (holder.menuIcon != null) {
            holder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listItem.getColumns() == -1) {
                        //No menu resource, the listener handles the click itself.
                        if (menuListener != null) {
                            menuListener.onItemMenuClick(v, listItem, position);
                        }
                    } else {
                        showContextMenu(v, listItem, position);
                    }
                }
            });
        }

        // getCollapsed gives the checked state and getLeftPadding the tint colour, with -666
        // leaving the tint unchanged.
        if (holder.checkBox != null) {
            boolean isSelected = listItem.getCollapsed();
            holder.checkBox.setChecked(isSelected);

            int tintType = listItem.getLeftPadding();
            if(tintType != -666) {
                tintCheckBox(holder.checkBox, tintType);
            }
        }

        // getOffset -333 hides the bar with INVISIBLE, so it still takes up space; any other value
        // is set as progress and shows the bar. For the counterbox and speaker layouts,
        // applyEnabledAlpha runs afterwards and its visibility setting is the one that stays.
        int progress = listItem.getOffset();
        if (holder.progressBar != null) {
            if (progress == -333) {
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setProgress(progress);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // A tap on the audio cue view goes to onItemClick, the same callback as the action button.
        if (holder.audioCueView != null) {
            holder.audioCueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(listItem, position);
                }
            });
        }

        if (holder.actionButton != null) {
            // getTag gives the button's label; null keeps the label already shown.
            String action = listItem.getTag();

            if (action != null) {
                holder.actionButton.setText(action);
            }

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(listItem, position);
                }
            });
        }

        // getExpanded is passed as the disabled flag that applyEnabledAlpha uses for alpha and
        // enabled states.
        boolean isExpanded = listItem.getExpanded();
        applyEnabledAlpha(holder, isExpanded, listItem);

        // getClickable selects the title's alpha. This runs after applyEnabledAlpha, so the title
        // keeps 0.4 or 1 from here rather than the enabled-state alpha.
        boolean isSelected = listItem.getClickable();
        applyIconAlpha(holder, isSelected);

        // May set selectedPosition when this row is the one playing.
        updateNowPlaying(holder, listItem, position);

        updateSelection(holder, listItem, position);

        if (holder.countText != null) {
            // Shows the 1-based position, so the row at position 0 shows "1".
            holder.countText.setText(String.valueOf(position + 1));
        }

        if (holder.deleteButton != null) {
            // The delete tap calls canPause; unlike the other handlers, this one checks
            // actionListener for null first.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.canPause(listItem, position);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Clears the now playing position and notifies the views that the data set has changed.
     */
    @Override
    public void notifyDataSetChanged() {
        // Cleared before rebinding because the now playing position is found again only as rows
        // are bound.
        selectedPosition = -1;

        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Cleared for the same reason as in notifyDataSetChanged.
        selectedPosition = -1;

        super.notifyDataSetInvalidated();
    }

    /**
     * Teardown: stops image callbacks, cancels each load still in boundTags, dismisses any open
     * popup, removes the playback listener for the currently active zone and forgets the now
     * playing row. The adapter receives playback events again only after register() or addItems on
     * an empty list.
     */
    public void release() {
        manager.removeListener(this);
        for (String id : boundTags) {
            manager.cancelLoadTasks(id);
        }
        boundTags.clear();
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        PlayerManager.getInstance().removeListener(this, ApplicationSingleton.getInstance().getActiveZone());

        selectedPosition = -1;
    }

    /**
     * Only empties the list; it neither notifies the view nor unregisters from PlayerManager, so
     * the caller needs to call notifyDataSetChanged.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * -1 when no row has been confirmed playing since the last reset.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    private void loadArtwork(ViewHolder html, String url, int defaultImageRes) {
        boolean shouldLoad = true, forceAdd = false;
        if (url.startsWith("file://")) {
            //Local files are loaded without tracking the request
            forceAdd = true;
        } else {
            final String lastTag = (String) html.albumArt.getTag();
            if (lastTag != null) {
                if (!lastTag.equals(url)) {
                    manager.cancelLoadTasks(lastTag);
                } else {
                    //Same image already requested for this view
                    shouldLoad = false;
                }
            }
        }

        if (shouldLoad) {
            // defaultImageRes is passed along as the image the loader uses for this request.
            manager.displayImage(url, html.albumArt, defaultImageRes);
            if (!forceAdd) {
                // The adapter is added as a load listener at each request, and the URL is stored
                // in the tag so the next binding of this view can compare it.
                manager.addListener(this);
                html.albumArt.setTag(url);
            }
        }
    }

    /**
     * Rows with the animated indicator show it only when isNowPlaying is true; it animates while
     * PlayerManager reports the active zone as active and stops otherwise. Other rows hide it with
     * GONE. Both branches record the playing row in selectedPosition, so with several matches the
     * last row bound wins.
     */
    private void updateNowPlaying(ViewHolder holder, ListItemData listItem, int position) {
        if (holder.playIcon != null) {
            // stateListener is used here without a null check, so layouts that build playIcon need
            // a PlaybackListener.
            if (stateListener.isNowPlaying(listItem, position)) {
                holder.playIcon.setVisibility(View.VISIBLE);
                selectedPosition = position;
                if (PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) {
                    holder.playIcon.start();
                } else {
                    holder.playIcon.stop();
                }
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
        } else if (holder.nowPlayingIcon != null && stateListener != null) {
            if (stateListener.isNowPlaying(listItem, position)) {
                holder.nowPlayingIcon.setVisibility(View.VISIBLE);
                selectedPosition = position;
            } else {
                holder.nowPlayingIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * canPlay's result is written to setSelected on every view the holder has, which lets selector
     * drawables and colour lists show the selected state. Without an ItemActionListener the
     * selection state is left unchanged.
     */
    private void updateSelection(ViewHolder holder, ListItemData listItem, int position) {
        if (actionListener != null) {
            boolean isActivated = actionListener.canPlay(listItem, position);

            if (holder.albumArt != null) {
                holder.albumArt.setSelected(isActivated);
            }

            if (holder.iconNumberText != null) {
                holder.iconNumberText.setSelected(isActivated);
            }

            if (holder.titleText != null) {
                holder.titleText.setSelected(isActivated);
            }

            if (holder.subtitleText1 != null) {
                holder.subtitleText1.setSelected(isActivated);
            }

            if (holder.subtitleText2 != null) {
                holder.subtitleText2.setSelected(isActivated);
            }

            if (holder.subtitleText3 != null) {
                holder.subtitleText3.setSelected(isActivated);
            }

            if (holder.subtitleText4 != null) {
                holder.subtitleText4.setSelected(isActivated);
            }

            if (holder.infoText != null) {
                holder.infoText.setSelected(isActivated);
            }

            if (holder.menuIcon != null) {
                holder.menuIcon.setSelected(isActivated);
            }

            if (holder.nowPlayingIcon != null) {
                holder.nowPlayingIcon.setSelected(isActivated);
            }

            if (holder.counterText != null) {
                holder.counterText.setSelected(isActivated);
            }

            if (holder.decButton != null) {
                holder.decButton.setSelected(isActivated);
            }

            if (holder.incButton != null) {
                holder.incButton.setSelected(isActivated);
            }

            if (holder.seekBar != null) {
                holder.seekBar.setSelected(isActivated);
            }
        }
    }

    /**
     * Throws IllegalStateException when the item supplies data that the row's layout has no view
     * for. "Absent" means null for text and URL values and -1 for getSortOrder, getPosition,
     * getColumns, getOffset and getProgress. For example, an item of type LIST_ITEM_TEXT with a
     * non-null getLabel fails, since that layout has no subtitleText1. Any getOffset other than
     * -1, including -333, needs a progress bar.
     */
    private void validateViews(ListItemData listItem, ViewHolder holder) {
        //Check if views are correctly defined
        if ((listItem.getCaption() != null ||
                listItem.getSortOrder() != -1) &&
                holder.albumArt == null) {
            throw new IllegalStateException("Image provided without mIconImageView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getBadge() != null &&
                holder.iconNumberText == null) {
            throw new IllegalStateException("Text provided without mIconTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getTitle() != null &&
                holder.titleText == null) {
            throw new IllegalStateException("Text provided without mTitleTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getLabel() != null &&
                holder.subtitleText1 == null) {
            throw new IllegalStateException("Text provided without mSubTitleTextView1, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getSummary() != null &&
                holder.subtitleText2 == null) {
            throw new IllegalStateException("Text provided without mSubTitleTextView2, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getDetail() != null &&
                holder.subtitleText3 == null) {
            throw new IllegalStateException("Text provided without mSubTitleTextView3, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getNote() != null &&
                holder.subtitleText4 == null) {
            throw new IllegalStateException("Text provided without mSubTitleTextView4, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getPosition() != -1 &&
                holder.icon == null) {
            throw new IllegalStateException("Icon Resource provided without mIcon, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getFooter() != null &&
                holder.infoText == null) {
            throw new IllegalStateException("Text provided without mInfoTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getColumns() != -1 &&
                holder.menuIcon == null) {
            throw new IllegalStateException("Menu Resource provided without mMenuIcon, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getOffset() != -1 &&
                holder.progressBar == null) {
            throw new IllegalStateException("Value provided without mProgressBar, check for correct usage of AdapterLayoutTypeEnum");
        }

        // Checks the pairing of the now playing view with a PlaybackListener, rather than item
        // data.
        if (stateListener == null &&
                holder.nowPlayingIcon != null) {
            throw new IllegalStateException("Layout with now playing icon without PlayQueryInterface");
        }

        if (listItem.getSubtitle() != null &&
                holder.counterText == null) {
            throw new IllegalStateException("Counter provided without mCounterText, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listItem.getProgress() != -1 &&
                holder.seekBar == null) {
            throw new IllegalStateException("Seekbar value provided without mSeekBar, check for correct usage of AdapterLayoutTypeEnum");
        }
    }

    /**
     * The function which is used to show the context menu on the view.
     *
     * @param v The view on which context menu is to be opened.
     */
    private void showContextMenu(View v, final ListItemData listItem, final int position) {
        //Creates a {@link PopupMenu} from current attached context.
        this.popupMenu = new PopupMenu(v.getContext(), v);
        //Inflates the {@link PopupMenu} based on the provided resource.
        this.popupMenu.inflate(listItem.getColumns());

        // Without a ContextMenuListener the popup is shown with no item or dismiss handling, and
        // popupMenu keeps the reference until release().
        if (this.menuListener != null) {
            //Pass the popup menu to the caller so it's model can be changed before popup is shown.
            this.menuListener.onMenuOpened(popupMenu, listItem, position);

            this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returns false once the field has been cleared, so a click that arrives after
                    // dismissal is not reported as handled.
                    return popupMenu != null && menuListener.onMenuItemSelected(popupMenu, item, listItem, position);
                }
            });

            //Adds a {@link PopupMenu.OnDismissListener} which lets the caller of this method know when the menu is dismissed.
            this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    menuListener.onMenuDismissed(menu, listItem, position);
                    // Clearing the field on dismissal keeps release() from dismissing a popup that
                    // is already closed.
                    popupMenu = null;
                }
            });
        }

        //Displays the popup menu.
        this.popupMenu.show();
    }

    /**
     * isDisabled comes from the item's getExpanded. The counterbox layout fades its buttons and
     * counter to 0.3, shows its progress bar and disables them. The speaker layout fades and
     * disables the mute button and seek bar and shows the progress bar. The remaining layouts use
     * 0.5 for images, the step buttons and the seek bar and 0.2 for text, the menu icon and the
     * checkbox, restoring 1 when enabled.
     */
    private void applyEnabledAlpha(ViewHolder holder, final boolean isDisabled, ListItemData listItem) {
        boolean hasImageView = holder.albumArt != null;
        boolean hasIconTextView = holder.iconNumberText != null;
        boolean hasTitleTextView = holder.titleText != null;
        boolean hasSubTitleTextView1 = holder.subtitleText1 != null;
        boolean hasSubTitleTextView2 = holder.subtitleText2 != null;
        boolean hasSubTitleTextView3 = holder.subtitleText3 != null;
        boolean hasSubTitleTextView4 = holder.subtitleText4 != null;
        boolean hasInfoTextView = holder.infoText != null;
        boolean hasMenuIcon = holder.menuIcon != null;
        boolean hasCheckBox = holder.checkBox != null;
        boolean hasCounterText = holder.countText != null;
        boolean hasDecrementButton = holder.decButton != null;
        boolean hasIncrementButton = holder.incButton != null;
        boolean hasCounterBox = holder.counterText != null;
        boolean hasSeekBar = holder.seekBar != null;

        switch (holder.layoutType) {
            case LIST_ITEM_TEXT_INC_DEC_COUNTERBOX: {
                if (isDisabled) {
                    holder.decButton.setAlpha(0.3f);
                    holder.incButton.setAlpha(0.3f);
                    holder.counterText.setAlpha(0.3f);

                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.decButton.setAlpha(1f);
                    holder.incButton.setAlpha(1f);
                    holder.counterText.setAlpha(1);

                    holder.progressBar.setVisibility(View.GONE);
                }

                holder.counterText.setEnabled(!isDisabled);
                holder.decButton.setEnabled(!isDisabled);
                holder.incButton.setEnabled(!isDisabled);
            }
            break;
            case LIST_ITEM_SPEAKER_SEEKBAR: {
                // Starts equal to isDisabled, so a disabled row always disables the seek bar; in
                // the enabled branch the item's mute flag decides instead.
                boolean isMuted = isDisabled;

                if (isDisabled) {
                    holder.seekBar.setAlpha(0.3f);
                    holder.muteButton.setAlpha(0.3f);

                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.muteButton.setEnabled(false);
                } else {
                    holder.seekBar.setAlpha(1);
                    holder.muteButton.setAlpha(1f);

                    holder.progressBar.setVisibility(View.GONE);
                    holder.muteButton.setEnabled(true);
                    isMuted = listItem.getDividerVisible();
                }

                // The seek bar is enabled only when the row is enabled and not muted; for example,
                // enabled with getDividerVisible true keeps it disabled.
                holder.seekBar.setEnabled(!isMuted);
            }
            break;
            // This branch checks each view for null because these layouts have different subsets
            // of views, while the two branches above use their views unchecked, since their
            // layouts always have them.
            default: {
                if (isDisabled) {
                    if (hasImageView) {
                        holder.albumArt.setAlpha(0.5f);
                    }
                    if (hasIconTextView) {
                        holder.iconNumberText.setAlpha(0.2f);
                    }
                    if (hasTitleTextView) {
                        holder.titleText.setAlpha(0.2f);
                    }
                    if (hasSubTitleTextView1) {
                        holder.subtitleText1.setAlpha(0.2f);
                    }
                    if (hasSubTitleTextView2) {
                        holder.subtitleText2.setAlpha(0.2f);
                    }
                    if (hasSubTitleTextView3) {
                        holder.subtitleText3.setAlpha(0.2f);
                    }
                    if (hasSubTitleTextView4) {
                        holder.subtitleText4.setAlpha(0.2f);
                    }
                    if (hasInfoTextView) {
                        holder.infoText.setAlpha(0.2f);
                    }
                    if (hasMenuIcon) {
                        holder.menuIcon.setAlpha(0.2f);
                    }
                    if (hasCheckBox) {
                        holder.checkBox.setAlpha(0.2f);
                    }
                    if (hasCounterText) {
                        holder.countText.setAlpha(0.2f);
                    }
                    if (hasDecrementButton) {
                        holder.decButton.setAlpha(0.5f);
                    }
                    if (hasIncrementButton) {
                        holder.incButton.setAlpha(0.5f);
                    }
                    if (hasCounterBox) {
                        holder.counterText.setAlpha(0.2f);
                    }
                    if (hasSeekBar) {
                        holder.seekBar.setAlpha(0.5f);
                    }
                } else {
                    if (hasImageView) {
                        holder.albumArt.setAlpha(1f);
                    }
                    if (hasIconTextView) {
                        holder.iconNumberText.setAlpha(1);
                    }
                    if (hasTitleTextView) {
                        holder.titleText.setAlpha(1);
                    }
                    if (hasSubTitleTextView1) {
                        holder.subtitleText1.setAlpha(1);
                    }
                    if (hasSubTitleTextView2) {
                        holder.subtitleText2.setAlpha(1);
                    }
                    if (hasSubTitleTextView3) {
                        holder.subtitleText3.setAlpha(1);
                    }
                    if (hasSubTitleTextView4) {
                        holder.subtitleText4.setAlpha(1);
                    }
                    if (hasInfoTextView) {
                        holder.infoText.setAlpha(1);
                    }
                    if (hasMenuIcon) {
                        holder.menuIcon.setAlpha(1f);
                    }
                    if (hasCheckBox) {
                        holder.checkBox.setAlpha(1);
                    }
                    if (hasCounterText) {
                        holder.countText.setAlpha(1);
                    }
                    if (hasDecrementButton) {
                        holder.decButton.setAlpha(1f);
                    }
                    if (hasIncrementButton) {
                        holder.incButton.setAlpha(1f);
                    }
                    if (hasCounterBox) {
                        holder.counterText.setAlpha(1);
                    }
                    if (hasSeekBar) {
                        holder.seekBar.setAlpha(1);
                    }
                }
            }
        }
    }

    /**
     * Only the title is affected: 0.4 when isSelected is true, fully opaque otherwise.
     */
    private void applyIconAlpha(ViewHolder holder, final boolean isSelected) {
        float alpha = isSelected ? 0.4f : 1.0f;

        if(holder.titleText != null) {
            holder.titleText.setAlpha(alpha);
        }
    }

    /**
     * ColorStateList.valueOf applies one colour to every state of the checkbox;
     * CompoundButtonCompat sets the tint through the support library.
     */
    private void tintCheckBox(CompoundButton checkbox, int currentTypeId) {
        CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList.valueOf(currentTypeId));
    }

    /**
     * Registers for playback events only on the change from no rows to some rows, matching the
     * constructor's rule. It doesn't call notifyDataSetChanged, and a null list throws
     * NullPointerException at isEmpty.
     */
    public void addItems(List<ListItemData> datum) {
        if (items.isEmpty() && !datum.isEmpty()) {
            PlayerManager.getInstance().addListener(this, ApplicationSingleton.getInstance().getActiveZone());
        }
        items.addAll(datum);
    }

    /**
     * Clearing first makes the list empty, so addItems registers again whenever the new list is
     * non-empty; an empty new list leaves the adapter empty without unregistering.
     */
    public void setItems(List<ListItemData> datum) {
        items.clear();
        addItems(datum);
    }

    /**
     * Receives menu icon taps: onItemMenuClick for items without a menu resource, and the open,
     * select and dismiss callbacks for items that get a popup.
     */
    public interface ContextMenuListener {
        /**
         * Called when the menu icon of an item without a menu resource is clicked.
         *
         * @param view The clicked menu icon.
         * @param data The {@link ListItemData} of the row.
         * @param position The position of the row in the adapter.
         */
        void onItemMenuClick(View view, ListItemData data, int position);

        /**
         * Called before the popup menu is shown.
         *
         * @param menu The menu which is opened.
         * @param data The {@link ListItemData} by which menu item is opened.
         * @param position The position of the row in the adapter.
         */
        void onMenuOpened(PopupMenu menu, ListItemData data, int position);

        /**
         * Called when an item of the popup menu is clicked.
         *
         * @param menu The menu which is opened.
         * @param item The item which is selected.
         * @param data The {@link ListItemData} by which menu item is opened.
         * @param position The position of the row in the adapter.
         */
        boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemData data, int position);

        /**
         * Called when the popup menu is dismissed.
         *
         * @param menu The menu which is dismissed.
         * @param data The {@link ListItemData} by which menu item is opened.
         * @param position The position of the row in the adapter.
         */
        void onMenuDismissed(PopupMenu menu, ListItemData data, int position);
    }

    public interface PlaybackListener {

        /**
         * Receives the four forwarded playback events, only after shouldHandlePlayback returned
         * true for this adapter.
         */
        void onPlayerStateChanged(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService source, PlaybackConstants.PlaybackEvent event);

        /**
         * Decides per event whether this adapter's events reach onPlayerStateChanged.
         */
        boolean shouldHandlePlayback(GenericListAdapter listAdapterGeneric);

        /**
         * Queried while binding rows that have a now playing indicator; true makes the indicator
         * visible and sets selectedPosition to this position.
         */
        boolean isNowPlaying(ListItemData item, int position);
    }

    /**
     * Receives every row interaction, with each method's javadoc naming its trigger. This adapter
     * ignores the boolean results except for canPlay, which drives the selected state, and
     * canDelete, which decides whether the icon is clickable.
     */
    public interface ItemActionListener {

        /**
         * @return Whether the views of the row are shown as selected.
         */
        boolean canPlay(ListItemData item, int position);

        /**
         * Called when the user starts dragging the seek bar.
         *
         * @param seekTo The current progress of the seek bar.
         */
        boolean canSeekTo(ListItemData item, int position, int seekTo);

        /**
         * Called when the user stops dragging the seek bar.
         *
         * @param seekTo The current progress of the seek bar.
         */
        boolean onSeekStop(ListItemData item, int position, int seekTo);

        /**
         * Called when the increment button is pressed.
         *
         * @param counter The counter {@link TextView} of the row.
         */
        boolean canStart(ListItemData item, int position, TextView counter);

        /**
         * Called when the decrement button is pressed.
         *
         * @param counter The counter {@link TextView} of the row.
         */
        boolean canStop(ListItemData item, int position, TextView counter);

        /**
         * Called when the counter text is clicked.
         *
         * @param counter The counter {@link TextView} of the row.
         */
        void onCounterClick(ListItemData item, int position, TextView counter);

        /**
         * Called when the mute button is clicked.
         */
        void onMuteClick(ListItemData item, int position);

        /**
         * Called when the audio cue view or the action button of the row is clicked.
         */
        boolean onItemClick(ListItemData item, int position);

        /**
         * Called when the increment button is released or the touch is cancelled.
         */
        boolean canIncrement(ListItemData item, int position);

        /**
         * Called when the decrement button is released or the touch is cancelled.
         */
        boolean canDecrement(ListItemData item, int position);

        /**
         * Called when the icon of the row is clicked.
         */
        boolean canSelect(ListItemData item, int position);

        /**
         * @return Whether the icon of the row reacts to clicks.
         */
        boolean canDelete(ListItemData item, int position);

        /**
         * @return The {@link ApplicationSingleton.PaddingSide} applied to newly created row views.
         */
        ApplicationSingleton.PaddingSide getMenuListener();

        /**
         * Called when the delete button of the row is clicked.
         */
        boolean canPause(ListItemData item, int position);
    }

    /**
     * One instance per inflated row, kept in the row view's tag; a field is null when that row's
     * layout has no such view, and the binding code skips those fields.
     */
    private static class ViewHolder {
        ImageView albumArt;
        ImageButton decButton;
        ImageButton incButton;
        ImageView muteButton;
        TextView iconNumberText;
        TextView titleText;
        TextView subtitleText1;
        TextView subtitleText2;
        TextView subtitleText3;
        TextView subtitleText4;
        TextView infoText;
        ImageView menuIcon;
        CheckBox checkBox;
        ProgressBar progressBar;
        ImageView nowPlayingIcon;
        ImageView deleteButton;
        TextView counterText;
        TextView countText;
        PlayFiSeekBar seekBar;
        ImageView icon;
        View audioCueView;
        PlaybackIndicatorHolder playIcon;
        /**
         * Set at inflation so applyEnabledAlpha can choose the layout-specific alpha rules on
         * recycled views.
         */
        ListItemType layoutType;
        Button actionButton;

        /**
         * Recorded from subtitleText1 (not the title) at its first binding, then reused to undo
         * tints on later bindings.
         */
        ColorStateList defaultTitleColor;
        /**
         * The same restore colour for infoText, recorded the first time a footer is bound.
         */
        ColorStateList defaultInfoColor;
    }
}
