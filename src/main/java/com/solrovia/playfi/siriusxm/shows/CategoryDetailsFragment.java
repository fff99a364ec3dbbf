/*
 * Lists the shows of one category, split into now-playing and on-demand groups that the filter
 * chooses between. Shows arrive in three ways. onResume reads the service's cached details for the
 * category. CategoryPageLoader broadcasts loaded pages in an intent with the "ResultSet" extra
 * that readItemCount reads. A local clear-and-reload broadcast is received between onStart and
 * onStop. Each new batch is appended to resultSet and passed through collectShows, which files
 * each show into one of two lists. buildItems then rebuilds the rows from those lists according to
 * filterMode. Selecting a row broadcasts a request to open that show's contents.
 */
package com.solrovia.playfi.siriusxm.shows;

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

import com.solrovia.playfi.sdk.siriusxm.ResultSet;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.FilterSettings;
import com.solrovia.playfi.siriusxm.base.AbsFilterFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

public class CategoryDetailsFragment extends AbsFilterFragment {
    private static final String LOG_TAG = "SiriusXmCategoryDetailsFragment";

    private LocalBroadcastManager broadcastManager;
    /**
     * The category from the arguments. Its name keys cache lookups, searches and broadcast
     * matching, and its show count decides when loading is complete. onResume and the loader use
     * it without a null check, so the arguments must supply it.
     */
    private ShowCategory typeAndRecords;
    /**
     * Used only as a fallback for the title.
     */
    private Show show;

    private BroadcastReceiver resultReceiver;

    /**
     * Accumulates every show batch. buildItems writes the filtered lists back into this same
     * object's show array, so after a rebuild it holds the filtered view rather than the raw
     * batches.
     */
    private ResultSet resultSet;

    private SiriusXmService sxmManager;

    /**
     * Shows whose first episode is now playing. Filled by collectShows, and contains() keeps out a
     * show that is already in the list.
     */
    private List<Show> nowPlayingShows = new ArrayList<>();
    /**
     * Shows with at least one episode whose first episode is not now playing.
     */
    private List<Show> onDemandShows = new ArrayList<>();

    /* ---------------------------------------------Lifecycle methods-------------------------------------------------- */
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        sxmManager = SiriusXmService.getInstance();

        broadcastManager = getBroadcastManager();

        // The two extras are read only when there are arguments and they are not empty; otherwise
        // both fields stay null.
        if (getArguments() != null && !getArguments().isEmpty()) {
            show = (Show) getArguments().getSerializable("com.solrovia.playfi.siriusxm.show");

            typeAndRecords = (ShowCategory) getArguments().getSerializable("com.solrovia.playfi.siriusxm.type_and_records");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null result from the service cache leaves both the rows and resultSet unchanged.
        ResultSet result = sxmManager.getChannelDetails(typeAndRecords.getName());

        if (result != null) {
            // Appends the new shows after the existing ones in a fresh ResultSet. Only the show
            // arrays carry over. Example: 3 existing plus 2 new gives 5, with the new two last.
            // ArrayUtils.addAll also accepts a null array on either side.
            if (resultSet != null) {
                ResultSet bigResultSet = new ResultSet();
                Show[] shows = (Show[]) ArrayUtils.addAll(resultSet.getShows(), result.getShows());
                bigResultSet.setShows(shows);
                resultSet = bigResultSet;
            } else {
                resultSet = result;
            }

            // Only the new batch is classified. Shows seen before are already filed, and the
            // contains() checks stop a repeated show from being added twice.
            collectShows(result);

            onResultData(result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, but registered only in onStart and unregistered in onStop, so it receives
        // broadcasts only while the fragment is started.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ResultSet result = (ResultSet)intent.getSerializableExtra("ResultSet");
                String query = intent.getStringExtra("category_name");
                // The clear-and-reload broadcast from applyFilter carries no extras. For it this
                // whole block is skipped, and the rows are just rebuilt from the existing lists
                // under the new filterMode.
                if (result != null && query != null) {
                    if (result.getShows() != null) {
                        // A batch for another category returns before any rebuild. A batch with
                        // null shows skips the merge but still reaches collectShows and the
                        // rebuild.
                        if(typeAndRecords != null && query.contentEquals(typeAndRecords.getName())) {
                            List<Show> shows = new ArrayList<>();
                            if (resultSet.getShows() != null) {
                                shows.addAll(Arrays.asList(resultSet.getShows()));
                            }
                            shows.addAll(Arrays.asList(result.getShows()));
                            resultSet.setShows(shows.toArray(new Show[shows.size()]));
                        } else {
                            return;
                        }
                    }
                    collectShows(result);
                }
                List<ListItemData> items = buildItems(resultSet);
                setItems(items);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("clear_and_reload_category_list_data_set");
        broadcastManager.registerReceiver(resultReceiver,filter);
    }
    /**
     * Looks only at each show's first episode, because the inner loop breaks after one pass. A
     * now-playing first episode files the show under nowPlayingShows, and any other first episode
     * files it under onDemandShows. A show with no episodes goes into neither list. Example:
     * episodes [on-demand, now-playing] put the show in onDemandShows.
     */
    private void collectShows(ResultSet result){
        if (result != null) {
            Show[] shows = result.getShows();
            int showCount = shows != null ? shows.length : 0;
            if (showCount != 0) {
                for (int showIndex = 0; showIndex < showCount; showIndex++) {
                    Show show = shows[showIndex];
                    List<SiriusXmEpisode> items = show.getEpisodes();
                    int episodeCount = items != null ? items.size() : 0;
                    for (int episodeIndex = 0; episodeIndex < episodeCount; episodeIndex++) {
                        SiriusXmEpisode episode = items.get(episodeIndex);
                        if (episode.getNowPlaying()) {
                            if (!nowPlayingShows.contains(show)) {
                                nowPlayingShows.add(show);
                            }
                        } else {
                            if (!onDemandShows.contains(show)) {
                                onDemandShows.add(show);
                            }
                        }
                        break;
                    }
                }

            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(resultReceiver);
    }
    /* ----------------------------------------End lifecycle methods--------------------------------------------------- */

    /* ---------------------------------------BroadcastReceiver methods------------------------------------------------ */

    @Override
    protected String shouldShowActionBar() {
        // The failure broadcast action, which handleLoadResult uses for errors that are not
        // network or session errors.
        return "com.solrovia.playfi.siriusxm.category_details_failure";
    }

    @Override
    protected String getMoreDataAction() {
        // The success broadcast action, which handleLoadResult uses to deliver each loaded page.
        return "com.solrovia.playfi.siriusxm.category_details_success";
    }

    /* ---------------------------------------End BroadcastReceiver methods-------------------------------------------- */

    /* --------------------------------------------------- View methods-------------------------------------------------- */

    @Override
    protected CharSequence getTitle() {
        // The category name is preferred, then the show name, and otherwise the title is empty.
        if (typeAndRecords != null) {
            return typeAndRecords.getName();
        } else if (show != null) {
            return show.getName();
        } else {
            return "";
        }
    }
    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Overwrites the show array of the set passed in with the lists chosen by filterMode: now
        // playing only, on demand only, or both with now-playing shows first. Example: 2
        // now-playing and 3 on-demand shows under BOTH_SELECTED give 5 rows, now-playing first.
        // Each row keeps its Show as payload.
        List<ListItemData> items = new ArrayList<>();

        if (resultSet != null) {
            ResultSet results = (ResultSet) resultSet;
            if (filterMode != FilterSettings.FilterMode.BOTH_SELECTED.getValue()) {
                if (filterMode == FilterSettings.FilterMode.NOW_PLAYING_SELECTED.getValue()) {
                    results.setShows(nowPlayingShows.toArray(new Show[nowPlayingShows.size()]));
                } else {
                    results.setShows(onDemandShows.toArray(new Show[onDemandShows.size()]));
                }
            } else {
                List<Show> shows = new ArrayList<>();
                shows.addAll(nowPlayingShows);
                shows.addAll(onDemandShows);
                results.setShows(shows.toArray(new Show[shows.size()]));
            }

            Show[] shows = results.getShows();
            int showCount = shows != null ? shows.length : 0;

            for (int index = 0; index < showCount; ++index) {
                Show s = shows[index];

                if (s != null) {
                    ListItemData deata = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);

                    deata.setTitle(s.getName());
                    // The episode count chooses the plural form and is also passed as the format
                    // argument.
                    deata.setLabel(getResources().getQuantityString(R.plurals.SiriusXm_On_Demand_Episodes, Integer.valueOf(s.getTotalEpisodes()), s.getTotalEpisodes()));
                    deata.setPayload(s);

                    items.add(deata);
                }
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData listItemData) {
        // The payload is the Show that buildItems attached to this row.
        Show s = (Show)listItemData.getPayload();
        Intent intent = new Intent();
        // The selected show goes out as a serializable extra on a local broadcast, not through a
        // direct fragment transaction.
        intent.setAction("com.solrovia.playfi.siriusxm.show_contents_fragment");
        intent.putExtra("com.solrovia.playfi.siriusxm.show", s);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater){
        // Inflated with no parent and cast straight to TextView, so the layout's root view must be
        // a TextView.
        View emptyView = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = (TextView) emptyView;
        textView.setText(getString(R.string.No_Content_Found));
        return emptyView;
    }

    /* -----------------------------------------------End view methods-------------------------------------------------- */

    /* ---------------------------------------------Logic methods------------------------------------------------------- */
    @Override
    protected int readItemCount(Intent intent) {
        // Does the same merge and classification as onResume, then returns the total number of
        // accumulated shows, not the batch size. Example: 4 earlier plus 4 new shows returns 8. An
        // intent without the extra returns 0 and changes nothing.
        int itemContents;
        ResultSet result = (ResultSet) intent.getSerializableExtra("ResultSet");
        if (result != null) {
            if (resultSet != null) {
                ResultSet bigResultSet = new ResultSet();
                Show[] shows = (Show[]) ArrayUtils.addAll(resultSet.getShows(), result.getShows());
                bigResultSet.setShows(shows);
                resultSet = bigResultSet;
            } else {
                resultSet = result;
            }

            collectShows(result);

            itemContents = resultSet.getShows() != null ? resultSet.getShows().length : 0;
        } else {
            itemContents = 0;
        }

        return itemContents;
    }
    @Override
    protected void handleResultIntent(Intent intent) {
        // Every failure intent gets the same short toast, whatever it carries.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void applyFilter() {
        // Work happens only when the filter value actually changes. The menu is invalidated, the
        // new value is stored, and a clear-and-reload broadcast is sent that this fragment's own
        // receiver picks up to rebuild the rows. While the fragment is stopped the receiver is
        // unregistered, so no rebuild follows.
        if(filterMode != filterSettings.getFilterValue()){
            getActivity().supportInvalidateOptionsMenu();
            filterMode = filterSettings.getFilterValue();
            Intent clearAndReloadListIntent = new Intent();
            clearAndReloadListIntent.setAction("clear_and_reload_category_list_data_set");
            broadcastManager.sendBroadcast(clearAndReloadListIntent);
        }
    }
    @Override
    protected Object refreshTabs() {
        // Hands back the accumulated set, which may already be reshaped by the last buildItems
        // call.
        return resultSet;
    }
    /* ---------------------------------------------End Logic methods--------------------------------------------------- */

    /* ------------------------------------------------Getters---------------------------------------------------------- */

    @Override
    protected int getContentThemeResId(){
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 5;
    }

    @Override
    protected void onDataReceived(Object result) {
        // Ignores its argument and rebuilds the rows from the accumulated field.
        List<ListItemData> items = buildItems(resultSet);
        setItems(items);
    }
    /* ------------------------------------------------End Getters------------------------------------------------------ */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The set is always saved. The two lists are saved only when the category's loaded shows
        // number exactly its show count. Example: a count of 12 with 12 shows saves the lists;
        // with 10 shows they are left out, and a restore keeps the fresh empty lists.
        outState.putSerializable(key, resultSet);
        if (typeAndRecords.getShows().size() == Integer.valueOf(typeAndRecords.getShowCount())) {
            outState.putSerializable("now_playing_shows_list", (Serializable) nowPlayingShows);
            outState.putSerializable("on_demand_shows_list", (Serializable) onDemandShows);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Each list is replaced only when its key is present; otherwise the field keeps its
        // initial empty list.
        resultSet = (ResultSet) savedInstanceState.getSerializable(key);
        if (savedInstanceState.containsKey("on_demand_shows_list")) {
            onDemandShows = (List<Show>) savedInstanceState.getSerializable("on_demand_shows_list");
        }
        if (savedInstanceState.containsKey("now_playing_shows_list")) {
            nowPlayingShows = (List<Show>) savedInstanceState.getSerializable("now_playing_shows_list");
        }
    }

    @Override
    protected PriorityAsyncTask createTask(int itemOffset, int pageSize) {
        // itemOffset is not used; each load works from the category's total count and the page
        // size.
        return new CategoryPageLoader(pageSize);
    }

    /**
     * Loads one page for the category. doInBackground delegates to loadPage, and onPostExecute
     * hands the code to handleLoadResult, which turns it into a broadcast or an error-handler
     * call.
     */
    private class CategoryPageLoader extends PriorityAsyncTask<Void, Integer, SiriusXmErrorCode> {
        private final int pageSize;
        /**
         * Stays null when nothing was loaded, and handleLoadResult then reports that there is no
         * more data.
         */
        private ResultSet loadedResult;

        public CategoryPageLoader(int pageSize) {
            this.pageSize = pageSize;
        }

        protected SiriusXmErrorCode loadPage(Void... voids) {
            try {
                int showRecords = Integer.valueOf(typeAndRecords.getShowCount());
                // When the category already holds all its shows, they are wrapped directly.
                // Otherwise a search runs only if the service cache is missing or short. Example:
                // a count of 10, 6 shows held and 10 cached means no search, and loadedResult
                // stays null.
                if (typeAndRecords.getShows().size() != showRecords) {
                    if (sxmManager.getChannelDetails(typeAndRecords.getName()) == null || sxmManager.getChannelDetails(typeAndRecords.getName()).getShows().length < showRecords) {
                        // Passes the category name, its total show count and the page size; a null
                        // result or null shows leaves loadedResult unset.
                        ResultSet results = sxmManager.searchChannels(typeAndRecords.getName(), showRecords, pageSize);
                        if (results != null && results.getShows() != null) {
                            loadedResult = results;
                        }
                    }
                } else {
                    loadedResult = new ResultSet();
                    loadedResult.setShows(typeAndRecords.getShows().toArray(new Show[typeAndRecords.getShows().size()]));
                }
            } catch (SiriusXmException e) {
                // A service error becomes the returned code, which handleLoadResult routes on.
                return e.getErrorCode();
            }
            return SiriusXmErrorCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode result) {
            this.handleLoadResult(result);
        }

        protected void handleLoadResult(SiriusXmErrorCode result) {
            // On success the page is broadcast with a NoMoreData flag. The flag is true when the
            // batch size equals the category's show count or when nothing was loaded. Example: a
            // count of 20 and a batch of 20 give true, and a batch of 10 gives false.
            if (result == SiriusXmErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", loadedResult);

                boolean noMoreData = false;
                if (loadedResult != null) {
                    int resultSetItemCount = loadedResult.getShows() != null ? loadedResult.getShows().length : 0;
                    if (resultSetItemCount == Integer.valueOf(typeAndRecords.getShowCount())) {
                        noMoreData = true;
                    }
                } else {
                    noMoreData = true;
                }
                intent.putExtra("NoMoreData", noMoreData);
                broadcastManager.sendBroadcast(intent);
            } else if (result != SiriusXmErrorCode.CONNECTION_FAILED &&
                    result != SiriusXmErrorCode.CONNECTION_TIMEOUT &&
                    result != SiriusXmErrorCode.SOCKET_TIMEOUT &&
                    result != SiriusXmErrorCode.SSL_PEER_UNVERIFIED &&
                    result != SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION &&
                    result != SiriusXmErrorCode.UNKNOWN_HOST &&
                    result != SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE &&
                    result != SiriusXmErrorCode.INVALID_SESSION) {
                // Codes other than the listed connection, SSL, host and session codes go out as a
                // failure broadcast carrying the code. The listed ones go to the shared error
                // handler with the current device.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.siriusxm.error_code", result);
                broadcastManager.sendBroadcast(intent);
            } else {
                SiriusXmErrorHandler.getInstance().handleError(result, SiriusXmService.getInstance().getCurrentDevice());
            }
        }

        @Override
        protected SiriusXmErrorCode doInBackground(Void... voids) {
            return loadPage(voids);
        }

        @Override
        protected int getPriority() {
            return 3;
        }
    }
}
