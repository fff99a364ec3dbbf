/*
 * Hosts two tabs of Deezer favorites under the My Favorite Radio title, in the Deezer theme:
 * favorite artists first, then favorite radios, with the radios tab labeled by the Genres string.
 */
package com.solrovia.playfi.deezer.ui.favorites2;

import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavoriteChannelsFragment extends PagedTabsFragment {

   @Override
   protected String getLogTag() {
      return "DeezerFavoriteChannelsFragment";
   }

   @Override
   protected List<FragmentEntry> getPages() {
      // The insert indexes fix the tab order on this empty list, and both labels are uppercased
      // with the device's default locale.
      List<FragmentEntry> pages = new ArrayList<>();
      pages.add(0,
            new FragmentEntry(new FavoriteArtistsFragment(), getResources().getString(R.string.Artists).toUpperCase(
                  Locale.getDefault())));
      pages.add(1,
            new FragmentEntry(new FavoriteRadiosFragment(), getResources().getString(R.string.Genres).toUpperCase(
                  Locale.getDefault())));
      return pages;
   }

   @Override
   protected int getThemeResId() {
      return R.style.Theme_Deezer;
   }

   @Override
   protected int getTitleResId() {
      return R.string.My_Favorite_Radio;
   }
}
