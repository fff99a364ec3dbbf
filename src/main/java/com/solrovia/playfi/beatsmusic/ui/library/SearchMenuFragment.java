/*
 * Adds a search action to the options menu of a tracks-list fragment. Subclasses name the menu
 * resource to inflate. When that menu holds a search item, its SearchView is styled from the
 * current theme, and it broadcasts a search-fragment action each time it gains focus. onCreate
 * enables the options menu, and the framework then calls onCreateOptionsMenu.
 */
package com.solrovia.playfi.beatsmusic.ui.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.polk.playfi.R;

public abstract class SearchMenuFragment extends UserLibraryTracksFragment {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu, so no search item would
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int resId = getMenuResId();
        // A negative id skips inflation, so only items already in the menu are searched for.
        if(resId >= 0) {
            inflater.inflate(resId, menu);
        }

        final MenuItem item = menu.findItem(R.id.action_search);
        if(item != null) {
            // The action view is cast to the support SearchView, so the menu item must declare
            // that class.
            final SearchView actionView = (SearchView) MenuItemCompat.getActionView(item);

            View searchPlate = actionView.findViewById(R.id.search_plate);
            TypedValue outValue = new TypedValue();
            // Resolves the theme attribute to a drawable id so the search plate background follows
            // the activity's theme.
            getActivity().getTheme().resolveAttribute(R.attr.search_text_background_image_style, outValue, true);
            searchPlate.setBackgroundResource(outValue.resourceId);

            actionView.setQueryHint(getResources().getString(R.string.Search));
            actionView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Broadcasts once per focus gain; losing focus sends nothing.
                    if(hasFocus){
                        Intent i = new Intent();
                        i.setAction("com.solrovia.playfi.beatsmusic.search_fragment");
                        getBroadcastManager().sendBroadcast(i);
                    }
                }
            });
        }
    }

    /**
     * Menu resource to inflate; a negative value inflates nothing.
     */
    protected abstract int getMenuResId();
}
