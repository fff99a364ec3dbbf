/*
 * Lists Deezer artists looked up by name with the search query from the fragment arguments,
 * fetching each page from the Deezer service through the artist list base class, with its own
 * empty text and broadcast actions.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.deezer.ui.widgets.AbsArtistsFragment;
import com.solrovia.playfi.sdk.deezer.ArtistDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.polk.playfi.R;

public class SearchArtistResultsFragment extends AbsArtistsFragment {

   private String query;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         // The query stays null when no arguments were set, and is then passed to the service as
         // null.
         query = getArguments().getString("com.solrovia.playfi.deezer.extra.search_query");
      }
   }

   @Override
   protected ArtistDataSet2 fetchArtistPage(int page) {
      return DeezerService.getInstance().getArtistDataSetByName(query, page);
   }

   @Override
   protected int getEmptyTextResId() {
      return R.string.No_Matching_Artists;
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.search_artists_load_success";
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.search_artists_load_failed";
   }

   @Override
   protected String getLogTag() {
      return "DeezerSearchArtistResultsFragment";
   }
}
