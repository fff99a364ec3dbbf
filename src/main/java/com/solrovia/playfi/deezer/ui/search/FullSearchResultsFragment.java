/*
 * Shows full search results for one query in three tabs: tracks, artists and albums. The query
 * read from the arguments is put into one Bundle, which all three result fragments receive as
 * their arguments. The fragment is its own page change listener: selecting a tab stores its index
 * in the DeezerMainController singleton, and getCurrentItem reads it back, so the same tab is
 * chosen again when the pages are built anew.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FullSearchResultsFragment extends PagedTabsFragment implements ViewPager.OnPageChangeListener {

   private String query;

   @Override
   protected String getLogTag() {
      return "DeezerFullSearchResultsFragment";
   }

   @Override
   protected ViewPager.OnPageChangeListener getPageChangeListener() {
      return this;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         query = getArguments().getString("com.solrovia.playfi.deezer.extra.search_query");
      }
   }

   @Override
   protected List<FragmentEntry> getPages() {
      List<FragmentEntry> pages = new ArrayList<>();

      // A single Bundle instance is shared by all three fragments; when no arguments were given,
      // the query is passed on as null.
      Bundle bundle = new Bundle();
      bundle.putString("com.solrovia.playfi.deezer.extra.search_query", query);

      SearchTrackResultsFragment tracksFragment = new SearchTrackResultsFragment();
      tracksFragment.setArguments(bundle);

      SearchArtistResultsFragment artistsFragment = new SearchArtistResultsFragment();
      artistsFragment.setArguments(bundle);

      SearchAlbumResultsFragment albumsFragment = new SearchAlbumResultsFragment();
      albumsFragment.setArguments(bundle);

      // Indexes 0, 1 and 2 are the positions that onPageSelected stores, so reordering the tabs
      // changes what a saved index selects.
      pages.add(0, new FragmentEntry(tracksFragment, getResources().getString(R.string.Tracks).toUpperCase(
            Locale.getDefault())));
      pages.add(1, new FragmentEntry(artistsFragment, getResources().getString(R.string.Artists).toUpperCase(
            Locale.getDefault())));
      pages.add(2, new FragmentEntry(albumsFragment, getResources().getString(R.string.Albums).toUpperCase(
            Locale.getDefault())));
      return pages;
   }

   @Override
   protected int getThemeResId() {
      return R.style.Theme_Deezer;
   }

   @Override
   protected int getTitleResId() {
      return R.string.Empty_Action_Bar_Title;
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

   }

   @Override
   public void onPageSelected(int position) {
      // Only page selection is tracked; the two scroll callbacks are empty.
      DeezerMainController.getInstance().setSelectedSearchTab(position);
   }

   @Override
   public void onPageScrollStateChanged(int state) {

   }

   @Override
   protected int getCurrentItem() {
      return DeezerMainController.getInstance().getSelectedSearchTab();
   }
}
