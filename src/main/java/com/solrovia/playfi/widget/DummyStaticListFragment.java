/*
 * Fixed-content variant of a searchable list: the items always come from createItems, whatever
 * result is passed in. Each loading hook returns a constant: no task, a zero result count, a zero
 * page size, and nothing saved or restored.
 */
package com.solrovia.playfi.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * Similar to {@link SearchableListFragment} but does not actually use an API to fill the list
 */
public abstract class DummyStaticListFragment extends SearchableListFragment {

    protected abstract List<ListItemData> createItems();

    @Override
    protected final List<ListItemData> getItems(Object result) {
        // The result argument is ignored, and createItems is called afresh on every request.
        return createItems();
    }

    @Override
    protected final String getSuccessAction() {
        return "com.solrovia.widget.absstaticlistviewadapterfragment_dummy_success";
    }

    @Override
    protected final String getFailureAction() {
        return "com.solrovia.widget.absstaticlistviewadapterfragment_dummy_fail";
    }

    @Override
    protected void saveResults(Bundle outState, String keyId) {}

    @Override
    protected void restoreResults(Bundle outState, String keyId) {}

    @Override
    protected final int getItemsPerPage() {
        return -1;
    }

    @Override
    protected final PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // No task is created, so nothing is loaded in the background.
        return null;
    }

    @Override
    protected final void handleResult(Intent result) {}

    @Override
    protected final int getResultCount(Intent result) { return 0; }

    /**
     * Always a new non-null object.
     */
    @Override
    protected final Object getResultState() { return new Object(); }

    @Override
    protected final int getPageSize() { return 0; }

    /**
     * The empty view is a blank View with no content.
     */
    @Override
    protected View getEmptyView(LayoutInflater inflater) { return new View(inflater.getContext()); }
}
