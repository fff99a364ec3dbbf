/*
 * Base for lists of radio genres that a subclass fetches in one request through fetchGenres.
 * createTask starts a GenreLoadTask, which calls fetchGenres off the UI thread and turns an
 * IHeartRadioException into its error code. On success the task stores the result on the fragment
 * and broadcasts it under the "ResultSet" key with "NoMoreData" set, so no further page follows.
 * buildItems turns a genre set into text rows whose payload holds the genre id and name, and
 * tapping a row rebroadcasts those two values. The held set is saved to and restored from the
 * instance state bundle.
 */
package com.solrovia.playfi.iheartradio.ui.lists;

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
import com.solrovia.playfi.sdk.iheartradio.Genre;
import com.solrovia.playfi.sdk.iheartradio.GenreDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGenreListFragment extends BaseSelectableListFragment {
    /**
     * Holds the last genre set that loaded successfully. It is written by the load task on success
     * and by restoreResultSet, and refreshTabs returns it.
     */
    private GenreDataSet genreDataSet;
    protected IHeartRadioManager2 iHeartRadioManager;

    @Override
    protected Drawable getCurrentItem() {
        ApplicationSingleton appHelper = ApplicationSingleton.getInstance();
        return appHelper.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.iHeartRadioManager = IHeartRadioManager2.getInstance();
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        List<ListItemData> result = new ArrayList<>();

        // A null result set, a null genre array and null array entries all mean fewer rows rather
        // than an error. For an array [Rock, null, Jazz] the list holds two rows.
        if (resultSet != null) {
            GenreDataSet genreDataSet = (GenreDataSet)resultSet;

            Genre[] genreInfo = genreDataSet.getGenreInfo();
            int count = 0;
            if (genreInfo != null) {
                count = genreInfo.length;
            }

            for (int i = 0; i < count; i++) {
                Genre genre = genreInfo[i];
                if (genre != null) {
                    String name = genreInfo[i].getGenreName();
                    int id = genreInfo[i].getGenreId();

                    ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    listItem.setTitle(name);
                    // The payload lets onItemSelected recover the genre id and name from the row
                    // without a second lookup.
                    listItem.setPayload(new GenreItem(id, name));

                    result.add(listItem);
                }
            }
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        if (listItem != null) {
            Object payload = listItem.getPayload();

            // Only GenreItem payloads are handled; a row with any other payload, or none, is
            // ignored.
            if (payload instanceof GenreItem) {
                GenreItem genreItem = (GenreItem)payload;
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.iheartradio.extra.genre_id", genreItem.getGenreId());
                intent.putExtra("com.solrovia.playfi.iheartradio.extra.genre_name", genreItem.getGenreName());
                intent.setAction(getGenreBroadcastAction());
                // The receiver of this action gets the genre id as an int and the name as a String
                // under the two extra keys above.
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    private String getGenreBroadcastAction() {
        return "com.solrovia.playfi.iheartradio.genre_contents_fragment";
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.Rhapsody_No_Stations_Found);
        return emptyView;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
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
    protected String getLogTag() {
        return "IHeartRadioAbsGenreFragment";
    }

    @Override
    protected int getPagerAdapter() {
        // A fixed 20 is handed to the base class. The genre task never reads it, because
        // createTask discards its limit and offset.
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Returns null until a load succeeds or state is restored.
        return genreDataSet;
    }

    /**
     * Runs on the load task's background thread. Any IHeartRadioException it throws becomes the
     * error code in the failure broadcast.
     */
    protected abstract GenreDataSet fetchGenres() throws IHeartRadioException;

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows the same fixed toast whatever the intent carries.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected PriorityAsyncTask createTask(int limit, int offset) {
        // Limit and offset are ignored, so each load fetches the whole genre set at once. That is
        // why the success broadcast always sets NoMoreData.
        return new GenreLoadTask();
    }

    @Override
    protected int readItemCount(Intent intent) {
        int result = 0;

        // Must read the same "ResultSet" key that handleResult writes.
        GenreDataSet newResultSet = (GenreDataSet)intent.getSerializableExtra("ResultSet");
        if (newResultSet != null) {
            Genre[] genreInfo = newResultSet.getGenreInfo();
            if (genreInfo != null) {
                // Counts the raw array length, nulls included. For [Rock, null, Jazz] this gives
                // 3, even though buildItems makes two rows.
                result = genreInfo.length;
            }
        }

        return result;
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultSetTag) {
        // putSerializable requires a Serializable value; a null set is stored as null and comes
        // back as null.
        outState.putSerializable(resultSetTag, this.genreDataSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetTag) {
        genreDataSet = (GenreDataSet)savedInstanceState.getSerializable(resultSetTag);
    }

    /**
     * AsyncTask used to load genres.
     */
    private class GenreLoadTask extends DefaultPriorityAsyncTask {
        /**
         * The task's own copy, which shadows the fragment field of the same name. It is filled in
         * the background and copied to the fragment only on success.
         */
        private GenreDataSet genreDataSet;

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so the fragment field and the broadcasts are
            // touched there and never from doInBackground.
            handleResult((IHeartRadioErrorCode)o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadGenres((Void[])params);
        }

        protected IHeartRadioErrorCode loadGenres(Void... params) {
            // Starts as SUCCESS, so a fetch that returns without throwing counts as success even
            // if it returned null.
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;
            try {
                genreDataSet = fetchGenres();
            }
            catch (IHeartRadioException e) {
                e.printStackTrace();
                errorCode = e.getIHeartRadioErrorEnum();
            }

            return errorCode;
        }

        protected void handleResult(IHeartRadioErrorCode result) {
            if (result == IHeartRadioErrorCode.SUCCESS) {
                // Inside the inner class the bare name means the task's field; the qualified name
                // reaches the fragment's field.
                AbstractGenreListFragment.this.genreDataSet = genreDataSet;
                Intent intent = new Intent();
                intent.setAction(AbstractGenreListFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", genreDataSet);
                // set no more data here
                intent.putExtra("NoMoreData", true);
                AbstractGenreListFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent();
                // On failure the broadcast uses the action string from shouldShowActionBar and
                // carries only the error code. The fragment's held set stays as it was.
                intent.setAction(AbstractGenreListFragment.this.shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", result);
                AbstractGenreListFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Immutable id and name pair used as a row payload.
     */
    private static class GenreItem {
        private int genreId;
        private String genreName;

        public GenreItem(int id, String name) {
            this.genreId = id;
            this.genreName = name;
        }

        public int getGenreId() {
            return this.genreId;
        }

        public String getGenreName() {
            return this.genreName;
        }
    }
}
