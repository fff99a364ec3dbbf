/*
 * Adds a search item to the action bar of the inherited album list. onCreate turns the options
 * menu on, onCreateOptionsMenu inflates the shared search menu, and choosing the search item
 * broadcasts the search-fragment action through the inherited broadcast manager; every other item
 * goes to the superclass.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.tidal.ui.genres.WhatsNewAlbumsFragment;
import com.polk.playfi.R;

/**
 * This class can be extended to get a search icon in the action bar that broadcasts a request to show search.
 */
public abstract class SearchBaseFragment extends WhatsNewAlbumsFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.generic_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Consumes the search item after sending the broadcast, so it is not passed up.
            case R.id.action_search: {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.solrovia.playfi.tidal.search_fragment");
                getBroadcastManager().sendBroadcast(broadcastIntent);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
}
