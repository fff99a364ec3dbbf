/*
 * Shows the user's favorite Deezer radios page by page through the radio list base class, loading
 * each page from the Deezer service and offering the artist item menu for each row. Like the
 * favorite artists list, it registers a local receiver when the content view is built. On the
 * update-favorite-radios action, that receiver drops radioData and calls reloadListView; the
 * receiver is unregistered in onDestroyView.
 */
package com.solrovia.playfi.deezer.ui.favorites2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.widgets.DeezerRadioListFragment;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerRadio;
import com.polk.playfi.R;

public class FavoriteRadiosFragment extends DeezerRadioListFragment {

   private BroadcastReceiver favoritesReceiver;

   @Override
   protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {

      View view = super.createContentView(context, container, savedInstanceState);

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.solrovia.playfi.deezer.update_favorite_radios");
      favoritesReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solrovia.playfi.deezer.update_favorite_radios")) {
               // The order matters here: radioData is cleared before reloadListView runs, so the
               // reload does not start from the stale favorites.
               radioData = null;
               reloadListView();
            }
         }
      };
      getBroadcastManager().registerReceiver(favoritesReceiver, filter);

      return view;
   }

   /**
    * The page number goes straight to the service, and a DeezerException propagates to the caller
    * instead of being handled here.
    */
   @Override
   protected DeezerRadio loadRadioPage(int page) throws DeezerException {
      return deezerService.getFavoriteRadios(page);
   }

   @Override
   protected int getItemMenuResId() {
      return R.menu.deezer_artist_menu;
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.favorite_radio_load_success";
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.favorite_radio_load_failed";
   }

   @Override
   protected String getLogTag() {
      return "DeezerFavoriteRadioChannelsFragment";
   }

   @Override
   protected boolean isRadioFavorite() {
      return true;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      // Pairs with the registration in createContentView, so no receiver stays registered after
      // the view is gone.
      getBroadcastManager().unregisterReceiver(favoritesReceiver);
   }
}
