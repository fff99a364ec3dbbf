/*
 * Base for list fragments that build one adapter on the first data delivery and rebind it on later
 * ones. setListData creates the adapter and its click listener once. On each later load it
 * optionally clears the adapter, rebinds it and notifies. Clicks are converted from list rows to
 * data indexes before reaching onListItemSelected. onDestroyView hands the adapter to
 * detachAdapter and then releaseAdapter and drops it, which also mutes the click listener.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.polk.playfi.R;

/**
 * List fragment that creates its adapter from the loaded data and releases it with the view.
 */
public abstract class BaseListDialogFragment extends BaseListFragment {

    /**
     * Null until the first setListData call, and null again after onDestroyView.
     */
    private ListAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.generic_loading_list_dialog;
    }

    protected ListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Detach runs before release; both hooks do nothing by default.
            detachAdapter(adapter);
            releaseAdapter(adapter);
            adapter = null;
        }
    }

    protected void detachAdapter(ListAdapter adapter) {
    }

    protected void releaseAdapter(ListAdapter adapter) {
    }

    protected final void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

        int top = getListView().getHeaderViewsCount();
        int limit = getListView().getFooterViewsCount();
        int count = getListView().getCount();

        // Header and footer rows have no index in the adapter data
        boolean hasData = position >= top && position < count - limit;

        // With 1 header, 1 footer and a count of 10, positions 1 to 8 map to indexes 0 to 7, and
        // position 0 or 9 gives -1.
        int selectedIndex = hasData ? (position - top) : -1;
        onListItemSelected(parent, view, position, selectedIndex, id);
    }

    @Override
    protected final void setListData(ListView listView,
                               Object data,
                               boolean fromUser) {
        // The click listener is attached only in this branch, so it is set once per adapter.
        if (adapter == null) {
            adapter = createAdapter(getThemedContext(), data);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Ignore clicks once the adapter has been released
                    if(adapter != null) {
                        BaseListDialogFragment.this.onListItemClick(parent, view, position, id);
                    }
                }
            });
        } else {
            TaskType reason = getLaunchReason();
            // A reload releases the adapter's current content first, so bindAdapter fills it
            // afresh instead of adding to it.
            if (reason == TaskType.TASK_TYPE_RELOAD) {
                releaseAdapter(adapter);
            }
            bindAdapter((BaseAdapter) adapter, data);
            ((BaseAdapter) adapter).notifyDataSetChanged();

            if (fromUser && reason != TaskType.TASK_TYPE_RELOAD) {
                // The value is used as a string resource id for the toast, and a negative value
                // means no message. The toast shows only for user-triggered loads that are not
                // reloads.
                int msg = getItemsPerPage();
                if (msg >= 0) {
                    Toast.makeText(getThemedContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected abstract BaseAdapter createAdapter(Context context, Object data);

    protected abstract void bindAdapter(BaseAdapter adapter, Object data);

    protected abstract void onListItemSelected(AdapterView<?> parent, View view, int position, int selectedIndex, long id);
}
