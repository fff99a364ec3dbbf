/*
 * Shared base for the genre tab pagers. onCreate loads the featured genre set once into a field
 * that the subclasses' getPages reads, and the class also supplies the Tidal theme and a combined
 * back-arrow icon.
 */
package com.solrovia.playfi.tidal.ui.genres;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.SearchResultsBaseFragment;
import com.polk.playfi.R;

public abstract class GenreSlidingTabFragment extends SearchResultsBaseFragment {
	/* --- Instance Variables --- */
    GenreResultSet genres;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genres = TidalService.getInstance().getFeatured();
    }

    @Override
	protected int getThemeResId() {
		return R.style.Theme_Tidal;
	}
	
	@Override
	protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's ab_main_icon attribute to a resource id, which is then merged with
        // the small back arrow into one drawable.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, typedValue.resourceId);
    }
}
