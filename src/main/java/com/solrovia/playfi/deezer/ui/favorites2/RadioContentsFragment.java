/*
 * Lists the radios of one Deezer genre that is already held in memory. The category passed in the
 * fragment arguments supplies both the screen title and the radio list, and every page request is
 * answered from that list without calling the service.
 */
package com.solrovia.playfi.deezer.ui.favorites2;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.DeezerRadioListFragment;
import com.solrovia.playfi.sdk.deezer.DeezerRadio;
import com.solrovia.playfi.sdk.deezer.Radio;
import com.solrovia.playfi.sdk.deezer.RadioCategory;
import com.polk.playfi.R;

import java.util.ArrayList;

public class RadioContentsFragment extends DeezerRadioListFragment {

   private String title;
   private ArrayList<Radio> radios;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Arguments holding a RadioCategory under the radio_object key are required; without them
      // these lines throw.
      Bundle args = getArguments();
      RadioCategory category = (RadioCategory) args.getSerializable("com.solrovia.playfi.deezer.extra.radio_object");
      title = category.getRadioCategoryTitle();
      radios = (ArrayList<Radio>) category.getListOfRadios();
   }

   @Override
   protected DeezerRadio loadRadioPage(int page) {
      // Each page gets the same full radio list, with only the page number changed.
      DeezerRadio radio = new DeezerRadio();
      radio.setRadios(radios);
      radio.setPage(page);
      return radio;
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.radio_channels_load_failed";
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.radio_channels_load_success";
   }

   @Override
   protected CharSequence getTitle() {
      // The title comes from the category read in onCreate.
      return title;
   }

   @Override
   protected boolean isHomeAsUpEnabled() {
      return true;
   }

   @Override
   protected boolean getPageChangeListener() {
      return true;
   }

   @Override
   protected int getContentThemeResId() {
      return R.style.Theme_Deezer;
   }

   @Override
   protected int getItemMenuResId() {
      return R.menu.deezer_artist_menu;
   }

   @Override
   protected String getLogTag() {
      return "DeezerRadioContentsFragment";
   }
}
