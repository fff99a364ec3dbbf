/*
 * Shows type-ahead track suggestions for a Deezer search query as a plain list of track titles.
 * The query comes from the fragment arguments or from setSearchQuery, which cancels the running
 * search, clears the results and reloads. The list base class then runs a SearchTask, which reads
 * the current query, calls the track search and broadcasts the outcome. readItemCount keeps the
 * broadcast results and refreshTabs returns them for the list. Picking a title asks the parent
 * SearchFragment2 to run a full track search for it.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.solrovia.playfi.sdk.deezer.SearchType;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteSearchResultsFragment extends BaseSelectableListFragment {

   /**
    * The current search text, which SearchTask reads on its background thread when it runs.
    */
   private String query;
   private DeezerTrack results;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Logs before super.onCreate runs, using the logTag field inherited from the base class.
      AppLog.log(logTag, "onCreate [" + this + "]");

      super.onCreate(savedInstanceState);

      if (getArguments() != null) {
         query = getArguments().getString("com.solrovia.playfi.deezer.extra.search_query");
      }
   }

   /**
    * Starts a new search for the given query, cancelling any search in progress. Empty queries are ignored.
    *
    * @param query The query to search for
    */
   public void setSearchQuery(String query) {
      // An empty query is ignored, so the previous results stay shown; a null query throws here.
      if (query.length() > 0) {
         cancelBackgroundTask();//Interrupt any on-going searches
         // SearchTask reads this field when it runs, so the query must be set before
         // reloadListView starts a new task.
         this.query = query;
         // The results are cleared so refreshTabs returns null until the new search answers.
         results = null;
         reloadListView();
      }
   }

   @Override
   protected List<ListItemData> buildItems(Object resultSet) {
      List<ListItemData> itemList = new ArrayList<ListItemData>();

      if (resultSet != null) {
         DeezerTrack deezerTrack = (DeezerTrack) resultSet;
         List<Track> previewList = deezerTrack.getTracks();

         if (previewList != null) {
            // One text row per track, with the Track as its payload; a null track list yields an
            // empty list.
            for (Track track : previewList) {
               ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
               item.setTitle(track.getTitle());
               item.setPayload(track);
               itemList.add(item);
            }
         }
      }

      return itemList;
   }

   @Override
   protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
      // Acts only when hosted inside SearchFragment2 and the row holds a Track; the title is then
      // resubmitted as a TRACKS search.
      if (getParentFragment() instanceof SearchFragment2) {
         if (data.getPayload() instanceof Track) {
            Track track = (Track) data.getPayload();
            ((SearchFragment2) getParentFragment()).submitSearch(track.getTitle(), String.valueOf(SearchType.TRACKS));
         }
      }
   }

   @Override
   protected View createEmptyView(LayoutInflater inflater) {
      View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
      TextView emptyTextView = (TextView) view;
      emptyTextView.setText(getString(R.string.No_Matches_Found));
      return view;
   }

   @Override
   protected int getNoMoreDataMessageId() {
      return -1;
   }

   @Override
   protected int getContentThemeResId() {
      return R.style.Theme_Deezer;
   }

   @Override
   protected int getPagerAdapter() {
      return 0;
   }

   @Override
   protected Object refreshTabs() {
      return results;
   }

   @Override
   protected PriorityAsyncTask createTask(int pageNumber, int pageSize) {
      return new SearchTask();
   }

   @Override
   protected void handleResultIntent(Intent intent) {
      Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
   }

   @Override
   protected int readItemCount(Intent intent) {
      int itemCount = 0;

      // Unlike the radio genre list, results is overwritten even with null; the count is then 0,
      // otherwise the size of the track list.
      results = (DeezerTrack) intent.getSerializableExtra("ResultSet");
      if (results != null) {
         itemCount = results.getTracks().size();
      }

      return itemCount;
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.autocomplete_search_success";
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.autocomplete_search_failed";
   }

   @Override
   protected void saveResultSet(Bundle bundle, String key) {
      // Saved and restored as a Serializable DeezerTrack under the base class's key.
      bundle.putSerializable(key, results);
   }

   @Override
   protected void restoreResultSet(Bundle bundle, String key) {
      results = (DeezerTrack) bundle.getSerializable(key);
   }

   @Override
   protected String getLogTag() {
      return "DeezerAutoCompleteSearchResultsFragment";
   }

   /** An AsyncTask handler for loading track search results. */
   public class SearchTask extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {

      /** The search results loaded in the background, sent with the success broadcast. */
      private DeezerTrack results;

      @Override
      protected DeezerErrorCode doInBackground(Void... params) {
         DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

         try {
            // Reads the outer fragment's query field directly, so the search uses whatever query
            // is set at the moment the task runs.
            results = DeezerService.getInstance().findTrack(AutoCompleteSearchResultsFragment.this.query);
         } catch (DeezerException e) {
            // On failure, results stays unset and only the error enum is returned; nothing is
            // logged here.
            errorCode = e.getErrorEnum();
         }

         return errorCode;
      }

      @Override
      protected void onPostExecute(DeezerErrorCode errorCode) {
         sendResult(errorCode);
      }

      protected void sendResult(DeezerErrorCode errorCode) {
         if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
            Intent intent = new Intent();
            intent.setAction(getMoreDataAction());
            // This is the task's own results field, which shadows the fragment's; the fragment's
            // field gets the value only through readItemCount.
            intent.putExtra("ResultSet", results);
            intent.putExtra("NoMoreData", true);
            getBroadcastManager().sendBroadcast(intent);
         } else {
            Intent intent = new Intent();
            intent.setAction(shouldShowActionBar());
            intent.putExtra("error_code_enum", errorCode);
            getBroadcastManager().sendBroadcast(intent);
         }
      }
   }
}
