/*
 * Lists the user's favorite Deezer artists a page at a time through the artist list base class,
 * and fetches each page from the Deezer manager. A local broadcast receiver is registered when the
 * content view is built and unregistered in onDestroyView. Whenever the update-favorite-artists
 * action arrives, it clears the cached artist data and reloads the list, so the list follows
 * favorite changes sent from elsewhere.
 */
package com.solrovia.playfi.deezer.ui.favorites2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.widgets.AbsArtistsFragment;
import com.solrovia.playfi.sdk.deezer.ArtistDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerException;

public class FavoriteArtistsFragment extends AbsArtistsFragment {

   private BroadcastReceiver favoritesReceiver;

   @Override
   protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {

      View view = super.createContentView(context, container, savedInstanceState);

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.solrovia.playfi.deezer.update_favorite_artists");
      favoritesReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solrovia.playfi.deezer.update_favorite_artists")) {
               // The inherited artist data is set to null first and reloadListView is called
               // second, so the reload runs with the old favorites already dropped.
               artistDataSet = null;
               reloadListView();
            }
         }
      };
      // Registered on the same broadcast manager it is removed from in onDestroyView; each
      // createContentView call replaces the stored receiver, so registration and removal must stay
      // paired per view.
      getBroadcastManager().registerReceiver(favoritesReceiver, filter);

      return view;
   }

   @Override
   protected ArtistDataSet2 fetchArtistPage(int page) throws DeezerException {
      return deezerManager.getFavoriteArtists(page);
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.favorite_artists_load_success";
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.favorite_artists_load_failed";
   }

   /**
    * Always true, since every artist shown here comes from the favorites call.
    */
   @Override
   protected boolean isArtistFavorite() {
      return true;
   }

   @Override
   protected String getLogTag() {
      return "DeezerFavoriteArtistChannelsFragment";
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      getBroadcastManager().unregisterReceiver(favoritesReceiver);
   }
}
