/*
 * Adds an action bar search control to a playlists list fragment. onCreate opts the fragment into
 * the options menu. onCreateOptionsMenu then inflates the menu the subclass names through
 * getMenuResId and, when that menu has the search item, styles the search view from the current
 * theme and sets its hint. Focusing the query field does not search here; it sends a local
 * broadcast asking for the search fragment.
 */
package com.solrovia.playfi.beatsmusic.ui.playlists;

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

/**
 * handle the creation of the menu for the action bar / search control
 */
public abstract class BaseSearchMenuFragment extends UserPlaylistsFragment {

    /*************************************************************************
     * Fragment Lifecycle
     *************************************************************************/

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without this call Android does not invoke onCreateOptionsMenu for this fragment, so no
        // search item would be set up.
        setHasOptionsMenu(true);
    }

    /*************************************************************************
     * Options Menu Lifecycle
     *************************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu
        int resId = getMenuResId();
        // A negative id from getMenuResId means no menu, so nothing is inflated here.
        if (resId >= 0) {
            inflater.inflate(resId, menu);
        }

        // Retrieve the menu item
        MenuItem item = menu.findItem(R.id.action_search);
        // findItem gives null when the menu has no search entry, and then the search view is left
        // untouched.
        if (item != null) {
            // Retrieve the search view
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            View searchPlate = searchView.findViewById(R.id.search_plate);

            TypedValue value = new TypedValue();
            // The plate background comes from a theme attribute, so each theme can give its own
            // image; resolveAttribute fills value.resourceId, which is then applied to the plate.
            getActivity().getTheme().resolveAttribute(R.attr.search_text_background_image_style, value, true);
            searchPlate.setBackgroundResource(value.resourceId);

            searchView.setQueryHint(getResources().getString(R.string.Search));

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Only gaining focus sends the broadcast; losing focus does nothing.
                    if (hasFocus) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.beatsmusic.search_fragment");

                        getBroadcastManager().sendBroadcast(intent);
                    }
                }
            });
        }
	}

    /**
     * retrieve the menu resource id
     * @return the menu resource id, or a negative value for no menu
     */
    protected abstract int getMenuResId();
}
