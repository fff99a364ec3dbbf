/*
 * Seals each loading, paging and state hook of the base list fragment with a constant: a null
 * task, a zero item count, no footer progress, fixed action strings, and save and restore methods
 * that do nothing.
 */
package com.solrovia.playfi.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * A list fragment whose items come directly from {@link #getThemeResId()} instead of
 * being loaded by a background task.
 */
public abstract class DummyTaskListFragment extends BaseSelectableListFragment {

    /*************************************************************************************************
     * Member Functions
     *************************************************************************************************/

    @Override
    protected final int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected final int getPagerAdapter() {
        return 0;
    }

    @Override
    protected final Object refreshTabs() {
        // Always a fresh non-null object.
        return new Object();
    }

    @Override
    protected final String shouldShowActionBar() {
        return "com.solrovia.widget.dummy_fail";
    }

    @Override
    protected final String getMoreDataAction() {
        return "com.solrovia.widget.dummy_success";
    }

    @Override
    protected final boolean shouldShowFooterProgress() {
        // Footer progress is never shown.
        return false;
    }

    @Override
    protected final PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // No background task is ever created; the items come only from getThemeResId().
        return null;
    }

    @Override
    protected final void handleResultIntent(Intent result) {}

    /**
     * Nothing is written to or read from the Bundle, so the only item state is whatever
     * getThemeResId returns.
     */
    @Override
    protected void saveResultSet(Bundle outState, String keyId) {}

    @Override
    protected void restoreResultSet(Bundle outState, String keyId) {}

    /**
     * Subclasses return the complete item list here; buildItems calls it each time it runs.
     */
    protected abstract List<ListItemData> getThemeResId();

    @Override
    protected final int readItemCount(Intent result) { return 0; }

    /**
     * The argument is ignored; the items are whatever getThemeResId returns at that moment.
     */
    @Override
    protected final List<ListItemData> buildItems(Object context) { return getThemeResId(); }

    /**
     * A blank View serves as the empty view.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) { return new View(inflater.getContext()); }
}
