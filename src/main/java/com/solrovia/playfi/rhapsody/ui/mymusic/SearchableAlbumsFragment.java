package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * Filename: SearchableAlbumsFragment.java
 * <p>
 * This class is the base class for any of the album fragment sub classes that need the ability to
 * search. The search option is put in the Toolbar.
 */
public abstract class SearchableAlbumsFragment extends UserLibraryAlbumsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // super is not called, so this replaces any menu the parent class would add.
        inflater.inflate(R.menu.generic_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = false;

        switch(item.getItemId())
        {
            case R.id.action_search:
            {
                // broadcast the search fragment
                Intent intent = new Intent();
                // Search opens by broadcast, and returning true marks the item handled. Other
                // items go to the parent class.
                intent.setAction("com.solrovia.playfi.rhapsody.search_fragment");
                getBroadcastManager().sendBroadcast(intent);
                rtn = true;
                break;
            }
            default:
            {
                rtn = super.onOptionsItemSelected(item);
                break;
            }
        }

        return rtn;
    }

}
