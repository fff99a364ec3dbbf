package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * Filename: SearchableMyMusicFragment.java
 * 
 * This class is the base class for any of the TopArtist fragment sub classes that need the ability to 
 * search. The search option is put in the Toolbar.
 */
public abstract class SearchableMyMusicFragment extends RhapsodyTopArtistsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the options menu callbacks below to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // super is not called, so only the search menu appears, with nothing from
        // RhapsodyTopArtistsFragment.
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
                // The search screen is opened by broadcast and the item is consumed. Every other
                // item goes to the parent class.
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
