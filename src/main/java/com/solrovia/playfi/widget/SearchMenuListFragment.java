/*
 * A fixed-item list fragment that asks for options menu callbacks once its activity is created and
 * leaves every other menu item to the superclass.
 */
package com.solrovia.playfi.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * Adds an optional options menu whose search item broadcasts {@link #getSearchAction()}
 * when selected.
 */
public abstract class SearchMenuListFragment extends DummyTaskListFragment {

    protected abstract int getMenuResId();

    protected abstract String getSearchAction();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, the options menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getMenuResId();
        // A negative id inflates nothing.
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent intent = new Intent();
                intent.setAction(getSearchAction());
                // Only the action is set; the broadcast carries no extras.
                getBroadcastManager().sendBroadcast(intent);
                consumed = true;
                break;
            }

            default:
                // Unhandled items go to the superclass.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
