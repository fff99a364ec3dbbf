/*
 * Shows the favorites as two tabs: favorite channels at index 0 and favorite shows at index 1,
 * each titled with its string upper-cased in the default locale. Also sets the theme and enables a
 * back-arrow home-as-up indicator.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that is responsible for displaying favorite types {channels & shows}
 *
 * @see PagedTabsFragment
 */
public class FavoritesPagerFragment extends PagedTabsFragment {

    @Override
    protected String getLogTag() {
        return "SiriusFavoritesFragment";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        return ContextCompat.getDrawable(getContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> list = new ArrayList<>();
        // Each call creates new tab fragment instances, and the list order sets the tab order.
        list.add(0, new FragmentEntry(new FavoriteChannelsFragment(), getResources().getString(R.string.Channels)
                .toUpperCase(Locale.getDefault())));
        list.add(1, new FragmentEntry(new FavoriteShowsFragment(), getResources().getString(R.string.Shows)
                .toUpperCase(Locale.getDefault())));
        return list;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Favorites;
    }
}
