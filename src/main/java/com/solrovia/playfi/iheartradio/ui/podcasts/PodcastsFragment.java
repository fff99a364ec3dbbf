/*
 * Lists the podcast categories sorted by name and opens a category's show list when one is tapped.
 * onAttach fetches the service singleton, and createTask builds a CategoryLoadTask that fetches
 * the categories off the main thread, then broadcasts a success intent with the data set or a
 * failure intent with the error code. readItemCount appends each received set to categoryData,
 * which refreshTabs returns and the save/restore overrides keep in a Bundle. buildItems makes one
 * text row per category, and onItemSelected broadcasts the tapped category's id and name under the
 * extra keys the contents screen reads as arguments.
 */
package com.solrovia.playfi.iheartradio.ui.podcasts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.iheartradio.Category;
import com.solrovia.playfi.sdk.iheartradio.CategoryDataSet;
import com.solrovia.playfi.sdk.iheartradio.CategorySortKey;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Class listing on-demand Podcast categories in iHeart Radio
 */
public class PodcastsFragment extends BaseSelectableListFragment {

    /**
     * Holds the categories gathered from every success broadcast and stays null until the first
     * one.
     */
    private CategoryDataSet categoryData;
    private IHeartRadioManager2 iHeartRadioService;

    @Override
    protected PriorityAsyncTask createTask(int offset, int count) {
        return new CategoryLoadTask(offset, count);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Podcasts);
    }

    @Override
    public void onAttach(Context context) {
        // CategoryLoadTask calls fetchCategory on the reference set just below.
        super.onAttach(context);

        //Get reference to iHeartRadioManager
        iHeartRadioService = IHeartRadioManager2.getInstance();
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {

        final List<ListItemData> list = new ArrayList<ListItemData>();

        // A null result gives an empty list and null categories are skipped; each row is plain
        // text with a CategoryItem payload holding the id and name.
        if (results != null) {
            //Use a handier object type
            CategoryDataSet categoryDataSet = null;
            categoryDataSet = (CategoryDataSet) results;

            Category[] categories = null;
            int categoryCount = 0;
            categories = categoryDataSet.getCategories();
            categoryCount = categories != null ? categories.length : 0;

            for (int i = 0; i < categoryCount; i++) {
                if (categories[i] != null) {
                    final String name = categories[i].getName();
                    final int id = categories[i].getCategoryId();

                    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    listItemData.setTitle(name);

                    CategoryItem categoryItem = new CategoryItem(id, name);
                    listItemData.setPayload(categoryItem);

                    list.add(listItemData);
                }
            }
        }
        return list;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData clickedItem) {

        // The row is looked up again by position rather than taken from clickedItem; a null lookup
        // or a row without a CategoryItem payload is ignored.
        ListItemData item = getItem(position);
        if (item != null && item.getPayload() instanceof CategoryItem) {
            CategoryItem categoryItem = (CategoryItem) item.getPayload();

            final Intent intent = new Intent();

            // These extra keys equal the argument keys the contents screen reads in its onCreate.
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.category_id", categoryItem.getCategoryId());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.category_name", categoryItem.getCategoryName());

            intent.setAction(getContentsAction());

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * A payload that ties a row to the category id and name that onItemSelected sends.
     */
    private static class CategoryItem {
        private int categoryId;
        private String categoryName;

        public CategoryItem(int id, String name) {
            categoryId = id;
            categoryName = name;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    /**
     * The action of the broadcast that opens a category's show list.
     */
    private String getContentsAction() {
        return "com.solrovia.playfi.iheartradio.podcasts_contents_fragment";
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) root).setText(R.string.Rhapsody_No_Stations_Found);

        return root;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.podcasts_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.podcasts_fail";
    }


    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Rdio_No_More_Data;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return categoryData;
    }

    @Override
    protected void handleResultIntent(Intent workIntent) {
        // Any failure shows a short fixed toast; the error code is not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int count = 0;

        // The merge reads resultSet without a null check, so the success broadcast must carry a
        // ResultSet. Appending builds a new data set holding only the concatenated categories; for
        // example, 30 stored plus 10 received leaves 40 stored and returns 10.
        CategoryDataSet resultSet = (CategoryDataSet) intent.getSerializableExtra("ResultSet");
        if (categoryData != null) {
            CategoryDataSet cs = new CategoryDataSet();

            Category[] arr = (Category[]) ArrayUtils.addAll(categoryData.getCategories(), resultSet.getCategories());
            cs.setCategory(arr);

            categoryData = cs;
        } else {
            categoryData = resultSet;
        }

        Category[] categories = null;
        categories = resultSet.getCategories();
        count = categories != null ? categories.length : 0;
        return count;
    }

    @Override
    protected void saveResultSet(Bundle holder, String key) {
        holder.putSerializable(key, categoryData);
    }

    @Override
    protected void restoreResultSet(Bundle holder, String key) {
        categoryData = (CategoryDataSet) holder.getSerializable(key);
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioPodcastsFragment";
    }

    //region CategoryLoadTask asyncTask class
    private class CategoryLoadTask extends DefaultPriorityAsyncTask {

        /**
         * loadCategories sets this in the background and deliverResult reads it; it stays null if
         * the fetch throws.
         */
        private CategoryDataSet result;

        //Constructors
        public CategoryLoadTask(int offset, int count) {


        }

        //region DefaultPriorityAsyncTask overrides
        @Override
        protected Object doInBackground(Object[] params) {
            return loadCategories((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((IHeartRadioErrorCode) result);
        }
        //endregion

        //region Helper methods
        protected IHeartRadioErrorCode loadCategories(Void... params) {

            // The code stays SUCCESS unless fetchCategory throws, in which case the exception's
            // code goes to onPostExecute.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                //Pagination is not used.
                result = iHeartRadioService.fetchCategory(CategorySortKey.CATEGORY_SORT_KEY_NAME.ordinal());

            } catch (IHeartRadioException e) {
                errorCode = e.getIHeartRadioErrorEnum();
            }
            return errorCode;
        }

        protected void deliverResult(IHeartRadioErrorCode errorCode) {

            // Success always sets NoMoreData to true, marking the single response as the last; any
            // other code goes to the failure action under the error_code extra.
            if (errorCode == IHeartRadioErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
        //endregion
    }
    //endregion
}
