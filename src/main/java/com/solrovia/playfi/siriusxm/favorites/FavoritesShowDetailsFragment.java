/*
 * Sets up a two-tab pager for the Favorites shows section. Tab 0 lists favorite channels, and tab
 * 1 holds a ShowContentsFragment. The pager opens on tab 1 once the activity is created. This
 * fragment is its own page-change listener, so the position from onPageSelected is what
 * getCurrentItem reports back to the base class.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.siriusxm.shows.ShowContentsFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Container Fragment for the Favorites shows Tab. This container holds the favorites channels fragment and
 * the shows fragment.
 */
public class FavoritesShowDetailsFragment extends PagedTabsFragment implements ViewPager.OnPageChangeListener {
	
	/**
	 * Last position reported by onPageSelected and returned by getCurrentItem. It is 0 until the
	 * first page selection arrives.
	 */
	private int pageIndex;

	@Override
    protected String getLogTag() {
        return "SiriusFavoritesShowDetailsFragment";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator(){
    	return ContextCompat.getDrawable(getContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        ArrayList<FragmentEntry> pages = new ArrayList<>();
        
        // The tab order matters: onActivityCreated selects index 1, so the shows page must stay at
        // position 1.
        pages.add(0, new FragmentEntry(new FavoriteChannelsFragment(), getResources().getString(R.string.Channels).toUpperCase(Locale.getDefault())));
        ShowContentsFragment fragment = new ShowContentsFragment();
        // Arguments are forwarded only when they carry the show key. Otherwise the
        // ShowContentsFragment gets no arguments at all, not a Bundle without that key.
        if(getArguments() != null && getArguments().containsKey("com.solrovia.playfi.siriusxm.show")) {
	        fragment.setArguments(getArguments());
        }
        pages.add(1, new FragmentEntry(fragment, getResources().getString(R.string.Shows).toUpperCase(Locale.getDefault())));

        return pages;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Favorites;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        // Starts on the Shows tab at index 1, not on the channels tab.
        setCurrentPage(1);
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    /**
     * Required by OnPageChangeListener; only the selected position is tracked.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    	pageIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected int getCurrentItem() {
        return pageIndex;
    }
    
    

}
