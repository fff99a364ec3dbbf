/*
 * Loads SiriusXM shows and show categories in a prioritized background task, keeps them in one
 * accumulated ResultSet, and splits them into playable and other lists for a filterable list
 * screen. ShowLoadTask calls the subclass's showInvalidFiltersDialog off the main thread and, on
 * success, broadcasts the result on getMoreDataAction, and readItemCount replaces resultSet and
 * the four split lists from such an intent. Later broadcasts on getResultAction reach the receiver
 * built in onActivityCreated, which merges any new shows and categories into resultSet and
 * rebuilds the items. That receiver is registered only between onStart and onStop, and onResume
 * can send such a broadcast itself when the filter value has changed.
 */
package com.solrovia.playfi.siriusxm.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.ResultSet;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.siriusxm.FilterSettings;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract fragment for common Sirius XM functionality.
 */
public abstract class SiriusXmShowFragment extends AbsFilterFragment {

    protected SiriusXmService sessionManager = null;

    protected LocalBroadcastManager broadcastManager = null;

    /**
     * Shows whose first episode reports now playing. Only sortResults adds to this list and only
     * readItemCount empties it, so merges from the receiver keep appending.
     */
    protected final List<Show> playableShows = new ArrayList<Show>();

    /**
     * Shows that have at least one episode but whose first episode is not now playing. A show with
     * no episodes lands in neither list.
     */
    protected final List<Show> otherShows = new ArrayList<Show>();

    /**
     * Categories whose deciding show, the first one with episodes, has a now playing first
     * episode.
     */
    protected List<ShowCategory> playableCategories = new ArrayList<ShowCategory>();

    /**
     * A category with no show that has episodes is left out of both category lists.
     */
    protected List<ShowCategory> otherCategories = new ArrayList<ShowCategory>();

    /**
     * Created in onActivityCreated and registered for getResultAction in onStart.
     */
    private BroadcastReceiver resultReceiver = null;
    /**
     * The shows and categories that buildItems renders. readItemCount and restoreResultSet replace
     * it, the receiver extends it in place, and saveResultSet writes it to the saved state.
     */
    protected ResultSet resultSet;

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onStart, so both managers are set before the receiver is
        // registered and before any broadcast is sent.
        sessionManager = SiriusXmService.getInstance();
        broadcastManager = this.getBroadcastManager();
        filterSettings = new FilterSettings(context.getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A broadcast with a ResultSet extra appends its categories and shows after those already
        // held. For example, 3 stored shows plus 2 received give 5 shows in resultSet.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ResultSet result = (ResultSet) intent.getSerializableExtra("ResultSet");

                if (result != null) {

                    if (result.getShowCategories() != null) {
                        List<ShowCategory> categories = new ArrayList<ShowCategory>();
                        if (resultSet.getShowCategories() != null) {
                            categories.addAll(Arrays.asList(resultSet.getShowCategories()));
                        }
                        categories.addAll(Arrays.asList(result.getShowCategories()));
                        resultSet.setShowCategories(categories.toArray(new ShowCategory[categories.size()]));
                    }

                    if (result.getShows() != null) {
                        List<Show> shows = new ArrayList<Show>();
                        if (resultSet.getShows() != null) {
                            shows.addAll(Arrays.asList(resultSet.getShows()));
                        }
                        shows.addAll(Arrays.asList(result.getShows()));
                        resultSet.setShows(shows.toArray(new Show[shows.size()]));
                    }

                    // Only the incoming result is sorted, because the earlier shows and categories
                    // are already in the split lists and would otherwise be added twice.
                    sortResults(result);
                }

                // Runs for every broadcast, including one with no ResultSet, so the list is always
                // redrawn from the current resultSet.
                List<ListItemData> items = buildItems(resultSet);
                setItems(items);
            }
        };

    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intent = new IntentFilter(getResultAction());
        // The action comes from the subclass. Removing the receiver in onStop means broadcasts are
        // handled only while the fragment is started.
        broadcastManager.registerReceiver(resultReceiver, intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that a filter changed while the fragment was hidden is picked
        // up.
        applyFilter();
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // The payload type picks the screen: a ShowCategory opens category details and a Show
        // opens show contents. Each is passed as an extra through the local broadcast manager.
        Object payload = item.getPayload();
        Intent intent = new Intent();

        if (payload instanceof ShowCategory) {
            intent.setAction("com.solrovia.playfi.siriusxm.category_details_fragment");
            intent.putExtra("com.solrovia.playfi.siriusxm.type_and_records", (ShowCategory) payload);
        }
        else if (payload instanceof Show) {
            intent.setAction("com.solrovia.playfi.siriusxm.show_contents_fragment");
            intent.putExtra("com.solrovia.playfi.siriusxm.show", (Show) payload);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent, and the root view is cast straight to TextView, so the
        // layout's root must be a TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView tvMsg = (TextView) emptyView;
        tvMsg.setText(getString(R.string.No_Content_Found));
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected int getPagerAdapter() {
        return 5;
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Every load failure that reaches this path shows the same short toast.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected PriorityAsyncTask createTask(int start, int count) {
        // start and count are ignored because the task fetches the whole result set in a single
        // call.
        return new ShowLoadTask();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Unlike the receiver, this replaces resultSet and the sorted lists instead of merging into them.
        ResultSet result = (ResultSet) intent.getSerializableExtra("ResultSet");

        if (result != null) {
            playableShows.clear();
            otherShows.clear();
            playableCategories.clear();
            otherCategories.clear();
            sortResults(result);
            resultSet = result;
        }

        // Returns 0 whatever the result holds, and the items themselves are built from resultSet.
        return 0;
    }

    /**
     * Called on ShowLoadTask's background thread to return the full result. A thrown
     * SiriusXmException becomes the error code that deliverStatus acts on.
     */
    protected abstract ResultSet showInvalidFiltersDialog() throws SiriusXmException;

    /**
     * The action the receiver listens on and the one applyFilter broadcasts when the filter
     * changes.
     */
    protected abstract String getResultAction();


    /**
     * Appends to the four lists and never clears them, so a caller that wants a fresh split must
     * clear them first, as readItemCount does. A null result, null arrays or empty arrays add
     * nothing.
     */
    protected void sortResults(ResultSet result) {
        if (result == null) {
            return;
        }

        Show[] shows = result.getShows();
        ShowCategory[] categories = result.getShowCategories();

        int showCount = shows != null ? shows.length : 0;
        int catCount = categories != null ? categories.length : 0;

        // A show is classed by its first episode alone. With episodes [playing, not playing] it is
        // playable, and with [not playing, playing] it goes to otherShows.
        if (showCount != 0) {
            for (int i = 0; i < showCount; ++i) {
                Show show = shows[i];
                List<SiriusXmEpisode> episodes = show.getEpisodes();
                if (0 < (episodes != null ? episodes.size() : 0)) {
                    if (episodes.get(0).getNowPlaying()) {
                        playableShows.add(show);
                    } else {
                        otherShows.add(show);
                    }
                }
            }
        }

        if (catCount != 0) {
            for (int i = 0; i < catCount; ++i) {
                ShowCategory category = categories[i];
                // Null entries in the category array are skipped rather than stopping the loop.
                if (category == null) {
                    continue;
                }

                Show[] categoryShows = null;
                if (category.getShows() != null) {
                    categoryShows = category.getShows().toArray(new Show[category.getShows().size()]);
                }

                int catShowCount = 0;
                if (categoryShows != null) {
                    catShowCount = categoryShows.length;
                }

                // A category is sorted by the first of its shows that has episodes
                for (int j = 0; j < catShowCount; ++j) {
                    List<SiriusXmEpisode> episodes = categoryShows[j].getEpisodes();
                    if (0 < (episodes != null ? episodes.size() : 0)) {
                        if (episodes.get(0).getNowPlaying()) {
                            playableCategories.add(category);
                            // Setting j to catShowCount ends the inner loop, so each category is
                            // added at most once. For shows [A with no episodes, B whose first
                            // episode is not playing, C playing], the category goes to
                            // otherCategories.
                            j = catShowCount;
                        } else {
                            otherCategories.add(category);
                            j = catShowCount;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void applyFilter() {
        // Work happens only when the stored filter value differs from filterMode, so resuming with
        // an unchanged filter sends nothing.
        if (filterMode != filterSettings.getFilterValue()) {
            // The options menu is rebuilt so that it reflects the new filter mode.
            getActivity().supportInvalidateOptionsMenu();
            filterMode = filterSettings.getFilterValue();

            Intent intent = new Intent();
            intent.setAction(getResultAction());
            // Sent without a ResultSet extra, so the receiver only rebuilds the items from the
            // current resultSet.
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        // resultSet is written under the key before the base method runs.
        outState.putSerializable(bundleKey, resultSet);
        super.saveResultSet(outState, bundleKey);
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String bundleKey) {
        // Replaces resultSet without refilling the split lists and without calling the base
        // method.
        resultSet = (ResultSet) savedState.getSerializable(bundleKey);
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmAbsShowFragment";
    }

    private class ShowLoadTask extends PriorityAsyncTask {
        /**
         * Written in fetchShows on the background thread and read in deliverStatus after
         * onPostExecute. It stays null if the fetch threw.
         */
        private ResultSet result;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchShows((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            SiriusXmErrorCode code = (SiriusXmErrorCode) result;
            this.deliverStatus(code);
        }

        protected SiriusXmErrorCode fetchShows(Void... args) {
            try {
                result = showInvalidFiltersDialog();

            } catch (SiriusXmException e) {
                return e.getErrorCode();
            }

            return SiriusXmErrorCode.SUCCESS;
        }

        protected void deliverStatus(SiriusXmErrorCode errorCode) {

            // On success the result is broadcast on the more-data action with NoMoreData set,
            // because the whole set arrives in one load.
            if (errorCode == SiriusXmErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);

                broadcastManager.sendBroadcast(intent);
            }

            else if (errorCode != SiriusXmErrorCode.CONNECTION_FAILED
                    && errorCode != SiriusXmErrorCode.CONNECTION_TIMEOUT
                    && errorCode != SiriusXmErrorCode.SOCKET_TIMEOUT
                    && errorCode != SiriusXmErrorCode.SSL_PEER_UNVERIFIED
                    && errorCode != SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION
                    && errorCode != SiriusXmErrorCode.UNKNOWN_HOST
                    && errorCode != SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE
                    && errorCode != SiriusXmErrorCode.INVALID_SESSION) {
                Intent intent = new Intent();
                // Errors that are not connection or session failures are broadcast with their code
                // under the action from shouldShowActionBar.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.siriusxm.error_code", errorCode);

                broadcastManager.sendBroadcast(intent);
            }

            else {
                // Connection and session errors go to the shared error handler
                SiriusXmErrorHandler.getInstance().handleError(errorCode, SiriusXmService.getInstance().getCurrentDevice());
            }
        }

        @Override
        protected int getPriority() {
            return 3;
        }
    }
}
