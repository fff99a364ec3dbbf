/*
 * Lists Deezer albums looked up by name with the search query from the fragment arguments,
 * fetching each page from the Deezer service through the album list base class.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.polk.playfi.R;

public class SearchAlbumResultsFragment extends AbsAlbumsFragment {

   private String query;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         // Without arguments, query stays null and is still passed to the service.
         query = getArguments().getString("com.solrovia.playfi.deezer.extra.search_query");
      }
   }

   @Override
   protected AlbumDataSet2 fetchAlbumPage(int page) {
      // The query and page number go straight to the service for each page the base class asks
      // for.
      return DeezerService.getInstance().getAlbumDataSetByName(query, page);
   }

   @Override
   protected int getEmptyTextResId() {
      return R.string.No_Matching_Albums;
   }

   @Override
   protected int getContextMenuId() {
      return R.menu.deezer_album_menu;
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.search_albums_load_fail";
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.search_albums_load_success";
   }

   @Override
   protected String getLogTag() {
      return "DeezerSearchAlbumResultsFragment";
   }
}
