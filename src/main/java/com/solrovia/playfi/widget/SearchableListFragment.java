/*
 * Gives list fragments a GenericListAdapter, or an IndexedListAdapter when section indexing is on,
 * and routes the adapter's callbacks to overridable hooks. Four listener fields turn the adapter's
 * popup, playback, item action and section callbacks into protected methods, whose defaults do
 * nothing or return false, -1, null or ALL. The base class holds the adapter: createAdapter builds
 * it, bindAdapter appends items, releaseAdapter clears them and detachAdapter releases it, while
 * onResume and onPause register and unregister it. Row clicks arrive with a data index, which is
 * turned into the ListItemData passed to onListItemClicked.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.pager.GenericListAdapter;
import com.solrovia.playfi.widget.pager.IndexedListAdapter;

import com.polk.playfi.R;

import java.util.List;

/**
 * Extension of BaseListDialogFragment backed by GenericListAdapter, with optional section indexing
 *
 */

public abstract class SearchableListFragment extends BaseListDialogFragment {

    /**
     * Forwards each popup menu callback, and the item menu click, to a hook; onItemMenuClick
     * reaches onItemClicked.
     */
    private final GenericListAdapter.ContextMenuListener popupMenuListener = new GenericListAdapter.ContextMenuListener() {
        @Override
        public boolean onMenuItemSelected(PopupMenu menu,
                                          MenuItem menuItem,
                                          ListItemData data,
                                          int position) {
            return onPopupMenuItemSelected(menu, menuItem, data, position);
        }

        @Override
        public void onMenuOpened(PopupMenu menu,
                                 ListItemData data,
                                 int position) {
            onPopupMenuShown(menu, data, position);
        }

        @Override
        public void onMenuDismissed(PopupMenu menu,
                                    ListItemData data,
                                    int position) {
            onPopupMenuDismissed(menu, data, position);
        }

        @Override
        public void onItemMenuClick(View view,
                                    ListItemData data,
                                    int position) {
            onItemClicked(data, position);
        }
    };

    /**
     * isNowPlaying answers with isItemSelectable. shouldHandlePlayback scans the visible rows,
     * which also refreshes the list when a row matches.
     */
    private final GenericListAdapter.PlaybackListener itemListener = new GenericListAdapter.PlaybackListener() {
        @Override
        public boolean isNowPlaying(ListItemData data,
                                    int position) {
            return isItemSelectable(data, position);
        }

        @Override
        public boolean shouldHandlePlayback(GenericListAdapter adapter) {
            return hasVisibleItemMatching(adapter, true);
        }

        @Override
        public void onPlayerStateChanged(SpeakerEnums.ZoneLayout zone,
                                         PlayerTypes.MusicService service,
                                         PlaybackConstants.PlaybackEvent event) {
            onPlaybackStateChanged(zone, service, event);
        }
    };

    /**
     * Each adapter callback forwards to one hook, whose default returns false or does nothing. The
     * pairing follows the calls below; for example, canPlay reaches canDragItem and canIncrement
     * reaches onItemDismissed. A subclass overrides the hook rather than this listener.
     */
    private final GenericListAdapter.ItemActionListener itemActionListener = new GenericListAdapter.ItemActionListener() {

        @Override
        public boolean canPlay(ListItemData data,
                                              int position) {
            return canDragItem(data, position);
        }

        @Override
        public boolean canPause(ListItemData data,
                                             int position) {
            return canDropItem(data, position);
        }

        @Override
        public boolean onItemClick(ListItemData data,
                                                 int position) {
            return canSwipeItem(data, position);
        }

        @Override
        public boolean canIncrement(ListItemData data,
                                               int position) {
            return onItemDismissed(data, position);
        }

        @Override
        public boolean canDecrement(ListItemData data,
                                               int position) {
            return isItemExpandable(data, position);
        }

        @Override
        public boolean canStart(ListItemData data, int position, TextView controller) {
            return onItemTextClicked(data, position, controller);
        }

        @Override
        public boolean canStop(ListItemData data, int position, TextView controller) {
            return onItemTextLongClicked(data, position, controller);
        }

        @Override
        public boolean canSeekTo(ListItemData data, int position, int volume) {

            return onItemRangeClicked(data, position, volume);
        }

        @Override
        public boolean onSeekStop(ListItemData data, int position, int volume) {
            return onItemRangeLongClicked(data, position, volume);
        }

        @Override
        public void onCounterClick (ListItemData data, int index, TextView counter) {
            onItemTextBound(data, index, counter);
        }

        @Override
        public void onMuteClick(ListItemData data, int index) {
            onItemRemoved(data, index);
        }

        @Override
        public boolean canSelect(ListItemData data, int position) {
            return isItemCheckable(data, position);
        }

        @Override
        public boolean canDelete(ListItemData data, int position) {
            return isItemMovable(data, position);
        }

        // Hands the adapter the value of getMediaFilter, which is ALL by default.
        @Override
        public ApplicationSingleton.PaddingSide getMenuListener() {return getMediaFilter();}


    };

    /**
     * Used only when usesSectionIndexer returns true. Its three answers come from the section
     * hooks, whose defaults return null and -1.
     */
    private final SectionIndexer sectionIndexer = new SectionIndexer() {

        @Override
        public Object[] getSections() {
            return getSectionLabels();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return getSectionStartPosition(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return getSectionIndexAt(position);
        }
    };

    @Override
    protected final BaseAdapter createAdapter(Context context,
                                              Object data) {
        // Runs before getItems so subclasses can set up any state the item list depends on.
        prepareAdapterData();
        // getItems runs once, in whichever branch is taken. Both adapters get the same items,
        // album art attribute, listeners and view type count; only the indexed one also takes
        // sectionIndexer.
        return usesSectionIndexer() ? new IndexedListAdapter(context, getItems(data), getAlbumArtAttr(),
                popupMenuListener, itemListener, itemActionListener, sectionIndexer,
                getViewTypeCount()) : new GenericListAdapter(context,
                getItems(data), getAlbumArtAttr(), popupMenuListener, itemListener, itemActionListener,
                getViewTypeCount());
    }

    /**
     * Appends rather than replaces. On a reload the base class first calls releaseAdapter, which
     * clears the items, so a reload ends with only the new items while a further page adds to the
     * existing ones.
     */
    @Override
    protected final void bindAdapter(BaseAdapter adapter,
                               Object data) {
        ((GenericListAdapter) adapter).addItems(getItems(data));
    }

    @Override
    public void onResume() {
        super.onResume();
        // getListAdapter in this class returns null, so the real adapter is read through super
        // here and elsewhere in this class.
        GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if (adapter != null) {
            // Refreshes the list before registering when a visible row is selectable or selected;
            // the result is not used.
            hasVisibleItemMatching(adapter, true);
            // Registering here is undone by unregister in onPause, so the adapter stays registered
            // only between resume and pause.
            adapter.register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if (adapter != null) {
            adapter.unregister();
        }
    }

    @Override
    protected final ListAdapter getListAdapter() {
        // Callers of getListAdapter outside this class, including subclasses, receive null; code
        // in this class uses super.getListAdapter.
        return null;
    }

    @Override
    protected final void detachAdapter(ListAdapter adapter) {
        GenericListAdapter genericAdapter = (GenericListAdapter) adapter;
        // The base class calls detach before release, so onDestroyView ends with release followed
        // by clearItems.
        genericAdapter.release();
    }

    @Override
    protected final void releaseAdapter(ListAdapter adapter) {
        GenericListAdapter genericAdapter = (GenericListAdapter) adapter;
        // A reload also relies on this clearing before bindAdapter appends the new items.
        genericAdapter.clearItems();
    }

    @Override
    protected final void onListItemSelected(AdapterView<?> parent,
                                     View view,
                                     int position,
                                     int selectedIndex,
                                     long id) {
        ListItemData data = null;
        // -1 marks a header or footer row, for which data stays null.
        if (selectedIndex != -1) {
            GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
            data = adapter.getItemAt(selectedIndex);
        }
        // The third argument receives the clicked row position, not the adapter index.
        onListItemClicked(parent, view, position, id, data);
    }

    protected final void refreshAdapter(boolean validate) {
        GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if (adapter != null) {
            // true redraws all rows at once. false redraws only when isSelectedItemVisible finds a
            // matching visible row, which then calls back here with true.
            if (validate) {
                adapter.notifyDataSetChanged();
            } else {
                isSelectedItemVisible(adapter);
            }
        }
    }

    protected final void trackEvent(String url) {
        // Asks the shared ImageLoader instance to drop the bitmap cached for this url.
        ImageLoader.getInstance().evictBitmap(url);
    }

    protected int getViewTypeCount() {
        // One view type per ListItemType constant, passed to the adapter when it is created.
        return ListItemType.values().length;
    }

    protected void prepareAdapterData() {
    }

    /**
     * Used both for the adapter's isNowPlaying and for the visible-row scan. With the default
     * false, only the selected position can match in the scan.
     */
    protected boolean isItemSelectable(ListItemData data,
                                       int position) {
        return false;
    }

    protected void onItemClicked(ListItemData data,
                                 int position) {
    }

    protected boolean onPopupMenuItemSelected(PopupMenu menu,
                                              MenuItem item,
                                              ListItemData data,
                                              int position) {
        return false;
    }

    protected void onPopupMenuShown(PopupMenu menu,
                                    ListItemData data,
                                    int position) {
    }

    protected void onPopupMenuDismissed(PopupMenu menu,
                                        ListItemData data,
                                        int position) {
    }

    /**
     * When true, createAdapter builds an IndexedListAdapter, and the section hooks below feed
     * sectionIndexer.
     */
    protected boolean usesSectionIndexer() {
        return false;
    }

    protected Object[] getSectionLabels() {
        return null;
    }

    /**
     * This -1, the -1 from getSectionIndexAt and the null labels reach the list unchanged through
     * sectionIndexer whenever indexing is on.
     */
    protected int getSectionStartPosition(int sectionIndex) {
        return -1;
    }

    protected int getSectionIndexAt(int position) {
        return -1;
    }

    protected boolean canDragItem(ListItemData data,
                                 int position) {
        return false;
    }

    protected boolean canDropItem(ListItemData data,
                                  int position) {
        return false;
    }

    protected boolean canSwipeItem(ListItemData data,
                                   int position) {
        return false;
    }

    protected boolean onItemTextClicked(ListItemData data,
                                     int position,
                                     TextView view) {
        return false;
    }

    protected boolean onItemTextLongClicked(ListItemData data,
                                          int position,
                                          TextView view) {
        return false;
    }

    protected boolean onItemDismissed(ListItemData data,
                                   int position) {
        return false;
    }

    protected boolean isItemExpandable(ListItemData data,
                                    int position) {
        return false;
    }

    protected void onItemTextBound(ListItemData data,
                              int index,
                              TextView counter) {
    }

    protected void onItemRemoved(ListItemData data,
                                 int index) {
    }

    protected boolean onItemRangeClicked(ListItemData data,
                                         int position,
                                         int volume) {
        return false;
    }

    protected boolean onItemRangeLongClicked(ListItemData data,
                                             int position,
                                             int volume) {
        return false;
    }

    protected boolean isItemCheckable(ListItemData data,
                                      int position) {
        return false;
    }

    protected boolean isItemMovable(ListItemData data,
                                    int position) {
        return false;
    }

    /**
     * ALL reaches the adapter through the getMenuListener callback of itemActionListener.
     */
    protected ApplicationSingleton.PaddingSide getMediaFilter() {
        return ApplicationSingleton.PaddingSide.ALL;
    }

    protected abstract List<ListItemData> getItems(Object data);

    protected int getAlbumArtAttr() {
        // Resolves list_album_art from the themed context through ApplicationSingleton, each time
        // an adapter is created.
        return ApplicationSingleton.resolveThemeAttribute(getThemedContext(), R.attr.list_album_art);
    }

    protected abstract void onListItemClicked(AdapterView<?> parent,
                                              View view,
                                              int selectedIndex,
                                              long id,
                                              ListItemData data);

    private boolean isSelectedItemVisible(GenericListAdapter adapter) {
        // Passes validate false to the scan; a match still triggers a full refresh.
        return hasVisibleItemMatching(adapter, false);
    }

    // Scans the visible rows for the selected item or a selectable one and refreshes the list if found.
    private boolean hasVisibleItemMatching(GenericListAdapter adapter, boolean validate) {
        boolean match = false;

        ListView listView = getListView();
        // The list view's adapter counts header rows, while GenericListAdapter.getItemAt takes
        // data indexes, hence the header offset.
        ListAdapter listAdapter = listView.getAdapter();
        int offset = listView.getHeaderViewsCount();
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        int selectedPosition = adapter.getSelectedPosition();

        // The loop stops at the first match, so at most one refresh follows.
        for (int i = firstPosition; !match && i <= lastPosition; i++) {
            int viewType = listAdapter.getItemViewType(i);
            // -2 marks header and footer rows
            if (viewType != -2) {
                // For example, with one header, visible row 5 is data index 4.
                int adapterIndex = i - offset;
                ListItemData data = adapter.getItemAt(adapterIndex);
                // An unavailable item never counts as selectable, whatever isItemSelectable
                // returns.
                boolean selectable = data.isAvailable() && isItemSelectable(data, adapterIndex);
                // && binds before ||, so a row matches when it is selectable or sits at the
                // adapter's selected position. With selected position 4 and one header, row 5
                // matches even if no row is selectable.
                match = adapterIndex == selectedPosition && (validate || !selectable) || selectable;
            }
        }

        if (match) {
            // The refresh calls notifyDataSetChanged, so every visible row is rebound.
            refreshAdapter(true);
        }
        return match;
    }

    /**
     * Reached from onPlayerStateChanged in itemListener; the default ignores playback events.
     */
    protected void onPlaybackStateChanged(SpeakerEnums.ZoneLayout zone,
                                          PlayerTypes.MusicService service,
                                          PlaybackConstants.PlaybackEvent event) {
    }
}
