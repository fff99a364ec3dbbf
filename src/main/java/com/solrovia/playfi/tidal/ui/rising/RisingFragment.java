/*
 * Shows rising music as tabs built from the rising genre data that onCreate fetches once from the
 * TIDAL service singleton and keeps in genreResults. getPages reads that field and turns only the
 * first genre into at most two pages, albums first and tracks second. Each page is a child
 * fragment that receives the whole Genre as a serialized argument. The search-menu base supplies
 * the action bar search item, and this class adds the theme, the title and an up arrow built from
 * a theme attribute.
 */
package com.solrovia.playfi.tidal.ui.rising;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.SearchResultsBaseFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tracks or albums that are rising to trend. Consists of tabs that allow switching between the
 * two types.
 */
public class RisingFragment extends SearchResultsBaseFragment {
    /**
     * Null until onCreate stores the fetched data; getPages treats null as having no tabs.
     */
    private GenreResultSet genreResults;

    /*****************************************************************************************************************

     * Initialization
     *
    ******************************************************************************************************************/

    @Override
    protected String getLogTag() {
        return "TidalRisingFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Fetch the genre data used to build the tabs.
        genreResults = TidalService.getInstance().getRisingGenres();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Tidal_Rising;
    }

    @Override
    protected boolean isHomeAsUpEnabled()
    {
        return true;
    }

    /**
     * Resolves the theme's ab_main_icon attribute and passes its resource id, held in a variable
     * named color, to combineImages together with the back-arrow drawable to build the up
     * indicator.
     */
    @Override
    protected Drawable getHomeAsUpIndicator()
    {
        TypedValue outValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, outValue, true);

        int color = outValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, color);

    }

    @Override
    protected List<FragmentEntry> getPages() {
        // Indices come from tab++, which always equals the current list size, so each add appends:
        // albums at 0 when present, tracks next at 0 or 1.
        List<FragmentEntry> result = new ArrayList<>();
        int tab = 0;
        if (genreResults != null) {
            final Genre[] genres = genreResults.getGenres();
            // An empty genre array, like null results, leaves the list empty and the screen
            // without tabs; genres after the first are never read.
            if (genres.length > 0) {
                final Genre genre = genres[0];
                if (genre.isHasAlbums()) {
                    RisingAlbumsFragment newFragment = new RisingAlbumsFragment();

                    Bundle arguments = new Bundle();
                    arguments.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
                    newFragment.setArguments(arguments);

                    result.add(tab++, new FragmentEntry(newFragment, getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
                }
                if (genre.isHasTracks()) {
                    RisingTracksFragment newFragment = new RisingTracksFragment();

                    Bundle arguments = new Bundle();
                    arguments.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
                    newFragment.setArguments(arguments);

                    result.add(tab++, new FragmentEntry(newFragment, getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
                }
            }
        }

        return result;
    }
}
