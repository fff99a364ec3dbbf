/*
 * Builds one adapter when list data first arrives and rebinds it on each later delivery, for
 * fragments based on BaseListFragment2. bindListData creates the adapter and its click listener
 * once, then on later loads clears it for reloads, rebinds it and notifies. reloadListView
 * detaches the adapter before the base reload runs. onDestroyView detaches, releases and drops the
 * adapter, after which the click listener ignores clicks.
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
public abstract class BaseSelectableListFragment2 extends BaseListFragment2 {

    /**
     * Null before the first bindListData call and after onDestroyView; the click listener checks
     * it.
     */
    private ListAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_list;
    }

    protected ListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            detachAdapter(adapter);
            releaseAdapter(adapter);
            adapter = null;
        }
    }

    @Override
    protected final void reloadListView() {
        if(adapter != null) {
            // Detaching comes before the base reload. releaseAdapter runs later, in bindListData,
            // when the last task reason is a reload.
            detachAdapter(adapter);
        }
        super.reloadListView();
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
        // header or footer rows give -1.
        int selectedIndex = hasData ? (position - top) : -1;
        // The position passed on is one less than the clicked row, while selectedIndex subtracts
        // the header count. With one header, row 3 gives position 2 and index 2; with two headers,
        // it gives position 2 and index 1.
        onListItemSelected(parent, view, position - 1, selectedIndex, id);
    }

    @Override
    protected final void bindListData(ListView listView,
                               Object data,
                               boolean fromUser) {
        // The click listener is attached only here, once per adapter. It ignores clicks after
        // onDestroyView has dropped the adapter.
        if (adapter == null) {
            adapter = createAdapter(getThemedContext(), data);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    if(adapter != null) {
                        BaseSelectableListFragment2.this.onListItemClick(parent, view, position, id);
                    }
                }
            });
        } else {
            TaskType reason = getLastTaskReason();
            // A reload clears the adapter's content first, so bindAdapter refills it instead of
            // adding to it.
            if (reason == TaskType.TASK_TYPE_RELOAD) {
                releaseAdapter(adapter);
            }
            bindAdapter((BaseAdapter) adapter, data);
            ((BaseAdapter) adapter).notifyDataSetChanged();

            if (fromUser && reason != TaskType.TASK_TYPE_RELOAD) {
                // The value is used as a string resource id for the toast, and a negative value
                // shows nothing. The toast appears only for user-triggered loads that are not
                // reloads.
                int msg = getNoMoreDataMessageId();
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
