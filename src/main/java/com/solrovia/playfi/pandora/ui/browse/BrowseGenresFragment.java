/*
 * Lists the genre categories fetched from the controller, one row per category with its name and a
 * pluralized station count, and broadcasts a request to open a genre's stations when a row is
 * selected. createTask supplies a FetchGenresTask, which fetches every category in one background
 * call. It then broadcasts either the success action carrying the result set or the failure action
 * carrying a ResultCode, except that four codes go to ErrorHandler instead. The categories field
 * holds the latest result set: readItemCount and restoreResultSet write it, and refreshTabs and
 * saveResultSet hand it back.
 */
package com.solrovia.playfi.pandora.ui.browse;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.Category2;
import com.solrovia.playfi.sdk.config.CategoryResultSet;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class BrowseGenresFragment extends BaseSelectableListFragment {

    /**
     * Null until a result is read or restored; readItemCount overwrites it with null when a
     * success broadcast lacks the ResultSet extra.
     */
    private CategoryResultSet categories;

    @Override
    protected String getLogTag() {
        return "PandoraBrowseGenresFragment";
    }

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_Pandora;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {

        // Inflated with no parent, and the next line casts the root to TextView, so
        // generic_emptyview_text must have a TextView as its root or this throws
        // ClassCastException.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.No_Content_Found);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {

        return -1;
    }

    @Override
    protected Object refreshTabs() {

        return categories;
    }

    @Override
    protected PriorityAsyncTask createTask(int startIndex, int totalItemCount) {
        // Both paging arguments are ignored: each call fetches the whole category list, which is
        // why the task sets NoMoreData.
        return new FetchGenresTask();
    }

    @Override
    protected void handleResultIntent(Intent result) {

        // Uses the code carried by the failure broadcast when present, looking up its text by
        // numeric code in PandoraErrorMessages; an intent without that extra gets the generic
        // load-failure text.
        if(result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {
            ResultCode resultCode = (ResultCode) result.getSerializableExtra("error_code_enum");
            Toast.makeText(getThemedContext(), PandoraErrorMessages.messages.get(resultCode.getCode()), Toast.LENGTH_SHORT).show();
        }
        else {

            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent result) {

        // The ResultSet key matches the extra FetchGenresTask puts; for example, a set of 12
        // categories yields 12, and a missing set or array yields 0.
        categories = (CategoryResultSet) result.getSerializableExtra("ResultSet");
        return categories != null && categories.getCategories() != null? categories.getCategories().length : 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.pandora.browse_genres_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // FetchGenresTask sends its failure broadcast with this action, carrying the
        // error_code_enum extra that handleResultIntent reads.
        return "com.solrovia.playfi.pandora.browse_genres_result_failure";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {

        outState.putSerializable(key, categories);
    }

    @Override
    protected void restoreResultSet(Bundle result, String key) {

        categories = (CategoryResultSet) result.getSerializable(key);
    }

    @Override
    protected CharSequence getTitle() {

        return getString(R.string.Browse_Genres);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {

        // The row title is passed as the genre name under the same extra key that
        // GenreStationsFragment reads from its arguments.
        Intent genreIntent = new Intent("com.solrovia.playfi.pandora.genre_stations_fragment");
        genreIntent.putExtra("com.solrovia.playfi.pandora.extra.genre_name", listItemData.getTitle());
        getBroadcastManager().sendBroadcast(genreIntent);
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {

        // Only a CategoryResultSet can be turned into rows; any other object, including null,
        // fails here.
        if(!(result instanceof CategoryResultSet))
            throw new IllegalStateException("getListDataSet invoked with a type other than CategoryResultSet");

        List<ListItemData> model = new ArrayList<ListItemData>();
        CategoryResultSet results = (CategoryResultSet) result;

        if(results.getCategories() != null && results.getCategories().length > 0) {

            Category2[] categories = results.getCategories();
            int categoriesCount = categories != null? categories.length : 0;

            for(int i = 0; i < categoriesCount; i++) {

                Category2 category = categories[i];

                ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                data.setTitle(category.getName());
                // The count picks the plural form and is also its format argument, so in English 1
                // gives the singular string and 25 the plural one, each with the number filled in.
                int size = category.getStations().length;
                data.setLabel(getResources().getQuantityString(R.plurals.Pandora_Stations, size, size));

                model.add(data);
            }
        }

        return model;
    }

    /**
     * Inner class so it can use the fragment's broadcast manager and action names; resultSet is
     * written on the background thread and read in onPostExecute.
     */
    private class FetchGenresTask extends DefaultPriorityAsyncTask<Void, Void, ResultCode> {

        private CategoryResultSet resultSet;

        @Override
        protected ResultCode doInBackground(Void... params) {

            try {
                resultSet = ControllerManager.getInstance().fetchCategories();
            } catch (ApiException e) {
                return e.getResultCode();
            }

            return ResultCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(ResultCode resultCode) {

            // Broadcast the results to the fragment
            if(resultCode == ResultCode.SUCCESS && resultSet != null) {

                // Success needs both a SUCCESS code and a non-null result set; a SUCCESS with a
                // null set falls through to the failure broadcast below, carrying SUCCESS as its
                // code.
                Intent moreDataIntent = new Intent();
                moreDataIntent.setAction(getMoreDataAction());
                moreDataIntent.putExtra("ResultSet", resultSet);
                // Always true because the single fetch returns every category.
                moreDataIntent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(moreDataIntent);
            }
            else if (resultCode != ResultCode.CONNECTION_TIMEOUT &&
                    resultCode != ResultCode.LICENSING_RESTRICTIONS &&
                    resultCode != ResultCode.ERROR_DEVICE_DISABLED &&
                    resultCode != ResultCode.MAINTENANCE_MODE) {

                Intent failureIntent = new Intent();
                failureIntent.setAction(shouldShowActionBar());
                failureIntent.putExtra("error_code_enum", resultCode);
                getBroadcastManager().sendBroadcast(failureIntent);
            }
            else {

                // Timeout, licensing, disabled-device and maintenance codes are handed to
                // ErrorHandler with the current zone instead of being broadcast.
                ErrorHandler.getInstance().reportError(resultCode, ControllerManager.getInstance().getCurrentZone());
            }
        }
    }
}
