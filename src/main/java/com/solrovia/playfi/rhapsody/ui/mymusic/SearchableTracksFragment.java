/*
 * Turns on the options menu for a track list and lets each subclass pick which menu resource to
 * inflate through showNowPlaying. Selecting the search item broadcasts the search-fragment action
 * on the fragment's broadcast manager. Any other item falls through to the superclass handler.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.polk.playfi.R;

/**
 * Filename: SearchableTracksFragment.java
 * 
 * This class derives from TracksFragment and adds a search button to the top menu.
 *
 */
public abstract class SearchableTracksFragment extends TracksFragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu, so neither the menu nor
        // the search item would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	int nowPlaying = showNowPlaying();
    	// A negative value means no menu is inflated at all; for example, a subclass returning -1
    	// shows no search item.
    	if(nowPlaying >= 0) {
    		inflater.inflate(nowPlaying, menu);
    	}    	
    }
    
    /**
     * Subclasses return a menu resource id to inflate, or a negative number to skip the menu.
     */
    protected abstract int showNowPlaying();

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = false;
        
        switch(item.getItemId())
        {
            case R.id.action_search:
            {
                // broadcast the search fragment
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.search_fragment");
                getBroadcastManager().sendBroadcast(intent);
                rtn = true;
                break;
            }
            default:
            {
                // The result of the superclass handler is returned, so unhandled items keep the
                // base behaviour.
                rtn = super.onOptionsItemSelected(item);
                break;  
            }
        }
        
        return rtn;
    }
    
}
