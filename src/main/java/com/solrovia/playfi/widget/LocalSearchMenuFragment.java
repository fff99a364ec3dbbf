/*
 * Adds an optional options menu to a paged tab fragment. Its search item sends the subclass's
 * search action as a local broadcast, using a LocalBroadcastManager that this class fetches itself
 * on attach.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * Extending this fragment will create a fragment that changes the action bar according
 * to the given options
 */
public abstract class LocalSearchMenuFragment extends PagedTabsFragment {

    /**
     * Null until onAttach(Context) runs; the search item needs it to be set.
     */
    private LocalBroadcastManager broadcastManager;

    protected abstract String getSearchAction();

    protected abstract int getMenuResId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for the framework to call onCreateOptionsMenu on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getMenuResId();
        // A negative id inflates no menu.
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
                // The intent carries only the action, with no extras.
                broadcastManager.sendBroadcast(intent);
                consumed = true;
                break;
            }

            default:
                // Other items fall through to the superclass handling.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
