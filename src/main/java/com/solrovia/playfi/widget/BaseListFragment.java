/*
 * Base for a paged list shown in a dialog whose data arrives from background tasks. createView
 * inflates the subclass layout and wires the close button, the optional loading stub, a footer
 * progress view and the empty view. It also builds a scroll listener. Each result reaches
 * handleData, which hides the initial progress bar on the first result and hands the data to
 * setListData. Only then does it attach the scroll listener, so reaching the list end starts
 * another scroll task. The first visible row is saved and restored across recreation.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrovia.playfi.AppLog;
import com.polk.playfi.R;

public abstract class BaseListFragment extends BackgroundTaskFragment {

    private AbsListView.OnScrollListener scrollListener;
    /**
     * Index of the first visible row, kept up to date by onScroll; -1 means no position is
     * recorded and nothing is reselected.
     */
    private int listPosition = -1;
    private ListView listView;
    /**
     * Progress view inside the list footer, shown only while a background task runs.
     */
    private View footerProgress;

    protected abstract void setListData(ListView listView, Object data, boolean noMoreData);

    protected abstract View getEmptyView(LayoutInflater layoutInflater);

    protected abstract int getItemsPerPage();

    protected abstract int getLayoutId();

    protected int getProgressLayoutId() {
        return R.layout.generic_list_progress;
    }

    /**
     * Hook called after setListData for every delivered result; the default does nothing.
     */
    protected void onPostDataSet(Object data) {

    }

    protected ListView getListView() {
        return listView;
    }

    protected CharSequence getDialogTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the saved row back here lets onViewStateRestored reselect it once the new view
        // exists.
        if(savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("ListViewPosition");
        }
    }

    @Override
    protected View createView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreateFragmentView [" + this + "]");

        getDialog().setTitle(getDialogTitle());

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(getLayoutId(), parent, false);

        // Built here but attached only in handleData after the first result, so scrolling an empty
        // list cannot trigger a load.
        scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                listPosition = firstVisibleItem;
                // Load the next page once the end of the list is reached
                if (!noMoreData && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !isTaskRunning()) {
                    AppLog.info(logTag, "Loading More data in response to Scroll, Current Total [" + totalItemCount + "]");
                    // With firstVisibleItem 40, visibleItemCount 10 and totalItemCount 50, the sum
                    // reaches the total and a load starts. The isTaskRunning check stops repeated
                    // scroll callbacks from starting a second one.
                    startTask(TaskType.TASK_TYPE_SCROLL);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onListScrollStateChanged(view, scrollState);
            }
        };

        // The layout must contain button1, which closes the fragment; a layout without it fails
        // here with an exception.
        Button button = view.findViewById(R.id.button1);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        } else {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a Button ( R.id.button1 ) ");
        }

        listView = view.findViewById(android.R.id.list);
        if (listView == null)
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");

        // The loading stub is optional; when present it is filled with getProgressLayoutId's
        // layout.
        final ViewStub progressLayoutStub = (ViewStub) view.findViewById(R.id.loading_progress_stub);
        if(progressLayoutStub != null) {
            progressLayoutStub.setLayoutResource(getProgressLayoutId());
            progressLayoutStub.inflate();
        }

        // The footer is added as non-selectable, and its progress view stays hidden until
        // onTaskStarted.
        View inflate = layoutInflater.inflate(R.layout.button_display_more, null);
        inflate.setClickable(false);
        listView.addFooterView(inflate, null, false);
        footerProgress = listView.findViewById(R.id.footerProgress);
        footerProgress.setVisibility(View.GONE);

        LinearLayout listContainer = view.findViewById(R.id.list_view_container);
        View emptyView = getEmptyView(layoutInflater);
        if (emptyView == null)
            throw new UnsupportedOperationException("View returned by getEmptyView() was null.");

        // A view that already has a parent cannot be added to the container, so such input is
        // rejected with a clearer message.
        if (emptyView.getParent() != null)
            throw new IllegalStateException("View returned by getEmptyView() should not have a parent. LayoutInflater.inflate(layoutId, null, false) should be used.");

        listContainer.addView(emptyView);

        listView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setAdapter(null);
    }

    /**
     * Hook forwarded from the scroll listener's state changes; the default does nothing.
     */
    protected void onListScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("ListViewPosition", listPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {

        // The row is copied before the superclass restores view state and reapplied afterwards, so
        // this selection is the one that stands.
        int pos = -1;                        //Position in the ListView
        if (listPosition >= 0)
            pos = listPosition;

        super.onViewStateRestored(savedInstanceState);

        if (pos >= 0) {
            listView.setSelection(pos);
            listPosition = pos;
        }

    }

    @Override
    protected final void handleData(Object result) {

        View view = getView();

        // Results that arrive after the view is gone are dropped rather than applied.
        if (view == null) {
            AppLog.debug(logTag, "Ignore Data Set as Fragment [" + this + "] isn't visible");
            return;
        }

        boolean isFirstSet = false;

        View progressBar = view.findViewById(R.id.loading_progress_bar);

        if (progressBar == null)
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.loading_progress_bar");

        // A visible progress bar marks the first result: it is hidden and the list container is
        // shown. Both ids must exist in the layout.
        if (progressBar.getVisibility() == android.view.View.VISIBLE) {
            isFirstSet = true;
            progressBar.setVisibility(View.GONE);
            View listContainer = view.findViewById(R.id.list_view_container);
            if (listContainer != null)
                listContainer.setVisibility(android.view.View.VISIBLE);
            else
                throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.list_view_container");
        }

        setListData(listView, result, noMoreData);
        onPostDataSet(result);

        // Paging by scroll is enabled only once the first page has been shown.
        if (isFirstSet) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * Ties the footer spinner to the task lifecycle: shown on start, hidden on finish.
     */
    @Override
    protected final void onTaskStarted() {
        footerProgress.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    protected final void onTaskFinished() {
        footerProgress.setVisibility(android.view.View.GONE);
    }


}
