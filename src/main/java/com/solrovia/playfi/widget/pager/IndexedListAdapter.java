/*
 * Gives GenericListAdapter fast-scroll sections by forwarding all three SectionIndexer calls to
 * the indexer passed in. That indexer's positions must therefore match the adapter's items.
 */
package com.solrovia.playfi.widget.pager;

import android.content.Context;
import android.widget.SectionIndexer;

import com.solrovia.playfi.widget.ListItemData;

import java.util.List;

/**
 * A GenericListAdapter for sectioned lists (fast scroll by letter): the sections come from the
 * list fragment's indexer.
 */
public class IndexedListAdapter extends GenericListAdapter implements SectionIndexer {
    private final SectionIndexer indexer;

    public IndexedListAdapter(Context context, List<ListItemData> items, int defaultImgRes,
                              ContextMenuListener menuListener, PlaybackListener playStateQuery,
                              ItemActionListener actionListener, SectionIndexer indexer, int viewTypeCount) {
        // Every other argument, including viewTypeCount, goes to GenericListAdapter unchanged.
        super(context, items, defaultImgRes, menuListener, playStateQuery, actionListener, viewTypeCount);
        // Stored as given; with a null indexer, each of the three section methods throws
        // NullPointerException.
        this.indexer = indexer;
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }
}
