/*
 * Adds an options menu to track lists. A subclass picks the menu resource, and the search item
 * sends a local broadcast with the QQ Music search action instead of handling the search itself.
 */
package com.solrovia.playfi.qqmusic.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.qqmusic.ui.widgets.AbsTracksFragment;
import com.polk.playfi.R;

/**
 * Tracks fragment which shows an options menu with a search action
 */
public abstract class SearchMenuTracksFragment extends AbsTracksFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getMenuResId();
        // A negative resource id means no menu is inflated.
        if(menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The search item is always reported as handled, and any other item goes to the
            // superclass.
            case R.id.action_search:
                Intent searchIntent = new Intent();
                searchIntent.setAction("com.solrovia.playfi.qqmusic.search_fragment");
                getBroadcastManager().sendBroadcast(searchIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected abstract int getMenuResId();
}
