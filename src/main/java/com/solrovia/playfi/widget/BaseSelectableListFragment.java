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
 * {@link BaseSelectableListFragment} handles some ListAdapter and AdapterView logic. It is intended for list use cases that
 * involve creating and updating ListItemData objects.
 */
public abstract class BaseSelectableListFragment extends BaseSelectableListFragment2 {

    // ===========================================================
    // Fields
    // ===========================================================

    // Listens for any events related to the popup menu displayed for each item
    private final GenericListAdapter.ContextMenuListener popupMenuListener = new GenericListAdapter.ContextMenuListener() {
        // Each callback forwards its arguments unchanged to an overridable hook. The hooks default
        // to doing nothing or returning false.
        @Override
        public boolean onMenuItemSelected( final PopupMenu menu, final MenuItem item,
                                           final ListItemData data, final int position ) {
            return onPopupMenuItemClick( menu, item, data, position );
        }

        @Override
        public void onMenuOpened( final PopupMenu menu, final ListItemData data, final int position ) {
            onPopupMenuShown( menu, data, position );
        }

        @Override
        public void onMenuDismissed( final PopupMenu menu, final ListItemData data, final int position ) {
            onPopupMenuDismissed(menu, data, position);
        }

        @Override
        public void onItemMenuClick( final View view, final ListItemData item, final int position ) {
            onItemViewClick( view, item, position );
        }
    };

    // Listens for updates related to music playback.
    private final GenericListAdapter.PlaybackListener adapterListener = new GenericListAdapter.PlaybackListener() {
        // Answered by onItemLongClick, the same hook updateVisibleItems uses to find rows needing
        // a redraw.
        @Override
        public boolean isNowPlaying( final ListItemData data, final int position ) {
            return onItemLongClick( data, position );
        }

        @Override
        public boolean shouldHandlePlayback( final GenericListAdapter adapter ) {
            // A forced check: the selected row alone is enough to trigger a redraw.
            return updateVisibleItems( adapter, true );
        }

        @Override
        public void onPlayerStateChanged( final SpeakerEnums.ZoneLayout layout, final PlayerTypes.MusicService service,
                                          final PlaybackConstants.PlaybackEvent event ) {
            BaseSelectableListFragment.this.onPlayerEvent( layout, service, event );
        }
    };

    // Listens for item click events.
    private final GenericListAdapter.ItemActionListener itemActionListener = new GenericListAdapter.ItemActionListener() {
        // Every query forwards to a hook that returns false by default, so an unoverridden
        // fragment allows none of these actions.
        @Override
        public boolean canPlay( final ListItemData listItem, final int position ) {
            return isItemPlayable( listItem, position );
        }

        @Override
        public boolean canPause( final ListItemData listItem, final int position ) {
            return isItemSelectable( listItem, position );
        }

        @Override
        public boolean onItemClick( final ListItemData listItem, final int position ) {
            return isItemDraggable( listItem, position );
        }

        @Override
        public boolean canIncrement( final ListItemData listItem, final int position ) {
            return isItemDeletable( listItem, position );
        }

        @Override
        public boolean canDecrement( final ListItemData listItem, final int position ) {
            return isItemMovable( listItem, position );
        }

        @Override
        public boolean canStart( final ListItemData listItem, final int position, final TextView textView ) {
            return canOpenTextMenu( listItem, position, textView );
        }

        @Override
        public boolean canStop( final ListItemData listItem, final int position, final TextView textView ) {
            return canOpenTextDetail( listItem, position, textView );
        }

        @Override
        public boolean canSeekTo( final ListItemData listItem, final int position, final int newPos ) {
            return canDropOnItem( listItem, position, newPos );
        }

        @Override
        public boolean onSeekStop( final ListItemData listItem, final int position, final int newPos ) {
            return canDragItem( listItem, position, newPos );
        }

        @Override
        public void onCounterClick( final ListItemData listItem, final int position, final TextView textView ) {
            onTextClicked( listItem, position, textView );
        }

        @Override
        public void onMuteClick( final ListItemData listItem, final int position ) {
            onItemDoubleClick( listItem, position );
        }

        @Override
        public ApplicationSingleton.PaddingSide getMenuListener() {
            // Defaults to PaddingSide.ALL through getItemFilter().
            return getItemFilter();
        }

        @Override
        public boolean canSelect( final ListItemData listItem, final int position ) {
            return canShowItemMenu( listItem, position );
        }

        @Override
        public boolean canDelete( final ListItemData listItem, final int position ) {
            return canSwipeItem( listItem, position );
        }
    };

    // Used for sectioned lists
    private final SectionIndexer sectionIndexer = new SectionIndexer() {
        @Override
        public Object[] getSections() {
            return getSectionLabels();
        }

        @Override
        public int getPositionForSection( final int section ) {
            return getSectionStartPosition( section );
        }

        @Override
        public int getSectionForPosition( final int position ) {
            return getSectionIndexAt( position );
        }
    };

    // ===========================================================
    // Getters
    // ===========================================================

    @Override
    protected final BaseAdapter createAdapter( final Context context, final Object data ) {
        // onPrepareAdapter runs before buildItems, so subclasses can set up state the items depend
        // on. usesSections() is read only here, when the adapter is created.
        onPrepareAdapter();
        if ( usesSections() ) {
            return new IndexedListAdapter( context, buildItems( data ),
                    getItemArtResId(), popupMenuListener, adapterListener, itemActionListener, sectionIndexer,
                    getViewTypeCount() );
        } else {
            return new GenericListAdapter( context, buildItems( data ),
                    getItemArtResId(), popupMenuListener, adapterListener, itemActionListener,
                    getViewTypeCount() );
        }
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onResume() {
        super.onResume();

        // Make sure callbacks are hooked up
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        // Callbacks are registered only when the adapter has items, after a forced check of the
        // visible rows.
        if ( adapter != null && adapter.getCount() > 0 ) {
            updateVisibleItems( adapter, true );
            adapter.register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // ensure we disconnect the adapter
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if ( adapter != null ) {
            // Unregisters whenever an adapter exists, whatever its item count.
            adapter.unregister();
        }
    }

    /**
     * Code in this class must call super.getListAdapter(), because this override always returns
     * null.
     */
    @Override
    protected final ListAdapter getListAdapter() {
        // this class implements its own adapter. The superclass is not to handle adapter related processes
        return null;
    }

    /**
     * Detaching calls release() on the adapter.
     */
    @Override
    protected final void detachAdapter( final ListAdapter adapter ) {
        ((GenericListAdapter) adapter).release();
    }

    /**
     * Releasing only clears the adapter's items, and the adapter object stays.
     */
    @Override
    protected final void releaseAdapter( final ListAdapter adapter ) {
        ((GenericListAdapter) adapter).clearItems();
    }

    /**
     * Rebinding rebuilds the items from the new data through buildItems.
     */
    @Override
    protected final void bindAdapter( final BaseAdapter adapter, final Object data ) {
        ((GenericListAdapter) adapter).setItems( buildItems( data ) );
    }

    @Override
    protected final void onListItemSelected( final AdapterView<?> parent, final View itemView,
                                             final int headerPosition, final int selectedIndex, final long rowId ) {
        ListItemData item = null;
        if ( selectedIndex != -1 ) {
            // An index of -1 means the selection has no data item, and the hook then receives
            // null. Other indexes are passed on without a range check.
            item = ((GenericListAdapter) super.getListAdapter()).getItemAt( selectedIndex );
        }
        onItemSelected( parent, itemView, headerPosition, rowId, item );
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Call this to refresh the list. If doLayout is set notifyDataSetChanged() is called, otherwise the visible items are checked and
     * the list is redrawn when needed
     */
    protected final void refreshAdapter( final boolean doLayout ) {
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if ( adapter != null ) {
            if ( doLayout ) {
                // Rebuilds all rows. The other path redraws only when a visible row needs it.
                adapter.notifyDataSetChanged();
            } else {
                updateVisibleItems( adapter );
            }
        }
    }

    /**
     * Set the items to use within the adapter
     *
     * @param items
     *            The items to process in the adapter
     */
    protected final void setItems( final List<ListItemData> items ) {
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        if ( adapter != null ) {
            // Without an adapter the items are dropped and nothing happens.
            adapter.setItems( items );
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Get the number of items in the adapter
     *
     * @return The number of items in the adapter
     */
    protected final int getItemCount() {
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    /**
     * Get the potential item from the given position
     *
     * @param position
     *            The data position in the adapter
     * @return The data or null if it doesn't exist
     */
    protected final ListItemData getItem( final int position ) {
        final GenericListAdapter adapter = (GenericListAdapter) super.getListAdapter();
        // Negative or out-of-range positions, and the case with no adapter, return null.
        if ( adapter != null && position >= 0 && position < adapter.getCount() ) {
            return adapter.getItemAt( position );
        }
        return null;
    }

    /**
     * Get if the list is using a data adapter
     *
     * @return True if it is, False if not
     */
    protected final boolean hasAdapter() {
        return super.getListAdapter() != null;
    }

    /**
     * Get the number of view types in the adapter
     *
     * @return The number of view types
     */
    protected int getViewTypeCount() {
        // One view type per ListItemType constant. An override must still cover every type the
        // adapter reports.
        return ListItemType.values().length;
    }

    // ===========================================================
    // Abstract Methods
    // ===========================================================

    /** Return the list of items for the current list */
    protected abstract List<ListItemData> buildItems( final Object data );

    /** Called when a list item is selected. The item is null if no data item belongs to the selection */
    protected abstract void onItemSelected( final AdapterView<?> parent, final View itemView, final int position,
                                            final long rowId, final ListItemData item );

    protected void onPrepareAdapter() {
        // Do nothing by default
    }

    // ###########################
    // Item and Views Methods

    protected boolean onItemLongClick( final ListItemData data, final int position ) {
        // Do nothing by default
        return false;
    }

    /**
     * Called when a menu item in the PopupMenu of a list item is clicked.
     *
     * @return True if the item was handled, False if not
     */
    protected boolean onPopupMenuItemClick( final PopupMenu menu, final MenuItem item,
                                            final ListItemData data, final int position ) {
        // Do nothing by default
        return false;
    }

    protected void onItemViewClick( final View itemView, final ListItemData data, final int position ) {
        // Do nothing by default
    }

    /**
     * Called when the PopupMenu is shown for the current adapter position given by listItemPosition
     */
    protected void onPopupMenuShown( final PopupMenu menu, final ListItemData data, final int position ) {
        // Do nothing by default
    }

    /** Called when the PopupMenu has been dismissed for the current adapter position given by listItemPosition */
    protected void onPopupMenuDismissed( final PopupMenu menu, final ListItemData data, final int position ) {
        // Do nothing by default
    }

    /** Returns if the listView used in this Fragment should use section navigation */
    protected boolean usesSections() {
        return false;
    }

    // ###########################
    // Adapter Navigation Methods

    /** Return the section labels defined for this adapter */
    protected Object[] getSectionLabels() {
        return null;
    }

    /** Returns the position in the data set for the provided section */
    protected int getSectionStartPosition( final int sectionIndex ) {
        return -1;
    }

    /** Returns the section given by the provided position in the data set, or -1 for no section */
    protected int getSectionIndexAt( final int position ) {
        return -1;
    }

    // ###########################
    // ItemActionListener Methods

    protected boolean isItemPlayable( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean isItemSelectable( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean isItemDraggable( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean isItemDeletable( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean isItemMovable( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean canOpenTextMenu( final ListItemData data, final int position, final TextView text ) {
        return false;
    }

    protected boolean canOpenTextDetail( final ListItemData data, final int position, final TextView text ) {
        return false;
    }

    protected void onTextClicked( final ListItemData data, final int position, final TextView text ) {
        // Do nothing by default
    }

    protected void onItemDoubleClick( final ListItemData data, final int position ) {
        // Do nothing by default
    }

    protected boolean canDropOnItem( final ListItemData data, final int position, final int newPosition ) {
        return false;
    }

    protected boolean canDragItem( final ListItemData data, final int position, final int newPosition ) {
        return false;
    }

    protected boolean canShowItemMenu( final ListItemData data, final int position ) {
        return false;
    }

    protected boolean canSwipeItem( final ListItemData data, final int position ) {
        return false;
    }

    protected ApplicationSingleton.PaddingSide getItemFilter() {
        return ApplicationSingleton.PaddingSide.ALL;
    }

    // ###########################
    // View/Data Methods

    /** Get the default icon to set for the list item */
    protected int getItemArtResId() {
        return ApplicationSingleton.resolveThemeAttribute( getThemedContext(), R.attr.list_album_art );
    }

    private boolean updateVisibleItems( final GenericListAdapter adapter ) {
        // The non-forced check: the selected row triggers a redraw only if it is not now playing.
        return updateVisibleItems( adapter, false );
    }

    private boolean updateVisibleItems( final GenericListAdapter adapter, boolean force ) {
        final ListView listView = getListView();
        // getAdapter() returns the list's own adapter, which includes header and footer rows.
        // Those rows report view type -2, which the check below skips.
        final ListAdapter listViewAdapter = listView.getAdapter();
        final int headerCount = listView.getHeaderViewsCount();
        final int visibleStart = listView.getFirstVisiblePosition();
        final int visibleEnd = listView.getLastVisiblePosition();
        final int selectedPosition = adapter.getSelectedPosition();
        boolean refresh = false;
        for ( int i = visibleStart; i <= visibleEnd; i++ ) {
            final int itemType = listViewAdapter.getItemViewType( i );
            // skip header and footer views
            if ( itemType != -2 ) {
                // List positions include the header rows. For example, with one header, list
                // position 3 is data position 2.
                final int dataPosition = ( i - headerCount );
                final ListItemData data = adapter.getItemAt( dataPosition );
                // Only available items are asked about now-playing state. Unavailable items never
                // count as playing.
                boolean isNowPlaying = data.isAvailable() && onItemLongClick( data, dataPosition );
                // A redraw is needed when any visible row is now playing, or when the selected row
                // is found and either force is set or that row is not now playing. The first match
                // ends the scan.
                if ( ( dataPosition == selectedPosition && ( force || !isNowPlaying ) )  || isNowPlaying ) {
                    // the list needs to be redrawn
                    refresh = true;
                    break;
                }
            }
        }
        if ( refresh ) {
            // The doLayout path only calls notifyDataSetChanged, so this does not re-enter
            // updateVisibleItems.
            refreshAdapter( true );
        }
        return refresh;
    }

    /** Called when the state of the registered player is changed */
    protected void onPlayerEvent( final SpeakerEnums.ZoneLayout layout,
                                  final PlayerTypes.MusicService service, final PlaybackConstants.PlaybackEvent event ) {
        // Do nothing by default
    }

}
