/*
 * Shows the Deezer radio genre menu: a fixed My Favorite Radio row, then, when categories exist, a
 * Genres header and one row per radio category. A LoadRadioCategoriesTask fetches every category
 * in one call and broadcasts them with the success action. readItemCount stores that list in
 * radioCategories, which refreshTabs hands back and the save and restore methods keep across state
 * changes. Tapping a row sends a local broadcast, either to open the favorites screen or to open
 * one category with the category attached as an extra.
 */
package com.solrovia.playfi.deezer.ui.favorites2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Radio;
import com.solrovia.playfi.sdk.deezer.RadioCategory;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RadioChannelsFragment extends BaseSelectableListFragment {

   /**
    * Last loaded categories: set by readItemCount and restoreResultSet, returned by refreshTabs,
    * and null until a load succeeds or state is restored.
    */
   private ArrayList<RadioCategory> radioCategories;

   @Override
   protected List<ListItemData> buildItems(Object resultSet) {
      // With a null result set the list stays empty, without even the favorites row.
      List<ListItemData> notificationList = new ArrayList<>();

      if (resultSet != null) {
         List<RadioCategory> categories = (ArrayList<RadioCategory>) resultSet;

         int size = 0;
         if (categories != null) {
            size = categories.size();
         }

         // The favorites row is added first so it sits at position 0, which onItemSelected relies
         // on.
         ListItemData myFavoritesItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
         myFavoritesItem.setTitle(getString(R.string.My_Favorite_Radio));
         Drawable radioDrawable = ContextCompat.getDrawable(getContext(), R.drawable.deezer_favorite_radio_small);
         myFavoritesItem.setIcon(radioDrawable);
         notificationList.add(myFavoritesItem);

         // For 3 categories the rows are favorites, header and 3 genre rows, 5 in total; with 0
         // categories only the favorites row remains.
         if (size > 0) {
            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(R.string.Genres).toUpperCase(Locale.getDefault()));
            notificationList.add(header);

            for (RadioCategory radioCategory : categories) {
               String radioCategoryTitle = radioCategory.getRadioCategoryTitle();
               // The count is passed both as the plural quantity and as the format argument, so a
               // category of 12 radios picks the plural form for 12 and shows 12.
               String label = getResources().getQuantityString(R.plurals.Radio_Channel_Numbers,
                     radioCategory.getListOfRadios().size(), radioCategory.getListOfRadios().size());
               // The genre row's thumbnail is taken from the first radio in the category, if any.
               String thumbnailUrl = null;
               if (radioCategory.getListOfRadios().size() > 0) {
                  Radio radio = radioCategory.getListOfRadios().get(0);
                  thumbnailUrl = radio.getThumbnailUrl();
               }

               ListItemData data = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
               data.setTitle(radioCategoryTitle);
               data.setLabel(label);
               data.setCaption(thumbnailUrl);
               // The category itself is the payload, which onItemSelected reads back.
               data.setPayload(radioCategory);
               notificationList.add(data);
            }
         }
      }

      return notificationList;
   }

   @Override
   protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
      // Position 0 is the favorites row; other rows act only when their payload is a
      // RadioCategory, so the Genres header, which has no payload, does nothing.
      if (position == 0) {
         Intent intent = new Intent();
         intent.setAction("com.solrovia.playfi.deezer.launch_favorite_channels");
         getBroadcastManager().sendBroadcast(intent);
      } else if (data != null && data.getPayload() != null && data.getPayload() instanceof RadioCategory) {
         RadioCategory category = (RadioCategory) data.getPayload();
         Intent intent = new Intent();
         // The category goes as a serializable extra under the same key RadioContentsFragment
         // reads from its arguments.
         intent.putExtra("com.solrovia.playfi.deezer.extra.radio_object", category);
         intent.setAction("com.solrovia.playfi.deezer.launch_radio_channels");
         getBroadcastManager().sendBroadcast(intent);
      }
   }

   @Override
   protected View createEmptyView(LayoutInflater inflater) {
      View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
      TextView emptyTextView = (TextView) view;
      emptyTextView.setText(R.string.No_Content_Message);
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
   protected CharSequence getTitle() {
      return getString(R.string.Radio_Channels);
   }

   @Override
   protected boolean getPageChangeListener() {
      return true;
   }

   @Override
   protected boolean isHomeAsUpEnabled() {
      return true;
   }

   @Override
   protected int getPagerAdapter() {
      return 0;
   }

   @Override
   protected Object refreshTabs() {
      return radioCategories;
   }

   /**
    * Page number and size are ignored, because one task loads every category at once, which
    * matches the NoMoreData flag it sends.
    */
   @Override
   protected PriorityAsyncTask createTask(int pageNumber, int pageSize) {
      return new LoadRadioCategoriesTask();
   }

   @Override
   protected void handleResultIntent(Intent intent) {
      // Shows a short Load_Failure toast without reading anything from the intent.
      Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
   }

   @Override
   protected int readItemCount(Intent intent) {
      int itemCount = 0;

      ArrayList<RadioCategory> resultSet = (ArrayList<RadioCategory>) intent.getSerializableExtra("ResultSet");
      // A null result leaves the earlier categories in place and counts as 0 items.
      if (resultSet != null) {
         radioCategories = resultSet;
         itemCount = resultSet != null ? resultSet.size() : 0;
      }

      return itemCount;
   }

   @Override
   protected String getMoreDataAction() {
      return "com.solrovia.playfi.deezer.ui.radio_channels_load_success";
   }

   @Override
   protected String shouldShowActionBar() {
      return "com.solrovia.playfi.deezer.ui.radio_channels_load_failed";
   }

   @Override
   protected void saveResultSet(Bundle bundle, String key) {
      // Saves the list as one Serializable, and restoreResultSet casts it back to an ArrayList.
      bundle.putSerializable(key, radioCategories);
   }

   @Override
   protected void restoreResultSet(Bundle bundle, String key) {
      radioCategories = (ArrayList<RadioCategory>) bundle.getSerializable(key);
   }

   @Override
   protected String getLogTag() {
      return "DeezerRadioChannelFragment";
   }

   /** An AsyncTask handler for loading available Radio Channels. */
   private class LoadRadioCategoriesTask extends DefaultPriorityAsyncTask<Void, Void, DeezerErrorCode> {

      /** The radio categories loaded in the background, sent with the success broadcast. */
      private ArrayList<RadioCategory> categories;

      @Override
      protected DeezerErrorCode doInBackground(Void... params) {
         // Starts as success and is replaced by the exception's error enum; in that case
         // categories stays unset.
         DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

         try {
            categories = (ArrayList<RadioCategory>) DeezerService.getInstance().getRadioCategories();
         } catch (DeezerException e) {
            e.printStackTrace();
            errorCode = e.getErrorEnum();
         }

         return errorCode;
      }

      @Override
      protected void onPostExecute(DeezerErrorCode errorCode) {
         sendResult(errorCode);
      }

      protected void sendResult(DeezerErrorCode errorCode) {
         // On success the categories go under ResultSet with NoMoreData set to true; any other
         // code sends only the error code, under the action from shouldShowActionBar.
         if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
            Intent intent = new Intent();
            intent.setAction(getMoreDataAction());
            intent.putExtra("ResultSet", categories);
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
