/*
 * Lists all genres and opens the details of the one the user taps. The base list starts
 * GenreListLoadTask, which fetches the whole genre list in one request and broadcasts it.
 * readItemCount keeps the received data set, and buildItems turns each genre into a row. Selecting
 * a row starts a single GenreLoadTask, kept in detailsTask until onComplete, onCancel or a state
 * save clears it. On a state save the task is cancelled and the genre recorded, so
 * restoreResultSet can start it again.
 */
package com.solrovia.playfi.juke.ui.genres;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Genre;
import com.solrovia.playfi.sdk.juke.GenreDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Genres from the Juke service.
 */
public class GenresFragment extends BaseSelectableListFragment
        implements CancelCallback, CompleteCallback {

    @Override
    protected String getLogTag() {
        return "JukeGenresFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    /**
     * Set from each success broadcast in readItemCount, and saved and restored with instance
     * state.
     */
    private GenreDataSet genreDataSet;

    /**
     * Holds the one details load in progress. While it is non-null, further selections are
     * ignored.
     */
    private GenreLoadTask detailsTask;
    private Genre selectedGenre;

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        return genreDataSet;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        // offset and limit are unused, because the whole list arrives at once and the task marks
        // the result with NoMoreData.
        return new GenreListLoadTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        JukeErrorCode errorCode;
        if (null != intent && intent.hasExtra("error_code_enum") && null
                != intent.getSerializableExtra("error_code_enum")) {
            errorCode = (JukeErrorCode) intent.getSerializableExtra("error_code_enum");
            // A host-resolution failure shows no toast. Any other code shows its enum name, and an
            // intent without a code shows the generic load-failure text.
            if (errorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Stores the received data set as a side effect. A missing set or missing genre array
        // counts as zero items.
        genreDataSet = (GenreDataSet) intent.getSerializableExtra("ResultSet");

        int itemCount = 0;
        if( genreDataSet != null && genreDataSet.getGenres() != null ) {
            itemCount = genreDataSet.getGenres().length;
        }
        return itemCount;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.genres_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.genres_fail";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, genreDataSet);

        // A details load that hasn't finished is cancelled rather than kept. The selected genre is
        // saved so restoreResultSet can start the load again.
        if (detailsTask != null && detailsTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            detailsTask.cancel(true);
            detailsTask = null;

            outState.putSerializable("genre_details_task",
                    selectedGenre);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        genreDataSet = (GenreDataSet) savedInstanceState.getSerializable(key);

        // The restart goes through loadGenreDetails, which starts a task only when none is set.
        if (null != savedInstanceState.getSerializable("genre_details_task")) {
            loadGenreDetails((Genre) savedInstanceState
                    .getSerializable("genre_details_task"));
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView emptyView =
                (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyView.setText(R.string.No_Content_Found);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Genres);
    }

    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        List<ListItemData> listItems = new ArrayList<>();

        if (dataSet != null) {
            // Only a GenreDataSet is accepted. A null data set yields an empty list.
            if (!(dataSet instanceof GenreDataSet))
                throw new IllegalStateException(
                        "getListDataSet invoked with a type other than GenreDataSet");

            GenreDataSet genre = (GenreDataSet) dataSet;
            for (Genre g : genre.getGenres()) {
                String name = g.getName();
                String imageLink = JukeLinks.findHref(g.getLinks(), null,
                        "catalog:https-image-128x128");

                // The caption holds the genre's 128x128 image link, which is null when the genre
                // has no such link. The payload keeps the Genre for onItemSelected.
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
                listItem.setTitle(name);
                listItem.setCaption(imageLink);
                listItem.setPayload(g);

                listItems.add(listItem);
            }
        }

        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                  ListItemData item) {
        if (null != item && item.getPayload() instanceof Genre) {
            loadGenreDetails((Genre) item.getPayload());
        }
    }

    private void loadGenreDetails(Genre genre) {
        // The request is dropped while another details task is set. onComplete, onCancel or a
        // state save clears the field.
        if (detailsTask == null) {
            selectedGenre = genre;
            detailsTask = new GenreLoadTask(genre, getBroadcastManager(), this);
            detailsTask.execute();
        }
    }

    @Override
    public void onComplete() {
        // Called by GenreLoadTask after its result broadcast, which frees the slot for the next
        // selection.
        detailsTask = null;
    }

    @Override
    public void onCancel() {
        // Only a task in the RUNNING state is cancelled. The field is cleared here so a new
        // selection can start at once.
        if (detailsTask != null && detailsTask.getStatus() == PriorityAsyncTask.Status.RUNNING) {
            detailsTask.cancel(true);
            detailsTask = null;
        }
    }

    private class GenreListLoadTask extends DefaultPriorityAsyncTask<Void, Void, JukeErrorCode> {
        /**
         * Separate from the fragment's own genreDataSet. The fragment gets the list only through
         * the ResultSet extra of the broadcast.
         */
        private GenreDataSet genreDataSet;

        @Override
        protected JukeErrorCode doInBackground(Void... voids) {
            return fetchGenres(voids);
        }

        @Override
        protected void onPostExecute(JukeErrorCode result) {
            deliverResult(result);
        }

        protected JukeErrorCode fetchGenres(Void... params) {
            try {
                genreDataSet = JukeService.getInstance().getGenreDetails("catalog:genres");
            } catch (JukeException e) {
                return e.getErrorEnum();
            }

            return JukeErrorCode.SUCCESS;
        }

        protected void deliverResult(JukeErrorCode result) {
            if (result == JukeErrorCode.SUCCESS && null != genreDataSet) {
                Intent intent = new Intent();
                intent.setAction(GenresFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", genreDataSet);
                // NoMoreData is always true because the genres come in a single response.
                intent.putExtra("NoMoreData", true);
                GenresFragment.this.getBroadcastManager().sendBroadcast(intent);
            }

            // fetch failed
            else {
                Intent intent = new Intent();
                intent.setAction(GenresFragment.this.shouldShowActionBar());
                intent.putExtra("error_code_enum", result);
                GenresFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
