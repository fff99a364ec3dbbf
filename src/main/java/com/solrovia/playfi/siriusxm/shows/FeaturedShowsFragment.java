/*
 * Hosts two tabbed pages under the Featured Shows title: an on-demand episode list first and a
 * ShowEpisodeFragment second. Each tab is labelled with its string upper-cased in the default
 * locale. It also enables the action bar with a back-arrow indicator and applies the SiriusXM
 * theme.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solrovia.playfi.siriusxm.favorites.ShowEpisodeFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeaturedShowsFragment extends PagedTabsFragment {

    @Override
    protected String getLogTag() {
        return "SiriusFeaturedShowsFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    protected int getThemeResId(){
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // The add() indexes fix the tab order: 0 is On Demand and 1 is Now Playing.
        List<FragmentEntry> fragments = new ArrayList<>();
        fragments.add(0, new FragmentEntry(new OnDemandEpisodeListFragment(), getResources().getString(R.string.On_Demand).toUpperCase(Locale.getDefault())));
        fragments.add(1, new FragmentEntry(new ShowEpisodeFragment(), getResources().getString(R.string.Now_Playing).toUpperCase(Locale.getDefault())));
        return fragments;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Featured_Shows;
    }
}
