/*
 * Shows the top-level Internet radio menu as a list of categories fetched from the Vtuner facade.
 * LoadMainMenuTask fetches the categories and the items of the Favorites category off the UI
 * thread. It then broadcasts either a success intent carrying a VtunerCommonResultSet or a failure
 * intent carrying the error. readItemCount takes the success intent and stores its result set in
 * the resultSet field, which refreshTabs returns and the saved-state methods persist. When
 * Favorites holds a Track2 or Podcast, readItemCount also rebroadcasts the intent to open that
 * list straight away. buildItems turns the result set into text rows, and onItemSelected
 * broadcasts a request to open the chosen category.
 */
package com.solrovia.playfi.vtuner.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.vtuner.BrowseRequest;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.VtunerCommonResultSet;
import com.solrovia.playfi.vtuner.ui.list.VtunerSearchableFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

// Top level of the Vtuner menu: lists the main menu categories.
public class MainMenuFragment extends VtunerSearchableFragment {

    /**
     * Set in onAttach and read by LoadMainMenuTask on a background thread, so a load task must
     * only run once the fragment is attached.
     */
    private VtunerFacade vtunerManager;

    // this instance's result set.
    private VtunerCommonResultSet resultSet;

    @Override
    protected int getNoMoreDataMessageId() {
        return 0;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Vtuner;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int maxResults) {
        // start and maxResults are ignored: each task loads the full category list and the
        // favorites items in one pass, which is why readItemCount reports no further data.
        return new LoadMainMenuTask();
    }

    /**
     * Override this method to handle failures in downloading data.
     *
     * @param result the Intent that was issued in
     *               response to a failed download
     */
    @Override
    protected void handleResultIntent(Intent result) {
        // Every failure shows the same short toast; no error detail from the intent is read here.
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Accepts the result of the main menu data load.  If the result carries a favorites
     * object, the intent is rebroadcast to open the common list for it.
     *
     * @param resultIntent {@inheritDoc}
     * @return 0 - which indicates that we don't need to perform any type of MoreData processing.
     */
    @Override
    protected int readItemCount(Intent resultIntent) {

        /*
         * Retrieve the only result we'll ever get.
         */
        resultSet = (VtunerCommonResultSet) resultIntent
                .getSerializableExtra("ResultSet");

        // All three checks must pass, and LoadMainMenuTask.handleResult sets both extras only when
        // the Favorites list holds at least one Track2 or Podcast. For example, a Favorites list
        // of [Track2] yields is_favorite true plus the Favorites BrowseRequest, so the same intent
        // is rebroadcast with the launch action. A Favorites list holding neither type sends
        // neither extra, and the menu simply shows.
        if (resultIntent.hasExtra("com.solrovia.playfi.vtuner.extras.is_favorite") && resultIntent.hasExtra("com.solrovia.playfi.vtuner.extras.general_object") && resultIntent.getBooleanExtra("com.solrovia.playfi.vtuner.extras.is_favorite", false)) {
            resultIntent.setAction("com.solrovia.playfi.vtuner.launch_common_list_fragment");
            BrowseRequest generalObject = (BrowseRequest) resultIntent.getSerializableExtra("com.solrovia.playfi.vtuner.extras.general_object");
            resultIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", generalObject);
            // is_favorite is recomputed from the category text, as onItemSelected does.
            // is_location is true only when the category equals the Location string, ignoring
            // case, and both flags are false for a null category.
            resultIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_favorite", generalObject.getCategory() != null && generalObject.getCategory().equalsIgnoreCase(getString(R.string.Favorites)));
            resultIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_location", generalObject.getCategory() != null && generalObject.getCategory().equalsIgnoreCase(getString(R.string.Location)));
            // The rebroadcast reuses the received intent, so it still carries ResultSet and
            // NoMoreData alongside the launch extras.
            getBroadcastManager().sendBroadcast(resultIntent);
        }

        return 0;  // there is no more data request information for this fragment.
    }

    @Override
    protected String getMoreDataAction() {
        // LoadMainMenuTask stamps this action on its success intent.
        return "com.solrovia.playfi.vtuner.main_menu_load_success_intent_action";
    }

    @Override
    protected String shouldShowActionBar() {
        // LoadMainMenuTask stamps this action on its failure intent, together with an error_code
        // extra.
        return "com.solrovia.playfi.vtuner.main_menu_load_fail_intent_action";
    }

    @Override
    protected void saveResultSet(Bundle outState, String stateKey) {
        outState.putSerializable(stateKey, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String stateKey) {
        // Must read the same key that saveResultSet wrote; the value is null if nothing had loaded
        // before the state was saved.
        resultSet = (VtunerCommonResultSet) savedInstanceState
                .getSerializable(stateKey);
    }

    @Override
    protected String getLogTag() {
        return "MainMenuFragment";
    }

    /**
     * Return a Drawable object which has a properly-themed vtuner logo
     * combined with the ActionBar back arrow.
     */
    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();

        // The icon is resolved through the themed context so it follows Theme_Vtuner, then
        // ApplicationSingleton combines the small back arrow with that logo into one Drawable.
        getThemedContext().getTheme().resolveAttribute(
                R.attr.ab_main_icon_full, typedValue, true);

        int resourceId = typedValue.resourceId;

        Resources resources = getResources();

        return ApplicationSingleton.getInstance().combineImages(
                resources, R.drawable.generic_noskin_ic_arrow_back_small, resourceId);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Internet_Radio);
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
    public void onResume() {
        super.onResume();
        // Resets the shared FragmentNavigator every time this top-level menu resumes.
        PlaybackSession.getInstance().getSessionHelper().reset();
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        // Restores the plain back arrow as the up indicator before the view goes away; activities
        // that are not AppCompatActivity, or have no support action bar, are skipped.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }
        super.onDestroyView();
    }

    /**
     * Loads the main menu categories and, if present, the items of the Favorites category.
     */
    private class LoadMainMenuTask extends DefaultPriorityAsyncTask {

        /**
         * Written by loadItems on the worker thread and read by handleResult on the UI thread
         * afterwards; favoriteItems stays null when no Favorites category is found.
         */
        ArrayList<Object> allItems;

        List<Object> favoriteItems;

        BrowseRequest favoritesObject = null;

        // Read on the UI thread when the task is created, so loadItems does not need the fragment.
        private final String favoritesLabel = getString(R.string.Favorites);

        /**
         * Runs from doInBackground. A VtunerException from either the category fetch or the
         * favorites fetch becomes that exception's error, otherwise SUCCESS. A failure in getItems
         * therefore makes handleResult send the failure broadcast even though the categories
         * loaded.
         */
        protected VtunerError loadItems(Void... args) {
            VtunerError result = VtunerError.SUCCESS;

            try {
                allItems = (ArrayList) vtunerManager
                        .getCategories();

                // traverse the list of categories looking for the Favorites object.
                for (Object object : allItems) {
                    // Only BrowseRequest entries can be the Favorites category; the match ignores
                    // case and skips null categories.
                    if (object instanceof BrowseRequest) {
                        BrowseRequest browseRequest = (BrowseRequest) object;

                        if (browseRequest.getCategory() != null && browseRequest.getCategory().equalsIgnoreCase(favoritesLabel)) {
                            // If several categories match, the last one in list order wins,
                            // because the loop keeps overwriting the field.
                            favoritesObject = browseRequest;
                        }
                    }
                }

                // load up the favorite items.
                if (favoritesObject != null) {
                    favoriteItems = vtunerManager.getItems(favoritesObject);
                }
            } catch (VtunerException e) {
                e.printStackTrace();
                result = e.getError();
            }

            return result;
        }

        protected void handleResult(VtunerError result) {
            // Also runs the base class's onPostExecute with the same result before broadcasting.
            super.onPostExecute(result);
            Intent resultIntent;
            if (result == VtunerError.SUCCESS) {

                VtunerCommonResultSet data = new VtunerCommonResultSet();
                data.setItems(allItems);

                boolean isFavorite = false;

                // Favorites count as present only when at least one entry is a Track2 or Podcast.
                // For example, [BrowseRequest, Podcast] sets isFavorite at the Podcast and stops
                // scanning, while an empty or null list leaves it false.
                if (favoriteItems != null && favoriteItems.size() > 0) {
                    for (Object object : favoriteItems) {
                        if ((object instanceof Track2) || (object instanceof Podcast)) {
                            isFavorite = true;
                            break;
                        }
                    }
                }
                resultIntent = new Intent();
                // The favorite extras are added only when isFavorite is true, which
                // readItemCount's hasExtra checks rely on.
                if (isFavorite) {
                    resultIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_favorite", isFavorite);
                    resultIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", favoritesObject);
                }

                resultIntent.setAction(getMoreDataAction());
                resultIntent.putExtra("ResultSet", data);
                resultIntent.putExtra("NoMoreData", true);

                getBroadcastManager().sendBroadcast(
                        resultIntent);
            } else {
                resultIntent = new Intent();
                resultIntent.setAction(shouldShowActionBar());
                // The failure intent carries the VtunerError enum itself under error_code.
                resultIntent.putExtra("error_code", result);

                getBroadcastManager().sendBroadcast(resultIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The casts bridge the raw DefaultPriorityAsyncTask signature to the typed loadItems
            // and handleResult.
            return loadItems((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((VtunerError) result);
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        ArrayList<ListItemData> listItemDatas = new ArrayList<>();
        // A null result yields an empty list.
        if (result != null) {
            VtunerCommonResultSet resultSet = (VtunerCommonResultSet) result;
            ArrayList<Object> data = resultSet.getItems();
            if (data.size() > 0) {
                for (Object object : data) {
                    // Only BrowseRequest entries become rows, and anything else is dropped. Each
                    // row keeps its BrowseRequest as the payload that onItemSelected reads, and a
                    // null or empty title shows as an empty string. For example, items
                    // [BrowseRequest titled Genres, a String] produce one row titled Genres.
                    if (object instanceof BrowseRequest) {
                        BrowseRequest browseRequest = (BrowseRequest) object;
                        String title = browseRequest.getTitle();
                        ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                        listItemData.setTitle(StringUtils.isEmpty(title) ? "" : title);
                        listItemData.setPayload(browseRequest);
                        listItemDatas.add(listItemData);
                    }
                }
            }
        }
        return listItemDatas;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Rows without a payload are ignored, and a payload that is not a BrowseRequest sends
        // nothing.
        if (!(data != null && data.getPayload() != null)) {
            return;
        }
        Object payload = data.getPayload();
        if (payload instanceof BrowseRequest) {
            BrowseRequest browseRequest = (BrowseRequest) payload;
            Intent launchCommonResultsIntent = new Intent();
            launchCommonResultsIntent.setAction("com.solrovia.playfi.vtuner.launch_common_list_fragment");
            launchCommonResultsIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", browseRequest);
            // Uses the same flag rules as readItemCount, so a favorites list opened from a tap and
            // one opened automatically get identical extras.
            launchCommonResultsIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_favorite", browseRequest.getCategory() != null && browseRequest.getCategory().equalsIgnoreCase(getString(R.string.Favorites)));
            launchCommonResultsIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_location", browseRequest.getCategory() != null && browseRequest.getCategory().equalsIgnoreCase(getString(R.string.Location)));
            getBroadcastManager().sendBroadcast(launchCommonResultsIntent);

        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The view is inflated without a parent because it is returned to the caller; the cast
        // below requires the layout's root to be a TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getString(R.string.Beats_No_More_Data));
        return emptyView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The facade is fetched here, before a load task can run.
        vtunerManager = VtunerFacade.getInstance();
    }
}
